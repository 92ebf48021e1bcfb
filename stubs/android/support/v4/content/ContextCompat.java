/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat: the 19.1.0 jar that
 * Maven Central serves lacks startForegroundService, and this class stands in front of it.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
