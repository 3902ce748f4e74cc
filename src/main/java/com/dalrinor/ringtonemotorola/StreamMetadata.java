/*
 * Carries what a stream's status page reports, as public int fields plus a title, and hands out
 * one shared empty instance that callers can tell apart from a filled one by identity.
 */
package com.dalrinor.ringtonemotorola;

/**
 * What a live stream's status page tells: whether the stream is on the air, how many listen now,
 * the most that listened at once, the most the server allows, the bitrate and the title of what
 * plays. {@link ItemCallbacks} reads it.
 */
public class StreamMetadata {

    /**
     * Shared by every empty() call, so writing its public fields would change what all callers
     * see.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    /** The most listeners the server allows at once. */
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String description = "";

    /**
     * @return the single object that stands for "no stream metadata"; callers compare by identity
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the stream's current title (the song that plays), or "" when it has none
     */
    public String getDescription() {
        return description;
    }
}
