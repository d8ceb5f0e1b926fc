package com.caldalia.genericwebapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.sampleapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "sampleapp";
    public static final int VERSION_CODE = 1005040;
    public static final String VERSION_NAME = "1.5.40";
}
