// Stand-in for the Umeng push service (not served): connection state of the push channel.
package com.umeng.message.api;

public interface UPushConnectStateListener {
    void onConnectStateChanged(boolean online);
}
