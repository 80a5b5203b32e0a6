/*
 * Tests the news area under Robolectric against a stub server started once for the class. Screens
 * are reached either through the home grid with home(), or directly with open() and their type and
 * id extras. The job tests follow user flows through the carousel, the text, gallery and video
 * lists, the article pages and sharing. The rule tests cover empty lists, the last page, failed
 * loads, reused rows, teardown during a load and the cached loaders. Helpers read list rows net of
 * their pull header and load-more footer. They also build touch streams of MotionEvents for pulls,
 * swipes, taps and pinches.
 */
package com.ixdaza.atp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.activity.news.ImageViewTouch;
import com.ixdaza.atp.activity.news.NewsImageActivity;
import com.ixdaza.atp.activity.news.NewsImageDetailActivity;
import com.ixdaza.atp.activity.news.NewsListActivity;
import com.ixdaza.atp.activity.news.NewsListDetailActivity;
import com.ixdaza.atp.activity.news.NewsMainActivity;
import com.ixdaza.atp.activity.news.NewsVideoActivity;
import com.ixdaza.atp.activity.news.NewsVideoDetailActivity;
import com.ixdaza.atp.model.QueryObj;
import com.ixdaza.atp.util.DataLoadUtil;
import com.ixdaza.atp.util.DiskCache;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The news area, from its home tile: carousel, featured item, text news, galleries, videos; the cached loaders. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@BeforeClass
	public static void server() {
		// Starts the stub server once, so every screen below loads from it.
		TestUtil.server();
	}

	// ---- jobs ------------------------------------------------------------------------------------

	@Test
	public void newsHomeShowsCarouselAndFeaturedAndOpensThem() {
		NewsMainActivity home = home();
		ViewPager pager = home.findViewById(R.id.guidePages);
		// The carousel has three pages and one dot per page, and the first dot starts focused.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("赛场风云第12期", text(home, R.id.rec_title));
		assertEquals("赛场风云第11期", text(home, R.id.news_title2));
		assertEquals("第11比赛日的场上看点。", text(home, R.id.news_desc));
		LinearLayout dots = home.findViewById(R.id.flyPagerGuidLayout);
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.page_indicator_focused, dot(dots, 0));
		// Moving to page 2 moves the focused dot from 0 to 2.
		pager.setCurrentItem(2);
		assertEquals(R.drawable.page_indicator, dot(dots, 0));
		assertEquals(R.drawable.page_indicator_focused, dot(dots, 2));

		// Clicking carousel page 0 opens article 112, and page 2 opens gallery 611.
		slide(pager, 0);
		NewsListDetailActivity article = TestUtil.next(home, NewsListDetailActivity.class);
		assertEquals(112, article.getIntent().getIntExtra("id", 0));
		assertEquals("网坛风云", text(article, R.id.title_txt));
		slide(pager, 2);
		assertEquals(611, TestUtil.next(home, NewsImageDetailActivity.class).getIntent().getIntExtra("id", 0));
		// The featured title opens article 111.
		home.findViewById(R.id.news_title2).performClick();
		assertEquals(111, TestUtil.next(home, NewsListDetailActivity.class).getIntent().getIntExtra("id", 0));
	}

	@Test
	public void adOpensItsWebPage() throws Exception {
		NewsMainActivity home = home();
		// Carousel page 1 is an ad, which opens the web page screen.
		slide(home.findViewById(R.id.guidePages), 1);
		WebUrlActivity web = TestUtil.next(home, WebUrlActivity.class);
		assertEquals("网坛风云", text(web, R.id.title_txt));
		String url = "http://web.example/news/finals.html";
		assertEquals(url, shadowOf(web.<WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
		// Fetches the same page from the stub server to check what it holds.
		assertTrue(TestUtil.page(url).contains("决赛门票火热发售"));
	}

	@Test
	public void textNewsListsLoadsMoreOpensAndSharesAnArticle() {
		NewsMainActivity home = home();
		home.findViewById(R.id.races_lin).performClick();
		NewsListActivity list = TestUtil.next(home, NewsListActivity.class);
		assertEquals("赛场风云", text(list, R.id.title_txt));
		ListView rows = list.findViewById(R.id.news_races_list);
		// The first page holds 10 articles.
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 10));
		assertEquals("赛场风云第12期", text(row(rows, 0), R.id.news_title));
		assertEquals("2015-10-12 18:00", text(row(rows, 0), R.id.news_date));
		footer(rows).performClick();
		// Load more adds the next page, giving 12 rows.
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 12));
		assertEquals("赛场风云第2期", text(row(rows, 10), R.id.news_title)); // the page after id 103
		// A pull must reload from the start, and the header must return to its idle text.
		pull(rows);
		assertTrue(TestUtil.waitFor(() -> header(rows).getText().toString().equals("下拉刷新")));
		assertEquals(10, rows(rows)); // reloaded from the start

		// Passes position 2 because the pull header takes position 0, so row 1 sits at adapter
		// position 2.
		rows.performItemClick(row(rows, 1), 2, 2);
		NewsListDetailActivity article = TestUtil.next(list, NewsListDetailActivity.class);
		assertEquals("赛场风云", text(article, R.id.title_txt));
		assertTrue(TestUtil.waitFor(() -> article.findViewById(R.id.loading_pb).getVisibility() == View.GONE));
		// The article body is rendered as HTML data, not loaded from a URL.
		String page = shadowOf(article.<WebView>findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("赛场风云第11期") && page.contains("<p>本届赛事第111篇报道。</p>"));
		click(article, "分享");
		OnekeyShare share = OnekeyShare.getLastShown();
		// The share dialog takes the article's title and summary, and its link is built from id
		// 111.
		assertEquals("赛场风云第11期", share.title);
		assertEquals("http://www.event-site.example/news_for_atp.aspx?id=111", share.url);
		assertEquals("第11比赛日的场上看点。", share.text);
	}

	@Test
	public void galleryPagesZoomsAndPans() {
		NewsMainActivity home = home();
		home.findViewById(R.id.img_lin).performClick();
		NewsImageActivity galleries = TestUtil.next(home, NewsImageActivity.class);
		ListView rows = galleries.findViewById(R.id.news_races_list);
		// Load more adds one more row of galleries.
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 5)); // 10 galleries, two a row
		footer(rows).performClick();
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 6));
		assertEquals("精彩瞬间第1组", text(row(rows, 5), R.id.news_title1));
		// The first cell of the first row opens that gallery in the picture viewer.
		row(rows, 0).findViewById(R.id.imgs_url1).performClick();
		NewsImageDetailActivity viewer = TestUtil.next(galleries, NewsImageDetailActivity.class);
		View pager = viewer.findViewById(R.id.viewPager);
		// Waits until the pager is shown and one page has been laid out, so its size is known.
		assertTrue(TestUtil.waitFor(() -> pager.getVisibility() == View.VISIBLE && page(pager) != null));
		assertEquals("图集11的第1张", text(viewer, R.id.tv_pic_name));

		int w = pager.getWidth(), h = pager.getHeight();
		// Drags from 80% to 10% of the width, which is far enough to flip the page.
		drag(pager, w * 0.8f, w * 0.1f, h / 2f); // swipe to the next picture
		assertEquals("图集11的第2张", text(viewer, R.id.tv_pic_name));
		ImageViewTouch image = page(pager);
		tap(pager, w / 2f, h / 2f);
		tap(pager, w / 2f, h / 2f); // double tap: the largest zoom
		// The first double tap zooms to 3×.
		assertEquals(3f, image.getScale(), 0.01f);
		float x = translateX(image);
		// Drags only 10% of the width. At 3× this pans the image's x offset instead of flipping
		// the page.
		drag(pager, w * 0.6f, w * 0.5f, h / 2f); // pans the zoomed picture, the page stays
		assertNotEquals(x, translateX(image), 1f);
		assertEquals("图集11的第2张", text(viewer, R.id.tv_pic_name));
		tap(pager, w / 2f, h / 2f);
		tap(pager, w / 2f, h / 2f); // back to the fitted size
		assertEquals(1f, image.getScale(), 0.01f);
		// The span goes from 50 to 100 px, doubling, so the scale comes out about 2 within 0.05.
		pinch(pager, w / 2f, h / 2f, 50, 100); // fingers twice as far apart
		assertEquals(2f, image.getScale(), 0.05f);
	}

	@Test
	public void videosListLoadMoreAndOpenAVideoPage() {
		NewsMainActivity home = home();
		home.findViewById(R.id.video_lin).performClick();
		NewsVideoActivity videos = TestUtil.next(home, NewsVideoActivity.class);
		ListView rows = videos.findViewById(R.id.news_races_list);
		// Five rows on the first page, and one more row after load more.
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 5));
		footer(rows).performClick();
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 6));
		// The second cell of the first row is video 710.
		row(rows, 0).findViewById(R.id.news_title2).performClick();
		NewsVideoDetailActivity video = TestUtil.next(videos, NewsVideoDetailActivity.class);
		assertEquals(710, video.getIntent().getIntExtra("id", 0));
		assertTrue(TestUtil.waitFor(() -> video.findViewById(R.id.loading_pb).getVisibility() == View.GONE));
		assertEquals("缤纷视频", text(video, R.id.title_txt));
		String page = shadowOf(video.<WebView>findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
		// The video page embeds a video tag for video 710.
		assertTrue(page.contains("缤纷视频第10集") && page.contains("<video src=\"http://v.example/video/710.mp4\""));
	}

	@Test
	public void cachedLoadersServeTheNextCallFromTheirCache() {
		// Each case is a loader's query type followed by the three ids its cache must return,
		// newest first.
		String[][] cases = { { "JOY_LIFE_NEWS", "502", "501", "402" }, { "JOY_LIFE_NEW_RECOMMEND", "501", "401", "301" },
				{ "JOY_LIFE_FIGURE_SHOW", "611", "610", "609" } };
		for (String[] c : cases) {
			// The first call asks for 3 and caches what the server returns.
			assertEquals(c[0], 3, load(c[0], 3).size()); // from the server, then cached
			// Asking for 5 still yields 3 items, which shows this call was served from the cache
			// and not the server.
			List<Map<String, String>> cached = load(c[0], 5); // from the cache: still three
			assertEquals(c[0], 3, cached.size());
			for (int i = 0; i < 3; i++) assertEquals(c[i + 1], cached.get(i).get("id"));
		}
		// a day-old cache is not used
		String version = "JOY_LIFE_NEWS_CACHE_OBJ_VERION_";
		// Stores a timestamp 86400000 ms (24 h) old under the version key. The loader then skips
		// the cache and returns the 5 items it asked for.
		DiskCache.getInstance().store(version, new Date(System.currentTimeMillis() - 86400000L));
		assertEquals(5, load("JOY_LIFE_NEWS", 5).size());
	}

	// ---- rules -----------------------------------------------------------------------------------

	@Test
	public void loadMorePastTheLastPageAddsNothing() {
		// Type 7 is the video list.
		NewsVideoActivity videos = open(NewsVideoActivity.class, 7);
		ListView rows = videos.findViewById(R.id.news_races_list);
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 5));
		footer(rows).performClick();
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 6));
		ShadowToast.reset();
		// The loader finds nothing older, so the count must stay at 6.
		footer(rows).performClick(); // after id 701, the oldest
		assertTrue(toast("暂无数据"));
		assertEquals(6, rows(rows));
		// The footer goes back to its idle text, and the spinner is hidden.
		assertEquals("查看更多", footer(rows).getText().toString());
		assertEquals(View.GONE, videos.findViewById(R.id.list_view_pb).getVisibility());
	}

	@Test
	public void emptyListStopsItsSpinners() {
		// Type 8 has no news.
		NewsListActivity list = open(NewsListActivity.class, 8); // a type with no news
		ListView rows = list.findViewById(R.id.news_races_list);
		assertTrue(toast("暂无数据"));
		// The list stays visible even though it is empty, so the pull header and footer can still
		// be used.
		assertEquals(View.VISIBLE, rows.getVisibility());
		assertEquals("网球斗.乐", text(list, R.id.title_txt));
		// On an empty list, neither a pull nor a load-more click may leave the header or footer in
		// a loading state.
		pull(rows);
		footer(rows).performClick();
		assertEquals("下拉刷新", header(rows).getText().toString());
		assertEquals("查看更多", footer(rows).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.list_view_pb).getVisibility());
	}

	@Test
	public void failedLoadsShowAToast() {
		// Article 9999 does not exist, and the server's message is shown.
		NewsListDetailActivity article = open(NewsListDetailActivity.class, 1, 9999);
		assertTrue(toast("新闻不存在"));
		assertEquals(View.GONE, article.findViewById(R.id.loading_pb).getVisibility());
		OnekeyShare shown = OnekeyShare.getLastShown();
		// With no article loaded, the share click opens no dialog, so the last shown dialog is the
		// same object as before.
		click(article, "分享"); // nothing loaded: nothing shared
		assertSame(shown, OnekeyShare.getLastShown());
		ShadowToast.reset();
		// The video and picture pages for id 9999 end in the network message instead.
		NewsVideoDetailActivity video = open(NewsVideoDetailActivity.class, 7, 9999);
		assertTrue(toast("网络连接失败，请检查一下网络设置"));
		assertEquals(View.GONE, video.findViewById(R.id.loading_pb).getVisibility());
		ShadowToast.reset();
		NewsImageDetailActivity viewer = open(NewsImageDetailActivity.class, 6, 9999);
		assertTrue(toast("网络连接失败，请检查一下网络设置"));
		// The picture pager stays hidden when nothing loaded.
		assertEquals(View.GONE, viewer.findViewById(R.id.viewPager).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.loading_pb).getVisibility());
	}

	@Test
	public void aPullReloadsEachListFromTheStartAlsoAfterAFailedLoad() {
		Class<?>[] screens = { NewsListActivity.class, NewsImageActivity.class, NewsVideoActivity.class };
		// Each pair is the news type and the row count of its first page: 10 text articles, or 5
		// rows of two galleries or videos.
		int[][] typeAndRows = { { 1, 10 }, { 6, 5 }, { 7, 5 } }; // rows of the first page
		for (int i = 0; i < screens.length; i++) {
			int first = typeAndRows[i][1];
			// Only the first load fails; the server is reset before the pull.
			StubServer.fail("/atpapp.ashx");
			View pb;
			ListView rows;
			try {
				// The cast is unchecked, but every class in screens is an activity.
				Activity list = open((Class<Activity>) screens[i], typeAndRows[i][0]);
				pb = list.findViewById(R.id.list_view_pb);
				rows = list.findViewById(R.id.news_races_list);
				assertTrue(TestUtil.waitFor(() -> pb.getVisibility() == View.GONE));
			} finally {
				StubServer.reset();
			}
			assertEquals(View.VISIBLE, rows.getVisibility());
			// Load more on an empty list does nothing, and the footer and spinner stay idle.
			footer(rows).performClick(); // an empty list has no more to load
			assertEquals("查看更多", footer(rows).getText().toString());
			assertEquals(View.GONE, pb.getVisibility());
			// After the failure, a pull must load the first page.
			pull(rows);
			assertTrue(TestUtil.waitFor(() -> rows(rows) == first));
			footer(rows).performClick();
			assertTrue(TestUtil.waitFor(() -> rows(rows) > first));
			// A second pull after load more must cut the list back to the first page.
			pull(rows);
			assertTrue(TestUtil.waitFor(() -> rows(rows) == first));
		}
	}

	@Test
	public void aReusedRowShowsNothingOfItsLastItem() {
		// Type 2 has three articles.
		ListView rows = open(NewsListActivity.class, 2).findViewById(R.id.news_races_list);
		assertTrue(TestUtil.waitFor(() -> rows(rows) == 3));
		View row = row(rows, 1); // with a summary and a date
		// Adapter position 1 is the first article, because the header takes position 0.
		rows.getAdapter().getView(1, row, rows); // reused for the newest, which has neither
		assertEquals("焦点：雨中鏖战", text(row, R.id.news_title));
		// Fields the newest article lacks must be blanked, not left from the earlier row.
		assertEquals("", text(row, R.id.news_desc));
		assertEquals("", text(row, R.id.news_date));
	}

	@Test
	public void closingAVideoPageWhileItLoadsIsSafe() {
		CountDownLatch hold = new CountDownLatch(1);
		// Blocks the shared serial AsyncTask executor, so the page's load cannot start until the
		// activity is destroyed.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(); // the page's load waits behind this
			} catch (InterruptedException e) {
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsVideoDetailActivity.class).putExtra("type", 7).putExtra("id", 710);
		try {
			// The page is created and destroyed while its load still waits behind the blocked
			// task.
			Robolectric.buildActivity(NewsVideoDetailActivity.class, intent).setup().destroy();
		} finally {
			// Releases the executor in the finally so the queued load always runs.
			hold.countDown();
		}
		boolean[] done = { false };
		// execute() queues on the same serial executor, so this task runs after the page's load.
		// Its onPostExecute is posted after the page's own.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				done[0] = true; // after the page's own onPostExecute
			}
		}.execute();
		// Reaching this flag means the page's late callback ran on the destroyed activity without
		// stopping the main thread.
		assertTrue(TestUtil.waitFor(() -> done[0]));
	}

	@Test
	public void leavingTheNewsHomeStopsItsBannerTimer() {
		// The threads that existed before the page, so the page's new timer thread can be told
		// apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<NewsMainActivity> home = Robolectric.buildActivity(NewsMainActivity.class).setup();
		// Picks the first new thread named like a java.util.Timer thread. get() fails the test if
		// the page started none.
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
		home.destroy();
		// Destroying the page must end that thread.
		assertTrue(TestUtil.waitFor(() -> !timer.isAlive()));
	}

	// ---- helpers ---------------------------------------------------------------------------------

	/** taps the news tile of the home grid and waits for the carousel */
	static NewsMainActivity home() {
		// Each grid tile's tag is an array whose first element is the activity class the tile
		// opens.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (((Object[]) tile.getTag())[0] == NewsMainActivity.class) {
				grid.performItemClick(tile, i, i);
				// TestUtil.next returns the activity the click started.
				NewsMainActivity home = TestUtil.next(main, NewsMainActivity.class);
				// The featured block turns visible once the home's load has finished.
				assertTrue(TestUtil.waitFor(() -> home.findViewById(R.id.linear_rec_itv).getVisibility() == View.VISIBLE));
				return home;
			}
		}
		throw new AssertionError("no news tile");
	}

	/** opens a screen directly with its type (and id) extras */
	static <T extends Activity> T open(Class<T> type, int newsType, int... id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("type", newsType);
		if (id.length > 0) intent.putExtra("id", id[0]);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static List<Map<String, String>> load(String queryType, int limit) {
		// Builds the query with the limit both on the object and as a string parameter, an empty
		// special key and the NORMAL direction.
		QueryObj query = new QueryObj();
		query.setQueryType(queryType);
		query.setSpecialKey("");
		query.setLimit(limit);
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit", "" + limit);
		query.setParamMap(params);
		query.setQueryDerection("NORMAL");
		// Runs the loader synchronously on the test thread; the result is cast to the list of maps
		// the loaders return.
		return (List<Map<String, String>>) new DataLoadUtil().loadData(query);
	}

	/** the drawable resource that the banner's page dot shows */
	static int dot(LinearLayout dots, int i) {
		// Reads, through the shadow, the resource id the dot's drawable was created from.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Clicks the view the adapter returns for page i, which runs that page's click listener.
	 */
	static void slide(ViewPager pager, int i) {
		((View) pager.getAdapter().instantiateItem(pager, i)).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int rows(ListView list) {
		// The adapter wraps the pull header and the footer, so both are subtracted. For example,
		// 12 adapter items with one header and one footer give 10 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int i) {
		// Shifts past the header and builds a fresh view for row i with no convertView.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	static TextView footer(ListView list) {
		// The footer is the adapter's last position, and its first child holds the footer text.
		return (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
	}

	static TextView header(ListView list) {
		// The pull header is position 0, and its first child holds the header text.
		return (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
	}

	static boolean toast(String text) {
		// Returns what TestUtil.waitFor returns for the latest toast matching text.
		return TestUtil.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void click(Activity activity, String word) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// Searches the whole window for views showing the word and clicks the first. The assertion
		// fails if there is none.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		assertTrue("nothing shows " + word, found.size() > 0);
		found.get(0).performClick();
	}

	/** drags the list down by 400 px and lets go */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Goes down at y 10, then moves in 50 px steps from 60 to 410 (8 moves), then lifts at
		// 410. The events are fed straight to onTouchEvent.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 410; y += 50) list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	/** the picture page shown, once laid out */
	static ImageViewTouch page(View pager) {
		ViewGroup group = (ViewGroup) pager;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// The shown page is the laid-out child whose left edge equals the pager's scroll
			// offset; null while none is laid out.
			if (child.getWidth() > 0 && child.getLeft() == pager.getScrollX()) return (ImageViewTouch) child;
		}
		return null;
	}

	static float translateX(ImageViewTouch image) {
		float[] values = new float[9];
		// Copies the image's 3×3 matrix and returns its horizontal translation.
		image.getImageViewMatrix().getValues(values);
		return values[android.graphics.Matrix.MTRANS_X];
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the event is dispatched so the view and its
		// children see it.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(View view, float x, float y) {
		// A down and an up at one point make one tap; two in a row make a double tap.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static void drag(View view, float fromX, float toX, float y) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, y);
		// Ten moves of equal steps. From 0.8w to 0.1w each step is 0.07w.
		for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
		touch(view, MotionEvent.ACTION_UP, toX, y);
	}

	/** two fingers about (x, y) moving from span apart to toSpan apart */
	static void pinch(View view, float x, float y, float span, float toSpan) {
		// The first finger goes down at the left end of the span.
		touch(view, MotionEvent.ACTION_DOWN, x - span / 2, y);
		// Adds the second finger as pointer index 1, shifted into the action bits.
		two(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, span);
		// Five moves spread the span linearly. From 50 to 100 px that gives 60, 70, 80, 90 and
		// 100.
		for (int i = 1; i <= 5; i++) two(view, MotionEvent.ACTION_MOVE, x, y, span + (toSpan - span) * i / 5);
		two(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, toSpan);
		// The last up is at the left end of the final span, where the remaining finger ended.
		touch(view, MotionEvent.ACTION_UP, x - toSpan / 2, y);
	}

	/**
	 * Builds one two-finger event with pointer ids 0 and 1, placed span apart on either side of x.
	 */
	static void two(View view, int action, float x, float y, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		// The arguments after the coordinates are meta state 0, button state 0, precisions 1 and
		// 1, and zero device, edge flags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
