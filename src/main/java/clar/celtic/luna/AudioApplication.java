/*
 * Gives NetworkUtil the application context once at startup, before any activity or service of the
 * app is created.
 */
package clar.celtic.luna;

import android.app.Application;

/**
 * The app's Application: where the app starts, it hands its context to NetworkUtil, which the
 * cache classes use without a Context argument.
 */
public class AudioApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    NetworkUtil.setContext(this);
  }
}
