package com.galtedor.itool;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.galtedor.itool";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "1.8";
}
