/*
 * Drives the club area end to end through real activities under Robolectric, against StubServer's
 * data. Each test reaches the club from the home grid's tile, then opens tabs, lists and detail
 * pages and checks rows, toasts, web page content and started intents. fresh() resets the server,
 * clears the member cookie and both stored coordinates, and grants location permission before
 * every test, so each test decides for itself whether it is logged in and whether a position
 * exists. The list helpers at the end skip the refresh header and load-more footer that these
 * lists carry.
 */
package com.ixdaza.atp.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.activity.club.ActivitiesDetailActivity;
import com.ixdaza.atp.activity.club.ClubActivity;
import com.ixdaza.atp.activity.club.CommentActivity;
import com.ixdaza.atp.activity.club.InteractionCommentActivity;
import com.ixdaza.atp.activity.club.InteractionDetailActivity;
import com.ixdaza.atp.activity.club.PublishCommentActivity;
import com.ixdaza.atp.activity.club.PublishInterCommentActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.cc.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The fan club, from its home tile: ads, activities (join, check in, share, comments) and interactions. */
@RunWith(RobolectricTestRunner.class)
public class ClubTest {
	/** the place of activity 4 in the data; activity 2 is a few hundred metres away */
	static final double LAT = 39.9921, LNG = 116.3861;

	@BeforeClass
	public static void server() {
		TestUtil.server();
	}

