/*
 * Routes incoming GCM messages to GCMIntentService by returning its fully qualified class name to
 * the receiver base class.
 */
package com.mt.app.spaces;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // Logs that class name at error level under the ERRORA tag each time the base class asks.
        android.util.Log.e("ERRORA", GCMIntentService.class.getName());
        return GCMIntentService.class.getName();
    }
}
