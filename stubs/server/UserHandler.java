// Part of stubs/server, the stand-in for the app's backend: the endpoints of the app's user area (login on the
// login screen's host, register, profile, password, settings, Weibo binding, delivery addresses, orders, messages,
// the member's club sign-ups, the student verification with its multipart upload).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserHandler implements Handler {
	/** the fields of a delivery address, as the app reads them ("provice" sic) */
	static final String[] ADDRESS = { "id", "contact", "provice", "city", "country", "address", "mobilephone", "phone",
			"zipcode", "default" };
	/** the order fields of the order list and detail, besides "params" */
	static final String[] ORDER = { "id", "state", "statename", "name", "img", "price", "amount", "money", "intergal",
			"productprice", "intergalprice", "deliveryfee", "totalmoney", "deliveryname", "contact", "phone", "address",
			"ordernumber", "paynumber", "createdt" };
	static final String[] STUDENT = { "isStudent", "username", "birth", "school", "studentid", "studentEndTime",
			"admissionTime", "stuphotos1", "stuphotos2", "photo" };

	@Override
	public Response handle(Request request, Data data) throws Exception {
		String host = request.host, path = request.path.toLowerCase();
		byte[] upload = UPLOADS.get(host + request.path);
		if (upload != null) return new Response(200, "image/jpeg", upload);
		if (host.equals("member-api.example") && path.equals("/atp/login.aspx")) return CoreHandler.login(request, data);
		if (host.equals("member-api.example") && path.equals("/atp/register.aspx")) return register(request, data);
		Map<String, Object> user = data.get("user");
		String answer;
		synchronized (data) {
			answer = answer(host, path, request, data, user);
		}
		return answer == null ? null : Response.xml(Xml.doc(answer));
	}

	/** the XML inside the document for one of the member's endpoints, or null when the request is not one */
	String answer(String host, String path, Request request, Data data, Map<String, Object> user) {
		String route = host + path;
		if (path.equals("/api/querydeliveryaddr.aspx")) route = "*" + path;
		switch (route) {
		case "atp-club.example/atp/updateuser.aspx":
		case "club.example/atp/edituserpassword.aspx":
		case "club.example/atp/updateusermessage.aspx":
		case "atp-club.example/atp/bindweibo.aspx":
		case "*/api/querydeliveryaddr.aspx":
		case "old.vendor.example/api/adddeliveryaddr.aspx":
		case "api-host.example/api/adddeliveryaddr.aspx":
		case "api-host.example/api/setdefaultdeliveryaddr.aspx":
		case "api-host.example/api/deldeliveryaddr.aspx":
		case "legacy-orders.example/api/queryuserorder.aspx":
		case "shop.example/api/cancelorder.aspx":
		case "old.tickets.example/api/queryorderdetails.aspx":
		case "member-api.example/atp/querymessages.aspx":
		case "meclub.example/atp/websitedel.aspx":
		case "partner.example/atp/memberact.aspx":
		case "club-server.example/atp/memberactcancle.aspx":
		case "club-server.example/atp/membertosms.aspx":
		case "api-host.example/api/queryisstudent.aspx":
		case "api-host.example/api/studentverify.aspx":
			break;
		default:
			return null;
		}
		Map<String, Object> member = data.member(request);
		if (member == null) return Xml.fail("请先登录");
		String name = String.valueOf(member.get("loginname"));
		switch (route) {
		case "atp-club.example/atp/updateuser.aspx":
			return updateUser(request, member);
		case "club.example/atp/edituserpassword.aspx":
			if (!request.param("oldpassword").equals(member.get("password"))) return Xml.fail("原密码不正确");
			if (request.param("newpassword").length() < 6) return Xml.fail("新密码长度不能少于6位");
			member.put("password", request.param("newpassword"));
			return Xml.ok();
		case "club.example/atp/updateusermessage.aspx":
			if (!request.param("order").matches("[01]")) return Xml.fail("设置不正确");
			member.put("order", request.param("order"));
			member.put("active", request.param("active"));
			return Xml.ok();
		case "atp-club.example/atp/bindweibo.aspx":
			return weibo(request, data, user, name);
		case "*/api/querydeliveryaddr.aspx":
			return Xml.ok() + Xml.list("deliveryAddr", pick(addresses(data, user, name), ADDRESS));
		case "old.vendor.example/api/adddeliveryaddr.aspx":
		case "api-host.example/api/adddeliveryaddr.aspx":
			return saveAddress(request, data, user, name);
		case "api-host.example/api/setdefaultdeliveryaddr.aspx": {
			Map<String, Object> address = Data.find(addresses(data, user, name), "id", request.param("id"));
			if (address == null) return Xml.fail("地址不存在");
			setDefault(addresses(data, user, name), address);
			return Xml.ok();
		}
		case "api-host.example/api/deldeliveryaddr.aspx": {
			Map<String, Object> address = Data.find(addresses(data, user, name), "id", request.param("id"));
			if (address == null) return Xml.fail("地址不存在");
			addresses(data, user, name).remove(address);
			return Xml.ok();
		}
		case "legacy-orders.example/api/queryuserorder.aspx": {
			StringBuilder sb = new StringBuilder(Xml.ok());
			for (Map<String, Object> order : orders(data, user, name)) sb.append("<order>").append(order(order)).append("</order>");
			return sb.toString();
		}
		case "shop.example/api/cancelorder.aspx": {
			Map<String, Object> order = Data.find(orders(data, user, name), "id", request.param("id"));
			if (order == null) return Xml.fail("订单不存在");
			if (!"21".equals(order.get("state"))) return Xml.fail("该订单不能取消");
			order.put("state", "28");
			return Xml.ok();
		}
		case "old.tickets.example/api/queryorderdetails.aspx": {
			Map<String, Object> order = Data.find(orders(data, user, name), "id", request.param("id"));
			return order == null ? Xml.fail("订单不存在") : Xml.ok() + "<details>" + order(order) + "</details>";
		}
		case "member-api.example/atp/querymessages.aspx":
			return messages(request, data, user, name);
		case "meclub.example/atp/websitedel.aspx": {
			Map<String, Object> message = Data.find(data.list(section(user, "messages"), name), "id", request.param("id"));
			if (message == null) return Xml.fail("消息不存在");
			data.list(section(user, "messages"), name).remove(message);
			return Xml.ok();
		}
		case "partner.example/atp/memberact.aspx":
			return memberActivities(data, name);
		case "club-server.example/atp/memberactcancle.aspx":
		case "club-server.example/atp/membertosms.aspx":
			return signup(route.endsWith("membertosms.aspx"), request, data, name);
		case "api-host.example/api/queryisstudent.aspx":
			return Xml.ok() + Xml.leafs(pick(Collections.singletonList(student(user, name)), STUDENT).get(0));
		default:
			return verifyStudent(request, member, student(user, name));
		}
	}

	/** a new member with the name and password; the login then works with them */
	static Response register(Request request, Data data) {
		String loginname = request.param("loginname").trim(), password = request.param("password");
		String msg = null;
		synchronized (data) {
			List<Map<String, Object>> members = data.list(data.root, "members");
			if (loginname.isEmpty()) msg = "请输入用户名";
			else if (password.length() < 6) msg = "密码长度不能少于6位";
			else if (Data.find(members, "loginname", loginname) != null) msg = "该用户名已被注册";
			else {
				int id = 1000;
				for (Map<String, Object> m : members) id = (int) Math.max(id, number(m.get("userid")));
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("loginname", loginname);
				m.put("password", password);
				m.put("userid", String.valueOf(id + 1));
				m.put("username", loginname);
				m.put("name", loginname);
				for (String key : new String[] { "integral", "sex", "active", "order", "isstudent" }) m.put(key, "0");
				members.add(m);
			}
		}
		return Response.xml(Xml.doc(msg == null ? Xml.ok() : Xml.fail(msg)));
	}

	static String updateUser(Request request, Map<String, Object> member) {
		String name = request.param("name").trim(), mail = request.param("mail");
		if (name.isEmpty()) return Xml.fail("请输入昵称");
		if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Xml.fail("E-mail地址格式不正确");
		if (!request.param("sex").matches("[01]")) return Xml.fail("性别不正确");
		member.put("name", name);
		member.put("birth", request.param("birth"));
		member.put("mail", mail);
		member.put("sex", request.param("sex"));
		member.put("address", request.param("address"));
		member.put("area", request.param("province") + "|" + request.param("city") + "|" + request.param("area"));
		return Xml.ok();
	}

	/** the query (state=1), bind (weiboname, weibopas, checked against the Weibo accounts) and unbind (cancle=1) */
	static String weibo(Request request, Data data, Map<String, Object> user, String name) {
		Map<String, Object> bindings = section(user, "weiboBindings");
		if (request.param("cancle").equals("1")) {
			if (bindings.remove(name) == null) return Xml.fail("尚未绑定微博");
			return Xml.ok();
		}
		if (!request.params.containsKey("weiboname")) {
			Map<String, Object> account = Data.find(data.list(user, "weiboAccounts"), "weiboname", String.valueOf(bindings.get(name)));
			String state = "<state>" + (account == null ? "0" : "1") + "</state>";
			String screenname = account == null ? "" : Xml.element("screenname", account.get("screenname"));
			return "<result><flag>0</flag><msg>ok</msg>" + state + screenname + "</result>";
		}
		Map<String, Object> account = Data.find(data.list(user, "weiboAccounts"), "weiboname", request.param("weiboname"));
		if (account == null || !account.get("password").equals(request.param("weibopas"))) return Xml.fail("微博账号或密码错误");
		bindings.put(name, request.param("weiboname"));
		return Xml.ok();
	}

	/** action "0" adds an address; another action names the address to change */
	static String saveAddress(Request request, Data data, Map<String, Object> user, String name) {
		List<Map<String, Object>> list = addresses(data, user, name);
		for (String key : new String[] { "contact", "mobilephone", "province", "city", "country", "address" }) {
			if (request.param(key).trim().isEmpty()) return Xml.fail("请填写完整的收货地址");
		}
		if (!request.param("mobilephone").matches("1\\d{10}")) return Xml.fail("手机号格式不正确");
		Map<String, Object> address;
		if (request.param("action").equals("0")) {
			int id = 0;
			for (Map<String, Object> a : list) id = Math.max(id, Integer.parseInt(String.valueOf(a.get("id"))));
			address = new LinkedHashMap<String, Object>();
			address.put("id", String.valueOf(id + 1));
			list.add(address);
		} else {
			address = Data.find(list, "id", request.param("action"));
			if (address == null) return Xml.fail("地址不存在");
		}
		for (String key : new String[] { "contact", "city", "country", "address", "mobilephone", "phone", "zipcode" })
			address.put(key, request.param(key));
		address.put("provice", request.param("province"));
		address.put("default", request.param("default").equals("1") || list.size() == 1 ? "1" : "0");
		if (address.get("default").equals("1")) setDefault(list, address);
		return Xml.ok();
	}

	static void setDefault(List<Map<String, Object>> list, Map<String, Object> address) {
		for (Map<String, Object> a : list) a.put("default", a == address ? "1" : "0");
	}

	/** the member's orders: those submitted in the ticket area ("ticket" "orders") and the earlier ones here, newest first */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> orders(Data data, Map<String, Object> user, String name) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		Map<String, Object> ticket = data.get("ticket");
		if (ticket != null && ticket.get("orders") instanceof Map) {
			Object submitted = ((Map<String, Object>) ticket.get("orders")).get(name);
			if (submitted instanceof List) all.addAll((List<Map<String, Object>>) submitted);
		}
		all.addAll(data.list(section(user, "orders"), name));
		all.sort((a, b) -> Long.compare(number(b.get("id")), number(a.get("id"))));
		return all;
	}

	/** one order's fields (the missing ones from their near kin) and its <params> */
	@SuppressWarnings("unchecked")
	static String order(Map<String, Object> order) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (String key : ORDER) o.put(key, order.containsKey(key) ? String.valueOf(order.get(key)) : "");
		String state = String.valueOf(order.get("state"));
		o.put("statename", state.equals("21") ? "等待处理" : state.equals("23") ? "已经确认" : state.equals("26") ? "已经完成"
				: state.equals("28") ? "已经作废" : "已经删除");
		fill(o, order, "money", "totalmoney");
		fill(o, order, "totalmoney", "money");
		fill(o, order, "intergal", "integral");
		fill(o, order, "intergalprice", "intergal");
		fill(o, order, "phone", "mobilephone");
		fill(o, order, "ordernumber", "paynumber");
		List<Map<String, Object>> params = order.get("params") instanceof List ? (List<Map<String, Object>>) order.get("params")
				: Collections.<Map<String, Object>>emptyList();
		return Xml.leafs(o) + "<params>" + Xml.list("param", params) + "</params>";
	}

	static void fill(Map<String, Object> o, Map<String, Object> order, String key, String from) {
		if ("".equals(o.get(key)) && order.get(from) != null) o.put(key, String.valueOf(order.get(from)));
	}

	/** newest first; startId names the last message shown, the page follows it */
	static String messages(Request request, Data data, Map<String, Object> user, String name) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(data.list(section(user, "messages"), name));
		all.sort((a, b) -> Long.compare(number(b.get("id")), number(a.get("id"))));
		int limit = request.param("limit").matches("\\d+") ? Integer.parseInt(request.param("limit")) : 10;
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : all) {
			if (page.size() < limit && (request.param("startId").isEmpty() || number(m.get("id")) < number(request.param("startId"))))
				page.add(m);
		}
		return Xml.ok() + Xml.list("message", page);
	}

	/** the member's club sign-ups ("club" "signups") with their activities; the SMS can be resent until check-in */
	static String memberActivities(Data data, String name) {
		Map<String, Object> club = data.get("club");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : data.list(club, "signups")) {
			Map<String, Object> activity = Data.find(data.list(club, "activities"), "id", String.valueOf(s.get("activityid")));
			if (!name.equals(s.get("loginname")) || activity == null) continue;
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("id", activity.get("id"));
			a.put("title", activity.get("title"));
			a.put("detail", activity.get("starttime") + " 至 " + activity.get("endtime") + "  " + activity.get("address"));
			a.put("qianstate", "1".equals(s.get("checkin")) ? "已签到" : "");
			a.put("iffs", resendable(activity, s) ? "1" : "0");
			list.add(a);
		}
		return Xml.ok() + Xml.list("active", list);
	}

	static boolean resendable(Map<String, Object> activity, Map<String, Object> signup) {
		return "1".equals(activity.get("signin")) && !"1".equals(signup.get("checkin"));
	}

	/** cancels the member's sign-up, or resends its SMS (counted in "sms") */
	static String signup(boolean sms, Request request, Data data, String name) {
		Map<String, Object> club = data.get("club");
		Map<String, Object> signup = null;
		for (Map<String, Object> s : data.list(club, "signups")) {
			if (name.equals(s.get("loginname")) && request.param("id").equals(String.valueOf(s.get("activityid")))) signup = s;
		}
		if (signup == null) return Xml.fail("您没有报名该活动");
		if (!sms) {
			if ("1".equals(signup.get("checkin"))) return Xml.fail("已签到的活动不能取消");
			data.list(club, "signups").remove(signup);
			return Xml.ok();
		}
		Map<String, Object> activity = Data.find(data.list(club, "activities"), "id", request.param("id"));
		if (activity == null || !resendable(activity, signup)) return Xml.fail("该活动无需短信");
		signup.put("sms", String.valueOf(number(signup.get("sms")) + 1));
		return Xml.ok();
	}

	static Map<String, Object> student(Map<String, Object> user, String name) {
		Map<String, Object> students = section(user, "students");
		@SuppressWarnings("unchecked")
		Map<String, Object> s = (Map<String, Object>) students.get(name);
		if (s == null) {
			s = new LinkedHashMap<String, Object>();
			for (String key : STUDENT) s.put(key, key.equals("isStudent") ? "0" : "");
			students.put(name, s);
		}
		return s;
	}

	/** the multipart upload: the fields and the three photos are stored, the record waits for checking (isStudent 1) */
	static String verifyStudent(Request request, Map<String, Object> member, Map<String, Object> student) {
		String state = String.valueOf(student.get("isStudent"));
		if (state.equals("1") || state.equals("2")) return Xml.fail("无需重复提交验证");
		for (String key : new String[] { "username", "birthday", "school", "studentid", "admissionTime", "studentEndTime" }) {
			if (!request.param(key).matches("\\S.*")) return Xml.fail("请填写完整的学生资料");
		}
		for (String key : new String[] { "stuphotos1", "stuphotos2", "photo" }) {
			if (request.files.get(key) == null || request.files.get(key).length == 0) return Xml.fail("请上传学生证和个人照片");
		}
		if (request.param("studentEndTime").compareTo(request.param("admissionTime")) <= 0) return Xml.fail("学生证有效期不正确");
		if (request.param("studentEndTime").compareTo(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())) < 0)
			return Xml.fail("学生证已过期");
		student.put("username", request.param("username"));
		student.put("school", request.param("school"));
		student.put("studentid", request.param("studentid"));
		student.put("birth", request.param("birthday") + " 00:00:00");
		student.put("admissionTime", request.param("admissionTime") + " 00:00:00");
		student.put("studentEndTime", request.param("studentEndTime") + " 00:00:00");
		for (String key : new String[] { "stuphotos1", "stuphotos2", "photo" }) {
			String path = "/students/" + member.get("userid") + "/" + key + ".jpg";
			student.put(key, "https://api-host.example" + path);
			UPLOADS.put("api-host.example" + path, request.files.get(key));
		}
		student.put("isStudent", "1");
		student.remove("reason");
		return Xml.ok();
	}

	/** the uploaded photos by the host and path of the URL the student record gives them (served back as they came) */
	static final Map<String, byte[]> UPLOADS = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

	static List<Map<String, Object>> addresses(Data data, Map<String, Object> user, String name) {
		return data.list(section(user, "addresses"), name);
	}

	static List<Map<String, Object>> pick(List<Map<String, Object>> list, String[] keys) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : list) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (String key : keys) m.put(key, item.containsKey(key) ? item.get(key) : "");
			out.add(m);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> section(Map<String, Object> user, String key) {
		Object value = user.get(key);
		if (!(value instanceof Map)) {
			value = new LinkedHashMap<String, Object>();
			user.put(key, value);
		}
		return (Map<String, Object>) value;
	}

	static long number(Object value) {
		String s = String.valueOf(value);
		return s.matches("\\d+") ? Long.parseLong(s) : 0;
	}
}
