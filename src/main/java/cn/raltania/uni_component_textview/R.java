package cn.raltania.uni_component_textview;

public final class R {
    private R() {
    }
}
