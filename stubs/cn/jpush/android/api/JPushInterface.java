// Plain stand-in for the push service (none here). setAlias records the alias, readable with getAlias(),
// and answers the callback with 0 (set) on the main thread. The constants name the broadcast of an opened
// notification and of a received one, and their extra of custom fields (a JSON object), which the app's receiver reads.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static String alias;

	public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
		alias = newAlias;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Always 0, with no server call; JPush answers after its server request, with
					// a nonzero code on failure.
					callback.gotResult(0, newAlias, null);
				}
			});
		}
	}

	/** The alias last set, or null if none was. */
	public static String getAlias() {
		return alias;
	}
}
