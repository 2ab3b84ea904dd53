package cn.raltania.uni_plugin_verify;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.raltania.uni_plugin_verify";
  public static final String BUILD_TYPE = "release";

  public static final String SERVER_URL = "https://yun.tim.qq.com/";

  public static final String APP_ID = "YOUR_APP_ID";
}
