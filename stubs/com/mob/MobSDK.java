// Plain stand-in for the share vendor's SDK set-up (no share service here): init does nothing.
package com.mob;

import android.content.Context;

public class MobSDK {
	public static void init(Context context) {
	}
}
