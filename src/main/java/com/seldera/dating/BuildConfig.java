package com.seldera.dating;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.seldera.dating";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android";
  public static final int VERSION_CODE = 337;
  public static final String VERSION_NAME = "1.4.4";
  public static final boolean DEBUG = false;
}
