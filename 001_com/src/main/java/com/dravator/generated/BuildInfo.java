/*
 * Holds build metadata as constants, each wrapped in an Optional so absent values stay empty
 * rather than null; the commit fields are filled, while the dirtied-commit, build user and build
 * timestamp fields are empty.
 */
package com.dravator.generated;

import java.util.Optional;

public class BuildInfo {
  public static final Optional<String> GIT_COMMIT_SHORT = Optional.of("fd1ca4ae21c7");
  public static final Optional<String> GIT_COMMIT_TIME = Optional.of("2024-05-31T15:31:47+00:00");
  public static final Optional<String> GIT_COMMIT_AUTHOR_NAME = Optional.of("Alex Example");
  public static final Optional<String> GIT_COMMIT_AUTHOR_EMAIL = Optional.of("alex@mail.example");
  public static final Optional<String> GIT_DIRTIED_COMMIT_SHORT = Optional.empty();
  public static final Optional<String> BUILD_USER = Optional.empty();
  public static final Optional<String> BUILD_TIMESTAMP = Optional.empty();
}
