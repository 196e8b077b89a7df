/*
 * Stand-in for the Android support library's ActivityCompat (android.support.v4 is not served by the
 * registries here): only the members the project calls, requested through the Android framework.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
