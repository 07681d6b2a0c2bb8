package net.melsafen.jhub.inappsdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.melsafen.jhub.inappsdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 402;
  public static final String VERSION_NAME = "4.2";
}
