/*
 * Stand-in for the support library's ContextCompat, which no registry serves in the version the
 * project calls. Only startForegroundService.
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
