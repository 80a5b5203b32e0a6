/*
 * End-to-end tests of the member centre: each starts from fresh and walks real screens against
 * StubServer, checking what the screens show, what Global and the default shared preferences hold
 * afterwards, and what the server kept, usually by logging in again or rebuilding a list screen.
 * Steps come from UserFlow; background loads are awaited with waitFor, and dialogs, popups and
 * started-for-result screens go through its helpers. The nested Gallery provider answers the photo
 * picks of the student test and is reused by UserRulesTest. Tests change server data, so each
 * relies on the reset in before rather than on running order.
 */
package com.ixdaza.atp.user;

import static com.ixdaza.atp.TestUtil.MEMBER;
import static com.ixdaza.atp.TestUtil.MEMBER_PASSWORD;
import static com.ixdaza.atp.TestUtil.waitFor;
import static com.ixdaza.atp.user.UserFlow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.activity.user.ActivitiesManagerActivity;
import com.ixdaza.atp.activity.user.AddAddressActivity;
import com.ixdaza.atp.activity.user.AddressDetailActivity;
import com.ixdaza.atp.activity.user.BasicActivity;
import com.ixdaza.atp.activity.user.BindWeiboActivity;
import com.ixdaza.atp.activity.user.DeliveryAddressActivity;
import com.ixdaza.atp.activity.user.HomeActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.activity.user.MessageActivity;
import com.ixdaza.atp.activity.user.MyOrderActivity;
import com.ixdaza.atp.activity.user.MyOrderDetailActivity;
import com.ixdaza.atp.activity.user.RegisterActivity;
import com.ixdaza.atp.activity.user.SettingActivity;
import com.ixdaza.atp.activity.user.StudentActivity;
import com.ixdaza.atp.activity.user.UpdatePasswordActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.Util;

import java.io.File;
import java.io.FileOutputStream;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.StubServer;

