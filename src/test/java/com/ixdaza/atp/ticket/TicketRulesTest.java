/*
 * Checks the limits the ordering rests on, each against reset StubServer data. These are: refusal
 * toasts on the detail screen, the failure shown for an unknown ticket, points capped by the
 * per-ticket maximum and the balance, all-or-nothing points, delivery priced by address area,
 * required fields of the order form, and the details XML parser on its own. Screen steps come from
 * TicketFlow; refused and typePoints are local helpers for pressing confirm and entering points.
 */
package com.ixdaza.atp.ticket;

import static com.ixdaza.atp.ticket.TicketFlow.buy;
import static com.ixdaza.atp.ticket.TicketFlow.choose;
import static com.ixdaza.atp.ticket.TicketFlow.pickMode;
import static com.ixdaza.atp.ticket.TicketFlow.text;
import static com.ixdaza.atp.ticket.TicketFlow.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.TestUtil;
import com.ixdaza.atp.activity.ticket.BuyTicketDetailActivity;
import com.ixdaza.atp.activity.ticket.TicketDetailActivity;
import com.ixdaza.atp.activity.user.DeliveryAddressActivity;
import com.ixdaza.atp.xml.QueryTicketDetailsXmlParser;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules the ticket jobs rest on: stock, limit, student tickets, points, delivery prices, the order form, the parser. */
@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {
	@Before
	public void setUp() {
		TicketFlow.reset();
	}

	/**
	 * The latest toast must match, and no order screen may have been started.
	 * peekNextStartedActivity leaves the intent in place, so later steps can still read it.
	 */
	static void refused(TicketDetailActivity detail, String toast) {
		detail.findViewById(R.id.confirmBuyBtn).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(detail).peekNextStartedActivity();
		assertTrue(started == null || !started.getComponent().getClassName().equals(BuyTicketDetailActivity.class.getName()));
	}

	@Test
	public void buyingRefusedWithoutOptionWhenSoldOutOverLimitOrNotStudent() {
		TestUtil.login();
		TicketDetailActivity detail = TicketFlow.openDetail(false, 0);
		// With no option chosen, the toast names the first required type.
		refused(detail, "场次 必须选择一项");
		choose(detail, "决赛日", "B区看台");
		// This combination has no stock.
		refused(detail, "当前票种库存不足");
		choose(detail, "VIP区");
		// Four plus taps make five tickets, one over this combination's limit of 4.
		for (int i = 1; i < 5; i++) detail.findViewById(R.id.orderPlusBtn).performClick();
		refused(detail, "当前票种限购，每人允许购买4张");
		// the student ticket's only option is chosen by itself; the member is no student
		refused(TicketFlow.openDetail(false, 1), "此票仅限学生购买");
	}

	@Test
	public void unknownTicketShowsTheLoadFailure() {
		// Ticket "999" is not in the stub data. The detail screen shows the network failure toast
		// and keeps its panel hidden.
		Intent intent = new Intent().putExtra("ticketId", "999");
		TicketDetailActivity detail = Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
		assertTrue(TestUtil.waitFor(() -> "网络连接失败，请检查一下网络设置".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, detail.findViewById(R.id.ticketDetailPanel).getVisibility());
	}

	static void typePoints(BuyTicketDetailActivity order, String points) {
		EditText score = (EditText) order.findViewById(R.id.scoreEt);
		score.setText(points);
		// The points are confirmed with the done action, as from the keyboard.
		score.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void pointsCappedAtTheTicketsMaximumAndTheBalance() {
		// 100 a ticket, at most 500 points a ticket, 10 points a yuan; the member holds 1200 points
		BuyTicketDetailActivity one = buy(true, 0, 1).get();
		View root = one.getWindow().getDecorView();
		// For one ticket, the full 500 points are prefilled: 100 − 500 / 10 = 50.0.
		assertEquals("500", text(root, R.id.scoreEt));
		waitText(root, R.id.final_price, "1件商品￥50.0");
		typePoints(one, "800");
		// 800 is over the 500 allowed for one ticket, so the field goes back to 500 and the price
		// stays.
		assertEquals("此次购买最多可使用500积分", ShadowToast.getTextOfLatestToast());
		assertEquals("500", text(root, R.id.scoreEt));
		assertEquals("1件商品￥50.0", text(root, R.id.final_price));

		ActivityController<BuyTicketDetailActivity> buy3 = buy(true, 0, 3);
		BuyTicketDetailActivity three = buy3.get();
		View root3 = three.getWindow().getDecorView();
		// Three tickets would allow 1500 points but the balance is 1200, so 1200 is prefilled and
		// the toast names the balance: 300 − 120 = 180.
		assertEquals("1200", text(root3, R.id.scoreEt));
		assertEquals("您目前仅有1200积分", ShadowToast.getTextOfLatestToast());
		assertEquals("3件商品￥180.0", text(root3, R.id.final_price));
		typePoints(three, "600");
		assertEquals("600", text(root3, R.id.scoreEt));
		// 600 points take off 60, so 300 − 60 = 240. The delivery then adds 10, for 250.
		assertEquals("3件商品￥240.0", text(root3, R.id.final_price));
		pickMode(buy3, "快递");
		waitText(root3, R.id.final_price, "3件商品￥250.0");
		three.findViewById(R.id.details_btn).performClick();
		waitText(root3, R.id.details_btn, "重新付款");
	}

	@Test
	public void allOrNothingPointsFallBackToTheFullPrice() {
		// 2000 points are needed and the member holds 1200
		BuyTicketDetailActivity order = buy(true, 1, 1, "标准版").get();
		View root = order.getWindow().getDecorView();
		// The member cannot cover the points, so the field is set to 0 and disabled, the delivery
		// row is hidden and the full 60 is charged.
		assertEquals("0", text(root, R.id.scoreEt));
		assertFalse(order.findViewById(R.id.scoreEt).isEnabled());
		assertEquals(View.GONE, order.findViewById(R.id.select_modes_layout).getVisibility());
		waitText(root, R.id.final_price, "1件商品￥60.0");
	}

	@Test
	public void ticketWithoutOptionsAndWithARangeAsOriginalPriceIsOrdered() {
		// no option types: its one combination gives stock and price; the original price "20~30" counts as 30
		BuyTicketDetailActivity order = buy(true, 2, 1).get();
		View root = order.getWindow().getDecorView();
		assertEquals("30.0", text(root, R.id.orderpricetxt));
		// 30 − 100 points (10)
		waitText(root, R.id.final_price, "1件商品￥20.0");
	}

	@Test
	public void areaPricedDeliveryTakesThePriceOfTheAddressesArea() {
		ActivityController<BuyTicketDetailActivity> buy = buy(true, 0, 1);
		View root = buy.get().getWindow().getDecorView();
		// This delivery's price depends on the area of the selected address.
		pickMode(buy, "同城专送");
		// 100 − 500 points (50) + the area's 20
		waitText(root, R.id.final_price, "1件商品￥70.0");
		assertEquals("同城专送￥20", text(root, R.id.modes_txt));

		// the member's other address is in an area without this delivery
		buy.get().findViewById(R.id.select_address).performClick();
		buy.pause();
		DeliveryAddressActivity addresses = TicketFlow.next(buy.get(), DeliveryAddressActivity.class).get();
		ListView list = (ListView) addresses.findViewById(R.id.address_list);
		assertTrue(TestUtil.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2));
		// Row 1 is the member's second address.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		buy.resume();
		assertTrue(TestUtil.waitFor(() -> "该地区暂不支持此配送方式".equals(ShadowToast.getTextOfLatestToast())));
		// The address line still switches to the newly chosen address.
		assertEquals("收货地址：北京市北京市朝阳区国家网球中心", text(root, R.id.addresstxt));
	}

	@Test
	public void orderFormAsksForModeCardAndInvoiceHeader() {
		ActivityController<BuyTicketDetailActivity> buy = buy(false, 0, 1, "半决赛日", "A区看台");
		BuyTicketDetailActivity order = buy.get();
		View button = order.findViewById(R.id.details_btn);
		button.performClick();
		// The checks run in order: delivery mode first, then a card number starting with 62, then
		// the invoice header.
		assertEquals("请选择配送方式", ShadowToast.getTextOfLatestToast());
		pickMode(buy, "现场取票");
		button.performClick();
		assertEquals("请输入62开头的银联卡号", ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.payCard)).setText("6222 0212 3456 7890");
		((CheckBox) order.findViewById(R.id.isInvoiceCb)).setChecked(true);
		button.performClick();
		assertEquals("请填写发票抬头", ShadowToast.getTextOfLatestToast());
		// nothing was submitted: submitting disables the button until the answer
		assertTrue(button.isEnabled());
		assertEquals("提交订单", text(order.getWindow().getDecorView(), R.id.details_btn));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void ticketDetailsParserReadsTypesAndCombinationsOrTheFailure() {
		String ok = "<root><result><flag>0</flag><msg>ok</msg></result><details><id>7</id><name>T</name>"
				+ "<types><type><id>1</id><name>场次</name><params><param><id>11</id><name>决赛日</name></param>"
				+ "<param><id>12</id><name>半决赛日</name></param></params></type></types>"
				+ "<usedparams><param><ids>11</ids><stock>3</stock><limitnum>1</limitnum><soudnum>0</soudnum><price>9</price></param>"
				+ "</usedparams></details></root>";
		// A flag of 0 becomes result "1". Details, types with their params, and the usedparams
		// list under "userParamList" are all read as strings.
		Map<String, Object> map = (Map<String, Object>) new QueryTicketDetailsXmlParser().parse(ok, null);
		assertEquals("1", map.get("result"));
		assertEquals("T", ((Map<String, Object>) map.get("details")).get("name"));
		List<Map<String, Object>> types = (List<Map<String, Object>>) map.get("types");
		assertEquals("场次", types.get(0).get("name"));
		assertEquals("半决赛日", ((List<Map<String, String>>) types.get(0).get("params")).get(1).get("name"));
		assertEquals("3", ((List<Map<String, String>>) map.get("userParamList")).get(0).get("stock"));

		map = (Map<String, Object>) new QueryTicketDetailsXmlParser()
				.parse("<root><result><flag>1</flag><msg>票务不存在</msg></result></root>", null);
		// A flag of 1 becomes result "0" with the message copied over, and null input also gives
		// result "0".
		assertEquals("0", map.get("result"));
		assertEquals("票务不存在", map.get("msg"));
		assertEquals("0", ((Map<String, Object>) new QueryTicketDetailsXmlParser().parse(null, null)).get("result"));
	}
}
