/*
 * Drives the ticket screens under Robolectric the way a user would, and each step hands its
 * activity to the next. reset clears the shared static state: StubServer data, the login in Global
 * and UPPayAssistEx's payment answer. openTickets taps the home tile, openDetail opens one row,
 * choose and option press option buttons, buy logs in and confirms an amount to reach the order
 * screen, and pickMode comes back from the modes list. Every screen change is read from the intent
 * the previous activity started, through next, so the helpers must be called in flow order. Each
 * helper waits for its screen's asynchronous load before returning.
 */
package com.ixdaza.atp.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.activity.ticket.BuyTicketDetailActivity;
import com.ixdaza.atp.activity.ticket.ModesActivity;
import com.ixdaza.atp.activity.ticket.TicketDetailActivity;
import com.ixdaza.atp.activity.ticket.TicketMainActivity;
import com.ixdaza.atp.cc.Global;
import com.unionpay.UPPayAssistEx;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/** The ticket tests' way through the app: from the tickets tile to the order screen. */
class TicketFlow {
	/** fresh server data, nobody logged in, the payment stand-in back at its unpaid answer */
	static void reset() {
		TestUtil.server();
		StubServer.reset();
		Global.getInstance().setCookiemeber("");
		Global.getInstance().setGlobalAction("");
		// With the answer "cancel", a payment run through TicketJobsTest.pay ends in the failure
		// dialog until a test sets "success".
		UPPayAssistEx.setAnswerForTests("cancel");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** waits until the TextView shows expected, then compares (so a failure shows what it shows) */
	static void waitText(View root, int id, String expected) {
		TestUtil.waitFor(() -> text(root, id).equals(expected));
		assertEquals(expected, text(root, id));
	}

	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// followed only once. The same intent is then passed to buildActivity so its extras reach
		// the new activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** home, then the tickets tile; the list of normal tickets once loaded */
	static TicketMainActivity openTickets() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// The adapter builds a fresh view for each position. The first element of the tile's tag
		// is the activity class the tile opens, compared by identity. Every tile is checked, so
		// only the tickets tile is clicked.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (((Object[]) tile.getTag())[0] == TicketMainActivity.class) grid.performItemClick(tile, i, i);
		}
		TicketMainActivity tickets = next(main, TicketMainActivity.class).get();
		ListView list = (ListView) tickets.findViewById(R.id.player_list);
		// waitFor reports whether the condition came true; the list turns visible only once the
		// ticket load has finished.
		assertTrue("ticket list", TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE));
		return tickets;
	}

	/** the points tab, once its tickets (the first 201) have replaced the normal ones */
	static void pointsTab(TicketMainActivity tickets, ListView list) {
		tickets.findViewById(R.id.twoNav2).performClick();
		// The tab click reloads the list asynchronously. Both lists have three rows, so the first
		// row's "id" becoming "201" is what shows the points list has replaced the normal one.
		assertTrue(TestUtil.waitFor(() -> "201".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("id"))));
	}

	/** the detail of one row of the normal (points false) or points list, once loaded */
	static TicketDetailActivity openDetail(boolean points, int row) {
		TicketMainActivity tickets = openTickets();
		ListView list = (ListView) tickets.findViewById(R.id.player_list);
		if (points) pointsTab(tickets, list);
		// getView with a null convertView builds the row that is clicked; row serves as both the
		// position and the id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		TicketDetailActivity detail = next(tickets, TicketDetailActivity.class).get();
		assertTrue("ticket detail", TestUtil.waitFor(() -> detail.findViewById(R.id.ticketDetailPanel).getVisibility() == View.VISIBLE));
		return detail;
	}

	/** taps the option buttons with these names */
	static void choose(TicketDetailActivity detail, String... names) {
		for (String name : names) {
			// option returns null when no button shows the name; the name is the assertion
			// message, so a missing option is reported by name.
			Button button = option(detail, name);
			assertNotNull(name, button);
			button.performClick();
		}
	}

	static Button option(TicketDetailActivity detail, String name) {
		// param_wrap holds one row per option type, each with a ticket_param_layout of buttons.
		// The search goes by visible text across all rows and returns the first match.
		ViewGroup rows = (ViewGroup) detail.findViewById(R.id.param_wrap);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup flow = (ViewGroup) rows.getChildAt(i).findViewById(R.id.ticket_param_layout);
			for (int j = 0; j < flow.getChildCount(); j++) {
				Button button = (Button) flow.getChildAt(j);
				if (button.getText().toString().equals(name)) return button;
			}
		}
		return null;
	}

	/** logged in, the chosen options and amount confirmed: the order screen with its address loaded */
	static ActivityController<BuyTicketDetailActivity> buy(boolean points, int row, int amount, String... options) {
		// The login must come first: without a member, confirming on the detail screen opens the
		// login instead of the order screen.
		TestUtil.login();
		TicketDetailActivity detail = openDetail(points, row);
		choose(detail, options);
		// The amount starts at 1, so plus is tapped amount − 1 times. Amount 3 gives two taps;
		// amount 1 or less gives none.
		for (int i = 1; i < amount; i++) detail.findViewById(R.id.orderPlusBtn).performClick();
		detail.findViewById(R.id.confirmBuyBtn).performClick();
		ActivityController<BuyTicketDetailActivity> buy = next(detail, BuyTicketDetailActivity.class);
		// The order screen hides loading_pb once its address has been fetched.
		assertTrue("address", TestUtil.waitFor(() -> buy.get().findViewById(R.id.loading_pb).getVisibility() == View.GONE));
		return buy;
	}

	/** opens the delivery modes from the order screen and picks one by title */
	static void pickMode(ActivityController<BuyTicketDetailActivity> buy, String title) {
		buy.get().findViewById(R.id.select_modes_layout).performClick();
		// The order screen is paused while ModesActivity is in front and resumed after the pick.
		// This gives it the lifecycle a real screen change would, before the caller waits for
		// updated prices.
		buy.pause();
		ModesActivity modes = next(buy.get(), ModesActivity.class).get();
		ListView list = (ListView) modes.findViewById(R.id.list_view);
		assertTrue("modes", TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Every row is compared. Clicking the matching row finishes ModesActivity, which the
			// next assertion checks.
			if (text(row, R.id.modes_title).equals(title)) list.performItemClick(row, i, i);
		}
		assertTrue(modes.isFinishing());
		buy.resume();
	}
}
