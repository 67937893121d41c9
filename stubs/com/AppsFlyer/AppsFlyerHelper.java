/*
 * Stand-in for the AppsFlyer attribution service, an ad service that is not
 * rebuilt here: it sends nothing and says so in the log.
 */
package com.AppsFlyer;

import android.app.Activity;
import android.util.Log;

public class AppsFlyerHelper {

    public static void startTracking(Activity activity) {
        Log.i("AppsFlyerHelper", "stand-in: no attribution tracking sent for " + activity.getPackageName());
    }
}
