/*
 * Robolectric tests of the launch flow and the home screen against the stub server. start() saves
 * credentials, runs LoadingActivity until it finishes, and builds MainActivity from the intent it
 * started. The tests then check Global, DiskCache, the push alias, and the intents, toasts and
 * dialogs that follow. loggedOut resets the login, version, pending action and push state before
 * each test so nothing leaks between them. serverData swaps the server's data file for one test,
 * and serverDataBack undoes that afterwards.
 */
package com.ixdaza.atp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdaza.atp.activity.club.ClubActivity;
import com.ixdaza.atp.activity.news.NewsMainActivity;
import com.ixdaza.atp.activity.notice.NoticeActivity;
import com.ixdaza.atp.activity.ticket.TicketMainActivity;
import com.ixdaza.atp.activity.user.HomeActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.activity.user.MessageActivity;
import com.ixdaza.atp.activity.user.MyOrderActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.service.DownloadService;
import com.ixdaza.atp.util.DiskCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import server.StubServer;

/** The start, the home screen and its tiles, the update offer, weather and push (issues 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
	/**
	 * Credentials the server data accepts; the tests expect any other password to fail the login.
	 */
	static final String NAME = "tennisfan", PASSWORD = "ace123";
	final Application app = RuntimeEnvironment.getApplication();
	final Global g = Global.getInstance();

	@BeforeClass
	public static void server() {
		TestUtil.server();
	}

	@Before
	public void loggedOut() {
		// An empty cookie means logged out, as the login tile and push tests rely on.
		g.setCookiemeber("");
		// Version 0 here means the update dialog stays away; a test that wants the dialog raises
		// the version in the server data instead.
		g.setServerVersion("0");
		g.setGlobalAction("");
		MainActivity.ispush = false;
		// Clearing the alias lets the login tests see whether a new login sets it.
		JPushInterface.setAlias(app, null, null);
	}

	@After
	public void serverDataBack() {
		// Only tests that called serverData set stub.data, so every other test skips the reset.
		if (System.getProperty("stub.data") != null) {
			System.clearProperty("stub.data");
			StubServer.reset();
		}
	}

	/** the server answers from a changed copy of its data file until the test ends */
	@SuppressWarnings("unchecked")
	static void serverData(Consumer<Map<String, Object>> change) throws Exception {
		// Reads the data file, relative to the working directory, as a tree of generic maps that
		// the change can edit.
		Map<String, Object> root = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8), Map.class);
		change.accept(root);
		Path file = Files.createTempFile("data", ".json");
		Files.write(file, new Gson().toJson(root).getBytes(UTF_8));
		// The property must be set before reset; serverDataBack clears it and resets again to
		// return to the original file.
		System.setProperty("stub.data", file.toString());
		StubServer.reset();
	}

	/** the launcher with these saved credentials, until it has gone on to the home screen */
	ActivityController<MainActivity> start(String name, String password) {
		// commit writes synchronously, before the launcher is built and reads the values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loginname", name).putString("password", password).commit();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(TestUtil.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null));
		// The launcher must finish itself once it has moved on, not stay on the back stack.
		assertTrue(loading.isFinishing());
		Intent intent = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// MainActivity is built from the launcher's own intent, so any extras it set reach the
		// home screen.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** taps the home tile at position; the intent it started */
	static Intent tile(MainActivity main, int position) {
		GridView grid = main.findViewById(R.id.gridview);
		// Gets the tile view from the adapter and clicks it through the grid; the position also
		// serves as the row id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startLoadsConfigurationLogsInAndShowsHome() {
		MainActivity main = start(NAME, PASSWORD).get();
		// Years from the configuration are cached as a list in the order the test expects.
		assertEquals(Arrays.asList("2016", "2015"), DiskCache.getInstance().get("YEAR_CACHE_KEY"));
		assertEquals("0", g.getServerVersion());
		// The home grid has ten tiles, matching the ten screens listed in
		// homeTilesOpenTheirScreens.
		assertEquals(10, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("登录用户：李网球", text(main, R.id.login_info));
	}

	@Test
	public void splashReadsConfigurationAndGoesHomeWhenTheLoadFails() throws Exception {
		// Blank credentials mean no login, only the configuration load.
		start("", "");
		Map<?, ?> rounds = (Map<?, ?>) DiskCache.getInstance().get("ROUNDS_CACHE_KEY");
		assertEquals("四分之一决赛", rounds.get("QF"));
		assertEquals("http://app-vendor.example/atp/download/atp.apk", g.getNewApkUrl());
		assertEquals("新增球员资料|修正已知问题", g.getUpdateInfo());

		// Without a config entry the load fails, yet the launcher must still reach the home
		// screen.
		serverData(d -> d.remove("config"));
		assertNotNull(start("", "").get());
	}

	@Test
	public void autoLoginFillsTheSessionAndPushAlias() {
		start(NAME, PASSWORD);
		assertFalse(g.getCookiemeber().equals(""));
		// The location fields come from the login reply and are joined here so one comparison
		// checks all three.
		assertEquals("上海市|上海市|浦东新区", g.getProvince() + "|" + g.getCity() + "|" + g.getArea());
		assertEquals("1200", g.getIntegral());
		assertEquals(NAME, JPushInterface.getAlias());

		g.setCookiemeber("");
		JPushInterface.setAlias(app, null, null);
		// A wrong password leaves the session empty, the login line blank and no push alias.
		MainActivity main = start(NAME, "wrong").get();
		assertEquals("", g.getCookiemeber());
		assertEquals("", text(main, R.id.login_info));
		assertNull(JPushInterface.getAlias());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void updateOfferDownloadsTheNewApk() throws Exception {
		// A server version above 0 brings up the update dialog. Its message ends with the update
		// notes, where each | from the configuration becomes a line break.
		serverData(d -> ((Map<String, Object>) d.get("config")).put("version", "2"));
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("新增球员资料\n修正已知问题"));
		// Accepting the update finishes the launcher and starts DownloadService.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestUtil.waitFor(loading::isFinishing));
		Intent service = shadowOf(loading).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

		Robolectric.buildService(DownloadService.class, service).create();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestUtil.waitFor(() -> {
			Notification n = shadowOf(manager).getNotification(198501204);
			// The wait ends once the notification's pending intent carries a data URI, which the
			// test treats as the finished download.
			return n != null && shadowOf(n.contentIntent).getSavedIntent().getData() != null;
		}));
		Intent install = shadowOf(shadowOf(manager).getNotification(198501204).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file behind the install URI must hold 150000 bytes.
		assertEquals(150000, new File(install.getData().getPath()).length());
	}

	@Test
	public void homeTilesOpenTheirScreens() {
		MainActivity main = start("", "").get();
		Class<?>[] screens = { AboutMainActivity.class, PlayerActivity.class, MatchMainActivity.class, NewsMainActivity.class,
				ClubActivity.class, TicketMainActivity.class, LoginActivity.class, WebNewActivity.class, WebNewActivity.class,
				TransActivity.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(), tile(main, i).getComponent().getClassName());
		}
		// The club tile passes this exact viewId value to ClubActivity.
		assertEquals("acitve", tile(main, 4).getStringExtra("viewId"));
		g.setCookiemeber("c");
		// Once a cookie is set, the login tile opens the user's home screen instead.
		assertEquals(HomeActivity.class.getName(), tile(main, 6).getComponent().getClassName());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		MainActivity main = start("", "").get();
		AboutMainActivity about = Robolectric.buildActivity(AboutMainActivity.class, tile(main, 0)).setup().get();
		assertEquals("网球大师赛", text(about, R.id.about_name));
		assertEquals("版本：1.0", text(about, R.id.about_version));
		about.findViewById(R.id.reback_btn).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void trafficAndDiscountTilesLoadTheirPages() throws Exception {
		MainActivity main = start("", "").get();
		WebNewActivity traffic = Robolectric.buildActivity(WebNewActivity.class, tile(main, 7)).setup().get();
		assertEquals("交通信息", text(traffic, R.id.title_txt));
		String url = shadowOf((WebView) traffic.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals("http://www.events.example/m/m/bus_Mtraffic2016_02.html", url);
		// TestUtil.page fetches the loaded URL, so the test also checks that the server answers it
		// with the expected text.
		assertTrue(TestUtil.page(url).contains("乘地铁22号线至网球中心站"));
		traffic.findViewById(R.id.reback_btn).performClick();
		assertTrue(traffic.isFinishing());

		WebNewActivity discount = Robolectric.buildActivity(WebNewActivity.class, tile(main, 8)).setup().get();
		assertEquals("优惠购票", text(discount, R.id.title_txt));
		url = shadowOf((WebView) discount.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals("http://m.tickets.example/", url);
		assertTrue(TestUtil.page(url).contains("首轮至第三轮比赛日门票八折优惠"));
	}

	@Test
	public void transTabsLoadAndAFailedLoadToasts() throws Exception {
		MainActivity main = start("", "").get();
		TransActivity trans = Robolectric.buildActivity(TransActivity.class, tile(main, 9)).setup().get();
		View panel = trans.findViewById(R.id.about_panel);
		// The panel only becomes visible after the first tab's HTML has loaded.
		assertTrue(TestUtil.waitFor(() -> panel.getVisibility() == View.VISIBLE));
		WebView web = trans.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("content-wrap"));
		// The second tab loads different HTML, recognised by its map link.
		trans.findViewById(R.id.twoNav2).performClick();
		assertTrue(TestUtil.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("bdapp://map/line")));

		serverData(d -> d.remove("config"));
		// With config removed, a fresh screen shows the network toast and keeps its panel hidden.
		TransActivity failed = Robolectric.buildActivity(TransActivity.class).setup().get();
		assertTrue(TestUtil.waitFor(() -> "网络连接失败，请检查一下网络设置".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, failed.findViewById(R.id.about_panel).getVisibility());
	}

	@Test
	public void weatherOfTheCityWhereTheDeviceIs() {
		// Permissions are granted before start, so MainActivity's location client may query the
		// location manager.
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		MainActivity main = start("", "").get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Address city = new Address(Locale.CHINA);
		city.setLocality("上海市");
		// The geocoder turns the fixed coordinates into the city used for the weather lookup.
		shadowOf(main.mLocationClient.getGeocoder()).setFromLocation(Arrays.asList(city));
		main.mLocationClient.requestLocation();
		// The weather line is the condition, a newline, then low~high.
		assertTrue(TestUtil.waitFor(() -> text(main, R.id.climate_tv).equals("多云\n18~26")));
		// The coordinates are stored in Global as strings.
		assertEquals("31.23", g.getCoor1());
		assertEquals("121.47", g.getCoor2());
	}

	@Test
	public void pushOpensTheNoticeOrTheMessages() {
		// A push whose extra has a title opens NoticeActivity through an intent started on the
		// application.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"title\":\"球迷见面会\"}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(TestUtil.waitFor(() -> text(notice, R.id.content_tv).equals("周六下午三点在球迷村举行球员见面会。")));
		assertEquals("球迷见面会", text(notice, R.id.title_tv));

		// A push without a title opens MainActivity, which sends a logged-out user to login with a
		// toast.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("您暂未登陆，无法执行之后操作", ShadowToast.getTextOfLatestToast());

		g.setCookiemeber("c");
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// ispush is cleared once MainActivity has handled the push.
		assertFalse(MainActivity.ispush);
	}

	@Test
	public void backOnceWarnsAndABoughtTicketReturnsToMyOrders() {
		ActivityController<MainActivity> controller = start("", "");
		MainActivity main = controller.get();
		// The first back press is consumed and only warns.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次后退键退出程序.", ShadowToast.getTextOfLatestToast());

		g.setGlobalAction("GoToMyOrder");
		// A GoToMyOrder action pending when the screen resumes opens my orders and clears the
		// action.
		controller.pause().resume();
		assertEquals(MyOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", g.getGlobalAction());
	}
}
