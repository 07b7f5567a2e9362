/*
 * Hands debug, verbose and warning messages to android.util.Log under the CrashReport tag, through
 * one shared instance from getLogger, since the constructor is private.
 */
package app.crashreport;

import android.util.Log;

/**
 * Crash reporting log, written to android.util.Log under one tag.
 */
public final class Logger {
  private static final String TAG = "CrashReport";
  private static final Logger DEFAULT = new Logger();

  private Logger() {}

  public static Logger getLogger() {
    return DEFAULT;
  }

  public void d(String text) {
    Log.d(TAG, text);
  }

  public void v(String text) {
    Log.v(TAG, text);
  }

  public void w(String text) {
    Log.w(TAG, text);
  }
}
