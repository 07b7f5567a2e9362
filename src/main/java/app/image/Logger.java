/*
 * Static logging facade that writes to the Android log under the image loader's tag. Each public
 * level method funnels into one private method, which honours the global switch, applies
 * String.format only when arguments are given and appends a throwable's stack trace.
 */
package app.image;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class Logger {

    private static volatile boolean loggingEnabled = true;
    private static volatile boolean debugEnabled = false;

    public static void debug(String message, Object... args) {
        // Debug messages are dropped here unless setDebugEnabled(true) was called; the other
        // levels are not gated.
        if (debugEnabled)
            log(Log.DEBUG, null, message, args);
    }

    public static void info(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void warn(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void error(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void error(Throwable t) {
        log(Log.ERROR, t, null);
    }

    public static void setDebugEnabled(boolean enabled) {
        Logger.debugEnabled = enabled;
    }

    private static void log(int priority, Throwable t, String message, Object... args) {
        if (!loggingEnabled)
            return;
        if (args.length > 0) {
            message = String.format(message, args);
        }
        if (t != null) {
            // With no message, the throwable's own message heads the text.
            if (message == null)
                message = t.getMessage();
            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(t));
        }
        Log.println(priority, ImageLoader.TAG, message);
    }
}
