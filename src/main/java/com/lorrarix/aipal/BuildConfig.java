package com.lorrarix.aipal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrarix.aipal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "otherToppal";
  public static final int VERSION_CODE = 20000;
  public static final String VERSION_NAME = "2.0.0";
  // Field from product flavor: other
  public static final String FLAVOR_oem = "other";
  // Field from product flavor: Toppal
  public static final String FLAVOR_client = "Toppal";
}
