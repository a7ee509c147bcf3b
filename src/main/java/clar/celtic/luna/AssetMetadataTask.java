/*
 * Runs on the background thread of its TrackInfoFetcher base and turns one asset's descriptor into
 * a TrackMetadata through the inherited readMetadata.
 */
package clar.celtic.luna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own metadata from its AssetFileDescriptor, which the task closes.
 * A file it cannot read gives failed and TrackMetadata.empty().
 */
public class AssetMetadataTask extends TrackInfoFetcher<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can point into the
            // packaged APK file, of which the track is only a slice.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return TrackMetadata.empty();
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed either way.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
