// Plain stand-in for the usage-analytics service (no analytics here): every call does nothing. The
// registry's analytics jar cannot stand in, as it needs the vendor's common library, which is not served.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
