/*
 * Holds process-wide app state and drives push-message registration. A static INSTANCE, separate
 * from the Application object Android creates, carries the context, user id, recorded upload paths
 * and oldHost that the web clients read. The system-created object only copies its application
 * context into INSTANCE in onCreate. Registration runs on a background HandlerThread started when
 * the class loads, retries after failures, and hands the sending of the registration id to the
 * backend over to the main thread.
 */
package com.mt.app.spaces;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpacesApp extends Application {

	// Context for any awkward situation
	public Context context;
	public MainActivity mainActivity;
	/**
	 * Created by the class initializer rather than by the platform, so its context stays null
	 * until onCreate runs.
	 */
	public static final SpacesApp INSTANCE = new SpacesApp();
	public String userAgent;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Paths the page's upload command may send; each is removed after one upload prompt.
     */
    public List<String> filePaths = new ArrayList<>();
    Boolean foreground = false;
    public int userId = 0;
    public static HandlerThread mBackgroundThread = new HandlerThread("BackgroundHandler");
    public static Handler mBackgroundHandler = null;
    String oldHost;

    static{
        // The thread starts when the class loads, so mBackgroundHandler is ready before any
        // registerGCM call.
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

	public SpacesApp() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Writes into INSTANCE rather than this, because the rest of the app reaches shared state
		// through INSTANCE.
		INSTANCE.context = this.getApplicationContext();
	}

    /**
     * Returns at once; the registration work runs later on the background thread.
     */
    public static void registerGCM(final Context context){
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                _registerGCM(context);
            }
        });
    }

    /**
     * Counts failed register calls to size the next delay; it is shared by all calls and is not
     * reset here.
     */
    private static int sGcmRegTries = 0;
    private static void _registerGCM(final Context context){
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            // An unregistered device clears the server flag and asks for a registration id. An
            // already registered device not yet known to the backend has its id sent, but only
            // while a user is signed in (userId above 0).
            if (!GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.setRegisteredOnServer(context, false);
                try {
                    // Any exception from register schedules another _registerGCM run on the same
                    // background handler.
                    GCMRegistrar.register(context, GCMIntentService.SENDER_ID);
                } catch (Exception e) {
                    //schedule new try after 1, 2, 4, 8, 16, ... seconds
                    mBackgroundHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _registerGCM(context);
                        }
                    }, (long) (1000 * Math.pow(2, sGcmRegTries++)));
                }
            } else if (!GCMRegistrar.isRegisteredOnServer(context) && INSTANCE.userId > 0) {
                // The backend send is posted to the main looper thread.
                INSTANCE.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                       INSTANCE.registerGcmToBackend(context);
                    }
                });
            }
        } catch (Exception e){
            //suppress any exception
            android.util.Log.e("ERROR", e.toString());
        }
    }

    /**
     * Sends the registration id to the auth action with GCM_ADD. Only a success response sets the
     * registered-on-server flag, so a failure leaves it false for a later attempt. An empty id
     * sends nothing.
     */
    public synchronized void registerGcmToBackend(final Context context){
        String regId = GCMRegistrar.getRegistrationId(context);
        if (!TextUtils.isEmpty(regId)) {
            RequestParams params = new RequestParams();
            params.put("method", ApiQuery.API_METHOD.AUTH.GCM_ADD);
            params.put("rid", regId);
            ApiQuery.post(ApiQuery.getAction(ApiQuery.API_ACTION.AUTH), params).onSuccess(new ApiQuery.ApiResponseHandler() {
                @Override
                public void handle(int code, JSONObject response) {
                    android.util.Log.e("GCM", "SUCCESS");
                    GCMRegistrar.setRegisteredOnServer(context, true);
                }
            }).execute();
        }
    }

    /**
     * Counterpart using GCM_REMOVE; the response is not checked and the registered-on-server flag
     * is left as it was.
     */
    public synchronized void unRegisterGcmToBackend(final Context context){
        String regId = GCMRegistrar.getRegistrationId(context);
        if (!TextUtils.isEmpty(regId)) {
            RequestParams params = new RequestParams();
            params.put("method", ApiQuery.API_METHOD.AUTH.GCM_REMOVE);
            params.put("rid", regId);
            ApiQuery.post(ApiQuery.getAction(ApiQuery.API_ACTION.AUTH), params).execute();
        }
    }
}
