// Stand-in for the Aliyun push SDK's push service, a notification server's client. It keeps the
// bound account and whether the push channel is on, answers each callback with onSuccess at once,
// and sends nothing anywhere.
package com.alibaba.sdk.android.push;

public class CloudPushService {
    private String account;
    private boolean channelOn = false;

    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        succeed(callback, account);
    }

    public void unbindAccount(CommonCallback callback) {
        succeed(callback, account);
        this.account = null;
    }

    public void turnOnPushChannel(CommonCallback callback) {
        channelOn = true;
        succeed(callback, "on");
    }

    public void turnOffPushChannel(CommonCallback callback) {
        channelOn = false;
        succeed(callback, "off");
    }

    /** No notification is ever posted by this stand-in, so there is none to clear. */
    public void clearNotifications() {
    }

    private static void succeed(CommonCallback callback, String response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }
}
