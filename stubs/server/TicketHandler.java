// Part of stubs/server, the stand-in for the app's backend: the endpoints of the app's ticket area
// (ticket list and details, delivery modes and area prices, order submission). The order screen's address
// list is the user area's (UserHandler); the orders made here are stored in "ticket" "orders" per member.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TicketHandler implements Handler {
	/** the details fields, in the order the app's parser needs them (plain fields before the lists) */
	static final String[] DETAIL_FIELDS = { "id", "name", "img", "price", "address", "time", "primeprice",
			"lastprice", "usescore", "scoreway", "scorerage", "payment", "ratepercent", "isfreeshipping",
			"stuticket", "content" };
	static final String[] LIST_FIELDS = { "id", "img", "name", "price", "address", "time", "primeprice",
			"lastprice", "usescore" };
	/** the delivery id the app sends for a ticket with free shipping */
	static final String FREE_SHIPPING = "38";
	static long payCount = 0;

	@Override
	public Response handle(Request request, Data data) throws Exception {
		Map<String, Object> ticket = data.get("ticket");
		if (request.is("old.vendor.example", "/api/queryTickets.aspx")) return queryTickets(request, data, ticket);
		if (request.is("old.ticketshop.example", "/api/queryTicketDetails.aspx")) return queryTicketDetails(request, data, ticket);
		if (request.host.equals("tickets.example") && request.path.equalsIgnoreCase("/api/queryModes.aspx")) return queryModes(request, data, ticket);
		if (!request.host.equals("shop.example")) return null;
		if (request.path.equalsIgnoreCase("/api/queryAreaPrice.aspx")) return queryAreaPrice(request, data, ticket);
		if (request.path.equalsIgnoreCase("/api/submitOrder.aspx")) return submitOrder(request, data, ticket);
		return null;
	}

	static String str(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value == null ? "" : value.toString();
	}

	static Map<String, String> pick(Map<String, Object> map, String... keys) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (String key : keys) out.put(key, str(map, key));
		return out;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value;
	}

	/** E1: the tickets of one kind, isScore "0" normal, "1" points */
	Response queryTickets(Request request, Data data, Map<String, Object> ticket) {
		String isScore = request.param("isScore").equals("1") ? "1" : "0";
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, Object> t : list(ticket, "tickets")) {
			if (str(t, "isscore").equals(isScore)) rows.add(pick(t, LIST_FIELDS));
		}
		return Response.xml(Xml.doc(Xml.ok() + "<tickets>" + Xml.list("ticket", rows) + "</tickets>"));
	}

	/** E2: one ticket with its option types and the stock, limit and price of each combination */
	Response queryTicketDetails(Request request, Data data, Map<String, Object> ticket) {
		Map<String, Object> t = Data.find(list(ticket, "tickets"), "id", request.param("id"));
		if (t == null) return Response.xml(Xml.doc(Xml.fail("票务不存在")));
		StringBuilder sb = new StringBuilder(Xml.leafs(pick(t, DETAIL_FIELDS)));
		sb.append("<types>");
		for (Map<String, Object> type : list(t, "types")) {
			List<Map<String, String>> params = new ArrayList<Map<String, String>>();
			for (Map<String, Object> p : list(type, "params")) params.add(pick(p, "id", "name"));
			sb.append("<type>").append(Xml.leafs(pick(type, "id", "name")))
					.append("<params>").append(Xml.list("param", params)).append("</params></type>");
		}
		sb.append("</types><usedparams>");
		for (Map<String, Object> used : list(t, "usedparams")) {
			sb.append(Xml.element("param", pick(used, "ids", "stock", "limitnum", "soudnum", "price")));
		}
		sb.append("</usedparams>");
		return Response.xml(Xml.doc(Xml.ok() + "<details>" + sb + "</details>"));
	}

	/** E3: the delivery modes of a ticket */
	Response queryModes(Request request, Data data, Map<String, Object> ticket) {
		Map<String, Object> t = Data.find(list(ticket, "tickets"), "id", request.param("id"));
		if (t == null) return Response.xml(Xml.doc(Xml.fail("票务不存在")));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Object modeId : (List<?>) t.getOrDefault("modes", new ArrayList<Object>())) {
			Map<String, Object> mode = Data.find(list(ticket, "modes"), "id", modeId.toString());
			if (mode != null) rows.add(pick(mode, "id", "title", "money", "lingktoarea", "desc"));
		}
		return Response.xml(Xml.doc(Xml.ok() + Xml.list("delivery", rows)));
	}

	/** the delivery price of an area-priced mode for a province (and city, where one is given), or null */
	static String areaPrice(Map<String, Object> ticket, String modeId, String province, String city) {
		String price = null;
		for (Map<String, Object> area : list(ticket, "areaprices")) {
			if (!str(area, "mode").equals(modeId) || !str(area, "province").equals(province)) continue;
			if (str(area, "city").equals(city)) return str(area, "price");
			if (str(area, "city").equals("")) price = str(area, "price");
		}
		return price;
	}

	/** E5: the delivery price of a mode for the address's area */
	Response queryAreaPrice(Request request, Data data, Map<String, Object> ticket) {
		String price = areaPrice(ticket, request.param("id"), request.param("province"), request.param("city"));
		if (price == null) return Response.xml(Xml.doc(Xml.fail("该地区暂不支持此配送方式")));
		return Response.xml(Xml.doc(Xml.ok() + "<deliPrice>" + Xml.esc(price) + "</deliPrice>"));
	}

	static float num(String s) {
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String money(float f) {
		return f == Math.round(f) ? String.valueOf(Math.round(f)) : String.format("%.2f", f);
	}

	/** E6: checks the order against the stored ticket, stock, limit, points and area; stores it; answers its pay number */
	@SuppressWarnings("unchecked")
	Response submitOrder(Request request, Data data, Map<String, Object> ticket) {
		synchronized (data) {
			Map<String, Object> member = data.member(request);
			if (member == null) return fail("请先登录");
			Map<String, Object> t = Data.find(list(ticket, "tickets"), "id", request.param("ticketId"));
			if (t == null) return fail("票务不存在");
			List<String> ids = Arrays.asList(request.param("paramIDs").split(","));
			Map<String, Object> used = null;
			for (Map<String, Object> u : list(t, "usedparams")) {
				List<String> uIds = Arrays.asList(str(u, "ids").split(","));
				if (uIds.size() == ids.size() && uIds.containsAll(ids)) used = u;
			}
			if (used == null) return fail("所选票种不存在");
			int amount = (int) num(request.param("amount"));
			int stock = (int) num(str(used, "stock")), limit = (int) num(str(used, "limitnum"));
			if (amount < 1) return fail("购买数量有误");
			if (stock < amount) return fail("库存不足");
			if (limit > 0 && amount > limit) return fail("当前票种限购，每人允许购买" + limit + "张");
			if (str(t, "stuticket").equals("1") && str(member, "isstudent").equals("0")) return fail("此票仅限学生购买");
			if (request.param("contact").equals("") || request.param("address").equals("")) return fail("请填写收货地址");
			String deliveryId = request.param("deliveryId"), deliveryName, deliveryFee;
			if (str(t, "isfreeshipping").equals("1")) {
				if (!deliveryId.equals(FREE_SHIPPING)) return fail("请选择配送方式");
				deliveryName = "包邮";
				deliveryFee = "0";
			} else {
				Map<String, Object> mode = Data.find(list(ticket, "modes"), "id", deliveryId);
				if (mode == null || !((List<Object>) t.getOrDefault("modes", new ArrayList<Object>())).contains(deliveryId)) return fail("请选择配送方式");
				deliveryName = str(mode, "title");
				deliveryFee = str(mode, "money");
				if (str(mode, "lingktoarea").equals("1")) {
					deliveryFee = areaPrice(ticket, deliveryId, request.param("province"), request.param("city"));
					if (deliveryFee == null) return fail("该地区暂不支持此配送方式");
				}
			}
			int integral = str(t, "isscore").equals("1") ? (int) num(request.param("integral")) : 0;
			int balance = (int) num(str(member, "integral"));
			if (integral < 0 || integral > balance) return fail("积分不足");
			if (integral > num(str(t, "usescore")) * amount) return fail("此次购买最多可使用" + (int) (num(str(t, "usescore")) * amount) + "积分");
			float rate = 1;
			if (request.param("payment").equals("3")) {
				if (!str(t, "payment").equals("3")) return fail("此票不支持该支付方式");
				if (!request.param("paycard").startsWith("62")) return fail("请输入62开头的银联卡号");
				float r = num(str(t, "ratepercent"));
				if (r > 0 && r < 1) rate = r;
			}
			float price = num(str(used, "price"));
			float scoreRage = num(str(t, "scorerage"));
			float integralPrice = integral > 0 && scoreRage > 0 ? integral / scoreRage : 0;
			float total = Math.round((amount * price * rate + num(deliveryFee) - integralPrice) * 100) / 100f;

			used.put("stock", String.valueOf(stock - amount));
			used.put("soudnum", String.valueOf((int) num(str(used, "soudnum")) + amount));
			member.put("integral", String.valueOf(balance - integral));

			List<Map<String, String>> params = new ArrayList<Map<String, String>>();
			for (Map<String, Object> type : list(t, "types")) {
				for (Map<String, Object> p : list(type, "params")) {
					if (ids.contains(str(p, "id"))) {
						Map<String, String> param = new LinkedHashMap<String, String>();
						param.put("name", str(type, "name"));
						param.put("value", str(p, "name"));
						params.add(param);
					}
				}
			}
			Date now = new Date();
			String payNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%07d", ++payCount);
			Map<String, Object> orders = (Map<String, Object>) ticket.computeIfAbsent("orders", k -> new LinkedHashMap<String, Object>());
			List<Map<String, Object>> own = (List<Map<String, Object>>) orders.computeIfAbsent(str(member, "loginname"), k -> new ArrayList<Map<String, Object>>());
			// ids follow those of all stored orders, here and in the user area's earlier ones
			int nextId = 1;
			Map<String, Object> user = data.get("user");
			for (Object all : new Object[] { orders, user == null ? null : user.get("orders") }) {
				if (!(all instanceof Map)) continue;
				for (Object byMember : ((Map<String, Object>) all).values()) {
					for (Map<String, Object> o : (List<Map<String, Object>>) byMember) nextId = Math.max(nextId, (int) num(str(o, "id")) + 1);
				}
			}
			Map<String, Object> order = new LinkedHashMap<String, Object>();
			order.put("id", String.valueOf(nextId));
			order.put("state", "21");
			order.put("statename", "等待处理");
			order.put("name", str(t, "name"));
			order.put("money", money(total));
			order.put("intergal", String.valueOf(integral));
			order.put("img", str(t, "img"));
			order.put("paynumber", payNumber);
			order.put("params", params);
			order.put("contact", request.param("contact"));
			order.put("phone", request.param("mobielphone").equals("") ? request.param("phone") : request.param("mobielphone"));
			order.put("address", request.param("province") + request.param("city") + request.param("country") + request.param("address"));
			order.put("zipcode", request.param("zipcode"));
			order.put("deliveryname", deliveryName);
			order.put("price", money(price));
			order.put("amount", String.valueOf(amount));
			order.put("ordernumber", "ATP" + payNumber.substring(2));
			order.put("createdt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
			order.put("productprice", money(amount * price * rate));
			order.put("intergalprice", money(integralPrice));
			order.put("deliveryfee", money(num(deliveryFee)));
			order.put("totalmoney", money(total));
			order.put("memo", request.param("memo"));
			order.put("isinvoice", request.param("isInvoice"));
			order.put("invoicehead", request.param("invoiceHead"));
			order.put("payment", request.param("payment"));
			order.put("ticketid", str(t, "id"));
			order.put("paramids", request.param("paramIDs"));
			own.add(0, order);
			return Response.xml(Xml.doc(Xml.ok() + "<details><paynumber>" + payNumber + "</paynumber></details>"));
		}
	}

	static Response fail(String msg) {
		return Response.xml(Xml.doc(Xml.fail(msg)));
	}
}
