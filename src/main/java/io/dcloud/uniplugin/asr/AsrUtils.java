/*
 * Wraps one native speech-recognition engine for the whole process, held in static fields and
 * driven from a uni-app plugin. setConfig or initEngine store the connection settings. initEngine
 * then loads the native library, prepares the SDK environment, replaces any earlier engine, sets
 * its options, and marks it ready only when the engine's init returns 0. start, stop,
 * finishTalking and cancel each send a numeric directive, and only log when isInitialized is
 * false; start first requests the microphone permission. Engine messages reach a caller's
 * MSpeechListener through a wrapper that survives engine re-creation, and destroy releases the
 * engine and clears the ready state.
 */
package io.dcloud.uniplugin.asr;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so every caller in the process shares one engine, one handle, one listener
 * and one configuration.
 */
public final class AsrUtils {
    public static final String TAG = "Uni-AsrPlugin";
    
    private static SpeechEngine sEngine;
    /**
     * A value of -1 means no engine handle exists; both destroy and isInitialized test for it.
     */
    private static long sEngineHandler = -1;
    private static boolean sIsInitialized = false; // 引擎初始化标志
    /**
     * The wrapper is kept here so that initEngine can attach it to every engine it creates,
     * including ones made after setListener ran.
     */
    private static SpeechEngine.SpeechListener sSpeechListener;
    
    // 火山引擎配置参数 (可在 initEngine 时传入覆盖)
    private static String sAppId;
    private static String sToken;
    private static String sCluster;
    /**
     * These endpoint defaults apply unless setConfig or initEngine pass a non-null replacement;
     * appId, token and cluster have no default and start as null.
     */
    private static String sUri = "/api/v2/asr";
    private static String sAddress = "wss://openspeech.bytedance.com";
    private static String sUid = "guest";

    // 工具类，禁止实例化
    private AsrUtils() {}
    
    /**
     * Sets only the three required values with no null check, so a null stored here makes the
     * no-argument initEngine fail with the missing-params error.
     */
    public static void setConfig(String appId, String token, String cluster) {
        sAppId = appId;
        sToken = token;
        sCluster = cluster;
    }
    
    /**
     * A null uri, address or uid keeps its current value, while the first three are always
     * overwritten, even with null.
     */
    public static void setConfig(String appId, String token, String cluster, String uri, String address, String uid) {
        sAppId = appId;
        sToken = token;
        sCluster = cluster;
        if (uri != null) sUri = uri;
        if (address != null) sAddress = address;
        if (uid != null) sUid = uid;
    }

    /**
     * A new map is built on each call, so changing it does not touch the stored settings; its
     * values may be null before any configuration.
     */
    public static Map<String, String> getConfig() {
        Map<String, String> config = new HashMap<>();
        config.put("appId", sAppId);
        config.put("token", sToken);
        config.put("cluster", sCluster);
        config.put("uri", sUri);
        config.put("address", sAddress);
        config.put("uid", sUid);
        return config;
    }

    public interface InitCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Reads the stored settings, so setConfig must run first, or the callback gets the
     * missing-params error.
     */
    public static void initEngine(final Context context, final InitCallback callback) {
        initEngine(context, sAppId, sToken, sCluster, sUri, sAddress, sUid, callback);
    }

