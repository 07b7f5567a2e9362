/*
 * Wraps a native crash component that may not exist yet, reached through a Deferred provider.
 * Until the provider's callback stores the resolved handler in the atomic delegate, queries answer
 * with empty results: false for crash data, and a no-op file set. Opening a session skips the
 * delegate and registers its own callback, so the open is carried out on the component once the
 * provider supplies it.
 */
package app.crashreport;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import model.CrashReport;
import model.SessionData;

public final class DeferredNativeCrashHandler implements NativeCrashHandler {

  /**
   * Static and shared by all instances. It is returned while no delegate is set, and every getter
   * on it returns null.
   */
  private static final SessionFiles noOpFiles = new NoOpSessionFiles();

  private final Deferred nativeProvider;
  /**
   * Starts as null and is set from the provider callback, which may run on another thread. Each
   * method reads it once into a local so that the null check and the call use the same value.
   */
  private final AtomicReference<NativeCrashHandler> delegate = new AtomicReference<>(null);

  public DeferredNativeCrashHandler(Deferred provider) {
    nativeProvider = provider;
    provider.whenAvailable(
        p -> {
          Logger.getLogger().d("Crashlytics native component now available.");
          // Assumes the provider yields a NativeCrashHandler; any other type makes this cast
          // throw.
          delegate.set((NativeCrashHandler) p.get());
        });
  }

  @Override
  public SessionFiles getSessionFiles(String sessionId) {
    NativeCrashHandler d = delegate.get();
    return d == null ? noOpFiles : d.getSessionFiles(sessionId);
  }

  @Override
  public boolean hasCrashDataForCurrentSession() {
    NativeCrashHandler d = delegate.get();
    return d != null && d.hasCrashDataForCurrentSession();
  }

  @Override
  public boolean hasCrashDataForSession(String sessionId) {
    NativeCrashHandler d = delegate.get();
    return d != null && d.hasCrashDataForSession(sessionId);
  }

  @Override
  public void openSession(
      String sessionId, String sessionStartTime, long timestamp, SessionData runtimeInfo) {
    Logger.getLogger().v("Deferring native open session: " + sessionId);
    // Goes through the provider instead of the delegate, so a session opened before the component
    // exists is passed on later rather than dropped.
    nativeProvider.whenAvailable(
        p ->
            openSessionNow(
                sessionId, sessionStartTime, timestamp, runtimeInfo, p));
  }

  private static void openSessionNow(
      String sessionId,
      String sessionStartTime,
      long timestamp,
      SessionData runtimeInfo,
      Provider p) {
    ((NativeCrashHandler) p.get())
        .openSession(
            sessionId,
            sessionStartTime,
            timestamp,
            runtimeInfo);
  }

  private static final class NoOpSessionFiles implements SessionFiles {
    @Override
    public File getMetadataFile() {
      return null;
    }

    @Override
    public File getBinaryImagesFile() {
      return null;
    }

    @Override
    public File getSessionFile() {
      return null;
    }

    @Override
    public CrashReport.SessionEvents getSessionEvents() {
      return null;
    }

    @Override
    public File getAppFile() {
      return null;
    }

    @Override
    public File getDeviceFile() {
      return null;
    }

    @Override
    public File getUserFile() {
      return null;
    }
  }
}
