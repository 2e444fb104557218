package com.Raltetor.laguminangfulloffline;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity outer;
	
	AudioplayerActivity$19(AudioplayerActivity outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, 1).show();
	}
}
