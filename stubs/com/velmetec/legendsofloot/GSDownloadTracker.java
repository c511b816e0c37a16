package com.velmetec.legendsofloot;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Stand-in for the Greystripe ad network's download tracker. The ad network is not reached: the
 * tracked download of the app id for this device is logged.
 */
public class GSDownloadTracker {
    public static void trackDownloadWithAndroidId(Context context, String appId) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("GSDownloadTracker", "Tracked download of app " + appId + " for device " + androidId);
    }
}
