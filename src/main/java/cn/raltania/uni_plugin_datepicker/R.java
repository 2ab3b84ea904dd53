package cn.raltania.uni_plugin_datepicker;

public final class R {
  private R() {}

  public static final class drawable {
    public static int icon_selected_tab=0x7f080183;

    private drawable() {}

  }
}
