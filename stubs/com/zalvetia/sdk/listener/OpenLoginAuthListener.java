// Stand-in for the one-tap sign-in SDK: answer of OneKeyLoginManager.openLoginAuth (auth page shown or not).
package com.zalvetia.sdk.listener;

public interface OpenLoginAuthListener {
    void getOpenLoginAuthStatus(int code, String result);
}
