// Stand-in for the Umeng push service (not served): token of a vendor push channel.
package com.umeng.message.api;

public interface UPushThirdTokenCallback {
    void onToken(String type, String token);
}
