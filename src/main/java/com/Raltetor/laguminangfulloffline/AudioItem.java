/*
 * Immutable record of one playlist track: its URL, title, description and type, all fixed at
 * construction.
 */
package com.Raltetor.laguminangfulloffline;

/**
 * One track of a playlist; file is its URL.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
