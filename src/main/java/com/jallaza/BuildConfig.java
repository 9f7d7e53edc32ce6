package com.jallaza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jallaza.irsc";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 536;
  public static final String VERSION_NAME = "5.5";
  public static final String BUILD_ID = "irsc";
  public static final String CUSTOM_SCHEME = "comucrooirsc";
}
