package com.zalroria.sample_app;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    // Fields from build type: release
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalroria.sample_app";
    public static final String BUILD_TYPE = "release";

    // Fields from default config.
    public static final int VERSION_CODE = 114;
    public static final String VERSION_NAME = "1.1.114_release";

}
