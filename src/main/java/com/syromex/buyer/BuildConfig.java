package com.syromex.buyer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syromex.buyer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.19";
  public static final int VERSION_CODE = 11;
  public static final boolean PLAY_STORE = false;
}
