package io.dcloud.uniplugin.asr;

/**
 * R 类占位符
 */
public final class R {
    private R() {}
}
