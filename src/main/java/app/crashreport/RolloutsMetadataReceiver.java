package app.crashreport;

/**
 * Implemented by the native crash component to receive the rollouts metadata.
 */
public interface RolloutsMetadataReceiver {
  void setRolloutsMetadata(RolloutsMetadata rolloutsMetadata);
}
