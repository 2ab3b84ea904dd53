package cn.raltania.uni_plugin_device_info;

public final class R {
  private R() {}

}
