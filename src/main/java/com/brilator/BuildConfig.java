package com.brilator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brilator";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.9.3";
  public static final int VERSION_CODE = 35;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
