// Stand-in for the Aliyun push SDK's factory: hands out the one push service.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static final CloudPushService cloudPushService = new CloudPushService();

    public static CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}
