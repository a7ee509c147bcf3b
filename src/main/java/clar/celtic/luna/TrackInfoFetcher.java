/*
 * Runs one metadata read on AsyncTask's worker thread and delivers it on the main thread through a
 * Callback. A subclass's doInBackground sets url and failed and returns the metadata, and
 * onPostExecute passes all three on, so both fields must be set before doInBackground returns. The
 * static helpers turn a MediaMetadataRetriever's tags into TrackMetadata and free the retriever
 * afterwards, as UrlMetadataTask does in a finally block.
 */
package clar.celtic.luna;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background fetch of one track's metadata for the track info dialog. A subclass reads the
 * metadata in doInBackground and sets url and failed there; the result goes to the Callback on
 * the main thread. A cancelled task does not call back (AsyncTask then runs onCancelled instead
 * of onPostExecute).
 */
public abstract class TrackInfoFetcher<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * Receives the result on the main thread. failed is true when the metadata could not be read;
     * result is then TrackMetadata.empty().
     */
    public interface Callback {
        void onTaskCompleted(String url, TrackMetadata result, boolean failed);
    }

    private final Callback callback;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes the worker's writes
     * visible to its main-thread callbacks.
     */
    protected String url;
    protected boolean failed;

    protected TrackInfoFetcher(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (callback != null) callback.onTaskCompleted(url, result, failed);
    }

    /**
     * Reads the title and bitrate tags of the retriever's source.
     * With neither tag, the result is TrackMetadata.empty(). The bitrate tag is in bits per
     * second and is kept in kbps, as a stream's statistics give it.
     */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Only the no-tag case returns the shared instance; a title alone still yields a new
        // object.
        if (title == null && bitrate == null) return TrackMetadata.empty();
        int kbps = 0;
        if (bitrate != null) {
            try {
                // Integer division truncates: "128000" gives 128 and "127999" gives 127. An
                // unparsable tag gives 0 and the title is kept.
                kbps = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                kbps = 0;
            }
        }
        // The stream-only fields stay "" and 0, since a file's tags carry none of them.
        return new TrackMetadata(title, "", 0, 0, 0, 0, 0, kbps);
    }

    /** Frees the retriever's native resources; what it could not free is gone with it. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Swallowing the failure here keeps a release called from a finally block from
            // replacing the task's returned result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }
}
