/*
 * Reads a remote file's title and bitrate tags on AsyncTask's worker thread, taking the URL as the
 * first execute argument.
 */
package clar.celtic.luna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote audio file's own metadata from its URL. A file it cannot read gives failed and
 * TrackMetadata.empty().
 */
public class UrlMetadataTask extends TrackInfoFetcher<String> {

    public UrlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Set first so the callback names the URL even when reading fails.
        url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return TrackMetadata.empty();
        } finally {
            // Runs on both paths, after the metadata or empty() has been chosen as the return
            // value.
            release(retriever);
        }
    }
}
