/*
 * Plays one track at a time, using a fresh MediaPlayer for each track that is prepared
 * asynchronously and started once prepared. A play request either gives a location directly or is
 * resolved through TrackResolver against the cache of the current playlist, which the static hooks
 * keep up to date. On completion the service finds the finished file in the playlist and resolves
 * the following track. Reaching the end or getting a resolver error stops the service.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player. PLAY plays LOCATION, a file path or a URL, or FILE resolved through TrackResolver when
 * no location is given. When a track ends it plays the next track of the playlist the
 * playlist services told it of.
 */
public class AudioService extends Service implements TrackResolver.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.Raltetor.laguminangfulloffline.AudioService.action.PLAY";
    static final String EXTRA_FILE = "com.Raltetor.laguminangfulloffline.AudioService.extra.FILE";
    static final String EXTRA_LOCATION = "com.Raltetor.laguminangfulloffline.AudioService.extra.LOCATION";

    /**
     * Static and volatile so the hooks, which have no instance, can hand the playlist over.
     * Readers copy it to a local variable before use.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;
    /**
     * The file of the track playing, the URL that the playlist names it by.
     */
    private String file;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Set before playing or resolving so that onCompletion can find where this track sits
            // in the playlist.
            file = intent.getStringExtra(EXTRA_FILE);
            String location = intent.getStringExtra(EXTRA_LOCATION);
            if (location != null)
                play(location);
            else
                resolver().resolve(new AudioItem(file, null, null, null), this);
        }
        // Not restarted after the process is killed, so playback simply ends.
        return START_NOT_STICKY;
    }

    /**
     * Resolves against the cache of the playlist, which is named by its id.
     */
    private TrackResolver resolver() {
        Playlist current = playlist;
        // With no playlist, the resolver is given a null cache name.
        return new TrackResolver(this, current != null ? current.id : null);
    }

    private void play(String location) {
        // Releases any current player first, so a new request cuts off the track that is playing.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(location);
            // Asynchronous: onPrepared starts playback, and a later failure reaches onError.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A bad data source leaves no player, but the service keeps running.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        release();
        Playlist current = playlist;
        if (current != null) {
            // The loop stops one short of the last index, so the last track, or a file not in the
            // playlist, falls through to stopSelf. For example, with tracks A, B, C and B playing,
            // i=1 matches and C is resolved; with C playing, nothing matches.
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                // The first matching file wins, so if a file appears twice, the track after its
                // first copy plays.
                if (current.tracks.get(i).file.equals(file)) {
                    AudioItem next = current.tracks.get(i + 1);
                    file = next.file;
                    resolver().resolve(next, this);
                    return;
                }
            }
        }
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        release();
        // Returning true marks the error as handled, so onCompletion is not called and playback
        // stops without moving on to the next track.
        return true;
    }

    @Override
    public void onResolved(ResolvedTrack track) {
        play(track.location);
    }

    @Override
    public void onError(String message, int errorCode) {
        // Stopping leads to onDestroy, which releases any player.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
