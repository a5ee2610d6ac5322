package com.telrolin.render;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.telrolin.render";
    public static final String BUILD_TYPE = "release";
}
