package com.ixdaza.atp.match;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixdaza.atp.PlayerActivity;
import com.ixdaza.atp.PlayerDetailsActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.adapter.CheckTableAdapter;
import com.ixdaza.atp.adapter.ScheduleAdapter;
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

/** The rules the match jobs rest on: the draw's score split, the parsers, empty lists and a failed load. */
@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {
	static final String OK = "<root><result><flag>0</flag><msg>ok</msg></result>";

	@BeforeClass
	public static void server() {
		TestUtil.server();
	}

	@Test
	public void scoreFormatSplitsWinnerFirstSetsAndCountsThem() {
		Map<String, Object> m = Util.ScoreFormat("6-4,3-6,7-6(5)", false);
		assertArrayEquals(new String[] { "6", "3", "7", "2" }, (String[]) m.get("player1"));
		assertArrayEquals(new String[] { "4", "6", "6", "1" }, (String[]) m.get("player2"));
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
		Map<String, Object> r = (Map<String, Object>) new QueryCheckTableXmlParser().parse(OK
				+ "<checktable><score>6-4,7-5</score><player1><name>A|B</name><results>1</results></player1>"
				+ "<player2><name>C|D</name><results>0</results></player2></checktable>"
				+ "<checktable><score></score><player1><name>E</name><results>0</results></player1></checktable></root>", null);
		assertEquals("1", r.get("result"));
		List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("list");
		List<Map<String, Object>> maps = (List<Map<String, Object>>) list.get(0).get("maps");
		assertEquals("6-4,7-5", list.get(0).get("score"));
		assertEquals("C|D", maps.get(1).get("name"));
		assertEquals("1", maps.get(0).get("results"));
		// a row whose second player never closes gets no players, and the adapter draws it blank
		assertNull(list.get(1).get("maps"));
		CheckTableAdapter adapter = new CheckTableAdapter(RuntimeEnvironment.getApplication(), list, R.layout.check_table_list_item_2);
		View row = adapter.getView(1, null, null);
		assertEquals("", MatchJobsTest.text(row, R.id.player_name1));
		assertEquals("A\nB", MatchJobsTest.text(adapter.getView(0, null, null), R.id.player_name1));

		r = (Map<String, Object>) new QueryCheckTableXmlParser().parse("<root><result><flag>1</flag><msg>无此签表</msg></result></root>", null);
		assertEquals("0", r.get("result"));
		assertEquals("无此签表", r.get("msg"));
		r = (Map<String, Object>) new QueryCheckTableXmlParser().parse(null, null);
		assertEquals("网络连接失败，请检查一下网络设置", r.get("msg"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void scheduleParsersReadGamesAndStatistics() {
		Map<String, Object> r = (Map<String, Object>) new QueryScheduleXmlParser().parse(OK
				+ "<game><address>Court</address><time>2016-09-28</time><starttime>12:00</starttime><details>"
				+ "<item><gameid>101</gameid><score>6-4 6-3</score><player1><name>A</name><head>h</head><results>1</results></player1>"
				+ "<player2><name>B</name><head>h</head><results>0</results></player2></item></details></game></root>", null);
		Map<String, Object> game = ((List<Map<String, Object>>) r.get("list")).get(0);
		Map<String, Object> item = ((List<Map<String, Object>>) game.get("items")).get(0);
		assertEquals("Court", game.get("address"));
		assertEquals("101", item.get("gameid"));
		assertEquals("B", ((Map<String, Object>) item.get("player2")).get("name"));

		r = (Map<String, Object>) new QueryScheduleDetailsXmlParser().parse(OK + "<id>101</id><score>6-4,6-3</score>"
				+ "<player1><name>A</name></player1><player2><name>B</name></player2>"
				+ "<item><name>Aces</name><p1>5</p1><p2>3</p2></item></root>", null);
		assertEquals("6-4,6-3", ((Map<String, Object>) r.get("details")).get("score"));
		assertEquals("3", ((List<Map<String, Object>>) r.get("list")).get(0).get("p2"));
		// an <id> inside a statistic is not a leaf the parser allows
		r = (Map<String, Object>) new QueryScheduleDetailsXmlParser().parse(OK + "<item><id>1</id><name>Aces</name></item></root>", null);
		assertEquals("0", r.get("result"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void trainingParserKeepsOnlyItems() {
		Map<String, Object> r = (Map<String, Object>) new QueryTrainingXmlParser().parse(OK
				+ "<train><address>中央球场</address><time>2016-09-28</time><details><note>x</note>"
				+ "<item><starttime>09:00</starttime><endtime>10:00</endtime><name>A</name></item></details></train>"
				+ "<train><address>一号球场</address><time>2016-09-28</time></train></root>", null);
		List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("list");
		List<Map<String, Object>> items = (List<Map<String, Object>>) list.get(0).get("items");
		assertEquals(1, items.size());
		assertNull(list.get(0).get("note"));
		assertNull(list.get(1).get("items"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void emptyListsShowNoDataAndNoStaleRows() {
		PlayerActivity players = MatchJobsTest.tile(1, PlayerActivity.class);
		ListView list = players.findViewById(R.id.player_list);
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(list, 8)));
		EditText search = players.findViewById(R.id.search_player);
		search.setText("Nobody");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(TestUtil.waitFor(() -> MatchJobsTest.rows(list, 0)));
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, players.findViewById(R.id.list_view_pb).getVisibility());

		// a schedule block recycled for a court with no games hides the games it showed before
		Map<String, Object> r = (Map<String, Object>) new QueryScheduleXmlParser().parse(OK
				+ "<game><address>A</address><time>t</time><starttime>s</starttime><details><item><gameid>1</gameid><score>6-0 6-0</score>"
				+ "<player1><name>A</name><head></head><results>1</results></player1><player2><name>B</name><head></head><results>0</results></player2></item></details></game>"
				+ "<game><address>B</address><time>t</time><starttime>s</starttime><details></details></game></root>", null);
		List<Map<String, Object>> games = (List<Map<String, Object>>) r.get("list");
		ScheduleAdapter adapter = new ScheduleAdapter(players, games, R.layout.schedule_list_item, null);
		View block = adapter.getView(0, null, null);
		LinearLayout rows = block.findViewById(R.id.schedule_list_lin);
		assertEquals(View.VISIBLE, rows.getChildAt(0).getVisibility());
		adapter.getView(1, block, null);
		assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
	}

	@Test
	public void failedPlayerLoadShowsTheServersMessage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerDetailsActivity.class);
		intent.putExtra("id", 99);
		PlayerDetailsActivity details = Robolectric.buildActivity(PlayerDetailsActivity.class, intent).setup().get();
		assertTrue(TestUtil.waitFor(() -> details.findViewById(R.id.loading_pb).getVisibility() == View.GONE));
		assertEquals("没有找到该球员", ShadowToast.getTextOfLatestToast());
		assertFalse(details.findViewById(R.id.head).getVisibility() == View.VISIBLE);
	}
}
