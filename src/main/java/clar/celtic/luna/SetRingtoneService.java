/*
 * Handles each request on the IntentService's single worker thread, one at a time. onHandleIntent
 * unpacks the extras, setSound checks the type, opens the audio through openAudio, inserts an
 * entry built by describe, copies the bytes into it and only then changes the default sound. Any
 * false result or caught exception ends in the ERROR broadcast, so every intent gets exactly one
 * reply.
 */
package clar.celtic.luna;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (a bundled
 * asset or the remote file) into the media store, marked for that use, and points the default
 * sound of that type at the new entry. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra keys: AUDIO_ITEM carries the AudioItem parcelable, AUDIO_FOLDER the optional
     * asset folder, RINGTONE_TYPE a RingtoneManager type int.
     */
    public static final String AUDIO_ITEM = "clar.celtic.luna.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "clar.celtic.luna.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "clar.celtic.luna.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the reply broadcast; neither carries extras, so a receiver learns only success or
     * failure.
     */
    public static final String RINGTONE_SET = "clar.celtic.luna.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "clar.celtic.luna.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";
    /**
     * Used for both the connect timeout and the read timeout of a remote download; a read stalled
     * for 15 s throws, and the reply is ERROR.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type reads as 0, which getDirectory maps to null, so setSound returns
            // false.
            int type = intent.getIntExtra(RINGTONE_TYPE, 0);
            try {
                set = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // RuntimeException: a media store that refuses the entry, or no right to write
                // the system settings.
                Log.w(TAG, "Could not set the sound", e);
            }
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // A filter matches only when it lists every category of the intent, so receivers must
        // register with CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the item, its audio or the type is not usable.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // The type is checked before any stream is opened, so an unsupported type makes no network
        // request.
        String directory = getDirectory(type);
        if (item == null || item.url == null || directory == null) return false;
        InputStream in = openAudio(item, folder);
        if (in == null) return false;
        try {
            ContentResolver resolver = getContentResolver();
            // The entry exists before any bytes are written, so a later copy failure must remove
            // it; a null Uri means the row was refused and there is nothing to clean up.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, describe(item, type, directory));
            if (uri == null) return false;
            try {
                OutputStream out = resolver.openOutputStream(uri);
                // Thrown rather than returned so that the catch below deletes the entry just
                // inserted.
                if (out == null) throw new IOException("No output stream for " + uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies 8 KB at a time until end of stream; no total size limit applies.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Leaves no empty entry behind.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Reached only after a complete copy, so the default sound is never pointed at a
            // partly written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            // Closes the audio on every path, including the null-Uri return and a failed copy.
            in.close();
        }
    }

    /**
     * The public directory for sounds of the type (1, 2 or 4, as RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM), or null for any other type.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * A bundled file sits under the folder when one is set (folder "music", url "a.mp3":
     * "music/a.mp3"); a remote file is fetched from its URL. Null for anything else, e.g. a
     * live stream.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAssetFile()) {
            String assetFileName = item.url;
            if (folder != null && !"".equals(folder)) {
                assetFileName = folder + "/" + assetFileName;
            }
            return getAssets().open(assetFileName);
        }
        if (item.isDownloadable()) {
            // Only item.url is used; openConnection does not connect yet, so the timeouts set next
            // apply to the connect that getInputStream performs.
            URLConnection connection = new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        return null;
    }

    private static ContentValues describe(AudioItem item, int type, String directory) {
        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (fileName == null || "".equals(fileName)) fileName = "sound.mp3";
        // The MIME type comes from the extension, so mp3 gives audio/mpeg; an unknown extension
        // leaves it null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !"".equals(item.title) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // Exactly one of these three flags is true, since setSound has already rejected every
        // other type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // From Android 10 the media store places the file using RELATIVE_PATH, for example
        // Ringtones for a ringtone, and no DATA path is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the media store keeps the file where its path column says; a path
            // it already holds is refused, so a taken name gets a number in front.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, fileName);
            // Example: with bell.mp3 and 1-bell.mp3 already present, the loop tries 2-bell.mp3
            // next and stops at the first free name.
            for (int n = 1; file.exists(); n++) {
                file = new File(dir, n + "-" + fileName);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        return values;
    }
}
