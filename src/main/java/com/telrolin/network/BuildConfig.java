package com.telrolin.network;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.telrolin.network";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
