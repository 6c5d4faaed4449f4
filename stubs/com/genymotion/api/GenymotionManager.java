package com.genymotion.api;

import android.os.Build;

/**
 * Stand-in for Genymotion's API jar, which is not served. It tells a Genymotion virtual device from
 * android.os.Build, as such a device reports its maker and its vbox86 product there.
 */
public class GenymotionManager {
    public static boolean isGenymotionDevice() {
        return "Genymotion".equalsIgnoreCase(Build.MANUFACTURER)
                || (Build.PRODUCT != null && Build.PRODUCT.startsWith("vbox86"));
    }
}
