package com.Raltetor.laguminangfulloffline;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity outer;
	
	AudioplayerActivity$18(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		
		this.item = item;
	}
	
	final AudioItem item;
	
	/**
	 * Shows dialog 2 with only the item's title and file, and every other info field blank.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(
				outer);
		AudioplayerActivity.access$5500(
				outer);
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFile = item.file;
		
		AudioplayerActivity.access$5100(
				outer);
		
		// Set after the fields are filled so that dialog 2 never shows stale info.
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
