/*
 * Shared steps for the member-centre tests, written as static helpers that drive real activities
 * under Robolectric. A test calls fresh first, reaches a screen through tile or home, moves
 * between screens with open, and acts through type, pickDate, pickArea, dialog and result. Most
 * steps flush the main looper so that posted work, dialogs and popups are in place before the next
 * assertion, and slower checks poll through TestUtil.waitFor. All the state they touch is global:
 * StubServer's data, the Global singleton, static fields of LoginActivity and MessageActivity, and
 * the recorded toasts, dialogs and popups.
 */
package com.ixdaza.atp.user;

import static com.ixdaza.atp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.widget.WheelView;
import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.activity.user.HomeActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.activity.user.MessageActivity;
import com.ixdaza.atp.cc.Global;
import com.unionpay.UPPayAssistEx;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The member-centre tests' steps: the home tile, the user centre's rows, dialogs, toasts, pickers and results. */
class UserFlow {
	/** fresh server data, nobody logged in */
	static void fresh() {
		// The server is set up before reset so the reset applies to the server in use; the lines
		// after it clear static state that outlives any one activity, so every test starts logged
		// out.
		TestUtil.server();
		StubServer.reset();
		Global.getInstance().setCookiemeber("");
		Global.getInstance().setMessageCnt(0);
		LoginActivity.isClose = false;
		LoginActivity.register_user_name = "";
		MessageActivity.isEdit = false;
		// Payments the app starts are answered with cancel unless a test says otherwise, which is
		// why the order tests meet the failed-payment dialog.
		UPPayAssistEx.setAnswerForTests("cancel");
		// Clearing recorded toasts means toast and direct ShadowToast reads see only this test's
		// messages.
		ShadowToast.reset();
	}

	/** taps the member tile of the home grid: the login screen, or the user centre once logged in */
	static Intent tile() {
		// A new MainActivity is built on every call; the member tile is found by the LoginActivity
		// class in slot 0 of its tag array, and the grid index serves as both position and id of
		// the click.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (((Object[]) tile.getTag())[0] == LoginActivity.class) {
				grid.performItemClick(tile, i, i);
				// The intent is returned without being started, so the caller chooses the class it
				// is built as.
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no member tile");
	}

	static <T extends Activity> T start(Intent intent, Class<T> type) {
		// Checking the target class first makes a test that lands on the wrong screen fail here,
		// naming both classes, rather than on a later cast or missing view.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** the stored member logged in, the user centre opened from the home tile */
	static HomeActivity home() {
		// Logging in before the tap makes the tile lead to HomeActivity instead of LoginActivity.
		TestUtil.login();
		return start(tile(), HomeActivity.class);
	}

	/** taps a row (or button) and follows to the screen it opens */
	static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		// The click must come before TestUtil.next so that the start it triggers is already
		// recorded.
		from.findViewById(id).performClick();
		return TestUtil.next(from, type);
	}

	static void idle() {
		// Runs every task now queued on the main looper, for clicks whose effects are posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] bytes(java.io.File file) {
		try {
			return java.nio.file.Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			// The IOException becomes an AssertionError so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	static String text(Activity a, int id) {
		// The view must be a TextView or subclass; an id missing from the layout ends in a
		// NullPointerException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void toast(String expected) {
		// Only the latest toast is compared, so a match that a later toast replaced fails, and the
		// message names what was shown instead.
		assertTrue("no toast " + expected + ", last: " + ShadowToast.getTextOfLatestToast(),
				waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
	}

	/** clicks a button of the dialog shown last */
	static void dialog(int button) {
		// The idle before lets a dialog posted by the earlier click appear; the idle after lets
		// the button's handler and what it posts finish.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no dialog", dialog != null && dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm() {
		dialog(DialogInterface.BUTTON_POSITIVE);
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** waits until the list shows its data, n rows */
	static ListView list(Activity a, int id, int n) {
		// Both visibility and count are awaited because the list may be hidden while loading; n
		// counts data rows only, so ten messages plus a footer (11 adapter items) match n = 10.
		ListView list = a.findViewById(id);
		assertTrue("list never showed " + n + " rows",
				waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount()
						- list.getHeaderViewsCount() - list.getFooterViewsCount() == n));
		return list;
	}

	/** a fresh row view of the list's data row i */
	static View row(ListView list, int i) {
		// The index is shifted past the headers and no view is passed for reuse, so each call
		// inflates a new row outside the list.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** the date popup (SelectBirthday) opened by tapping the row: turns its wheels to the date and confirms */
	static void pickDate(Activity a, int row, int year, int month, int day) {
		// The wheels are zero-based, with the year wheel starting at 1940 and month and day at 1:
		// year 1995, month 3 and day 15 set items 55, 2 and 14.
		a.findViewById(row).performClick();
		View popup = popup().getContentView();
		((WheelView) popup.findViewById(R.id.year)).setCurrentItem(year - 1940);
		((WheelView) popup.findViewById(R.id.month)).setCurrentItem(month - 1);
		((WheelView) popup.findViewById(R.id.day)).setCurrentItem(day - 1);
		// Submit writes the wheels' values back to the screen; the idle flushes what that posts.
		popup.findViewById(R.id.submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** taps an area row and picks 广东省 深圳市 南山区 */
	static void pickArea(Activity a, int row) {
		// The wheels are set by index, so the names picked depend on the order of the area data
		// the popup loads.
		a.findViewById(row).performClick();
		View area = popup().getContentView();
		((WheelView) area.findViewById(R.id.province)).setCurrentItem(2);
		((WheelView) area.findViewById(R.id.city)).setCurrentItem(1);
		((WheelView) area.findViewById(R.id.area)).setCurrentItem(1);
		area.findViewById(R.id.submit).performClick();
		idle();
	}

	static PopupWindow popup() {
		// The popup must still be showing, so one already dismissed or never opened fails here.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no popup", popup != null && popup.isShowing());
		return popup;
	}

	/** runs the activity that a started for a result (a stand-in that answers at once) and hands its result back */
	static void result(Activity a, Intent extras) {
		// The idle lets the click's start-for-result be recorded; the recorded intent, with the
		// extras merged in, then launches its real target class, and that activity's result code
		// and data are delivered back as though it had finished.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Intent intent = new Intent(started.intent).putExtras(extras);
		Activity stand = Robolectric.buildActivity(classOf(started.intent), intent).setup().get();
		// The recorded intent, not the copy with extras, is given to receiveResult so the request
		// it was started with matches.
		shadowOf(a).receiveResult(started.intent, shadowOf(stand).getResultCode(), shadowOf(stand).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			// A class name that cannot be loaded becomes an AssertionError.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
