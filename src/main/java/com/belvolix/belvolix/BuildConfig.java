package com.belvolix.belvolix;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.belvolix.belvolix";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 120809;
    public static final String VERSION_NAME = "5.2.0";
}