	@Before
	public void fresh() {
		// Every test asserts first-time answers, such as a successful join or a fixed row count,
		// so the server data must be back to its starting state before each one.
		StubServer.reset();
		Global g = Global.getInstance();
		// An empty cookie means not logged in; tests that need a member log in explicitly.
		g.setCookiemeber("");
		// Empty coordinates mean no position; tests that check in call at() and then wait for
		// Coor1 or Coor2 to fill.
		g.setCoor1("");
		g.setCoor2("");
		// isClose is static, so a value left by an earlier test would carry over;
		// notLoggedInOpensTheLoginScreen asserts it becomes true.
		LoginActivity.isClose = false;
		// With the permissions granted, the app's location request can go ahead; whether a
		// position actually arrives is left to at().
		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	// ---- jobs ------------------------------------------------------------------------------------

	@Test
	public void clubHomeShowsAdsAndBothTabsWithRefreshAndLoadMore() throws Exception {
		ClubActivity club = club();
		LinearLayout dots = club.findViewById(R.id.flyPagerGuidLayout);
		ViewPager pager = club.findViewById(R.id.guidePages);
		TextView adTitle = club.findViewById(R.id.rec_title);
		// Two dots mean the ad pager has loaded two ads, and waiting on them also gives the title
		// time to be set.
		assertTrue(TestUtil.waitFor(() -> dots.getChildCount() == 2));
		assertEquals("菁英球迷会招募会员", adTitle.getText().toString());
		// peekNextStartedActivity does not consume the intent, so the same value afterwards proves
		// the click on the second ad started nothing new.
		Intent last = shadowOf(club).peekNextStartedActivity();
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick(); // no link: nothing opens
		assertEquals(last, shadowOf(club).peekNextStartedActivity());
		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		WebUrlActivity web = TestUtil.next(club, WebUrlActivity.class);
		// The web screen's URL comes from the ad's link; fetching that URL checks that StubServer
		// serves the page.
		String url = shadowOf(web.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals("http://www.event.example/club/ad1.html", url);
		assertTrue(TestUtil.page(url).contains("加入菁英球迷会"));

		// twoNav1 is the activities tab, which holds four rows in the data.
		ListView list = tab(club, R.id.twoNav1, 4);
		assertEquals("球迷见面会", text(row(list, 0), R.id.activites_title));
		assertEquals("活动时间：10/1  -  10/3", text(row(list, 0), R.id.activities_date));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.checkin_iv).getVisibility()); // signin 0
		// Four rows fill the first page, so load more asks for a second page that is empty: the
		// toast appears and the row count stays at four.
		loadMore(list);
		assertTrue(TestUtil.waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(4, rows(list));
		ShadowToast.reset();
		pull(list);
		// The header returning to its idle label shows the refresh has finished, and a count of
		// four shows the rows were replaced, not appended to.
		assertTrue(TestUtil.waitFor(() -> header(list).getText().toString().equals("下拉刷新") && rows(list) == 4));
		assertNull(ShadowToast.getTextOfLatestToast()); // a reload of the first page, not the page after the last

		// The interactions tab reuses the same club_list inside club_main, this time with three
		// rows.
		ListView inter = tab(club, R.id.twoNav2, 3);
		assertEquals("你最喜欢的球员是谁？", text(row(inter, 0), R.id.activites_title));
		assertEquals("说说你支持的球员和理由。", text(row(inter, 0), R.id.activites_desc));
		ShadowToast.reset();
		loadMore(inter);
		assertTrue(toast("暂无数据"));
		ShadowToast.reset();
		pull(inter);
		assertTrue(TestUtil.waitFor(() -> header(inter).getText().toString().equals("下拉刷新") && rows(inter) == 3));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityDetailJoinsChecksInAndShares() {
		// The position is set before the club opens, so a fix is already there when the app asks
		// for one; LAT and LNG lie close enough to activity 2 for a check-in.
		at(LAT, LNG);
		ActivitiesDetailActivity detail = activity(club(), 2); // 网球公开课, not yet joined
		// The detail page is HTML loaded with a base URL, so its content is read back from the
		// last loadDataWithBaseURL call.
		String page = shadowOf(detail.<WebView>findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("网球公开课") && page.contains("网球中心训练场") && page.contains("0人"));
		// The page calls into the activity through a JavaScript bridge; the test calls checkin()
		// and pactivities() directly, as that bridge would.
		assertTrue(page.contains("window.javatojs.checkin()"));

		detail.pactivities(); // not logged in: the login screen opens and closes after the login
		// This login is the ClubTest helper: it fills the form on the screen the app opened and
		// waits for that screen to close.
		login(TestUtil.next(detail, LoginActivity.class));
		// The first join succeeds, and a second one gets the already-joined answer.
		detail.pactivities();
		assertTrue(toast("参加活动成功"));
		detail.pactivities();
		assertTrue(toast("您已参加过该活动"));

		// Coor1 fills asynchronously once the location arrives, and without it check-in is refused
		// (see noPositionRefusesCheckIn), so the test waits for it.
		assertTrue(TestUtil.waitFor(() -> !Global.getInstance().getCoor1().equals("")));
		// The tolerance of 1e-6 allows for the coordinate passing through a String.
		assertEquals(LAT, Double.parseDouble(Global.getInstance().getCoor1()), 1e-6);
		// Once joined and in range, check-in succeeds; repeating it gives the already-checked-in
		// answer.
		detail.checkin();
		assertTrue(toast("签到成功"));
		detail.checkin();
		assertTrue(toast("您已签到"));

		// click finds the share button by its shown text rather than by id.
		click(detail, "分享");
		// getLastShown returns the share dialog the app built, so its title, url and text can be
		// compared with activity 2's data.
		OnekeyShare share = OnekeyShare.getLastShown();
		assertEquals("网球公开课", share.title);
		assertEquals("http://club.example/atp/activity_for_atp.aspx?actid=2", share.url);
		assertEquals("专业教练讲解基本技术。", share.text);
	}

	@Test
	public void checkInFromTheActivitiesList() {
		at(LAT, LNG);
		ClubActivity club = club();
		// The list screen stores its position in Coor2, not Coor1, and the row's check-in needs
		// that position.
		assertTrue(TestUtil.waitFor(() -> !Global.getInstance().getCoor2().equals("")));
		ListView list = tab(club, R.id.twoNav1, 4);
		row(list, 0).findViewById(R.id.checkin_iv).performClick(); // not logged in
		// Logging in closes the login screen while the list keeps its rows, so the same row view
		// can be tapped again.
		login(TestUtil.next(club, LoginActivity.class));
		row(list, 0).findViewById(R.id.checkin_iv).performClick(); // activity 4, joined in the data
		assertTrue(toast("签到成功"));
		row(list, 3).findViewById(R.id.checkin_iv).performClick(); // activity 1, over and checked in
		assertTrue(toast("您已签到"));
	}

	@Test
	public void activityCommentsArePagedAndANewCommentShows() {
		ClubActivity club = club();
		// Logging in after the club opens still counts, because the member cookie is kept in the
		// shared Global instance.
		TestUtil.login();
		// Row 0 is the activity with 11 comments, one more than a page.
		ActivitiesDetailActivity detail = activity(club, 0); // 球迷见面会, 11 comments
		detail.findViewById(R.id.check_comments).performClick();
		CommentActivity comments = TestUtil.next(detail, CommentActivity.class);
		ListView list = comments.findViewById(R.id.comments_list);
		// The first page holds ten comments.
		assertTrue(TestUtil.waitFor(() -> rows(list) == 10));
		assertEquals("小王:", text(row(list, 0), R.id.name));
		assertEquals("09/20 10:00:00", text(row(list, 0), R.id.time));
		assertEquals("北京", text(row(list, 0), R.id.city));
		loadMore(list);
		// The eleventh comment comes from the second page and is appended at position 10.
		assertTrue(TestUtil.waitFor(() -> rows(list) == 11));
		assertEquals("期待见面会！第1条", text(row(list, 10), R.id.content));

		detail.findViewById(R.id.comments_et).performClick();
		PublishCommentActivity publish = TestUtil.next(detail, PublishCommentActivity.class);
		// The text mixes &, + and %, so it only comes back unchanged if the app encodes it
		// correctly when it sends it.
		publish.<EditText>findViewById(R.id.comment_text).setText("见面会 & 合影+签名 100%");
		click(publish, "发表");
		assertTrue(toast("评论成功"));
		// A successful post closes the publish screen.
		assertTrue(publish.isFinishing());
		// Pulling reloads the first page: the list drops back to ten rows and puts the newest
		// comment first.
		pull(list);
		assertTrue(TestUtil.waitFor(() -> rows(list) == 10 && text(row(list, 0), R.id.content).startsWith("见面会")));
		assertEquals("见面会 & 合影+签名 100%", text(row(list, 0), R.id.content));
		assertEquals("李网球:", text(row(list, 0), R.id.name));
		assertEquals("上海市", text(row(list, 0), R.id.city));
	}

	@Test
	public void interactionDetailCommentsAndPost() {
		ClubActivity club = club();
		TestUtil.login();
		ListView tab = tab(club, R.id.twoNav2, 3);
		// The position counts the list's header, so row 0 is clicked as position 1.
		tab.performItemClick(row(tab, 0), 1, 1);
		InteractionDetailActivity detail = TestUtil.next(club, InteractionDetailActivity.class);
		// The spinner is hidden once the detail has loaded.
		assertTrue(TestUtil.waitFor(() -> detail.findViewById(R.id.loading_pb).getVisibility() == View.GONE));
		String page = shadowOf(detail.<WebView>findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("你最喜欢的球员是谁？") && page.contains("2026-09-01 10:00") && page.contains("欢迎在评论中留言。"));
		click(detail, "分享");
		// The share url carries the interaction's id, 3.
		assertEquals("http://club.example/atp/HDInfo.aspx?infoid=3", OnekeyShare.getLastShown().url);

		detail.findViewById(R.id.check_comments).performClick();
		InteractionCommentActivity comments = TestUtil.next(detail, InteractionCommentActivity.class);
		ListView list = comments.findViewById(R.id.comments_list);
		assertTrue(TestUtil.waitFor(() -> rows(list) == 2));
		assertEquals("当然是我的主队球员！", text(row(list, 0), R.id.content));

		// The comment box lives on the detail screen, not on the comments list; the list stays
		// open and is refreshed by a pull after posting.
		detail.findViewById(R.id.comments_et).performClick();
		PublishInterCommentActivity publish = TestUtil.next(detail, PublishInterCommentActivity.class);
		publish.<EditText>findViewById(R.id.comment_text).setText("支持发球快的！");
		click(publish, "发表");
		assertTrue(toast("评论成功"));
		pull(list);
		// Three rows: the two stored comments plus the new one, which comes first.
		assertTrue(TestUtil.waitFor(() -> rows(list) == 3));
		assertEquals("支持发球快的！", text(row(list, 0), R.id.content));
	}

	// ---- rules -----------------------------------------------------------------------------------

	@Test
	public void notLoggedInOpensTheLoginScreen() {
		ClubActivity club = club();
		ActivitiesDetailActivity detail = activity(club, 0);
		// Without a cookie, check-in opens the login screen and sets LoginActivity.isClose.
		detail.checkin();
		TestUtil.next(detail, LoginActivity.class);
		assertTrue(LoginActivity.isClose);
		// The comment box shows a toast and also opens the login screen.
		detail.findViewById(R.id.comments_et).performClick();
		assertEquals("您还未登陆，请先登陆", ShadowToast.getTextOfLatestToast());
		TestUtil.next(detail, LoginActivity.class);
		// the server refuses a member it does not know too
		Global.getInstance().setCookiemeber("unknown");
		detail.pactivities();
		assertTrue(toast("请先登录"));
	}

	@Test
	public void noPositionRefusesCheckIn() {
		ClubActivity club = club();
		// No at() call here, and fresh() cleared both coordinates, so both the list's and the
		// detail's check-in get the no-position message.
		TestUtil.login();
		ListView list = tab(club, R.id.twoNav1, 4);
		row(list, 0).findViewById(R.id.checkin_iv).performClick();
		assertEquals("未获取到您的位置。请开启GPS，60秒后再试一次。", ShadowToast.getTextOfLatestToast());
		ActivitiesDetailActivity detail = activity(club, 0);
		// Resetting the toast first shows that the detail screen raises the message itself, rather
		// than the list's toast still being the latest.
		ShadowToast.reset();
		detail.checkin();
		assertEquals("未获取到您的位置。请开启GPS，60秒后再试一次。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void finishedActivityShowsItsEndAndCheckInWithoutJoiningIsRefused() {
		at(LAT, LNG);
		ClubActivity club = club();
		TestUtil.login();
		// The not-joined refusal is only reached once a position exists, so the test waits for
		// Coor1 first.
		assertTrue(TestUtil.waitFor(() -> !Global.getInstance().getCoor1().equals("")));
		ActivitiesDetailActivity over = activity(club, 3); // 球迷联谊赛, ended in 2016
		// An ended activity's page shows the finished image.
		assertTrue(shadowOf(over.<WebView>findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data
				.contains("activities_over.png"));
		ActivitiesDetailActivity notJoined = activity(club, 2);
		// Activity 2 is within range but not joined in the data.
		notJoined.checkin();
		assertTrue(toast("您还未参加该活动"));
	}

	@Test
	public void emptyCommentIsRefused() {
		// Both publish screens follow the same rules, so one loop checks each of them.
		for (Class<? extends Activity> type : new Class[] { PublishCommentActivity.class, PublishInterCommentActivity.class }) {
			ShadowToast.reset();
			// A non-empty cookie gets past the app's login check, so first the empty-text check
			// and then the server's answer are reached.
			Global.getInstance().setCookiemeber("any");
			// The screen is built directly with an id extra, skipping the detail screen.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("id", 4);
			Activity publish = Robolectric.buildActivity(type, intent).setup().get();
			click(publish, "发表");
			assertEquals("请填入评论内容", ShadowToast.getTextOfLatestToast());
			// A refused post keeps the screen open, both for empty text and, below, for the
			// server's refusal.
			assertFalse(publish.isFinishing());
			publish.<EditText>findViewById(R.id.comment_text).setText("好");
			click(publish, "发表"); // the server knows no member "any"
			assertTrue(toast("请先登录"));
			assertFalse(publish.isFinishing());
		}
	}

	@Test
	public void failedDetailLoadShowsTheServerMessage() {
		Context app = RuntimeEnvironment.getApplication();
		// Id 99 is not in the data, so the server answers with an error message that the screen
		// shows as a toast.
		ActivitiesDetailActivity detail = Robolectric.buildActivity(ActivitiesDetailActivity.class,
				new Intent(app, ActivitiesDetailActivity.class).putExtra("id", 99)).setup().get();
		assertTrue(toast("该活动不存在"));
		// The spinner stays visible because the load never succeeded.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.loading_pb).getVisibility());
		detail.findViewById(R.id.check_comments).performClick(); // nothing to comment on
		// With no detail loaded, the comments button starts nothing.
		assertNull(shadowOf(detail).peekNextStartedActivity());
		ShadowToast.reset();
		Robolectric.buildActivity(InteractionDetailActivity.class,
				new Intent(app, InteractionDetailActivity.class).putExtra("id", 99)).setup();
		assertTrue(toast("该互动不存在"));
	}

	@Test
	public void emptyCommentListStopsLoading() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
				.putExtra("id", 3).putExtra("title", "观赛团");
		// Id 3 has no comments, so the list turns visible with zero rows.
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		ListView list = comments.findViewById(R.id.comments_list);
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE));
		assertEquals(0, rows(list));
		loadMore(list);
		// After load more on the empty list, the footer keeps its idle label and the list's
		// spinner stays hidden, so the screen is not left in a loading state.
		assertEquals("查看更多", footer(list).getText().toString());
		assertEquals(View.GONE, comments.findViewById(R.id.list_view_pb).getVisibility());
	}

	@Test
	public void failedListLoadStopsTheSpinnerAndAPullLoadsAgain() {
		// Both list queries fail from here on, so each tab's first load ends in an error.
		StubServer.fail("/atp/queryMemberActive.aspx", "/atp/queryMemHD.aspx");
		ClubActivity club = club(); // opens on the activities tab
		View tab = club.findViewById(R.id.club_main);
		// A failed load must still hide the spinner and show the list; otherwise a pull would have
		// nothing to act on.
		assertTrue(TestUtil.waitFor(() -> tab.findViewById(R.id.list_view_pb).getVisibility() == View.GONE
				&& tab.findViewById(R.id.club_list).getVisibility() == View.VISIBLE));
		club.findViewById(R.id.twoNav2).performClick();
		assertTrue(TestUtil.waitFor(() -> tab.findViewById(R.id.list_view_pb).getVisibility() == View.GONE
				&& tab.findViewById(R.id.club_list).getVisibility() == View.VISIBLE));
		// After the reset the same queries answer again, and a pull on the interactions tab, the
		// one shown last, loads its three rows.
		StubServer.reset();
		ListView list = tab.findViewById(R.id.club_list);
		pull(list);
		assertTrue(TestUtil.waitFor(() -> rows(list) == 3));
	}

	@Test
	public void closingTheClubStopsTheAdTimer() {
		// Threads that exist before the club opens are remembered, so only the ones it starts are
		// counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<ClubActivity> club = Robolectric.buildActivity(ClubActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ClubActivity.class).putExtra("viewId", "acitve")).setup();
		List<Thread> timers = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		// java.util.Timer names its thread "Timer-" followed by a number, so this filter keeps
		// only new timer threads.
		timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		assertEquals(1, timers.size());
		// Taking the activity down to destroy must cancel the timer, which ends its thread.
		club.pause().stop().destroy();
		assertTrue(TestUtil.waitFor(() -> !timers.get(0).isAlive()));
	}

	// ---- helpers ---------------------------------------------------------------------------------

	/** taps the club tile of the home grid */
	static ClubActivity club() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			// Each tile's tag is an Object[] whose first element is the activity class the tile
			// opens; comparing that finds the club tile wherever it sits in the grid.
			if (((Object[]) tile.getTag())[0] == ClubActivity.class) {
				grid.performItemClick(tile, i, i);
				return TestUtil.next(main, ClubActivity.class);
			}
		}
		throw new AssertionError("no club tile");
	}

	/** taps a tab and waits for its list to show that many rows */
	static ListView tab(ClubActivity club, int nav, int count) {
		club.findViewById(nav).performClick();
		ListView list = club.findViewById(R.id.club_main).findViewById(R.id.club_list);
		// Waiting on the row count as well as on visibility avoids reading a list that still shows
		// the other tab's rows.
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list) == count));
		return list;
	}

	/** opens the activity of that row of the activities tab and waits for its page */
	static ActivitiesDetailActivity activity(ClubActivity club, int row) {
		ListView list = tab(club, R.id.twoNav1, 4);
		// Position and id are row + 1 because the list's header takes position 0.
		list.performItemClick(row(list, row), row + 1, row + 1);
		ActivitiesDetailActivity detail = TestUtil.next(club, ActivitiesDetailActivity.class);
		assertTrue(TestUtil.waitFor(() -> detail.findViewById(R.id.loading_pb).getVisibility() == View.GONE));
		return detail;
	}

	static int rows(ListView list) {
		// getCount includes the header and footer views, so they are subtracted; an empty list
		// gives 0.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int i) {
		// Adapter positions count the header, so i is shifted by the header count.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static TextView footer(ListView list) {
		// The footer is the last adapter position, and its first child holds the load-more label.
		return (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
	}

	static TextView header(ListView list) {
		// Position 0 is the refresh header, and its first child shows the refresh state.
		return (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
	}

	static void loadMore(ListView list) {
		footer(list).performClick();
	}

	/** drags the list down by 400 px and lets go */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// After the press at y 10, eight moves run from y 60 to 410 in steps of 50, so the drag
		// covers 400 px in total.
		for (int y = 60; y <= 410; y += 50) {
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	/** taps the view of the screen that shows this word */
	static void click(Activity activity, String word) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the word, so several views can be
		// found; only the first one with a click listener is tapped.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// A label inside a button may have no listener of its own; skipping it reaches the
			// view that handles the tap.
			if (v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("nothing to tap: " + word);
	}

	static boolean toast(String text) {
		// Passes as soon as this text is the latest toast; it returns false after the shared
		// timeout if another toast, or none, is latest.
		return TestUtil.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** the device's position, as the location stand-in reads it */
	static void at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The fix is delivered through the shadow of the app's LocationManager, which serves the
		// app's location requests under Robolectric.
		shadowOf(lm).simulateLocation(l);
	}

	/** logs the stored member in on the login screen the app opened, which closes again */
	static void login(LoginActivity login) {
		login.<EditText>findViewById(R.id.username_txt).setText(TestUtil.MEMBER);
		login.<EditText>findViewById(R.id.password_txt).setText(TestUtil.MEMBER_PASSWORD);
		login.findViewById(R.id.submit_btn).performClick();
		// Only the screen closing is awaited; the cookie check after it shows the close came from
		// a successful login.
		assertTrue(TestUtil.waitFor(() -> login.isFinishing()));
		assertFalse(Global.getInstance().getCookiemeber().equals(""));
	}
}
