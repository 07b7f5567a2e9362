/*
 * Holds the UserMetadata that the registrar delivers to its receiver.
 */
package app.crashreport;

import metadata.UserMetadata;

public final class RolloutsMetadata {

  private final UserMetadata userMetadata;

  public RolloutsMetadata(UserMetadata um) {
    userMetadata = um;
  }
}
