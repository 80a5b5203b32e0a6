/*
 * Tests of the rules behind the member centre's jobs, each from fresh: form checks that stop
 * before any request, server refusals shown as toasts, a photo over the size limit, login at start
 * from saved preferences, list reloads and reused rows, and the bind-query parser on its own. Form
 * checks run at once, so their toasts are read straight after the click, while server answers are
 * awaited through toast and list. The tests use UserFlow's steps and reuse UserJobsTest.Gallery
 * and loadMore.
 */
package com.ixdaza.atp.user;

import static com.ixdaza.atp.TestUtil.MEMBER;
import static com.ixdaza.atp.TestUtil.MEMBER_PASSWORD;
import static com.ixdaza.atp.TestUtil.waitFor;
import static com.ixdaza.atp.user.UserFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixdaza.atp.LoadingActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.activity.user.ActivitiesManagerActivity;
import com.ixdaza.atp.activity.user.AddAddressActivity;
import com.ixdaza.atp.activity.user.BasicActivity;
import com.ixdaza.atp.activity.user.DeliveryAddressActivity;
import com.ixdaza.atp.activity.user.HomeActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.activity.user.MessageActivity;
import com.ixdaza.atp.activity.user.RegisterActivity;
import com.ixdaza.atp.activity.user.SettingActivity;
import com.ixdaza.atp.activity.user.StudentActivity;
import com.ixdaza.atp.activity.user.UpdatePasswordActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.xml.QueryBindWeiboXmlParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The rules the member centre's jobs rest on: the form checks, the server's refusals, the lists. */
@RunWith(RobolectricTestRunner.class)
public class UserRulesTest {
	@Before
	public void before() {
		fresh();
	}

