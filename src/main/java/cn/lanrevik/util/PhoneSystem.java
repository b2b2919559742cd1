/*
 * Picks the screen-recording path by checking Build.MANUFACTURER, ignoring case, together with the
 * API level.
 */
package cn.lanrevik.util;

import android.os.Build;

/**
 * Tells which screen-recording path the phone takes.
 */
public class PhoneSystem {
    /**
     * True on a Huawei phone running API 21 (MediaProjection's first level) or newer.
     */
    public static boolean isHuaWei21() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 21;
    }
}
