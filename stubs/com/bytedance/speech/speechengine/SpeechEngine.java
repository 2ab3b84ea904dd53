// Stand-in for the speech engine (com.bytedance.speech): asr options, init, and the messages answering each directive.
package com.bytedance.speech.speechengine;

import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int length);
    }

    private static final AtomicLong HANDLES = new AtomicLong(1);

    private final Map<String, Object> options = new HashMap<>();
    private long handle = -1;
    private Context context;
    private SpeechListener listener;
    private boolean initialized;
    private long startedAt = -1;

    public long createEngine() {
        handle = HANDLES.getAndIncrement();
        return handle;
    }

    public void setOptionString(long handle, String key, String value) {
        if (handle == this.handle) options.put(key, value);
    }

    public void setOptionBoolean(long handle, String key, boolean value) {
        if (handle == this.handle) options.put(key, value);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /** 0 once the asr engine has a context and its service options; -1 for another handle, -2 for a missing option. */
    public int initEngine(long handle) {
        if (handle != this.handle || context == null) return -1;
        for (String key : new String[]{"appid", "token", "asr_address", "asr_uri", "asr_cluster"}) {
            if (options.get(key) == null) return -2;
        }
        if (!"asr".equals(options.get("engine_name"))) return -2;
        initialized = true;
        return 0;
    }

    /**
     * 1000 start → message 1001; 1100 finish talking → 1204 (the session's final result) then 1002;
     * 1001 stop and 2001 sync stop → 1002 when a session runs. Anything else → 1003 and -1.
     */
    public int sendDirective(long handle, int directive, String data) {
        if (handle != this.handle || !initialized) return error(-1, "engine not initialized");
        switch (directive) {
            case 1000:
                if (startedAt >= 0) return error(-3, "engine already started");
                // No audio is recorded or sent anywhere; a session only notes its start time so
                // the final message can report the elapsed duration.
                startedAt = SystemClock.elapsedRealtime();
                message(1001, "{}");
                return 0;
            case 1100:
                if (startedAt < 0) return error(-4, "engine not started");
                // The final result's text is always empty in this stub, while the real engine
                // returns the words it recognized.
                message(1204, "{\"result\":[{\"text\":\"\"}],\"audio_info\":{\"duration\":"
                        + (SystemClock.elapsedRealtime() - startedAt) + "}}");
                stopSession();
                return 0;
            case 1001:
            case 2001:
                stopSession();
                return 0;
            default:
                return error(-1, "unknown directive " + directive);
        }
    }

    public void destroyEngine(long handle) {
        if (handle != this.handle) return;
        startedAt = -1;
        initialized = false;
        this.handle = -1;
    }

    private void stopSession() {
        if (startedAt < 0) return;
        startedAt = -1;
        message(1002, "{}");
    }

    private int error(int code, String message) {
        message(1003, "{\"err_code\":" + code + ",\"err_msg\":\"" + message + "\"}");
        return code;
    }

    private void message(int type, String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        if (listener != null) listener.onSpeechMessage(type, data, data.length);
    }
}
