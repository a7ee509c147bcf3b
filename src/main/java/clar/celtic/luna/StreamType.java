/*
 * Names how a track's audio is fetched and lets callers test for a live stream without comparing
 * constants.
 */
package clar.celtic.luna;

/**
 * How a track's audio is reached. Each track type of the resource arrays maps to one constant:
 * "file" (bundled in the assets) to FILE, "url" (a remote audio file) to STREAM, "live" (a live
 * stream) to LIVE.
 */
public enum StreamType {
    FILE,
    STREAM,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }

    /**
     * @param trackType "file", "url" or "live"
     * @throws IllegalArgumentException for any other type ("playlist" entries are expanded into
     * live tracks, never made into an item themselves)
     */
    public static StreamType fromTrackType(String trackType) {
        if ("file".equals(trackType)) return FILE;
        if ("url".equals(trackType)) return STREAM;
        if ("live".equals(trackType)) return LIVE;
        // Matching is exact and case-sensitive, so null or "File" also throws here.
        throw new IllegalArgumentException("Unknown track type: " + trackType);
    }
}
