package cn.raltania.uni_plugin_native_upload_engine;

public final class R {
  private R() {}

}
