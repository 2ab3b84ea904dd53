// Stand-in for the media library's (com.priromex.common) listener of a video edit or compression.
package com.priromex.common.listener;

public interface VideoEditListener {
    void onFinish();

    void onProgress(int progress, long progressTime);

    void onCancel();

    void onError(String message);
}
