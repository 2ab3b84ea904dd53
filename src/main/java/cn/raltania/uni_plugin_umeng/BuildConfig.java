package cn.raltania.uni_plugin_umeng;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.raltania.uni_plugin_umeng";
  public static final String BUILD_TYPE = "release";

  public static final String APP_KEY = "YOUR_UMENG_APP_KEY";

  public static final String MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";
}
