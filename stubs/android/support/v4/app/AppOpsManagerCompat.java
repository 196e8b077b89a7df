/*
 * Stand-in for the Android support library's AppOpsManagerCompat (android.support.v4 is not served
 * by the registries here): only the member the project calls, noted through the framework's
 * AppOpsManager.
 */
package android.support.v4.app;

import android.app.AppOpsManager;
import android.content.Context;

public class AppOpsManagerCompat {

    public static int noteOp(Context context, String op, int uid, String packageName) {
        return context.getSystemService(AppOpsManager.class).noteOp(op, uid, packageName);
    }
}
