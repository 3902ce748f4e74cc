/*
 * Plain holder of three tag strings, each null when the track lacks that tag.
 */
package com.dalrinor.ringtonemotorola;

/**
 * The tags read from an asset or a file. A tag the track does not have is null.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
