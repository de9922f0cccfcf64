package com.alvotro.ringtagz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.optimus.callingrings";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "callingrings";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "3.0";
  @Deprecated
  public static final String PACKAGE_NAME = "pt.optimus.callingrings";
}
