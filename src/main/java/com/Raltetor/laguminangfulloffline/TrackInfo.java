/*
 * Reads artist, album and genre from a media file with MediaMetadataRetriever on a new background
 * thread, then delivers the result on the main thread through a Handler.
 */
package com.Raltetor.laguminangfulloffline;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/**
 * A track file's tags; a tag the file lacks is "".
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of the file at path off the main thread, then hands them to callback, or runs
     * onFailure when the file can't be read, on the main thread.
     */
    static void read(final String path, final TrackInfoCallback callback, final Runnable onFailure) {
        // Created here so results reach the main looper whichever thread calls read.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    TrackInfo info = null;
                    // The callback gets null only when all three tags are missing; otherwise each
                    // missing tag becomes an empty string. For example, a file with only an artist
                    // gives album "" and genre "".
                    if (artist != null || album != null || genre != null) {
                        info = new TrackInfo();
                        info.artist = artist != null ? artist : "";
                        info.album = album != null ? album : "";
                        info.genre = genre != null ? genre : "";
                    }
                    final TrackInfo result = info;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(result);
                        }
                    });
                } catch (RuntimeException e) {
                    main.post(onFailure);
                } finally {
                    // release runs in finally so the retriever is freed on both outcomes; an error
                    // from release is ignored because the result is already posted.
                    try {
                        retriever.release();
                    } catch (Exception ignore) {
                    }
                }
            }
        }).start();
    }
}
