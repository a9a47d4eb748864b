package miveren.hlibs;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    // Fields from build type: release
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";

    // Fields from default config.
    public static final String APPID = "hlibs";
    public static final String LIBRARY_PACKAGE_NAME = "miveren.hlibs";
    public static final String LIB_VERSION = "1.1.1884";
    public static final String LIB_BUILD_DATE = "05:10 PM 02/03/2026";

}
