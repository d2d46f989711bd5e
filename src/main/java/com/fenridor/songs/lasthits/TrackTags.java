package com.fenridor.songs.lasthits;

/**
 * Tags read from a bundled audio file; a field is null when the file has no such tag.
 */
public class TrackTags {

    public String artist;
    public String album;
    public String year;
}
