package com.igaworks.adpopcorn.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Stand-in for the ad SDK's configuration: the app key (the application's meta-data
 * "adpopcorn_app_key"), the user id, the advertising id (here ANDROID_ID) and whether the offerwall
 * is open.
 */
public class ApConfigManager {
    public static boolean isStagingServer = false;

    private static ApConfigManager instance;
    private final SdkInfo sdkInfo = new SdkInfo();

    public static synchronized ApConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApConfigManager();
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (app.metaData != null) {
                    instance.sdkInfo.appKey = app.metaData.getString("adpopcorn_app_key");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no app key
            }
            instance.sdkInfo.adid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return instance;
    }

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public static class SdkInfo {
        private String appKey;
        private String adid;
        private String usn;
        private boolean offerwallOpened;

        public String getAppKey() {
            return appKey;
        }

        public String getAdid() {
            return adid;
        }

        public String getUsn() {
            return usn;
        }

        public void setUsn(String usn) {
            this.usn = usn;
        }

        public boolean isOfferwallOpened() {
            return offerwallOpened;
        }

        public void setOfferwallOpened(boolean offerwallOpened) {
            this.offerwallOpened = offerwallOpened;
        }
    }
}
