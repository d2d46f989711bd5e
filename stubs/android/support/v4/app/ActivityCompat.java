/*
 * Stand-in for the support library's ActivityCompat: runtime permission calls handed on to the
 * platform's Activity (API 23+). Before API 23 permissions are granted at install, so
 * checkSelfPermission already reports them granted and the app never asks.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }

        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
