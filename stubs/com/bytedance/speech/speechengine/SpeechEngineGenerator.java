// Stand-in for the speech engine (com.bytedance.speech): the environment set-up and the engine factory.
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public final class SpeechEngineGenerator {
    private static Application sApplication;

    private SpeechEngineGenerator() {}

    public static void PrepareEnvironment(Context context, Application application) {
        sApplication = application;
    }

    /** A new engine; null until PrepareEnvironment has run. */
    public static SpeechEngine getInstance() {
        return sApplication == null ? null : new SpeechEngine();
    }
}
