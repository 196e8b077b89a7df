/*
 * Stand-in for the Android support library's PermissionChecker (android.support.v4 is not served by
 * the registries here): only the member the project calls. A permission counts as granted when the
 * framework grants it and its app op, if it has one, is allowed.
 */
package android.support.v4.content;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_DENIED;
        }
        String op = AppOpsManager.permissionToOp(permission);
        if (op != null && context.getSystemService(AppOpsManager.class)
                .noteOpNoThrow(op, Process.myUid(), context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            // A refused app op gives PERMISSION_DENIED here, unlike the library's
            // PERMISSION_DENIED_APP_OP.
            return PackageManager.PERMISSION_DENIED;
        }
        return PackageManager.PERMISSION_GRANTED;
    }
}
