/*
 * Immutable holder for the dialog's fields. Null strings become "" and every number is stored
 * unchecked, so zero also stands for a count that a file has no tag for.
 */
package clar.celtic.luna;

/**
 * What the track info dialog shows of a track beside its own title and description: a live
 * stream's server statistics, or a file's title and bitrate tags. empty() is one shared instance
 * meaning "nothing known"; callers compare with it by reference.
 */
public class TrackMetadata {

    /**
     * Built once with every field empty or zero. An equal-looking instance built elsewhere is
     * still not empty() by reference.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", "", 0, 0, 0, 0, 0, 0);

    /** Song title of a stream, or a file's title tag. */
    public final String title;
    private final String serverName;
    /** 1 when the stream's source is online, else 0. */
    public final int online;
    /**
     * Listener counts as the stream server reports them; readMetadata leaves all four at 0.
     */
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;

    public TrackMetadata(String title, String serverName, int online, int currentListeners,
                         int peakListeners, int maxListeners, int uniqueListeners, int bitrate) {
        // Normalising here lets readers use title and getServerName without null checks.
        this.title = title != null ? title : "";
        this.serverName = serverName != null ? serverName : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The stream server's name, or "" when it sent none. */
    public String getServerName() {
        return serverName;
    }
}
