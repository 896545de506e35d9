package com.evlevan.crossdj;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.abc.xxx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeUniv";
  public static final int VERSION_CODE = 2119052401;
  public static final String VERSION_NAME = "3.4.0";
  // Field from product flavor: free
  public static final String FLAVOR_product = "free";
  // Field from product flavor: univ
  public static final String FLAVOR_arch = "univ";
}
