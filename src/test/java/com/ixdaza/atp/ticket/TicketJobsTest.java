/*
 * Runs the ticket shop's user jobs end to end, each on freshly reset StubServer data built from
 * TicketFlow steps. The jobs are listing normal and points tickets, reloading after a failed load,
 * choosing options and amount, ordering with address, delivery, card discount and invoice, and
 * paying until paid. Payment goes through UPPayAssistEx's PayActivity in pay(), which feeds the
 * plugin's result back into the order screen and confirms the dialog. Expected texts and prices
 * are fixed strings from the stub data, so changing that data means changing these assertions.
 */
package com.ixdaza.atp.ticket;

import static com.ixdaza.atp.ticket.TicketFlow.buy;
import static com.ixdaza.atp.ticket.TicketFlow.choose;
import static com.ixdaza.atp.ticket.TicketFlow.next;
import static com.ixdaza.atp.ticket.TicketFlow.option;
import static com.ixdaza.atp.ticket.TicketFlow.pickMode;
import static com.ixdaza.atp.ticket.TicketFlow.text;
import static com.ixdaza.atp.ticket.TicketFlow.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.activity.ticket.BuyTicketDetailActivity;
import com.ixdaza.atp.activity.ticket.TicketDetailActivity;
import com.ixdaza.atp.activity.ticket.TicketMainActivity;
import com.ixdaza.atp.activity.user.DeliveryAddressActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.activity.user.MyOrderActivity;
import com.ixdaza.atp.cc.Global;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** The ticket shop's jobs, each from the tickets tile on the home screen, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest {
	@Before
	public void setUp() {
		// Global, StubServer and the payment answer are static, so without this a login or an
		// answer would carry over from one test to the next.
		TicketFlow.reset();
	}

	@Test
	public void listTicketsInBothStyles() {
		TicketMainActivity tickets = TicketFlow.openTickets();
		ListView list = (ListView) tickets.findViewById(R.id.player_list);
		// The normal list has three rows. Row 0 uses the normal layout, filled with name, price
		// range and place.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.normal_ticket_wrap).getVisibility());
		assertEquals("总决赛门票", text(row, R.id.ticket_name_1));
		assertEquals("150~680", text(row, R.id.ticket_price_1));
		assertEquals("地点:中心球场", text(row, R.id.ticket_address_1));
		// a ticket without an image keeps the placeholder drawable
		ImageView noImage = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.ticket_img);
		// The placeholder is decoded in RGB_565 because Bitmap.sameAs compares the config as well
		// as size and pixels.
		BitmapFactory.Options asShown = new BitmapFactory.Options();
		asShown.inPreferredConfig = Bitmap.Config.RGB_565;
		assertTrue(((BitmapDrawable) noImage.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(tickets.getResources(), R.drawable.ticket_default_img, asShown)));

		TicketFlow.pointsTab(tickets, list);
		assertEquals(3, list.getAdapter().getCount());
		View points = list.getAdapter().getView(0, null, list);
		// A points row hides normal_ticket_wrap and fills the views ending in _2: original price,
		// price after points, and points used.
		assertEquals(View.GONE, points.findViewById(R.id.normal_ticket_wrap).getVisibility());
		assertEquals("资格赛积分票", text(points, R.id.ticket_name_2));
		assertEquals("原价:100", text(points, R.id.origin_price_2));
		assertEquals("50", text(points, R.id.score_price_2));
		assertEquals("积分抵用:500", text(points, R.id.score_2));
	}

	/** a failed load stops the spinner; a second ticket screen (the first one recreated) leaves the first one its own list */
	@Test
	public void listTicketsOfTwoScreensEachInItsOwnList() {
		// With the ticket query failing, the first screen can only stop its spinner.
		StubServer.fail("/api/queryTickets.aspx");
		TicketMainActivity first = Robolectric.buildActivity(TicketMainActivity.class).setup().get();
		assertTrue(TestUtil.waitFor(() -> first.findViewById(R.id.list_view_pb).getVisibility() == View.GONE));
		// A second TicketMainActivity is set up while the first exists. After the reset, tapping
		// twoNav1 on the first screen must still fill the first screen's own list.
		Robolectric.buildActivity(TicketMainActivity.class).setup();
		StubServer.reset();
		first.findViewById(R.id.twoNav1).performClick();
		View list = first.findViewById(R.id.player_list);
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE));
	}

	@Test
	public void chooseTicketOptionsAndAmount() {
		TicketDetailActivity detail = TicketFlow.openDetail(false, 0);
		assertEquals("总决赛门票", text(detail.getWindow().getDecorView(), R.id.ticket_name_1));
		// The ticket has two option types, so param_wrap holds two rows.
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.param_wrap)).getChildCount());
		choose(detail, "决赛日", "VIP区");
		// stockTv shows stock, purchase limit and sold count of the chosen combination, and the
		// price follows the combination too.
		assertEquals("库存:10  限购:4  销售:2", text(detail.getWindow().getDecorView(), R.id.stockTv));
		assertEquals("680", text(detail.getWindow().getDecorView(), R.id.ticket_price_1));
		// Choosing another option of the same type deselects the previous one and switches stock
		// and price to the new combination.
		choose(detail, "A区看台");
		assertFalse(option(detail, "VIP区").isSelected());
		assertEquals("库存:20  限购:0  销售:5", text(detail.getWindow().getDecorView(), R.id.stockTv));
		assertEquals("380", text(detail.getWindow().getDecorView(), R.id.ticket_price_1));

		TextView amount = (TextView) detail.findViewById(R.id.amountTv);
		detail.findViewById(R.id.orderPlusBtn).performClick();
		detail.findViewById(R.id.orderPlusBtn).performClick();
		assertEquals("3", amount.getText().toString());
		// Four minus taps from 3 stop at 1: the amount never goes below one.
		for (int i = 0; i < 4; i++) detail.findViewById(R.id.orderMinusBtn).performClick();
		assertEquals("1", amount.getText().toString());

		// The product detail opens WebUrlActivity with a title and HTML content as extras. The
		// page must load exactly that content through loadDataWithBaseURL.
		detail.findViewById(R.id.product_detail_layout).performClick();
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebUrlActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("产品详情", web.getStringExtra("navTitle"));
		assertTrue(web.getStringExtra("content").contains("总决赛日与半决赛日门票"));
		WebUrlActivity page = Robolectric.buildActivity(WebUrlActivity.class, web).setup().get();
		assertEquals(web.getStringExtra("content"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);

		// nobody is logged in: buying opens the login, which closes itself afterwards
		detail.findViewById(R.id.confirmBuyBtn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// isClose is a static flag on LoginActivity that is read right after the login was
		// started.
		assertTrue(LoginActivity.isClose);
	}

	@Test
	public void orderWithDeliveryModeAddressInvoiceAndMemo() {
		// A normal ticket, row 0, two tickets, with one option of each type.
		ActivityController<BuyTicketDetailActivity> buy = buy(false, 0, 2, "决赛日", "A区看台");
		BuyTicketDetailActivity order = buy.get();
		View root = order.getWindow().getDecorView();
		assertEquals("数量：2", text(root, R.id.ordercnttxt));
		// orderpricetxt shows the unit price of the chosen combination as a double.
		assertEquals("380.0", text(root, R.id.orderpricetxt));
		LinearLayout lines = (LinearLayout) order.findViewById(R.id.textview_layout);
		assertEquals("场次：决赛日", ((TextView) lines.getChildAt(0)).getText().toString());
		assertEquals("区域：A区看台", ((TextView) lines.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, order.findViewById(R.id.addressWrap).getVisibility());

		// the address list of the user area, in its choosing mode
		order.findViewById(R.id.select_address).performClick();
		buy.pause();
		DeliveryAddressActivity addresses = next(order, DeliveryAddressActivity.class).get();
		// The extra "type" of 2 opens the address list in its choosing mode.
		assertEquals(2, addresses.getIntent().getExtras().getInt("type"));
		ListView list = (ListView) addresses.findViewById(R.id.address_list);
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(addresses.isFinishing());
		// address_name is a static field on the order screen, read before resume so the expected
		// contact is the one just chosen.
		String contact = BuyTicketDetailActivity.address_name;
		buy.resume();
		waitText(root, R.id.usernametxt, "收货人：" + contact);

		pickMode(buy, "快递");
		// 2 × 380 + 10; paying by a 62 card takes 10% off the tickets
		waitText(root, R.id.final_price, "2件商品￥770.0");
		assertEquals("快递￥10", text(root, R.id.modes_txt));
		// The discounted line is 760 × 0.9 = 684 plus the undiscounted 10 for delivery, giving
		// 694.0.
		assertEquals("2件商品￥694.0", text(root, R.id.final_discount_price));
		assertEquals(View.VISIBLE, order.findViewById(R.id.money_discount_info).getVisibility());

		((EditText) order.findViewById(R.id.payCard)).setText("6222 0212 3456 7890");
		((CheckBox) order.findViewById(R.id.isInvoiceCb)).setChecked(true);
		((EditText) order.findViewById(R.id.invoiceHead)).setText("网球俱乐部");
		((EditText) order.findViewById(R.id.memoTxt)).setText("请周末送达");
		// Card, invoice header and memo are filled before submitting. The button text changes only
		// after the answer, and by then the payment plugin has been started for a result.
		order.findViewById(R.id.details_btn).performClick();
		waitText(root, R.id.details_btn, "重新付款");
		ShadowActivity.IntentForResult pay = shadowOf(order).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
		// The pay number "tn" handed to PayActivity has 21 digits.
		assertTrue(pay.intent.getStringExtra("tn").matches("\\d{21}"));
	}

	@Test
	public void payUnpaidThenAgainUntilPaidOpensMyOrders() {
		// Points ticket row 1, one ticket, with its single option chosen.
		ActivityController<BuyTicketDetailActivity> buy = buy(true, 1, 1, "标准版");
		BuyTicketDetailActivity order = buy.get();
		order.findViewById(R.id.details_btn).performClick();
		waitText(order.getWindow().getDecorView(), R.id.details_btn, "重新付款");
		// With the "cancel" answer the failure dialog appears, the order screen stays open and no
		// global action is set.
		String tn = pay(order, "支付失败,请重新支付！");
		assertFalse(order.isFinishing());
		assertEquals("", Global.getInstance().getGlobalAction());

		// paying again uses the same pay number: no second order
		order.findViewById(R.id.details_btn).performClick();
		// The answer is changed after the click but before pay() builds the plugin, so only this
		// second payment succeeds.
		UPPayAssistEx.setAnswerForTests("success");
		assertEquals(tn, pay(order, "支付成功！"));
		assertTrue(order.isFinishing());
		// "GoToMyOrder" in Global is what makes a new home screen start MyOrderActivity straight
		// away; the check after it shows the home screen clears the action once used.
		assertEquals("GoToMyOrder", Global.getInstance().getGlobalAction());

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyOrderActivity orders = next(home, MyOrderActivity.class).get();
		assertEquals("", Global.getInstance().getGlobalAction());
		ListView list = (ListView) orders.findViewById(R.id.list_view);
		// The list has no adapter until the orders have loaded, hence the null check.
		assertTrue(TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// the new order comes first, still to be paid in the list (the stand-in paid nothing on the server)
		Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals(tn, first.get("paynumber"));
		assertEquals("纪念品积分套票", first.get("name"));
		// 60 is the full price of this ticket, because its points cannot be covered by the
		// member's balance (see TicketRulesTest).
		assertEquals("60", first.get("money"));
	}

	/** runs the payment the order screen started through the stand-in, checks the dialog, confirms it; the pay number */
	static String pay(Activity order, String message) {
		// getNextStartedActivityForResult removes the launch it returns. PayActivity is built from
		// that same intent, and its result code and intent are handed back to the order screen
		// through receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(order).getNextStartedActivityForResult();
		assertNotNull(started);
		PayActivity plugin = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
		shadowOf(order).receiveResult(started.intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// The caller checks after this click whether the order screen finished and which global
		// action was set.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestUtil.waitFor(() -> true);
		return started.intent.getStringExtra("tn");
	}
}