    /**
     * The result of the library load is ignored: a failed load is only logged and initialization
     * goes on.
     */
    public static void initEngine(Context context, String appId, String token, String cluster, 
                                String uri, String address, String uid, InitCallback callback) {
        Log.d(TAG, "========== [Init] Start ==========");
        
        // 预加载 Native 库
        safeLoadLibrary("speechengine");
        
        // 参数校验
        if (appId == null || token == null || cluster == null) {
            String msg = "Missing required params: appId, token, or cluster";
            Log.e(TAG, "[Init] Error: Missing required params (appId/token/cluster)");
            if (callback != null) callback.onError(msg);
            return;
        }

        // The values are stored before any engine work, so getConfig and a later no-argument
        // initEngine see them even if this attempt fails.
        sAppId = appId;
        sToken = token;
        sCluster = cluster;
        if (uri != null) sUri = uri;
        if (address != null) sAddress = address;
        if (uid != null) sUid = uid;
        
        // 捕获初始化过程中的异常，防止宿主进程崩溃
        try {
            // The cast requires the application context to be an Application; a ClassCastException
            // lands in the outer catch as "Init Exception".
            final Application applicationContext = (Application) context.getApplicationContext();
            Log.d(TAG, "[Init] PrepareEnvironment...");
            
            // 单独捕获 PrepareEnvironment 的 Throwable (包括 JNI 错误)
            try {
                SpeechEngineGenerator.PrepareEnvironment(context, applicationContext);
                Log.d(TAG, "[Init] PrepareEnvironment Success");
            } catch (Throwable t) {
                Log.e(TAG, "[Init] FATAL ERROR in PrepareEnvironment: " + t.getMessage(), t);
                if (callback != null) callback.onError("PrepareEnvironment Failed: " + t.getMessage());
                return;
            }
            
            Log.d(TAG, "[Init] Creating Engine Instance...");
            try {
                // An engine of an earlier init is released, and the flag cleared, before a new one replaces it.
                destroy();
                sEngine = SpeechEngineGenerator.getInstance();
                // After destroy, a null instance leaves sEngine null, so isInitialized stays false
                // and the directive methods only log.
                if (sEngine == null) {
                    Log.e(TAG, "[Init] Error: SpeechEngineGenerator.getInstance() returned null");
                    if (callback != null) callback.onError("Engine instance is null");
                    return;
                }
                
                // If createEngine throws, sEngine is already set but sEngineHandler is still -1
                // from destroy, so isInitialized and destroy treat it as having no engine.
                sEngineHandler = sEngine.createEngine();
                Log.d(TAG, "[Init] Engine Created. Handler ID: " + sEngineHandler);
            } catch (Throwable t) {
                Log.e(TAG, "[Init] FATAL ERROR in createEngine: " + t.getMessage(), t);
                if (callback != null) callback.onError("CreateEngine Failed: " + t.getMessage());
                return;
            }
            
            // The listener set before the engine existed is attached to it here.
            if (sSpeechListener != null) sEngine.setListener(sSpeechListener);

            Log.d(TAG, "[Init] Setting Engine Options...");
            // Every option is set on the handle before sEngine.initEngine runs further down.
            sEngine.setOptionString(sEngineHandler, "engine_name", "asr");
            sEngine.setOptionString(sEngineHandler, "appid", sAppId);
            
            // Smart Prefix Logic
            String tokenToUse = ensureTokenPrefix(sToken);
            
            // Logs only which prefix each token starts with, never the token: a token "abc" logs
            // "None" and then "Bearer;".
            Log.d(TAG, "[Init] Token Prefix Check: Original starts with " + 
                    (sToken.startsWith("Jwt;") ? "Jwt;" : (sToken.startsWith("Bearer;") ? "Bearer;" : "None")) + 
                    ", Final starts with " + (tokenToUse.startsWith("Jwt;") ? "Jwt;" : (tokenToUse.startsWith("Bearer;") ? "Bearer;" : "None")));

            sEngine.setOptionString(sEngineHandler, "token", tokenToUse);
            
            sEngine.setOptionString(sEngineHandler, "asr_address", sAddress);
            sEngine.setOptionString(sEngineHandler, "asr_uri", sUri);
            sEngine.setOptionString(sEngineHandler, "asr_cluster", sCluster);
            sEngine.setOptionString(sEngineHandler, "uid", sUid);
            sEngine.setOptionString(sEngineHandler, "recorder_data_source_type", "Recorder");
            
            sEngine.setOptionBoolean(sEngineHandler, "asr_enable_ddc", true);
            sEngine.setOptionBoolean(sEngineHandler, "asr_show_nlu_punctuation", true);
            sEngine.setOptionBoolean(sEngineHandler, "asr_auto_stop", false);
            
            Log.d(TAG, "[Init] Initializing Engine with Context...");
            // The engine receives the caller's context here, whereas PrepareEnvironment also got
            // the application context.
            sEngine.setContext(context);
            int ret = sEngine.initEngine(sEngineHandler);
            
            // Only 0 counts as success. Any other code goes to onError, and sIsInitialized stays
            // false.
            if (ret == 0) {
                Log.d(TAG, "[Init] Success. Engine Ready.");
                sIsInitialized = true;
                if (callback != null) callback.onSuccess();
                Log.d(TAG, "========== [Init] End ==========");
            } else {
                Log.e(TAG, "[Init] Failed. Error Code: " + ret);
                if (callback != null) callback.onError("Init Engine Failed: " + ret);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "[Init] Exception Occurred", e);
            if (callback != null) callback.onError("Init Exception: " + e.getMessage());
        }
    }