	/** each form refuses its first empty field before any request */
	@Test
	public void emptyFieldsAreRefused() {
		LoginActivity login = start(tile(), LoginActivity.class);
		type(login, R.id.username_txt, MEMBER);
		login.findViewById(R.id.submit_btn).performClick();
		// Only the password is empty, so login reports that field.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		RegisterActivity register = open(login, R.id.register_btn, RegisterActivity.class);
		register.findViewById(R.id.register_submit_btn).performClick();
		// An empty registration form reports the name first.
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

		HomeActivity home = home();
		SettingActivity setting = open(home, R.id.system_layout, SettingActivity.class);
		UpdatePasswordActivity password = open(setting, R.id.update_password_layout, UpdatePasswordActivity.class);
		password.findViewById(R.id.update_password_btn).performClick();
		assertEquals("请输入旧的密码", ShadowToast.getTextOfLatestToast());
		BasicActivity basic = open(home, R.id.basic_layout, BasicActivity.class);
		// The profile arrives filled, so the address is cleared to make it the first empty field.
		type(basic, R.id.user_address_txt, "");
		basic.findViewById(R.id.save_btn).performClick();
		assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast());
		StudentActivity student = open(home, R.id.students_layout, StudentActivity.class);
		assertTrue(waitFor(() -> text(student, R.id.verification_tips).equals("验证失败")));
		type(student, R.id.school_name_txt, "");
		student.findViewById(R.id.check_student_btn).performClick();
		assertEquals("请输入学校名称", ShadowToast.getTextOfLatestToast());
		// The hidden loading overlay shows the empty school name stopped the submit before any
		// request.
		assertEquals(View.GONE, student.findViewById(R.id.loading_layout).getVisibility());
	}

	/** Util.checkMobilePhone and Util.checkMail stop the address and profile forms */
	@Test
	public void phoneAndMailAreChecked() {
		BasicActivity basic = open(home(), R.id.basic_layout, BasicActivity.class);
		type(basic, R.id.user_mail_txt, "li.fan@mail");
		basic.findViewById(R.id.save_btn).performClick();
		// A mail with no domain suffix is refused before the save.
		assertEquals("E-mail地址格式不正确", ShadowToast.getTextOfLatestToast());

		DeliveryAddressActivity manage = open(basic, R.id.dispatch_layout, DeliveryAddressActivity.class);
		AddAddressActivity add = open(manage, R.id.bottom_txt, AddAddressActivity.class);
		type(add, R.id.address_contact, "王教练");
		type(add, R.id.address_phone, "020-38880000");
		type(add, R.id.address_zipcode, "510000");
		add.findViewById(R.id.address_location).performClick();
		popup().getContentView().findViewById(R.id.submit).performClick();
		idle();
		type(add, R.id.address_details, "体育西路1号");
		// Ten digits, eleven digits not starting with 1, and ten digits followed by a letter each
		// get the same toast; the assertion message names which one failed.
		for (String phone : new String[] { "1370013700", "23700137000", "1370013700a" }) {
			type(add, R.id.address_mobile_phone, phone);
			add.findViewById(R.id.save_address_btn).performClick();
			assertEquals(phone, "手机号格式不正确", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(!add.isFinishing());
		// The add screen stays open and the server still holds two addresses.
		list(Robolectric.buildActivity(DeliveryAddressActivity.class, manage.getIntent()).setup().get(), R.id.address_list, 2);
	}

	/** the server's refusals reach the user as its message */
	@Test
	public void serverRefusalsShowItsMessage() {
		LoginActivity login = start(tile(), LoginActivity.class);
		type(login, R.id.username_txt, MEMBER);
		type(login, R.id.password_txt, "wrong-pass");
		login.findViewById(R.id.submit_btn).performClick();
		toast("用户名或密码错误");
		// A wrong password leaves the login screen open and the cookie empty.
		assertTrue(!login.isFinishing());
		assertEquals("", com.ixdaza.atp.cc.Global.getInstance().getCookiemeber());

		RegisterActivity register = open(login, R.id.register_btn, RegisterActivity.class);
		type(register, R.id.register_name_txt, MEMBER);
		type(register, R.id.register_password_txt, "serve2026");
		type(register, R.id.register_password_txt2, "serve2026");
		register.findViewById(R.id.register_submit_btn).performClick();
		// Registering the existing member's name shows the server's refusal text.
		toast("该用户名已被注册");

		HomeActivity home = home();
		BasicActivity basic = open(home, R.id.basic_layout, BasicActivity.class);
		// Here the password screen is reached from the profile screen rather than from settings.
		UpdatePasswordActivity password = open(basic, R.id.update_password_layout, UpdatePasswordActivity.class);
		type(password, R.id.old_password_txt, "not-mine");
		type(password, R.id.new_password_txt, "volley99");
		type(password, R.id.new_passowrd_txt2, "volley99");
		password.findViewById(R.id.update_password_btn).performClick();
		toast("原密码不正确");

		StudentActivity student = open(home, R.id.students_layout, StudentActivity.class);
		assertTrue(waitFor(() -> text(student, R.id.verification_tips).equals("验证失败")));
		for (int id : new int[] { R.id.stu_photo1_img, R.id.stu_photo2_img, R.id.photo1_img }) {
			ImageView photo = student.findViewById(id);
			assertTrue(waitFor(() -> photo.getDrawable() != null));
		}
		// The photos are awaited first so the submit carries them; the stored record, sent
		// unchanged, is refused as expired.
		student.findViewById(R.id.check_student_btn).performClick();
		toast("学生证已过期");
		StubServer.fail("/api/studentVerify.aspx");
		student.findViewById(R.id.check_student_btn).performClick();
		// A failing endpoint gives the generic server error text.
		toast("服务器异常，请稍后再试");
	}

	/** a large square photo, still over the size limit at quality 0, is taken at quality 0 */
	@Test
	public void largeSquarePhotoIsTaken() throws Exception {
		StudentActivity student = open(home(), R.id.students_layout, StudentActivity.class);
		// 1800 by 1800 random pixels give a JPEG that compresses poorly, and the fixed seed makes
		// it the same on every run; the pick must still end with a .jpg path.
		BufferedImage noise = new BufferedImage(1800, 1800, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 1800; y++)
			for (int x = 0; x < 1800; x++)
				noise.setRGB(x, y, random.nextInt());
		File picture = File.createTempFile("square", ".jpg");
		ImageIO.write(noise, "jpg", picture);
		UserJobsTest.Gallery.path = picture.getPath();
		Robolectric.buildContentProvider(UserJobsTest.Gallery.class).create("gallery.test");
		student.findViewById(R.id.stu_photo1_find_btn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(student).getNextStartedActivityForResult();
		shadowOf(student).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
		assertTrue(shadowOf(student).getResultIntent().getStringExtra(StudentActivity.KEY_PHOTO_PATH).endsWith(".jpg"));
	}

	/** the start logs the saved account in also when its area names only province and city */
	@Test
	public void startLogsInWithATwoPartArea() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("loginname", "bjfan").putString("password", MEMBER_PASSWORD).commit();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(waitFor(loading::isFinishing));
		assertEquals("王北京 北京市 北京市", Global.getInstance().getName() + " " + Global.getInstance().getProvince() + " "
				+ Global.getInstance().getCity());
	}

	/** an order's address picker, back from the address management it opened, shows its own list */
	@Test
	public void addressPickerShowsItsOwnList() {
		TestUtil.login();
		// The picker, opened with type 2, loads with its list request failing and shows the
		// network toast.
		StubServer.fail("/api/queryDeliveryAddr.aspx");
		ActivityController<DeliveryAddressActivity> picker = Robolectric.buildActivity(DeliveryAddressActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeliveryAddressActivity.class).putExtra("type", 2)).setup();
		toast("网络连接失败，请检查一下网络设置");
		// After the no-argument fail call the list loads again, as both lists below show.
		StubServer.fail();
		list(open(picker.get(), R.id.bottom_txt, DeliveryAddressActivity.class), R.id.address_list, 2);
		picker.pause().resume();
		// Resuming the picker after the management screen it opened reloads its own list of two.
		list(picker.get(), R.id.address_list, 2);
	}

	/** one bind-query parser for two answers: the second's details hold only its own fields */
	@SuppressWarnings("unchecked")
	@Test
	public void bindQueryParserKeepsEachAnswer() {
		QueryBindWeiboXmlParser parser = new QueryBindWeiboXmlParser();
		// One parser instance parses both answers; the second's details must be only state 0, with
		// no screen name kept from the first parse, and the first's map must still read state 1.
		Map<String, Object> bound = (Map<String, Object>) parser.parse("<root><result><state>1</state><screenname>网球小迷</screenname></result></root>", null);
		Map<String, Object> unbound = (Map<String, Object>) parser.parse("<root><result><state>0</state></result></root>", null);
		assertEquals("{state=0}", unbound.get("details").toString());
		assertEquals("1", ((Map<String, Object>) bound.get("details")).get("state"));
	}

	/** pulling the message list down reloads its first page, also after more were loaded */
	@Test
	public void pullToRefreshReloadsTheFirstPage() {
		MessageActivity messages = open(home(), R.id.message_layout, MessageActivity.class);
		ListView list = list(messages, R.id.list_view, 10);
		UserJobsTest.loadMore(list);
		list(messages, R.id.list_view, 12);
		UserJobsTest.loadMore(list);
		// A second more finds nothing and the count stays at 12.
		toast("暂无数据");
		list(messages, R.id.list_view, 12);

		long t = SystemClock.uptimeMillis();
		// A synthetic downward drag: down at y 10, then moves every 40 pixels to y 610, 16 events
		// in the loop, and up 700 ms after the start.
		for (int y = 0; y <= 600; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
		// The pull reloads only the first page, so the count drops from 12 back to 10 and the
		// progress bar hides.
		list(messages, R.id.list_view, 10);
		assertEquals(View.GONE, messages.findViewById(R.id.list_view_pb).getVisibility());
	}

	/** a recycled row of my activities shows the signed-in mark only for its own activity */
	@Test
	public void recycledActivityRowShowsItsOwnState() {
		ActivitiesManagerActivity mine = open(home(), R.id.activity_layout, ActivitiesManagerActivity.class);
		ListView list = list(mine, R.id.list_view, 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.activites_state).getVisibility());
		// Rebinding row 0's view for row 1 must return that same view, hide the signed-in mark and
		// show the pending row's resend button.
		assertEquals(row, list.getAdapter().getView(1, row, list));
		assertEquals(View.GONE, row.findViewById(R.id.activites_state).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.replay_btn).getVisibility());
	}
}
