package com.iflytek.edu.statistics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.iflytek.edu.statistics";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2035;
  public static final String VERSION_NAME = "2.1.2.8.2035";
  public static final String EDULOGSTAS_SDK_VERSION = "2.1.2.8";
}
