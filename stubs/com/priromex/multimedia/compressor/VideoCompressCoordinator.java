// Stand-in for the camera library's (com.priromex.multimedia) video compression hook, which an app may set in GlobalSpec.
package com.priromex.multimedia.compressor;

import com.priromex.common.listener.VideoEditListener;

public interface VideoCompressCoordinator {
    void setVideoCompressListener(Class<?> owner, VideoEditListener listener);

    void compressRxJava(Class<?> owner, String inputPath, String outputPath);

    void onCompressDestroy(Class<?> owner);
}
