package com.Raltetor.laguminangfulloffline;

final class AudioplayerActivity$16 implements TrackResolver.Callback {
	final AudioplayerActivity outer;
	
	AudioplayerActivity$16(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		
		this.item = item;
	}
	
	final AudioItem item;
	
	/**
	 * Hands the resolved track to the activity together with the item this callback was created
	 * for.
	 */
	@Override
	public final void onResolved(ResolvedTrack track) {
		AudioplayerActivity.access$3300(
				outer, item, track);
	}
	
	@Override
	public final void onError(String message,
			int errorCode) {
		// Only codes -3 and -1 record the message; every other error code is ignored.
		if (errorCode == -3
				|| errorCode == -1)
			outer.errorMessage = message;
	}
}
