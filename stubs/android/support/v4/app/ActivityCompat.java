/*
 * Stand-in for android.support.v4.app.ActivityCompat. The support library is served only as AARs,
 * which Maven puts on no class path; these are the members the app calls, over the framework's
 * runtime permission calls (Android 6.0 and later).
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * Before Android 6.0 there is no rationale to show.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    /**
     * The answer comes in the activity's onRequestPermissionsResult. Before Android 6.0 the
     * permissions were granted at install time, so the current state is posted back at once.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int[] results = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        results[i] = checkSelfPermission(activity, permissions[i]);
                    }
                    // The support library delivers this only when the activity implements its
                    // OnRequestPermissionsResultCallback, while this stub calls the activity's own
                    // method on any activity.
                    activity.onRequestPermissionsResult(requestCode, permissions, results);
                }
            });
        }
    }
}
