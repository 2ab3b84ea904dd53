// Stand-in for the one-tap sign-in SDK: answer of OneKeyLoginManager.getPhoneInfo (number pre-fetch).
package com.zalvetia.sdk.listener;

public interface GetPhoneInfoListener {
    void getPhoneInfoStatus(int code, String result);
}
