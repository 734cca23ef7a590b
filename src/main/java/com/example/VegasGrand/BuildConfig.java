package com.example.VegasGrand;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vegasgrand.com";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "29.0";
  public static final int VERSION_CODE = 29;
}
