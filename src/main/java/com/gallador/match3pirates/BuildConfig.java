package com.gallador.match3pirates;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallador.booty_quest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "deploy";
  public static final int VERSION_CODE = 1596727433;
  public static final String VERSION_NAME = "1.37.1";
}
