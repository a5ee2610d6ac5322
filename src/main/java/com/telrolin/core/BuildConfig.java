package com.telrolin.core;

/**
 * 构建配置。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.telrolin.core";
    public static final String BUILD_TYPE = "release";
}
