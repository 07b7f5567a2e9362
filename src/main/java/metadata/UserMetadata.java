package metadata;

/**
 * User metadata passed to rollouts registration.
 */
public final class UserMetadata {}
