/*
 * Stand-in for ActivityCompat of the Android support library (android.support.v4), which no registry
 * here serves: it hands on to the framework's own runtime permission request.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
