package com.qualelio.monster.seer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.qualelio.monster.seer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 103406;
  public static final String VERSION_NAME = "10.34.06";
}
