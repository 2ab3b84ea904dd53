package cn.raltania.uni_plugin_bugly;

public final class R {
  private R() {}

}