/** The member centre's jobs, from the home tile, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
	/**
	 * The app's shared state, read after actions to see what the screens stored.
	 */
	Global g = Global.getInstance();

	@Before
	public void before() {
		// Runs before every test because the tests change both the server data and static state.
		fresh();
	}

	@Test
	public void logIn() {
		// With nobody logged in, the tile leads to LoginActivity, which start asserts.
		LoginActivity login = start(tile(), LoginActivity.class);
		type(login, R.id.username_txt, MEMBER);
		type(login, R.id.password_txt, MEMBER_PASSWORD);
		login.findViewById(R.id.submit_btn).performClick();
		// A successful login finishes the screen; waiting for that keeps the checks after it
		// independent of the request's timing.
		assertTrue(waitFor(login::isFinishing));
		HomeActivity home = TestUtil.next(login, HomeActivity.class);
		assertEquals("李网球", text(home, R.id.user_name_txt));
		// The login name stays in the default shared preferences under loginname; UserRulesTest
		// shows the start screen logging in from that key.
		assertEquals(MEMBER, PreferenceManager.getDefaultSharedPreferences(login).getString("loginname", ""));
	}

	@Test
	public void register() {
		// The controller is kept so the login screen can be paused and resumed once registration
		// finishes.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, tile()).setup();
		LoginActivity login = controller.get();
		RegisterActivity register = open(login, R.id.register_btn, RegisterActivity.class);
		type(register, R.id.register_name_txt, "newfan");
		type(register, R.id.register_password_txt, "serve2026");
		type(register, R.id.register_password_txt2, "serve2026");
		register.findViewById(R.id.register_submit_btn).performClick();
		assertTrue(waitFor(register::isFinishing));
		// Pausing and resuming brings the registered name into the username field without typing
		// it, and that name then logs in with the new password.
		controller.pause().resume();
		assertEquals("newfan", text(login, R.id.username_txt));
		type(login, R.id.password_txt, "serve2026");
		login.findViewById(R.id.submit_btn).performClick();
		assertTrue(waitFor(login::isFinishing));
		assertEquals("newfan", text(TestUtil.next(login, HomeActivity.class), R.id.user_name_txt));
	}

	@Test
	public void userCentre() {
		TestUtil.login();
		g.setMessageCnt(3); // as the push receiver that the app lacks would
		HomeActivity home = start(tile(), HomeActivity.class);
		assertEquals("李网球", text(home, R.id.user_name_txt));
		// Name and points come from the stored member's server data.
		assertEquals("积分：1200分", text(home, R.id.integral_txt));
		assertEquals("3", text(home, R.id.message_count_txt));
		ImageView head = home.findViewById(R.id.user_head_view);
		// The head picture loads in the background, so the test waits for it to show and hold a
		// drawable.
		assertTrue(waitFor(() -> head.getVisibility() == View.VISIBLE && head.getDrawable() != null));

		home.findViewById(R.id.scan_layout).performClick();
		// The scan starts an activity for a result; the scanned text travels in the result extra.
		result(home, new Intent().putExtra("result", "http://www.events.example/qr/seat.html"));
		// A scanned link is offered in a dialog first, and confirming opens WebUrlActivity with it
		// as the url extra.
		confirm();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebUrlActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.events.example/qr/seat.html", web.getStringExtra("url"));
		home.findViewById(R.id.scan_layout).performClick();
		// Text that is not a link only shows a dialog with the text as its message.
		result(home, new Intent().putExtra("result", "座位 A-12"));
		assertEquals("座位 A-12", dialogMessage());

		open(home, R.id.message_layout, MessageActivity.class);
		// Opening the messages clears the unread count, so the badge on the user centre hides.
		assertEquals(View.GONE, home.findViewById(R.id.message_cnt_layout).getVisibility());
		home.findViewById(R.id.exit_btn).performClick();
		confirm();
		assertEquals("", g.getCookiemeber());
		// The default x makes a missing key fail, so logging out must leave the password key
		// present and empty, alongside the empty cookie.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(home).getString("password", "x"));
		// After logging out, the user centre sends to LoginActivity.
		TestUtil.next(home, LoginActivity.class);
	}

	@Test
	public void profile() {
		BasicActivity basic = open(home(), R.id.basic_layout, BasicActivity.class);
		// The form arrives filled from the member's stored profile.
		assertEquals("13800138000", text(basic, R.id.tel_txt));
		assertEquals("上海市 上海市 浦东新区", text(basic, R.id.user_area_txt));
		assertTrue(((RadioButton) basic.findViewById(R.id.radioMale)).isChecked());
		pickDate(basic, R.id.birth_layout, 1995, 3, 15); // the first tap: no view has focus
		assertEquals("1995-03-15", text(basic, R.id.user_birth_txt));
		type(basic, R.id.user_name, "李网球迷");
		((RadioButton) basic.findViewById(R.id.radioFemale)).setChecked(true);
		pickArea(basic, R.id.select_area_layout);
		assertEquals("广东省 深圳市 南山区", text(basic, R.id.user_area_txt));
		type(basic, R.id.user_mail_txt, "li.fan@mail.example");
		type(basic, R.id.user_address_txt, "科技园1号");
		basic.findViewById(R.id.save_btn).performClick();
		toast("保存成功");
		// Choosing female is stored in Global as sex 1 once the save succeeds.
		assertEquals("1", g.getSex());
		TestUtil.login(); // the server kept it
		// The login before this reloads Global from the server, so these values show what was
		// saved rather than what the form set locally.
		assertArrayEquals(new String[] { "李网球迷", "1995-03-15", "li.fan@mail.example", "广东省", "深圳市", "南山区", "科技园1号" },
				new String[] { g.getName(), g.getBirth(), g.getMail(), g.getProvince(), g.getCity(), g.getArea(), g.getAddress() });
	}

	@Test
	public void studentVerification() throws Exception {
		HomeActivity home = home();
		StudentActivity student = open(home, R.id.students_layout, StudentActivity.class);
		// The member's earlier verification failed, so the screen opens with failed tips, the
		// saved period and the three saved photos.
		assertTrue(waitFor(() -> text(student, R.id.verification_tips).equals("验证失败")));
		assertEquals("2023-07-01", text(student, R.id.stu_period_time_txt));
		for (int id : new int[] { R.id.stu_photo1_img, R.id.stu_photo2_img, R.id.photo1_img }) {
			ImageView photo = student.findViewById(id);
			assertTrue(waitFor(() -> photo.getDrawable() != null));
		}
		// The cached card-front bytes are kept to show later that each upload replaced the old
		// picture rather than sending it again.
		byte[] front = bytes(DiskCache.getInstance().getFile("https://api-host.example/students/1001/card-front.jpg"));
		File picture = File.createTempFile("card", ".jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A small 64 by 48 JPEG serves as the picked picture for all three photo fields.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Gallery.path = picture.getPath();
		// Registering Gallery under the gallery.test authority makes the content URI given below
		// resolve to path.
		Robolectric.buildContentProvider(Gallery.class).create("gallery.test");
		Util.getCacheDir(); // the start's DiskCache makes it once per process, here under an earlier test's storage
		// Each pair is the button that starts the picker and the image view it fills.
		int[][] fields = { { R.id.stu_photo1_find_btn, R.id.stu_photo1_img }, { R.id.stu_photo2_find_btn, R.id.stu_photo2_img },
				{ R.id.photo1_find_btn, R.id.photo1_img } };
		byte[][] copies = new byte[3][];
		for (int i = 0; i < 3; i++) {
			student.findViewById(fields[i][0]).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(student).getNextStartedActivityForResult();
			// Each pick is a GET_CONTENT request started for a result, answered with a
			// gallery.test URI as if the user had chosen a picture.
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			shadowOf(student).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
			// The activity reports the path of the copy it made in its own result intent; it is
			// read right after each pick, before the next pick replaces it, and its bytes are kept
			// to compare with what the server later serves.
			copies[i] = bytes(new File(shadowOf(student).getResultIntent().getStringExtra(StudentActivity.KEY_PHOTO_PATH)));
			assertTrue(((ImageView) student.findViewById(fields[i][1])).getDrawable() != null);
		}
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 4; // a card still valid whenever this runs
		pickDate(student, R.id.period_time_layout, year, 7, 1); // the date rows work while no view has focus
		pickDate(student, R.id.birth_layout, 2001, 5, 20);
		// Entry is five years before the card's end, so one year before the current year.
		pickDate(student, R.id.entrace_time_layout, year - 5, 9, 1);
		student.findViewById(R.id.check_student_btn).performClick();
		// The toast shows the server accepted all three dates and photos.
		toast("数据提交成功，等待验证。");

		// Reopening the screen reads the record again: tips now show pending, and the three dates
		// come back as they were submitted.
		StudentActivity again = open(home, R.id.students_layout, StudentActivity.class);
		assertTrue(waitFor(() -> text(again, R.id.verification_tips).equals("待验证学生")));
		assertArrayEquals(new String[] { year + "-07-01", "2001-05-20", (year - 5) + "-09-01" }, new String[] {
				text(again, R.id.stu_period_time_txt), text(again, R.id.user_birth_txt), text(again, R.id.entrace_time_txt) });
		String[] stored = { "stuphotos1", "stuphotos2", "photo" };
		for (int i = 0; i < 3; i++) {
			byte[] served = TestUtil.fetch("https://api-host.example/students/1001/" + stored[i] + ".jpg");
			// Each served image must equal, byte for byte, the copy the activity made, and differ
			// from the old card front.
			assertArrayEquals(copies[i], served);
			assertFalse(java.util.Arrays.equals(front, served));
		}
	}

	/** the gallery's stand-in for the test: every picture is the one file */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by a test before the provider is created; every query returns it whatever the URI.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection as its columns but each row gets one value,
			// and MatrixCursor needs one value per column, so this answers one-column queries.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			// Every URI is reported as JPEG.
			return "image/jpeg";
		}

		/**
		 * Writes are accepted and change nothing; only query serves the tests.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void passwordSettingsWeibo() {
		HomeActivity home = home();
		SettingActivity setting = open(home, R.id.system_layout, SettingActivity.class);
		setting.findViewById(R.id.order_layout).performClick();
		// The order switch is applied in the background; Global's order reads 0 once it is done.
		assertTrue(waitFor(() -> g.getOrder().equals("0")));
		UpdatePasswordActivity password = open(setting, R.id.update_password_layout, UpdatePasswordActivity.class);
		type(password, R.id.old_password_txt, MEMBER_PASSWORD);
		type(password, R.id.new_password_txt, "volley99");
		type(password, R.id.new_passowrd_txt2, "volley99");
		password.findViewById(R.id.update_password_btn).performClick();
		toast("修改成功");
		// A successful change also replaces the stored password, so the later login must use the
		// new one.
		assertEquals("volley99", PreferenceManager.getDefaultSharedPreferences(password).getString("password", ""));

		BindWeiboActivity weibo = open(setting, R.id.bind_weibo_layout, BindWeiboActivity.class);
		// The name field shows while no account is bound, and the screen decides that only after
		// its query returns.
		assertTrue(waitFor(() -> weibo.findViewById(R.id.weibo_name_layout).getVisibility() == View.VISIBLE));
		type(weibo, R.id.weibo_name, "tennisfan@weibo.example");
		type(weibo, R.id.weibo_password, "weibo2026");
		weibo.findViewById(R.id.bind_btn_txt).performClick();
		// Binding shows the screen name the server returns.
		assertTrue(waitFor(() -> text(weibo, R.id.weibo_bind_txt).equals("您已经绑定了微博（网球小迷）")));
		BindWeiboActivity again = open(setting, R.id.bind_weibo_layout, BindWeiboActivity.class);
		// A new bind screen reads the bound state, its button now offering to unbind; unbinding
		// needs confirming and shows the name field again.
		assertTrue(waitFor(() -> text(again, R.id.bind_btn_txt).equals("解除绑定")));
		again.findViewById(R.id.bind_btn_txt).performClick();
		confirm();
		toast("解除绑定微博成功");
		assertEquals(View.VISIBLE, again.findViewById(R.id.weibo_name_layout).getVisibility());

		g.setCookiemeber("");
		// The logout and the order set to 1 are done locally, so the login below must bring back
		// the server's 0 and accept the changed password.
		g.setOrder("1");
		LoginActivity login = start(tile(), LoginActivity.class);
		type(login, R.id.username_txt, MEMBER);
		type(login, R.id.password_txt, "volley99");
		login.findViewById(R.id.submit_btn).performClick();
		assertTrue(waitFor(login::isFinishing));
		assertEquals("0", g.getOrder());
	}

	@Test
	public void addresses() {
		BasicActivity basic = open(home(), R.id.basic_layout, BasicActivity.class);
		DeliveryAddressActivity manage = open(basic, R.id.dispatch_layout, DeliveryAddressActivity.class);
		// The member starts with two addresses, and each row's name line joins contact and area.
		ListView list = list(manage, R.id.address_list, 2);
		assertEquals("李网球 上海市 上海市 浦东新区", ((TextView) row(list, 0).findViewById(R.id.delivery_name)).getText().toString());

		AddAddressActivity add = open(manage, R.id.bottom_txt, AddAddressActivity.class);
		add.findViewById(R.id.address_location).performClick(); // the first tap: no view has focus
		// Submitting the area popup without turning any wheel keeps their initial selection.
		popup().getContentView().findViewById(R.id.submit).performClick();
		idle();
		type(add, R.id.address_contact, "王教练");
		type(add, R.id.address_mobile_phone, "13700137000");
		type(add, R.id.address_phone, "020-38880000");
		type(add, R.id.address_zipcode, "510000");
		type(add, R.id.address_details, "体育西路1号");
		add.findViewById(R.id.save_address_btn).performClick();
		toast("添加成功");
		// The add screen finishes with the success toast.
		assertTrue(add.isFinishing());
		// Rebuilding the list screen with the same intent loads again from the server, so the new
		// address shows as the third row.
		manage = Robolectric.buildActivity(DeliveryAddressActivity.class, manage.getIntent()).setup().get();
		list = list(manage, R.id.address_list, 3);
		assertEquals("体育西路1号", ((TextView) row(list, 2).findViewById(R.id.delivery_address)).getText().toString());

		list.performItemClick(row(list, 2), 2, 2);
		AddressDetailActivity detail = TestUtil.next(manage, AddressDetailActivity.class);
		// The detail screen shows the area saved from the untouched wheels.
		assertEquals("北京市 北京市 东城区", text(detail, R.id.address_location));
		pickArea(detail, R.id.address_location); // the first tap: no view has focus
		assertEquals("广东省 深圳市 南山区", text(detail, R.id.address_location));
		// Making this address the default moves the mark off the first row, as the rebuilt list
		// shows.
		detail.findViewById(R.id.is_default).performClick();
		type(detail, R.id.address_details, "体育西路2号");
		detail.findViewById(R.id.save_address_btn).performClick();
		toast("保存成功");
		ListView edited = list(Robolectric.buildActivity(DeliveryAddressActivity.class, manage.getIntent()).setup().get(),
				R.id.address_list, 3);
		assertEquals(View.VISIBLE, row(edited, 2).findViewById(R.id.is_defalut_img).getVisibility());
		assertEquals(View.INVISIBLE, row(edited, 0).findViewById(R.id.is_defalut_img).getVisibility());
		assertEquals("体育西路2号", ((TextView) row(edited, 2).findViewById(R.id.delivery_address)).getText().toString());
		assertEquals("王教练 广东省 深圳市 南山区", ((TextView) row(edited, 2).findViewById(R.id.delivery_name)).getText().toString());

		// The detail screen is still open after saving, so it can delete the same address; the
		// list drops back to two.
		detail.findViewById(R.id.delete_address_btn).performClick();
		confirm();
		toast("删除成功");
		list(Robolectric.buildActivity(DeliveryAddressActivity.class, manage.getIntent()).setup().get(), R.id.address_list, 2);
	}

	@Test
	public void myOrders() {
		MyOrderActivity orders = open(home(), R.id.order_layout, MyOrderActivity.class);
		// Three orders; the second shows no pay button, unlike the waiting first order.
		ListView list = list(orders, R.id.list_view, 3);
		View first = row(list, 0);
		assertEquals("订单状态：等待处理", ((TextView) first.findViewById(R.id.order_status)).getText().toString());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.myorder_pay_btn).getVisibility());

		first.findViewById(R.id.myorder_pay_btn).performClick();
		// No extras are added, so the payment comes back unpaid and the screen offers to retry.
		result(orders, new Intent());
		assertEquals("支付失败,请重新支付！", dialogMessage());
		// The negative button closes the dialog without retrying.
		dialog(DialogInterface.BUTTON_NEGATIVE);

		list.performItemClick(first, 0, 0);
		MyOrderDetailActivity detail = TestUtil.next(orders, MyOrderDetailActivity.class);
		assertTrue(waitFor(() -> text(detail, R.id.statetxt).equals("订单状态：等待处理")));
		assertEquals("付款", text(detail, R.id.details_btn));
		// The first child of the info layout is the session line.
		assertEquals("场次:决赛", ((TextView) ((LinearLayout) detail.findViewById(R.id.textview_layout)).getChildAt(0)).getText());
		assertEquals("2件商品 ￥：765", text(detail, R.id.allinfotxt));
		detail.findViewById(R.id.details_btn).performClick();
		result(detail, new Intent());
		assertEquals("支付失败,请重新支付！", dialogMessage());

		// The cancel is confirmed only after the same row view has been rebound to the second
		// order, so the checks below show that the cancel changes the cancelled order's data and
		// not whichever view was clicked.
		first.findViewById(R.id.order_cancel).performClick();
		list.getAdapter().getView(1 + list.getHeaderViewsCount(), first, list); // the row recycled for the next order
		confirm();
		toast("取消订单成功");
		// The reused view shows the second order, which is complete, while a fresh row 0 shows the
		// first order void with no cancel button.
		assertEquals("订单状态：已经完成", ((TextView) first.findViewById(R.id.order_status)).getText().toString());
		assertEquals("订单状态：已经作废", ((TextView) row(list, 0).findViewById(R.id.order_status)).getText().toString());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.order_cancel).getVisibility());
		// A rebuilt detail screen for the same order shows the void state on its button.
		MyOrderDetailActivity cancelled = Robolectric.buildActivity(MyOrderDetailActivity.class, detail.getIntent()).setup().get();
		assertTrue(waitFor(() -> text(cancelled, R.id.details_btn).equals("已经作废")));
	}

	@Test
	public void myActivities() {
		ActivitiesManagerActivity mine = open(home(), R.id.activity_layout, ActivitiesManagerActivity.class);
		ListView list = list(mine, R.id.list_view, 2);
		// Row 0 is signed in, with its state mark and no resend button; row 1 is still pending.
		View signedIn = row(list, 0), pending = row(list, 1);
		assertEquals("球迷联谊赛", ((TextView) signedIn.findViewById(R.id.activites_title)).getText().toString());
		assertEquals(View.VISIBLE, signedIn.findViewById(R.id.activites_state).getVisibility());
		assertEquals(View.GONE, signedIn.findViewById(R.id.replay_btn).getVisibility());

		pending.findViewById(R.id.replay_btn).performClick();
		confirm();
		toast("重新发送短信成功！");
		pending.findViewById(R.id.cancel_btn).performClick();
		confirm();
		toast("取消成功");
		// Cancelling drops the row from the adapter at once, and the rebuilt screen shows the
		// server dropped it too.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("球迷联谊赛", ((TextView) row(list, 0).findViewById(R.id.activites_title)).getText().toString());
		list(Robolectric.buildActivity(ActivitiesManagerActivity.class).setup().get(), R.id.list_view, 1);
		StubServer.fail("/atp/MemberAct.aspx");
		ActivitiesManagerActivity failed = Robolectric.buildActivity(ActivitiesManagerActivity.class).setup().get();
		// With the list request failing, the progress bar still hides, so a failed load does not
		// leave the screen loading.
		assertTrue(waitFor(() -> failed.findViewById(R.id.list_view_pb).getVisibility() == View.GONE));
	}

	@Test
	public void messages() {
		MessageActivity messages = open(home(), R.id.message_layout, MessageActivity.class);
		// The first page holds ten messages; the footer's more button loads the other two.
		ListView list = list(messages, R.id.list_view, 10);
		assertEquals("您的订单已发货，请注意查收。", ((TextView) row(list, 0).findViewById(R.id.message_desc)).getText().toString());
		loadMore(list);
		list(messages, R.id.list_view, 12);

		// Edit mode relabels the button and reloads the first page of ten, every row showing its
		// delete button.
		messages.findViewById(R.id.edit_txt).performClick();
		assertEquals("完成", text(messages, R.id.edit_txt));
		list(messages, R.id.list_view, 10);
		View first = row(list, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.del2).getVisibility());
		first.findViewById(R.id.del2).performClick();
		// Deleting the top message leaves nine, with the next message moving to the top.
		list(messages, R.id.list_view, 9);
		assertEquals("球迷见面会报名成功，请准时参加。", ((TextView) row(list, 0).findViewById(R.id.message_desc)).getText().toString());
		messages.findViewById(R.id.edit_txt).performClick();
		// Leaving edit mode reloads ten rows and hides the delete buttons.
		list(messages, R.id.list_view, 10);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.del2).getVisibility());
	}

	@Test
	public void receivedMessagePushesShowAsUnread() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Three received-notification broadcasts, each with different extra JSON; only two of them
		// raise the unread count, as the badge of 2 shows.
		for (String extra : new String[] { "{}", "{\"title\":\"球迷见面会\"}", "{\"kind\":\"message\"}" })
			app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, extra));
		// The idle delivers the broadcasts before the user centre is built.
		idle();
		HomeActivity home = home();
		assertEquals(View.VISIBLE, home.findViewById(R.id.message_cnt_layout).getVisibility());
		assertEquals("2", text(home, R.id.message_count_txt));
		open(home, R.id.message_layout, MessageActivity.class);
		// Opening the message screen resets Global's count to zero.
		assertEquals(0, g.getMessageCnt());
		assertEquals(View.GONE, home.findViewById(R.id.message_cnt_layout).getVisibility());
	}

	/** taps the list's "more" footer */
	static void loadMore(ListView list) {
		// A detached view of the adapter's last item, the footer, is built and its first child
		// clicked, so the click relies on the listener the adapter sets while building that view.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		((android.view.ViewGroup) footer).getChildAt(0).performClick();
	}
}
