/*
 * Stand-in for android.support.v4.content.ContextCompat. The support library is served only as
 * AARs, which Maven puts on no class path; this is the one member the app calls, over the
 * framework call.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
