package com.telrolin.nativeads;

/**
 * Compile-time constants for the WbtNativeAds library package.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.telrolin.nativeads";
    public static final String BUILD_TYPE = "release";
}
