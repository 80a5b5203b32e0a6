/*
 * Tests the match area's rules under Robolectric against a stub server that the class starts once.
 * It checks score splitting, how the XML parsers map response documents into maps and lists, and
 * how the adapters draw empty or reused rows. It also checks that a failed or empty load shows a
 * toast and hides the list's spinner. A failure is forced with StubServer.fail and always undone
 * in a finally block, so later tests load normally. ShadowToast is reset before each action so
 * that waiting for a non-null toast sees only that action's message. Screen helpers come from
 * MatchJobsTest.
 */
package com.ixdaza.atp.match;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.widget.WheelView;
import com.ixdaza.atp.MatchMainActivity;
import com.ixdaza.atp.PlayerActivity;
import com.ixdaza.atp.PlayerDetailsActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.adapter.CheckTableAdapter;
import com.ixdaza.atp.adapter.ScheduleAdapter;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.QueryCheckTableXmlParser;
import com.ixdaza.atp.xml.QueryScheduleDetailsXmlParser;
import com.ixdaza.atp.xml.QueryScheduleXmlParser;
import com.ixdaza.atp.xml.QueryTrainingXmlParser;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The rules the match jobs rest on: the draw's score split, the parsers, empty lists and a failed load. */
@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {
	/**
	 * Common head of a successful response: it opens root and a result with flag 0. Each test
	 * appends its body and closes root. The parsers report flag 0 as result "1" and flag 1 as
	 * result "0" (see the draw parser checks below).
	 */
	static final String OK = "<root><result><flag>0</flag><msg>ok</msg></result>";

	@BeforeClass
	public static void server() {
		// Starts the stub server once for the whole class, so every activity built below loads
		// from it.
		TestUtil.server();
	}

	@Test
	public void scoreFormatSplitsWinnerFirstSetsAndCountsThem() {
		// Each array holds the three set scores and then the count of sets won, all as strings.
		// For "6-4,3-6,7-6(5)", player1 wins 6-4 and 7-6, so it counts 2; player2 wins only 3-6,
		// so it counts 1. The tie-break "(5)" is dropped from the set score.
		Map<String, Object> m = Util.ScoreFormat("6-4,3-6,7-6(5)", false);
		assertArrayEquals(new String[] { "6", "3", "7", "2" }, (String[]) m.get("player1"));
		assertArrayEquals(new String[] { "4", "6", "6", "1" }, (String[]) m.get("player2"));
		// Space-separated sets are split as well. With only two sets the third slot is the empty
		// string, and the counts are 2 and 0.
		m = Util.ScoreFormat("6-3 6-4", false);
		assertArrayEquals(new String[] { "6", "6", "", "2" }, (String[]) m.get("player1"));
		assertArrayEquals(new String[] { "3", "4", "", "0" }, (String[]) m.get("player2"));
		// doubles: a match tie-break stands as the third set
		m = Util.ScoreFormat("4-6,6-3,10-8", true);
		assertArrayEquals(new String[] { "4", "6", "10", "2" }, (String[]) m.get("player1"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void drawParserPairsPlayersAndReadsFailures() {
		// The first draw row has two players with paired names "A|B" and "C|D". The second row has
		// an empty score and a player1 but no player2.
		Map<String, Object> r = (Map<String, Object>) new QueryCheckTableXmlParser().parse(OK
				+ "<checktable><score>6-4,7-5</score><player1><name>A|B</name><results>1</results></player1>"
				+ "<player2><name>C|D</name><results>0</results></player2></checktable>"
				+ "<checktable><score></score><player1><name>E</name><results>0</results></player1></checktable></root>", null);
		assertEquals("1", r.get("result"));
		List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("list");
		List<Map<String, Object>> maps = (List<Map<String, Object>>) list.get(0).get("maps");
		assertEquals("6-4,7-5", list.get(0).get("score"));
		// Index 0 of "maps" is player1 and index 1 is player2.
		assertEquals("C|D", maps.get(1).get("name"));
		assertEquals("1", maps.get(0).get("results"));
		// a row whose second player never closes gets no players, and the adapter draws it blank
		assertNull(list.get(1).get("maps"));
		// The adapter is built directly on the parsed list, with no activity behind it.
		CheckTableAdapter adapter = new CheckTableAdapter(RuntimeEnvironment.getApplication(), list, R.layout.check_table_list_item_2);
		View row = adapter.getView(1, null, null);
		assertEquals("", MatchJobsTest.text(row, R.id.player_name1));
		// The bar in a paired name is drawn as a line break, so "A|B" shows as two lines.
		assertEquals("A\nB", MatchJobsTest.text(adapter.getView(0, null, null), R.id.player_name1));

		// A non-zero flag gives result "0" and passes the server's msg through unchanged.
		r = (Map<String, Object>) new QueryCheckTableXmlParser().parse("<root><result><flag>1</flag><msg>无此签表</msg></result></root>", null);
		assertEquals("0", r.get("result"));
		assertEquals("无此签表", r.get("msg"));
		// A null document stands for no response at all, and the parser answers with the network
		// failure message.
		r = (Map<String, Object>) new QueryCheckTableXmlParser().parse(null, null);
		assertEquals("网络连接失败，请检查一下网络设置", r.get("msg"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void scheduleParsersReadGamesAndStatistics() {
		// One game with one detail item whose two players carry a name, a head and a result.
		Map<String, Object> r = (Map<String, Object>) new QueryScheduleXmlParser().parse(OK
				+ "<game><address>Court</address><time>2016-09-28</time><starttime>12:00</starttime><details>"
				+ "<item><gameid>101</gameid><score>6-4 6-3</score><player1><name>A</name><head>h</head><results>1</results></player1>"
				+ "<player2><name>B</name><head>h</head><results>0</results></player2></item></details></game></root>", null);
		// Games come back under "list". Each game's detail items sit under "items", and each
		// player is a nested map.
		Map<String, Object> game = ((List<Map<String, Object>>) r.get("list")).get(0);
		Map<String, Object> item = ((List<Map<String, Object>>) game.get("items")).get(0);
		assertEquals("Court", game.get("address"));
		assertEquals("101", item.get("gameid"));
		assertEquals("B", ((Map<String, Object>) item.get("player2")).get("name"));

		// The details parser puts the game's own id, score and players into "details". Each <item>
		// becomes one row of "list" with its name, p1 and p2.
		r = (Map<String, Object>) new QueryScheduleDetailsXmlParser().parse(OK + "<id>101</id><score>6-4,6-3</score>"
				+ "<player1><name>A</name></player1><player2><name>B</name></player2>"
				+ "<item><name>Aces</name><p1>5</p1><p2>3</p2></item></root>", null);
		assertEquals("6-4,6-3", ((Map<String, Object>) r.get("details")).get("score"));
		assertEquals("3", ((List<Map<String, Object>>) r.get("list")).get(0).get("p2"));
		// an <id> or <score> inside a statistic or player is its own, not the game's
		r = (Map<String, Object>) new QueryScheduleDetailsXmlParser().parse(OK + "<score>6-0</score><player1><id>7</id></player1>"
				+ "<item><id>1</id><name>Aces</name></item></root>", null);
		assertEquals("1", ((List<Map<String, Object>>) r.get("list")).get(0).get("id"));
		assertEquals("6-0", ((Map<String, Object>) r.get("details")).get("score"));
		// The player's <id>7</id> stays out of "details", so the game map has no id at all.
		assertNull(((Map<String, Object>) r.get("details")).get("id"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void trainingParserKeepsOnlyItems() {
		// The first training day has a <note> beside its one <item>; the second day has no
		// <details>.
		Map<String, Object> r = (Map<String, Object>) new QueryTrainingXmlParser().parse(OK
				+ "<train><address>中央球场</address><time>2016-09-28</time><details><note>x</note>"
				+ "<item><starttime>09:00</starttime><endtime>10:00</endtime><name>A</name></item></details></train>"
				+ "<train><address>一号球场</address><time>2016-09-28</time></train></root>", null);
		List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("list");
		List<Map<String, Object>> items = (List<Map<String, Object>>) list.get(0).get("items");
		// Only <item> elements are counted, and the note lands neither in the items nor on the
		// day's map.
		assertEquals(1, items.size());
		assertNull(list.get(0).get("note"));
		// A day without <details> has no "items" entry rather than an empty list.
		assertNull(list.get(1).get("items"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void emptyListsShowNoDataAndNoStaleRows() {
		// Opens the players tile, whose first load gives 8 rows.
		PlayerActivity players = MatchJobsTest.tile(1, PlayerActivity.class);
		ListView list = players.findViewById(R.id.player_list);
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(list, 8)));
		EditText search = players.findViewById(R.id.search_player);
		search.setText("Nobody");
		// Enter submits the search, and "Nobody" matches no player.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(list, 0)));
		// The list must drop its earlier 8 rows, not keep them, and the no-data toast shows with
		// the spinner hidden.
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, players.findViewById(R.id.list_view_pb).getVisibility());

		// a schedule block recycled for a court with no games hides the games it showed before
		Map<String, Object> r = (Map<String, Object>) new QueryScheduleXmlParser().parse(OK
				+ "<game><address>A</address><time>t</time><starttime>s</starttime><details><item><gameid>1</gameid><score>6-0 6-0</score>"
				+ "<player1><name>A</name><head></head><results>1</results></player1><player2><name>B</name><head></head><results>0</results></player2></item></details></game>"
				+ "<game><address>B</address><time>t</time><starttime>s</starttime><details></details></game></root>", null);
		List<Map<String, Object>> games = (List<Map<String, Object>>) r.get("list");
		// Court A has one game and court B has an empty <details>.
		ScheduleAdapter adapter = new ScheduleAdapter(players, games, R.layout.schedule_list_item, null);
		View block = adapter.getView(0, null, null);
		LinearLayout rows = block.findViewById(R.id.schedule_list_lin);
		assertEquals(View.VISIBLE, rows.getChildAt(0).getVisibility());
		// Passing court A's block back as the convertView for court B. The game row it showed must
		// now be hidden.
		adapter.getView(1, block, null);
		assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
	}

	/** a failed load shows the network message and stops the spinner, on the players, draw, training and schedule lists */
	@Test
	public void failedLoadsStopTheSpinner() {
		// Both pages finish their first load before the server is made to fail, so every toast
		// below comes from a later load.
		PlayerActivity players = MatchJobsTest.tile(1, PlayerActivity.class);
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(players.findViewById(R.id.player_list), 8)));
		MatchMainActivity match = MatchJobsTest.tile(2, MatchMainActivity.class);
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(match.findViewById(R.id.list_view), 4)));
		// Every request to this path fails until StubServer.reset runs in the finally, even if an
		// assertion throws.
		StubServer.fail("/atpapp.ashx");
		try {
			ShadowToast.reset();
			// Opening the year picker and choosing the second year reloads the players list.
			players.findViewById(R.id.select_year).performClick();
			MatchJobsTest.pick(R.id.year, 1);
			failed(players);
			// Each click below starts a fresh load on the match page, and each must end in the
			// network toast.
			match.findViewById(R.id.match_round2).performClick();
			failed(match);
			match.findViewById(R.id.match_menu2).performClick();
			failed(match);
			match.findViewById(R.id.match_menu3).performClick();
			failed(match);
		} finally {
			StubServer.reset();
		}
	}

	/** waits for the next toast: the network message, with the page's spinner gone */
	static void failed(Activity activity) {
		// Waits for any toast, so the caller must reset toasts before its action. The reset at the
		// end makes the next call wait for a new message.
		assertTrue(TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("网络连接失败，请检查一下网络设置", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.list_view_pb).getVisibility());
		ShadowToast.reset();
	}

	/** with no cached years (a first start without a connection) training and schedule ask for this year, which has no days */
	@Test
	public void noTrainingDaysShowNoData() {
		// Keeps the cached years so the finally can put them back, then removes them so the page
		// starts as if none were ever loaded.
		DiskCache dc = DiskCache.getInstance();
		Object years = dc.get("YEAR_CACHE_KEY");
		dc.invalidate("YEAR_CACHE_KEY");
		try {
			MatchMainActivity match = Robolectric.buildActivity(MatchMainActivity.class).setup().get();
			// Waits for whatever toast the start-up produces before the menus are clicked.
			assertTrue(TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
			for (int menu : new int[] { R.id.match_menu2, R.id.match_menu3 }) {
				ShadowToast.reset();
				match.findViewById(menu).performClick();
				assertTrue(TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
				assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
				// Checked right after the toast with no wait: the list must already be empty.
				assertTrue(MatchJobsTest.rows(match.findViewById(R.id.match_main).findViewById(R.id.list_view), 0));
			}
			// The time picker still opens even though there are no days to show.
			match.findViewById(R.id.select_time).performClick();
			assertTrue(MatchJobsTest.popupShowing());
		} finally {
			// Restores only a value that existed, so a run that started with no cache ends with
			// none.
			if (years != null) dc.store("YEAR_CACHE_KEY", years);
		}
	}

	/** the day wheel keeps the days it shows until another year's days replace them, also when their load fails */
	@Test
	public void dayWheelKeepsTheDaysItShows() throws InterruptedException {
		MatchMainActivity match = MatchJobsTest.tile(2, MatchMainActivity.class);
		// The training menu shows two rows for the current days.
		match.findViewById(R.id.match_menu2).performClick();
		ListView list = match.findViewById(R.id.match_main).findViewById(R.id.list_view);
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(list, 2)));
		match.findViewById(R.id.select_time).performClick();
		View popup = MatchJobsTest.popup();
		WheelView year = popup.findViewById(R.id.year), day = popup.findViewById(R.id.month);
		// Retries until the wheel accepts index 2, which happens only once the three days have
		// loaded into it.
		assertTrue(TestUtil.waitFor(() -> {
			day.setCurrentItem(2);
			return day.getCurrentItem() == 2;
		}));
		// 2016 shows three days, 2015 has two: the wheel turns to the third while 2015's wait on the main thread
		day.setCurrentItem(0);
		year.setCurrentItem(1);
		// Runs the main-thread work queued by the year change.
		shadowOf(Looper.getMainLooper()).idle();
		// Sleeps in 10 ms steps, at most 500 times (5 s), while the main looper is idle. It stops
		// as soon as the 2015 days' result is posted but not yet run.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
		// Turns the day wheel to the third entry while the three 2016 days are still shown.
		day.setCurrentItem(2);
		StubServer.fail("/atpapp.ashx");
		try {
			ShadowToast.reset();
			// Going back to 2016 while the server fails must report no dates and leave the wheel's
			// days as they were.
			year.setCurrentItem(0);
			assertTrue(TestUtil.waitFor(() -> "没有日期数据".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			StubServer.reset();
		}
		day.setCurrentItem(1);
		MatchJobsTest.pick(R.id.month, 0);
		// One row dated 2015-09-29 shows that the wheel kept 2015's days after 2016's load failed.
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(list, 1) && MatchJobsTest.text(MatchJobsTest.row(list, 0), R.id.train_time).equals("2015-09-29")));
	}

	@Test
	public void failedPlayerLoadShowsTheServersMessage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerDetailsActivity.class);
		// Id 99 is a player the stub server does not know.
		intent.putExtra("id", 99);
		PlayerDetailsActivity details = Robolectric.buildActivity(PlayerDetailsActivity.class, intent).setup().get();
		// Waits until the spinner is gone, which marks the end of the load.
		assertTrue(TestUtil.waitFor(() -> details.findViewById(R.id.loading_pb).getVisibility() == View.GONE));
		assertEquals("没有找到该球员", ShadowToast.getTextOfLatestToast());
		// The server's own message is shown, and the player's head is never made visible.
		assertFalse(details.findViewById(R.id.head).getVisibility() == View.VISIBLE);
	}
}
