/*
 * Two threads share the work: onStartCommand runs on the main thread and marks a cancelled URI in
 * a concurrent set at once, while onHandleIntent takes queued intents one at a time on the
 * IntentService worker. The worker checks the mark before connecting and between reads. It writes
 * into TO_PATH plus AudioCacheMap.TEMP_SUFFIX and renames onto TO_PATH only once the whole body is
 * read, so a partial body never sits under TO_PATH. Every broadcast copies the request's extras,
 * so receivers tell downloads apart by FROM_URI.
 */
package clar.celtic.luna;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent after another. It broadcasts DOWNLOADING,
 * PROGRESS and DOWNLOADED, or ERROR (with ERROR_MESSAGE) or CANCELLED, each with every extra of
 * the request. A CANCEL intent for a URI stops its running or queued download.
 */
public class FileDownloader extends IntentService {
  static final String ACTION_CANCEL = "clar.celtic.luna.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "clar.celtic.luna.FileDownloader.broadcast.";
  private static final String EXTRA = "clar.celtic.luna.extra.";

  /** URIs whose cancel arrived; a CANCEL intent clears its URI once the queue reaches it. */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public FileDownloader() {
    // The name given to IntentService names its worker thread.
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while a download may be running on the worker thread, so a cancel
    // takes effect at once; the queued cancel intent then only clears the mark.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (uri != null)
        cancelled.add(uri);
    }
    // super queues every intent, a CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // A CANCEL reaching the worker only clears the mark: a download queued before it has already
      // seen the mark, while one queued after it runs normally.
      cancelled.remove(uri);
      return;
    }
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    // A missing URI or an empty target path is reported as ERROR without connecting.
    if (uri == null || toPath == null || toPath.length() == 0) {
      broadcast(intent, "ERROR", "Nothing to download");
      return;
    }
    // A download still queued when its cancel came is skipped here, before any connection.
    if (cancelled.remove(uri)) {
      broadcast(intent, "CANCELLED", null);
      return;
    }
    broadcast(intent, "DOWNLOADING", null);
    File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      // Connecting may take 15 s and each read 30 s before an exception ends the download as
      // ERROR.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      // Any code but 200 is an error; a 404, for example, reports the URI followed by ": HTTP
      // 404".
      if (code != HttpURLConnection.HTTP_OK) {
        broadcast(intent, "ERROR", uri + ": HTTP " + code);
        return;
      }
      String type = connection.getContentType();
      // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries match only in
      // lower case and without parameters.
      type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type)) {
        broadcast(intent, "ERROR", uri + ": unacceptable type " + type);
        return;
      }
      // -1 when the server gives no length.
      long total = connection.getContentLength();
      long done = 0;
      long lastProgress = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
          // Checked before each write, so a cancel ends the download within one read and the
          // partial file is deleted.
          if (cancelled.remove(uri)) {
            out.close();
            temp.delete();
            broadcast(intent, "CANCELLED", null);
            return;
          }
          out.write(buffer, 0, n);
          done += n;
          // At most one PROGRESS is sent per 500 ms of uptime.
          if (SystemClock.uptimeMillis() - lastProgress >= 500) {
            lastProgress = SystemClock.uptimeMillis();
            broadcastProgress(intent, done, total);
          }
        }
      }
      // A final PROGRESS always goes out; with an unknown length total is set to done, e.g. 300000
      // of 300000.
      broadcastProgress(intent, done, total < 0 ? done : total);
      if (!temp.renameTo(new File(toPath)))
        throw new IOException("Cannot write " + toPath);
      broadcast(intent, "DOWNLOADED", null);
    }
    catch (IOException | RuntimeException e) {
      // Deleting a temporary file that was never made is harmless.
      temp.delete();
      broadcast(intent, "ERROR", uri + ": " + e);
    }
    finally {
      // Runs on every path, the early returns included.
      if (connection != null)
        connection.disconnect();
    }
  }

  private void broadcastProgress(Intent request, long done, long total) {
    Intent intent = outcome(request, "PROGRESS");
    intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
    intent.putExtra(EXTRA + "TOTAL_BYTES", total);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void broadcast(Intent request, String outcome, String errorMessage) {
    Intent intent = outcome(request, outcome);
    if (errorMessage != null)
      intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private static Intent outcome(Intent request, String outcome) {
    Intent intent = new Intent(BROADCAST + outcome);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The request's extras come first, so PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE added
    // later replace any of the same name.
    if (request.getExtras() != null)
      intent.putExtras(request.getExtras());
    return intent;
  }
}
