package cn.raltania.uni_plugin_umeng;

public final class R {
  private R() {}

}