    /**
     * All three conditions must hold. A failed init leaves sIsInitialized false even though an
     * engine and a handle exist.
     */
    public static boolean isInitialized() {
        return sIsInitialized && sEngine != null && sEngineHandler != -1;
    }

    /**
     * Receives each raw engine message; getMessageTypeName turns msgType into a name.
     */
    public interface MSpeechListener {
        void onSpeechResult(int msgType, byte[] data, int length);
    }

    /**
     * onGranted runs only after all requested permissions are granted and both directives are
     * sent.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * listener must be non-null, since every engine message is passed to it. Without an engine
     * yet, the wrapper is only kept in sSpeechListener and initEngine attaches it.
     */
    public static void setListener(final MSpeechListener listener) {
        // Each call builds a new wrapper that replaces the previous one for the current engine and
        // for later ones.
        sSpeechListener = new SpeechEngine.SpeechListener() {
            @Override
            public void onSpeechMessage(int type, byte[] data, int length) {
                listener.onSpeechResult(type, data, length);
            }
        };
        if (sEngine != null) {
            sEngine.setListener(sSpeechListener);
        }
    }

    /**
     * When the engine is not ready, start returns without calling either callback. Otherwise the
     * directives are sent only from the permission callback.
     */
    public static void start(Context context, final PermissionCallback permissionCallback) {
        if (!isInitialized()) {
            Log.e(TAG, "[Start] Error: Engine not initialized");
            return;
        }

        Log.d(TAG, "[Start] Requesting Permissions (RECORD_AUDIO)...");
        XXPermissions.with(context)
                .permission(Manifest.permission.RECORD_AUDIO)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // If only some permissions are granted, nothing is sent and neither
                        // callback runs.
                        if (all) {
                            Log.d(TAG, "[Start] Permission Granted. Resetting Engine...");
                            // 2001 -> DIRECTIVE_SYNC_STOP_ENGINE
                            sEngine.sendDirective(sEngineHandler, 2001, "");
                            Log.d(TAG, "[Start] Sending DIRECTIVE_START_ENGINE...");
                            // 1000 -> DIRECTIVE_START_ENGINE
                            int ret = sEngine.sendDirective(sEngineHandler, 1000, "");
                            Log.d(TAG, "[Start] Directive Sent. Return Code: " + ret);
                            // Runs whatever code the start directive returned.
                            if (permissionCallback != null) permissionCallback.onGranted();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        Log.e(TAG, "[Start] Permission Denied!");
                        if (permissionCallback != null) permissionCallback.onDenied();
                    }
                });
    }

    /**
     * Sends 1001, while cancel sends 2001. Neither one changes sIsInitialized, so start can run
     * again afterwards.
     */
    public static void stop() {
        if (!isInitialized()) {
            Log.e(TAG, "[Stop] Error: Engine not initialized");
            return;
        }
        Log.d(TAG, "[Stop] Sending DIRECTIVE_STOP_ENGINE");
        // 1001 -> DIRECTIVE_STOP_ENGINE
        sEngine.sendDirective(sEngineHandler, 1001, "");
    }

    /**
     * 完成说话
     */
    public static void finishTalking() {
        // Does nothing but log when the engine is not ready, and the directive's return code is
        // dropped.
        if (!isInitialized()) {
            Log.e(TAG, "[FinishTalking] Error: Engine not initialized");
            return;
        }
        Log.d(TAG, "[FinishTalking] Sending DIRECTIVE_FINISH_TALKING");
        // 1100 -> DIRECTIVE_FINISH_TALKING
        sEngine.sendDirective(sEngineHandler, 1100, "");
    }

    /**
     * 取消识别
     */
    public static void cancel() {
        // Sends the same 2001 code that start sends before it starts a session.
        if (!isInitialized()) {
            Log.e(TAG, "[Cancel] Error: Engine not initialized");
            return;
        }
        Log.d(TAG, "[Cancel] Sending DIRECTIVE_SYNC_STOP_ENGINE");
        // 2001 -> DIRECTIVE_SYNC_STOP_ENGINE
        sEngine.sendDirective(sEngineHandler, 2001, "");
    }

    /**
     * initEngine calls this before creating a new engine. A second call only logs, because the
     * handle is already -1, and the listener wrapper is kept.
     */
    public static void destroy() {
        Log.d(TAG, "[Destroy] Called");
        if (sEngine != null && sEngineHandler != -1) {
            Log.d(TAG, "[Destroy] Destroying Engine...");
            sEngine.destroyEngine(sEngineHandler);
            sEngineHandler = -1;
            sEngine = null;
            sIsInitialized = false; // 销毁后重置初始化标志
            Log.d(TAG, "[Destroy] Complete");
        } else {
            Log.d(TAG, "[Destroy] Engine already destroyed or invalid");
        }
    }
    
    /**
     * A null token stays null. "abc" becomes "Bearer;abc", while "Jwt;abc" and "Bearer;abc" come
     * back unchanged. The check is case-sensitive, so "bearer;abc" becomes "Bearer;bearer;abc".
     */
    public static String ensureTokenPrefix(String token) {
        if (token == null) return null;
        if (token.startsWith("Bearer;") || token.startsWith("Jwt;")) {
            return token;
        }
        return "Bearer;" + token;
    }
    
    /**
     * These are incoming message types, not directives: 1001 here names "start", while stop sends
     * 1001 as a directive. Any unlisted code returns "unknown".
     */
    public static String getMessageTypeName(int type) {
        switch (type) {
            case 1600:
                return "volume";
            case 1001:
                return "start";
            case 1002:
                return "stop";
            case 1003:
                return "error";
            case 1201:
                return "partial_result";
            case 1204:
                return "final_result";
            default:
                return "unknown";
        }
    }

    /**
     * Throwable is caught so that a library that cannot be loaded yields false instead of an
     * UnsatisfiedLinkError.
     */
    public static boolean safeLoadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
            Log.d(TAG, "[AsrUtils] System.loadLibrary('" + libName + "') success");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "[AsrUtils] Failed to load library '" + libName + "': " + t.getMessage());
            return false;
        }
    }

    /**
     * A message of exactly maxLen characters is returned unchanged. With the default of 200, a
     * 250-character message becomes 200 characters plus "...", which is 203 in all.
     */
    public static String truncateLog(String msg, int maxLen) {
        if (msg == null) return null;
        return msg.length() > maxLen ? msg.substring(0, maxLen) + "..." : msg;
    }

    public static String truncateLog(String msg) {
        return truncateLog(msg, 200);
    }

    /**
     * Produces an object with the keys "success" and "msg"; msg may be null.
     */
    public static JSONObject createResult(boolean success, String msg) {
        JSONObject jo = new JSONObject();
        jo.put("success", success);
        jo.put("msg", msg);
        return jo;
    }
}
