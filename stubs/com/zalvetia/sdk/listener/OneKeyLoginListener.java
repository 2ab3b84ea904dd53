// Stand-in for the one-tap sign-in SDK: answer of the auth page (token on login, text on cancel).
package com.zalvetia.sdk.listener;

public interface OneKeyLoginListener {
    void getOneKeyLoginStatus(int code, String result);
}
