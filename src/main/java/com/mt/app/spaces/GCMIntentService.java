/*
 * Receives push events from the GCM client library for the configured sender. A new registration
 * is passed to the backend only when a user is logged in. Incoming messages are forwarded with all
 * their extras to GCMService while the app is in the background, and the remaining callbacks only
 * log.
 */
package com.mt.app.spaces;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String TAG = "GCMIntentService";

	/**
	 * The sender ID passed to the base class sets which sender this service registers for.
	 */
	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.e(TAG, "Device registered");

        Log.e("GCM", "Registered: " + registrationId);

        // A userId above zero marks a logged-in user; otherwise the backend is not told about the
        // registration.
        if (SpacesApp.INSTANCE.userId > 0) {
            SpacesApp.INSTANCE.registerGcmToBackend(this);
        }

    }

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.e(TAG, "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

        Log.e("URA", "WORK!");

        // Messages are handled by the background service only while the app is not in the foreground
        if (!SpacesApp.INSTANCE.foreground) {
            Intent serviceIntent = new Intent(context, GCMService.class);
            serviceIntent.putExtras(intent);
            context.startService(serviceIntent);
        }

    }

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.e(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.e(TAG, "Received recoverable error: " + errorId);
		// Delegates to the base class, whose return value decides whether the library retries.
		return super.onRecoverableError(context, errorId);
	}

    /**
     * Returns the app-private preferences file named com.google.android.gcm.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

}
