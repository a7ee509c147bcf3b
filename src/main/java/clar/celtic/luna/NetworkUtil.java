/*
 * The static queries read the active NetworkInfo through the ConnectivityManager of the stored
 * context. setContext must run before any query; until then appContext is null and both queries
 * return false.
 */
package clar.celtic.luna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers questions about the device's network. It holds the application context that
 * AudioApplication hands it when the app starts, so callers pass no Context.
 */
public final class NetworkUtil {
  /**
   * volatile so a context set on one thread is seen by queries made on others.
   */
  static volatile Context appContext;

  private NetworkUtil() {
  }

  static void setContext(Context context) {
    // Only the application context is kept, so no Activity or Service is held.
    appContext = context.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    Context context = appContext;
    if (context == null)
      return null;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm != null ? cm.getActiveNetworkInfo() : null;
  }

  /**
   * True when a network is connected.
   */
  public static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }

  /**
   * True when the connected network is Wi-Fi.
   */
  public static boolean isWifi() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
