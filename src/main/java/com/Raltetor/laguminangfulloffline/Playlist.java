/*
 * Holds an immutable playlist and two helpers that produce one. PlaylistStore writes a long
 * timestamp with DataOutputStream, then six nullable strings, a track count and four nullable
 * strings per track. Reading must call load first and then readPlaylist, which closes the stream.
 * PlaylistBuilder collects tracks from parallel arrays. Both helpers keep a volatile state that
 * another thread may set to CANCELLED, and they check it between steps.
 */
package com.Raltetor.laguminangfulloffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes it in an app's private file (the time
 * it was saved, then the playlist); PlaylistBuilder makes one from parallel arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String description;
    public final String coverImage;
    public final String author;
    public final String genre;
    public final List<AudioItem> tracks;

    Playlist(String id, String name, String description, String coverImage, String author, String genre,
             List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.coverImage = coverImage;
        this.author = author;
        this.genre = genre;
        // The list is wrapped, not copied, so the caller must not change it afterwards; build
        // passes a fresh copy.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    public static class PlaylistStore {
        public enum State { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.READY;
        /**
         * Filled by load from the file header; save writes the current time rather than this
         * field.
         */
        public long timestampMillis;
        private final Playlist playlist;
        /**
         * Opened by load and closed by readPlaylist, so each load pairs with exactly one
         * readPlaylist.
         */
        private DataInputStream in;

        public PlaylistStore() {
            this(null);
        }

        /**
         * save needs a non-null playlist, so the no-argument form is only for loading.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header, the time it was saved. The rest is left for
         * readPlaylist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // On success the stream stays open for readPlaylist; a short or unreadable file
                // sets FAILED, unless the state is already CANCELLED.
                timestampMillis = in.readLong();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Reads the playlist after load's header; null when the load is cancelled meanwhile.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                String id = readString(in), name = readString(in), description = readString(in);
                String coverImage = readString(in), author = readString(in), genre = readString(in);
                List<AudioItem> tracks = new ArrayList<>();
                // The count written by save drives the loop; a count of 0 or less yields an empty
                // track list.
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked once per track, so a cancel set from another thread stops the read
                    // at the next track, keeps state CANCELLED and returns null.
                    if (isCancelled())
                        return null;
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                state = State.LOADED;
                return new Playlist(id, name, description, coverImage, author, genre, tracks);
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                // Closes the stream on every outcome, including a cancel, so reading again needs a
                // new load.
                in.close();
            }
        }

        /**
         * A cancel set before the error stays CANCELLED rather than becoming FAILED.
         */
        private void fail() {
            if (state != State.CANCELLED)
                state = State.FAILED;
        }

        /**
         * Writes the time now and the playlist.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The header is the save time, not timestampMillis, so a later load of this file
                // sets timestampMillis to that moment.
                out.writeLong(System.currentTimeMillis());
                // readPlaylist reads the fields back in this same order, followed by the track
                // count.
                for (String field : new String[]{playlist.id, playlist.name, playlist.description,
                        playlist.coverImage, playlist.author, playlist.genre})
                    writeString(out, field);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks)
                    for (String field : new String[]{track.file, track.title, track.description, track.type})
                        writeString(out, field);
            } catch (IOException e) {
                fail();
                throw e;
            }
            // Only SAVING moves on to SAVED, so a cancel set during the write is kept.
            if (state == State.SAVING)
                state = State.SAVED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A presence flag before each string lets null round-trip, since writeUTF cannot write
            // null; writeUTF also limits each encoded string to 65535 bytes.
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    public static class PlaylistBuilder {
        private enum Step { READY, PREPARING, BUILDING, BUILT, CANCELLED }

        public String description;
        public String coverImage;
        public String author;
        public String genre;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks and by
         * build.
         */
        private volatile Step step = Step.READY;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder stays cancelled here, and the loop below stops adding tracks
            // once the step turns CANCELLED.
            if (step != Step.CANCELLED)
                step = Step.PREPARING;
            // titles, descriptions and trackTypes need at least files.length entries, or the loop
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && step != Step.CANCELLED; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * The playlist; null once cancelled.
         */
        public Playlist build() {
            if (step == Step.CANCELLED)
                return null;
            step = Step.BUILDING;
            // The track list is copied, so tracks added to the builder later do not appear in this
            // playlist.
            Playlist playlist = new Playlist(id, name, description, coverImage, author, genre, new ArrayList<>(tracks));
            // A cancel that arrives while the Playlist is being built discards it and returns
            // null.
            if (step == Step.CANCELLED)
                return null;
            step = Step.BUILT;
            return playlist;
        }

        public void cancel() {
            step = Step.CANCELLED;
        }

        public boolean isPreparing() {
            return step == Step.PREPARING;
        }

        public boolean isBuilding() {
            return step == Step.BUILDING;
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }
    }
}
