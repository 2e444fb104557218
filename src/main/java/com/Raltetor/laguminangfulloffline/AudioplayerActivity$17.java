package com.Raltetor.laguminangfulloffline;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity outer;
	
	AudioplayerActivity$17(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		
		this.item = item;
	}
	
	final AudioItem item;
	
	/**
	 * A null trackInfo leaves artist, album and genre empty. The comment is always cleared and the
	 * file always comes from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(
				outer);
		
		outer.infoTitle = item.title;
		
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoFile = item.file;
		
		AudioplayerActivity.access$5100(
				outer);
		
		// Set after the info fields are filled and before dialog 2 is shown.
		outer.trackInfoReady = true;
		
		AudioplayerActivity.access$5500(
				outer);
		
		outer.showDialog(2);
	}
}
