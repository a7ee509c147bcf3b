/*
 * Turns the stored stream type setting into a StreamType and never fails: a missing, unknown or
 * renamed value gives the STREAM default.
 */
package clar.celtic.luna;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the user's playback settings from the default SharedPreferences. */
public final class PodcastPreferences {

    /** Key of the stream type setting; its value is a StreamType name. */
    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /** The saved stream type, or STREAM when none (or an unknown name) is saved. */
    public static StreamType getStreamType(Context context) {
        // The null check is needed because valueOf throws NullPointerException on null, which the
        // catch below would not take.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STREAM_TYPE, null);
        if (name != null) {
            try {
                return StreamType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // An unknown name falls back to the default.
            }
        }
        return StreamType.STREAM;
    }
}
