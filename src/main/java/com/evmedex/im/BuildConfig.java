package com.evmedex.im;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evmedex.im";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 128;
    public static final String VERSION_NAME = "1.2.8";
}
