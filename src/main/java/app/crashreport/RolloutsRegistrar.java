package app.crashreport;

import inject.Deferred;
import inject.Provider;

import metadata.UserMetadata;

public class RolloutsRegistrar {

  private final Deferred nativeProvider;

  public RolloutsRegistrar(Deferred provider) {
    nativeProvider = provider;
  }

  /**
   * Registration waits until the native component is available. A null metadata only logs a
   * warning and registers nothing.
   */
  public void registerRolloutsListener(final UserMetadata um) {
    if (um == null) {
      Logger.getLogger()
          .w(
              "Didn't successfully register with UserMetadata for rollouts listener");
      return;
    }

    final RolloutsMetadata metadata = new RolloutsMetadata(um);

    nativeProvider.whenAvailable(p -> registerRolloutsMetadata(metadata, p));
  }

  private static void registerRolloutsMetadata(
      RolloutsMetadata rolloutsMetadata, Provider p) {
    // Always throws once the native component is available.
    android.support.v4.media.session.b_2.a(p.get());
    throw null;
  }
}
