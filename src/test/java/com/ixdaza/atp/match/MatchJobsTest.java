/*
 * Exercises the match area through the screens a user reaches from the home grid after the loading
 * screen: the player list and details, the draw, training and schedule lists, the year, month and
 * area wheel pickers, and the calendar view. Each test starts a fresh app through home(), which
 * waits for the loading screen to start the next activity, so the configuration it reads is in
 * place before a tile opens. Lists are checked by visible row counts and texts. The pickers are
 * popups whose wheel is turned and then submitted or cancelled, and the calendar is checked by
 * counting day cells of each mode flag.
 */
package com.ixdaza.atp.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.widget.WheelView;
import com.ixdaza.atp.LoadingActivity;
import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.MatchMainActivity;
import com.ixdaza.atp.PlayerActivity;
import com.ixdaza.atp.PlayerDetailsActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.SelectArea;
import com.ixdaza.view.CalendarView;
import com.ixdaza.view.DayView;
import com.ixdaza.atp.TestUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the match area, each from where the app opens that screen (the home grid's tiles). */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {
	@BeforeClass
	public static void server() {
		TestUtil.server();
	}

	/** the app's start: the loading screen reads the configuration (and caches its years), then the home grid */
	static MainActivity home() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Loading finishes asynchronously, and a started intent shows it is done.
		assertTrue(TestUtil.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null));
		return TestUtil.next(loading, MainActivity.class);
	}

	static <T extends Activity> T tile(int position, Class<T> type) {
		MainActivity main = home();
		GridView grid = main.findViewById(R.id.gridview);
		// Tiles are chosen by grid position: in these tests 1 opens the players screen and 2 the
		// match screen.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return TestUtil.next(main, type);
	}

	static View row(ListView list, int position) {
		// Unlike the club lists, these are read with adapter positions unchanged, because no
		// header is skipped.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static boolean rows(ListView list, int count) {
		// Counts adapter items only while the list is visible, so a list hidden during a reload
		// cannot pass with stale rows.
		return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == count;
	}

	static View popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Asserting that the popup is showing fails early when the tap did not open the picker.
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	static boolean popupShowing() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
	}

	/** turns the popup's wheel to index and submits */
	static void pick(int wheel, int index) {
		View popup = popup();
		((WheelView) popup.findViewById(wheel)).setCurrentItem(index);
		popup.findViewById(R.id.submit).performClick();
		// Idling runs pending main-thread work, so the popup's closing is seen by the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popupShowing());
	}

	/** the same once the popup's own load has filled that wheel (the turn only holds from then on) */
	static void pickLoaded(int wheel, int index) {
		WheelView w = popup().findViewById(wheel);
		// The turn is repeated on every poll rather than made once, and the wait passes when
		// getCurrentItem reports the index; if the items never arrive, it fails after the shared
		// timeout.
		assertTrue(TestUtil.waitFor(() -> {
			w.setCurrentItem(index);
			return w.getCurrentItem() == index;
		}));
		pick(wheel, index);
	}

	@Test
	public void players() {
		PlayerActivity players = tile(1, PlayerActivity.class);
		ListView list = players.findViewById(R.id.player_list);
		// Eight singles players for the default year.
		assertTrue(TestUtil.waitFor(() -> rows(list, 8)));
		assertEquals("2016", text(players, R.id.year_tips));
		assertEquals("Lucas Martin", text(row(list, 0), R.id.player_name));
		assertEquals("国家：ITA", text(row(list, 3), R.id.player_nation));

		// twoNav2 switches to doubles, where each row shows two names.
		players.findViewById(R.id.twoNav2).performClick();
		assertTrue(TestUtil.waitFor(() -> rows(list, 3)));
		View pair = row(list, 1);
		assertEquals("Adam Novak", text(pair, R.id.player_name1));
		assertEquals("Hugo Laurent", text(pair, R.id.player_name2));

		players.findViewById(R.id.twoNav1).performClick();
		assertTrue(TestUtil.waitFor(() -> rows(list, 8)));
		players.findViewById(R.id.select_year).performClick();
		// Index 1 on the year wheel selects a year that holds five players.
		pick(R.id.year, 1);
		assertEquals("2015", text(players, R.id.year_tips));
		assertTrue(TestUtil.waitFor(() -> rows(list, 5)));

		EditText search = players.findViewById(R.id.search_player);
		search.setText("Rossi");
		// The search runs on an Enter key press, which is sent to the field directly.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(TestUtil.waitFor(() -> rows(list, 1)));
		assertEquals("3", text(row(list, 0), R.id.player_rank));
		// Clearing brings back the full list for the picked year and empties the field.
		players.findViewById(R.id.search_clear).performClick();
		assertTrue(TestUtil.waitFor(() -> rows(list, 5)));
		assertEquals("", search.getText().toString());

		// The tap goes to the row's player_rela view, which starts PlayerDetailsActivity.
		row(list, 2).findViewById(R.id.player_rela).performClick();
		PlayerDetailsActivity details = TestUtil.next(players, PlayerDetailsActivity.class);
		// The head view turns visible once the details arrive.
		assertTrue(TestUtil.waitFor(() -> details.findViewById(R.id.head).getVisibility() == View.VISIBLE));
		assertEquals("Marco Rossi", text(details, R.id.player_name));
		assertEquals("8", text(details, R.id.rank));
		assertEquals("4", text(details, R.id.highRank));
		assertEquals("生日：1994-01-30", text(details, R.id.birthday));
		assertEquals("转入职业年份：2011年", text(details, R.id.occupationYear));
		assertEquals(View.GONE, details.findViewById(R.id.loading_pb).getVisibility());
		// The back button finishes the screen.
		details.findViewById(R.id.reback_btn).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void draw() {
		MatchMainActivity match = tile(2, MatchMainActivity.class);
		ListView list = match.findViewById(R.id.list_view);
		assertEquals("签表赛程", text(match, R.id.check_title));
		// The first round holds four matches.
		assertTrue(TestUtil.waitFor(() -> rows(list, 4)));
		View bye = row(list, 0);
		// A bye row names no opponent and leaves the set scores empty.
		assertEquals("Bye", text(bye, R.id.player_name2));
		assertEquals("", text(bye, R.id.player1_point_1));
		View three = row(list, 1);
		assertEquals("Ivan Petrov", text(three, R.id.player_name1));
		// points joins the three set scores and the score field with single spaces.
		assertEquals("6 3 7 2", points(three, 1));
		assertEquals("4 6 6 1", points(three, 2));

		// the score is written from the winner's side: here player 2 won, so the arrays swap
		match.findViewById(R.id.match_round5).performClick();
		// Waiting on the first name as well as on the count makes sure the round's new data has
		// replaced the old rows.
		assertTrue(TestUtil.waitFor(() -> rows(list, 2) && text(row(list, 0), R.id.player_name1).equals("Lucas Martin")));
		assertEquals("3 7 4 1", points(row(list, 1), 1));
		assertEquals("6 6 6 2", points(row(list, 1), 2));

		// Doubles hides the first round button, and its names are two players joined by a newline.
		match.findViewById(R.id.twoNav2).performClick();
		assertEquals(View.GONE, match.findViewById(R.id.match_round1).getVisibility());
		assertTrue(TestUtil.waitFor(() -> rows(list, 2)));
		assertEquals("Lucas Martin\nMarco Rossi", text(row(list, 0), R.id.player_name1));
		assertEquals("4 6 10 2", points(row(list, 1), 1));

		// in doubles the last button is round 5, the final
		match.findViewById(R.id.match_round6).performClick();
		assertTrue(TestUtil.waitFor(() -> rows(list, 1)));
		assertEquals("Adam Novak\nHugo Laurent", text(row(list, 0), R.id.player_name2));
		// An empty third set leaves two spaces together in the joined text.
		assertEquals("7 6  2", points(row(list, 0), 2));

		match.findViewById(R.id.select_year).performClick();
		pick(R.id.year, 1);
		assertEquals("2015", text(match, R.id.year_tips));
		assertTrue(TestUtil.waitFor(() -> rows(list, 1) && text(row(list, 0), R.id.player_name1).equals("Lucas Martin\nAdam Novak")));
	}

	static String points(View row, int player) {
		String p = "player" + player;
		// Ids such as player1_point_1 are built by name and looked up at run time, so one helper
		// serves both players.
		return text(row, id(p + "_point_1")) + " " + text(row, id(p + "_point_2")) + " "
				+ text(row, id(p + "_point_3")) + " " + text(row, id(p + "_score"));
	}

	static int id(String name) {
		// A missing name gives 0, and text would then fail on a null view.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.ixdaza.atp");
	}

	@Test
	public void training() {
		MatchMainActivity match = tile(2, MatchMainActivity.class);
		// match_menu2 switches the page to training, whose list sits inside match_main.
		match.findViewById(R.id.match_menu2).performClick();
		ListView list = match.findViewById(R.id.match_main).findViewById(R.id.list_view);
		assertTrue(TestUtil.waitFor(() -> rows(list, 2)));
		View court = row(list, 0);
		assertEquals("中央球场", text(court, R.id.train_address));
		assertEquals("2016-09-28", text(court, R.id.train_time));
		LinearLayout items = court.findViewById(R.id.train_items);
		// Each session is a child view of train_items; the first day has three.
		assertEquals(3, items.getChildCount());
		assertEquals("09:00-10:00    Lucas Martin", ((TextView) items.getChildAt(0)).getText().toString());

		match.findViewById(R.id.select_time).performClick();
		// Index 1 on the month wheel loads the other day's training: one row with two sessions.
		pickLoaded(R.id.month, 1);
		assertTrue(TestUtil.waitFor(() -> rows(list, 1) && text(row(list, 0), R.id.train_time).equals("2016-09-29")));
		assertEquals(2, ((LinearLayout) row(list, 0).findViewById(R.id.train_items)).getChildCount());
	}

	@Test
	public void schedule() {
		MatchMainActivity match = tile(2, MatchMainActivity.class);
		match.findViewById(R.id.match_menu3).performClick();
		View page = match.findViewById(R.id.match_main);
		ListView list = page.findViewById(R.id.list_view);
		assertTrue(TestUtil.waitFor(() -> rows(list, 2)));
		View block = row(list, 0);
		assertEquals("中央球场", text(block, R.id.schedule_address));
		assertEquals("开赛时间：12:00", text(block, R.id.start_time));
		// Games are child views of the block's LinearLayout, not rows of the list.
		View game = ((LinearLayout) block.findViewById(R.id.schedule_list_lin)).getChildAt(0);
		assertEquals("Lucas Martin", text(game, R.id.player1_name));
		assertEquals("6-4 6-3", text(game, R.id.type_1_game_vs));
		// Only the winner's marker is shown.
		assertEquals(View.VISIBLE, game.findViewById(R.id.player1_winner).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.player2_winner).getVisibility());

		// show, then hide, the first game's technical statistics
		game.findViewById(R.id.schedule_manager_btn).performClick();
		// row builds a fresh view from the adapter on every call, so an opened state must live in
		// the adapter's data; this is why game is looked up again after the wait.
		assertTrue(TestUtil.waitFor(() -> firstGame(list).findViewById(R.id.details_item).getVisibility() == View.VISIBLE));
		game = firstGame(list);
		assertEquals("比分：6-4     6-3", text(game, R.id.details_score));
		LinearLayout stats = game.findViewById(R.id.details_item);
		// Four statistics rows.
		assertEquals(4, stats.getChildCount());
		assertEquals("发球直接得分", text(stats.getChildAt(0), R.id.player_tips));
		assertEquals("9", text(stats.getChildAt(0), R.id.p1_details_info));
		game.findViewById(R.id.schedule_manager_btn).performClick();
		// A second toggle closes the statistics again.
		assertEquals(View.GONE, firstGame(list).findViewById(R.id.details_item).getVisibility());

		match.findViewById(R.id.select_time).performClick();
		pickLoaded(R.id.month, 1);
		assertTrue(TestUtil.waitFor(() -> rows(list, 1) && text(row(list, 0), R.id.start_day).equals("2016-09-29")));
		// a game not played yet has no statistics: after the reload its row stays closed
		Object shown = list.getAdapter().getItem(0);
		((LinearLayout) row(list, 0).findViewById(R.id.schedule_list_lin)).getChildAt(1).findViewById(R.id.schedule_manager_btn).performClick();
		assertTrue(TestUtil.waitFor(() -> list.getAdapter().getItem(0) != shown));
		assertEquals(View.GONE, ((LinearLayout) row(list, 0).findViewById(R.id.schedule_list_lin)).getChildAt(1).findViewById(R.id.details_item).getVisibility());

		page.findViewById(R.id.twoNav2).performClick();
		// The doubles tab for the picked day has no games, so the list empties and the empty toast
		// shows.
		assertTrue(TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && rows(list, 0)));
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		match.findViewById(R.id.select_time).performClick();
		// The reopened picker still holds the index picked before, 1, so picking 0 goes back.
		assertTrue(TestUtil.waitFor(() -> ((WheelView) popup().findViewById(R.id.month)).getCurrentItem() == 1));
		pick(R.id.month, 0);
		assertTrue(TestUtil.waitFor(() -> rows(list, 1)));
		game = firstGame(list);
		// type_2_rela shows for a doubles game, with four head names.
		assertEquals(View.VISIBLE, game.findViewById(R.id.type_2_rela).getVisibility());
		assertEquals("Kenji Sato", text(game, R.id.head_name3));
		assertEquals("Leo Wang", text(game, R.id.head_name4));
	}

	static View firstGame(ListView list) {
		return ((LinearLayout) row(list, 0).findViewById(R.id.schedule_list_lin)).getChildAt(0);
	}

	@Test
	public void pickers() {
		PlayerActivity players = tile(1, PlayerActivity.class);
		players.findViewById(R.id.select_year).performClick();
		// Cancel closes the popup and leaves the year as it was.
		popup().findViewById(R.id.cancel).performClick();
		assertFalse(popupShowing());
		assertEquals("2016", text(players, R.id.year_tips));

		MatchMainActivity match = tile(2, MatchMainActivity.class);
		match.findViewById(R.id.match_menu2).performClick();
		match.findViewById(R.id.select_time).performClick();
		popup().findViewById(R.id.cancel).performClick();
		assertFalse(popupShowing());

		// the area picker, as the address and profile screens open it
		List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the original is recycled once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		new SelectArea(match, handler).showAtLocation((View) match.findViewById(R.id.match_main), Gravity.BOTTOM, 0, 0);
		// Submitting sends what 1, with province, city and area in the message's data.
		pick(R.id.province, 1);
		Bundle data = got.get(0).getData();
		assertEquals(1, got.get(0).what);
		assertEquals("上海市 上海市 黄浦区", data.getString("province") + " " + data.getString("city") + " " + data.getString("area"));
		new SelectArea(match, handler).showAtLocation((View) match.findViewById(R.id.match_main), Gravity.BOTTOM, 0, 0);
		popup().findViewById(R.id.cancel).performClick();
		// Idling delivers the cancel message to the handler before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popupShowing());
		// Cancel sends what 2.
		assertEquals(2, got.get(1).what);
	}

	@Test
	public void calendar() {
		// A bare Activity hosts the view, so only CalendarView's own layout runs.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarView calendar = new CalendarView(host);
		// as a layout would place it: header above grid
		calendar.setOrientation(LinearLayout.VERTICAL);
		host.setContentView(calendar);
		settle();
		// the header and grid join during the first layout pass; the next pass sizes them
		calendar.requestLayout();
		settle();
		GridView grid = (GridView) calendar.getChildAt(1);
		// September 2011 starts on a Thursday: three August days, then the month's 30 days
		assertEquals(30, days(grid, 0));
		assertEquals(3, days(grid, 1));

		// a grey day of the month before goes back to August 2011, which starts on a Monday
		grid.getChildAt(0).performClick();
		settle();
		assertEquals(31, days(grid, 0));
		assertEquals(0, days(grid, 1));

		DayView first = (DayView) grid.getChildAt(3);
		// A selected day loses its ColorDrawable background, and selecting another day gives the
		// first one its plain color back.
		first.performClick();
		assertFalse(first.getBackground() instanceof android.graphics.drawable.ColorDrawable);
		DayView second = (DayView) grid.getChildAt(4);
		second.performClick();
		assertTrue(first.getBackground() instanceof android.graphics.drawable.ColorDrawable);
		assertFalse(second.getBackground() instanceof android.graphics.drawable.ColorDrawable);

		// the header's right edge goes forward again; a new size keeps one header and one grid
		View header = calendar.getChildAt(0);
		long now = android.os.SystemClock.uptimeMillis();
		// A press near the header's right edge moves the calendar forward a month.
		header.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, header.getWidth() - 10, 5, 0));
		settle();
		assertEquals(30, days(grid, 0));
		// Laying out at a new width must not add a second header and grid, so the child count
		// stays at two.
		calendar.layout(0, 0, calendar.getWidth() / 2, calendar.getHeight());
		assertEquals(2, calendar.getChildCount());
	}

	/** lets the views' layout passes run (the calendar adds its header and grid while it is laid out) */
	static void settle() {
		// Three rounds of 20 ms let layout passes that post further work run to the end.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	/** how many cells of the grid show a day of mode flag (0 this month, 1 the month before, 2 after) */
	static int days(GridView grid, int flag) {
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Reads DayView's mFlag field directly.
			if (((DayView) grid.getChildAt(i)).mFlag == flag) n++;
		}
		return n;
	}
}
