/*
 * Contract for opening native crash sessions, checking for recorded crash data and fetching
 * per-session files.
 */
package app.crashreport;

import model.SessionData;

public interface NativeCrashHandler {
  boolean hasCrashDataForCurrentSession();

  boolean hasCrashDataForSession(String sessionId);

  SessionFiles getSessionFiles(String sessionId);

  void openSession(String sessionId, String sessionStartTime, long timestamp, SessionData runtimeInfo);
}
