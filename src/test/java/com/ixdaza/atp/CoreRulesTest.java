/*
 * Robolectric tests for the pieces the start and home screens rely on. Every XML parser is run
 * through the parse helper on literal XML and checked on the map it returns. A server flag of 0
 * becomes result "1"; a failure header or a missing body becomes result "0" with a message. The
 * view tests build CalendarView and WheelView directly and drive them through the main looper or
 * the surface callbacks. The HttpUtil test talks to the server that server() starts once for the
 * whole class.
 */
package com.ixdaza.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.widget.WheelView;
import com.ixdaza.atp.xml.IXmlParser;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.ixdaza.atp.xml.QueryCheckTableXmlParser;
import com.ixdaza.atp.xml.QueryIsStudentXmlParser;
import com.ixdaza.atp.xml.QueryMyOrderDetailsXmlParser;
import com.ixdaza.atp.xml.QueryMyOrderXmlParser;
import com.ixdaza.atp.xml.QueryPlayerXmlParser;
import com.ixdaza.atp.xml.QueryScheduleDetailsXmlParser;
import com.ixdaza.atp.xml.QueryScheduleXmlParser;
import com.ixdaza.atp.xml.QueryTicketDetailsXmlParser;
import com.ixdaza.atp.xml.QueryTrainingXmlParser;
import com.ixdaza.atp.xml.SimpleKeyValueXmlParser;
import com.ixdaza.atp.xml.SimpleListXmlParser;
import com.ixdaza.view.CalendarView;
import com.ixdaza.view.DayView;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start and home rest on: the XML parsers, HttpUtil when the server can't answer, Util's checks; the calendar and lottery wheel views. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/**
	 * This is the exact message the parsers and HttpUtil give when there is no response body.
	 */
	static final String NETWORK = "网络连接失败，请检查一下网络设置";
	/**
	 * A success header with flag 0, which tests wrap in their own root together with a body.
	 */
	static final String OK = "<result><flag>0</flag><msg>ok</msg></result>";
	/**
	 * A failure header with flag 1, already inside a root element, so it is used as a whole
	 * response.
	 */
	static final String FAILED = "<root><result><flag>1</flag><msg>用户名或密码错误</msg></result></root>";

	@BeforeClass
	public static void server() {
		TestUtil.server();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parse(IXmlParser parser, String xml) {
		// Passes null as the second argument and casts the result to a map.
		return (Map<String, Object>) parser.parse(xml, null);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void oneKeyAndListParserReadsDetailsAndList() {
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		// The test XML puts list entries in item elements and the single record in details,
		// matching the two keys given here.
		parser.setKey("item", "details");
		Map<String, Object> result = parse(parser, "<root>" + OK + "<details><Name>李网球</Name></details>"
				+ "<list><item><id>1</id></item><item><id>2</id></item></list></root>");
		assertEquals("1", result.get("result"));
		// The element Name is read back under the key name.
		assertEquals("李网球", ((Map<String, String>) result.get("details")).get("name"));
		assertEquals("2", ((List<Map<String, String>>) result.get("list")).get(1).get("id"));
		// the same parser on a second response: nothing of the first stays, the first result is unchanged
		Map<String, Object> second = parse(parser, "<root>" + OK + "<details><city>上海</city></details><list></list></root>");
		assertNull(((Map<String, String>) second.get("details")).get("name"));
		assertNull(((Map<String, String>) result.get("details")).get("city"));
		// The failure header alone, with no body, still sets result to 0 on a parser that has
		// already been used.
		assertEquals("0", parse(parser, FAILED).get("result"));
	}

	/** every parser that reads the header: a failure header gives its message, no body the network failure */
	@Test
	public void parsersReportTheFailureHeaderAndAMissingBody() {
		List<Supplier<IXmlParser>> parsers = List.of(OneKeyAndListXmlParser::new, SimpleKeyValueXmlParser::new,
				SimpleListXmlParser::new, QueryCheckTableXmlParser::new, QueryIsStudentXmlParser::new,
				QueryMyOrderDetailsXmlParser::new, QueryMyOrderXmlParser::new, QueryPlayerXmlParser::new,
				QueryScheduleDetailsXmlParser::new, QueryScheduleXmlParser::new, QueryTicketDetailsXmlParser::new,
				QueryTrainingXmlParser::new);
		for (Supplier<IXmlParser> parser : parsers) {
			Map<String, Object> failed = parse(parser.get(), FAILED);
			// The parser's class name is the assertion message, so a failure says which parser
			// broke.
			assertEquals(parser.get().getClass().getSimpleName(), "0", failed.get("result"));
			assertEquals("用户名或密码错误", failed.get("msg"));
			// A null body is read as no response at all and gives the network message.
			Map<String, Object> none = parse(parser.get(), null);
			assertEquals("0", none.get("result"));
			assertEquals(NETWORK, none.get("msg"));
		}
	}

	@Test
	public void simpleKeyValueParserStopsAtTheEndOfItsKey() {
		SimpleKeyValueXmlParser parser = new SimpleKeyValueXmlParser();
		parser.setKey("details");
		Map<String, Object> result = parse(parser, "<root>" + OK + "<details><paynumber>88</paynumber></details>"
				+ "<extra><a>1</a></extra></root>");
		assertEquals("1", result.get("result"));
		assertEquals("88", result.get("paynumber"));
		// Elements after the end of details are not read, so a stays absent.
		assertNull(result.get("a"));
		assertEquals("0", parse(parser, FAILED).get("result"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void ticketDetailsParserKeepsFieldsAfterTheUsedParams() {
		// usedparams sits between types and name: name must still land in details, and the single
		// param under usedparams gives one userParamList entry.
		Map<String, Object> result = parse(new QueryTicketDetailsXmlParser(), "<root>" + OK + "<details><id>7</id>"
				+ "<types><type><tid>1</tid><params><param><p>A</p></param></params><price>80</price></type></types>"
				+ "<usedparams><param><u>A</u></param></usedparams><name>决赛日</name></details></root>");
		Map<String, String> details = (Map<String, String>) result.get("details");
		assertEquals("7", details.get("id"));
		assertEquals("决赛日", details.get("name"));
		assertEquals(1, ((List<?>) result.get("userParamList")).size());
		assertEquals("80", ((List<Map<String, Object>>) result.get("types")).get(0).get("price"));
	}

	/** the month calendar: October 2011 starts on a Saturday, so its 31 days take a sixth row */
	@Test
	public void calendarShowsEveryDayOfAMonthStartingOnSaturday() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarView calendar = new CalendarView(host);
		calendar.setOrientation(LinearLayout.VERTICAL);
		host.setContentView(calendar);
		for (int i = 0; i < 6; i++) {
			// the header and grid join during the first layout pass; the next pass sizes them
			if (i == 3) calendar.requestLayout();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// September 2011, then the header's right edge goes forward a month
		View header = calendar.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A down press 10 px from the header's right edge and 5 px from the top. No up event
		// follows, so the test relies on the press alone moving the month forward.
		header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, header.getWidth() - 10, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		GridView grid = (GridView) calendar.getChildAt(1);
		// Only cells with mFlag 0 are counted. Whether weeks begin on Sunday or Monday, 5 or 6
		// leading cells plus 31 days exceed 35, so a sixth row is needed.
		int days = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((DayView) grid.getChildAt(i)).mFlag == 0) days++;
		}
		assertEquals(31, days);
	}

	/** the lottery wheel's drawing thread, as the surface calls it: a second size change, start() while it runs and after a stop */
	@Test
	public void wheelDrawingThreadStartsOnceAndAgainAfterAStop() {
		// There are no assertions: the test passes when this call sequence throws nothing.
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication(), null);
		SurfaceHolder holder = wheel.getHolder();
		wheel.surfaceCreated(holder);
		wheel.surfaceChanged(holder, PixelFormat.TRANSLUCENT, 320, 480);
		wheel.surfaceChanged(holder, PixelFormat.TRANSLUCENT, 480, 320);
		wheel.start();
		wheel.stopRotate();
		wheel.start();
		wheel.surfaceDestroyed(holder);
	}

	@Test
	public void httpUtilHandsNoBodyOnWhenTheServerCannotAnswerAndPostsOverHttps() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("type", "1");
		// nothing listens on port 9; the stub server has no such page
		for (String url : new String[] { "http://www.events.example:9/atpapp.ashx", "http://www.events.example/none.aspx" }) {
			Map<String, Object> parsed = parse(new OneKeyAndListXmlParser(), null);
			// With a parser, a failed request must give the same map that parser gives for a null
			// body.
			assertEquals(parsed, HttpUtil.syncRequest(url, params, new OneKeyAndListXmlParser()));
			// With no parser, the raw reply is still a map whose result is "0".
			Map<?, ?> raw = (Map<?, ?>) HttpUtil.syncRequest(url, params, null);
			assertEquals("0", raw.get("result"));
		}
		params.clear();
		params.put("Method", "GetEventConfiguration");
		params.put("ispost", "true");
		// ispost travels as a parameter alongside Method; the raw reply's body is expected under
		// r0.
		Map<?, ?> posted = (Map<?, ?>) HttpUtil.syncRequest("https://www.events.example/atpapp.ashx", params, null);
		assertTrue(posted.get("r0").toString().contains("<Version>0</Version>"));
	}

	@Test
	public void utilChecksAndEncodings() throws Exception {
		// A mobile number must be 11 digits starting with 1: ten digits fail, and so does a
		// leading 2.
		assertTrue(Util.checkMobilePhone("13800138000"));
		assertFalse(Util.checkMobilePhone("1380013800"));
		assertFalse(Util.checkMobilePhone("23800138000"));
		assertTrue(Util.checkMail("fan@mail.example"));
		// An address needs an @ and then a dot after it.
		assertFalse(Util.checkMail("fan@mail"));
		assertFalse(Util.checkMail("fan.mail.example"));
		assertTrue(Util.isNumber("2130837790"));
		assertFalse(Util.isNumber(null));
		assertFalse(Util.isNumber("12a"));
		// Form encoding: the space becomes + and the Chinese characters become percent-escaped
		// UTF-8 bytes; null gives an empty string.
		assertEquals("%E4%B8%8A%E6%B5%B7+1", Util.URLEncoder("上海 1"));
		assertEquals("", Util.URLEncoder(null));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.hashUrl("abc"));
		Map<String, Object> reply = Util.xmlElements("<result><flag>1</flag><msg>照片太大</msg></result>");
		assertEquals("1", reply.get("flag"));
		assertEquals("照片太大", reply.get("msg"));
		String dir = Util.getCacheDir();
		// The path ends with a slash, and the directory exists on return.
		assertTrue(dir.endsWith("/") && new File(dir).isDirectory());
	}
}
