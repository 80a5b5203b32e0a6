// Plain stand-in for the push service's Activity base class (no push service here): a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
