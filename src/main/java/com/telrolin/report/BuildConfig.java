package com.telrolin.report;

/** Auto-generated build metadata. */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.telrolin.report";

  public static final String BUILD_TYPE = "release";
}
