package app.crashreport;

import java.io.File;

import model.CrashReport;

/**
 * The files a native crash handler keeps for one session. Any getter may return null.
 */
public interface SessionFiles {
  File getMetadataFile();

  File getBinaryImagesFile();

  File getSessionFile();

  CrashReport.SessionEvents getSessionEvents();

  File getAppFile();

  File getDeviceFile();

  File getUserFile();
}
