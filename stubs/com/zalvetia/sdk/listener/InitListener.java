// Stand-in for the one-tap sign-in SDK: answer of OneKeyLoginManager.init.
package com.zalvetia.sdk.listener;

public interface InitListener {
    void getInitStatus(int code, String result);
}
