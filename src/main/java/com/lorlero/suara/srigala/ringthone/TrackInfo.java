package com.lorlero.suara.srigala.ringthone;

/** Artist, album and year read from a sound file; null where the file names none. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
