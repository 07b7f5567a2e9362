/*
 * Wraps a UserMetadata in RolloutsMetadata and hands it to the component from the deferred
 * provider through a whenAvailable callback. A null argument only logs a warning and registers
 * nothing.
 */
package app.crashreport;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import metadata.UserMetadata;

public class RolloutsRegistrar {

  private final Deferred nativeProvider;

  public RolloutsRegistrar(Deferred provider) {
    nativeProvider = provider;
  }

  public void registerRolloutsListener(final UserMetadata um) {
    if (um == null) {
      Logger.getLogger()
          .w(
              "Didn't successfully register with UserMetadata for rollouts listener");
      return;
    }

    final RolloutsMetadata metadata = new RolloutsMetadata(um);

    // The wrapper is built right away; only its delivery waits on the provider.
    nativeProvider.whenAvailable(p -> registerRolloutsMetadata(metadata, p));
  }

  private static void registerRolloutsMetadata(
      RolloutsMetadata rolloutsMetadata, Provider p) {
    // Hands the metadata to the native component once it is available.
    ((RolloutsMetadataReceiver) p.get()).setRolloutsMetadata(rolloutsMetadata);
  }
}
