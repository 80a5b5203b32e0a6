// Part of stubs/server, the stand-in for the app's backend: the endpoints of the app's club area
// (ads, activities with sign-up and check-in, interactions, and the comments of both).
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClubHandler implements Handler {
	@Override
	public Response handle(Request request, Data data) throws Exception {
		Map<String, Object> club = data.get("club");
		String host = request.host;
		String path = request.path.toLowerCase();
		if (host.equals("fanclub.example") && path.equals("/atp/queryadvert.aspx")) {
			return Response.xml(Xml.doc(Xml.ok() + Xml.list("advert", data.list(club, "adverts"))));
		}
		if (host.equals("fanclub.example") && path.equals("/atp/querycomments.aspx")) {
			return comments(request, data.list(club, "comments"), "activityid");
		}
		if (host.equals("club-server.example") && path.equals("/atp/signin.aspx")) {
			return signIn(request, data, club);
		}
		if (!host.equals("club.example")) return null;
		switch (path) {
		case "/atp/querymemberactive.aspx":
			return page(request, data.list(club, "activities"), "active", "id", "title", "starttime", "endtime", "description", "signin");
		case "/atp/querymemhd.aspx":
			return page(request, data.list(club, "interactions"), "acthd", "id", "title", "description");
		case "/atp/queryactivedetails.aspx":
			return activityDetails(request.param("id"), club);
		case "/atp/querymemhddetails.aspx": {
			Map<String, Object> info = Data.find(data.list(club, "interactions"), "id", request.param("infoid"));
			if (info == null) return Response.xml(Xml.doc(Xml.fail("该互动不存在")));
			return Response.xml(Xml.doc(Xml.ok() + Xml.element("details", pick(info, "title", "time", "content", "description"))));
		}
		case "/atp/regactive.aspx":
			return regActive(request, data, club);
		case "/atp/signin.aspx":
			return signIn(request, data, club);
		case "/atp/queryhdcomments.aspx":
			return comments(request, data.list(club, "hdcomments"), "infoid");
		case "/atp/comment.aspx":
			return addComment(request, data, data.list(club, "activities"), data.list(club, "comments"), "activityid");
		case "/atp/acthdcomment.aspx":
			return addComment(request, data, data.list(club, "interactions"), data.list(club, "hdcomments"), "infoid");
		default:
			return null;
		}
	}

	/** the items after the one whose id is startid ("" = from the first), at most limit of them */
	static List<Map<String, Object>> after(List<Map<String, Object>> items, Request request) {
		int from = 0;
		String startId = request.param("startid");
		if (!startId.equals("")) {
			Map<String, Object> last = Data.find(items, "id", startId);
			from = last == null ? items.size() : items.indexOf(last) + 1;
		}
		int limit = 10;
		try {
			limit = Integer.parseInt(request.param("limit"));
		} catch (NumberFormatException e) {
			// the app always sends one; 10 otherwise
		}
		return items.subList(from, Math.min(items.size(), from + Math.max(limit, 0)));
	}

	static Response page(Request request, List<Map<String, Object>> items, String tag, String... fields) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : after(items, request)) rows.add(pick(item, fields));
		return Response.xml(Xml.doc(Xml.ok() + Xml.list(tag, rows)));
	}

	static Response comments(Request request, List<Map<String, Object>> all, String key) {
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : all) {
			if (request.param(key).equals(String.valueOf(c.get(key)))) mine.add(c);
		}
		return page(request, mine, "comment", "id", "name", "time", "content", "city", "img");
	}

	static Map<String, Object> pick(Map<String, Object> item, String... fields) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String f : fields) {
			if (item.get(f) != null) row.put(f, item.get(f));
		}
		return row;
	}

	static boolean isOver(Map<String, Object> activity) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return String.valueOf(activity.get("endtime")).compareTo(today) < 0;
	}

	static List<Map<String, Object>> signups(Map<String, Object> club, String activityId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> all = (List<Map<String, Object>>) club.get("signups");
		for (Map<String, Object> s : all == null ? list : all) {
			if (activityId.equals(s.get("activityid"))) list.add(s);
		}
		return list;
	}

	static Map<String, Object> signup(Map<String, Object> club, String activityId, Map<String, Object> member) {
		return Data.find(signups(club, activityId), "loginname", String.valueOf(member.get("loginname")));
	}

	static Response activityDetails(String id, Map<String, Object> club) {
		@SuppressWarnings("unchecked")
		Map<String, Object> activity = Data.find((List<Map<String, Object>>) club.get("activities"), "id", id);
		if (activity == null) return Response.xml(Xml.doc(Xml.fail("该活动不存在")));
		Map<String, Object> details = pick(activity, "title", "starttime", "endtime", "content", "address", "signin", "description");
		details.put("count", String.valueOf(signups(club, id).size()));
		return Response.xml(Xml.doc(Xml.ok() + Xml.element("details", details)));
	}

	static synchronized Response regActive(Request request, Data data, Map<String, Object> club) {
		Map<String, Object> member = data.member(request);
		if (member == null) return Response.xml(Xml.doc(Xml.fail("请先登录")));
		String id = request.param("activityid");
		Map<String, Object> activity = Data.find(data.list(club, "activities"), "id", id);
		if (activity == null) return Response.xml(Xml.doc(Xml.fail("该活动不存在")));
		if (isOver(activity)) return Response.xml(Xml.doc(Xml.fail("活动已结束")));
		if (signup(club, id, member) != null) return Response.xml(Xml.doc(Xml.fail("您已参加过该活动")));
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("activityid", id);
		s.put("loginname", String.valueOf(member.get("loginname")));
		s.put("checkin", "0");
		data.list(club, "signups").add(s);
		return Response.xml(Xml.doc(Xml.ok()));
	}

	static synchronized Response signIn(Request request, Data data, Map<String, Object> club) {
		Map<String, Object> member = data.member(request);
		if (member == null) return Response.xml(Xml.doc(Xml.fail("请先登录")));
		String id = request.param("activityid");
		Map<String, Object> activity = Data.find(data.list(club, "activities"), "id", id);
		if (activity == null) return Response.xml(Xml.doc(Xml.fail("该活动不存在")));
		if (!"1".equals(activity.get("signin"))) return Response.xml(Xml.doc(Xml.fail("该活动无需签到")));
		Map<String, Object> s = signup(club, id, member);
		if (s == null) return Response.xml(Xml.doc(Xml.fail("您还未参加该活动")));
		if ("1".equals(s.get("checkin"))) return Response.xml(Xml.doc(Xml.fail("您已签到")));
		try {
			Double.parseDouble(request.param("coor1"));
			Double.parseDouble(request.param("coor2"));
		} catch (NumberFormatException e) {
			return Response.xml(Xml.doc(Xml.fail("未获取到您的位置")));
		}
		s.put("checkin", "1");
		s.put("coor1", request.param("coor1"));
		s.put("coor2", request.param("coor2"));
		return Response.xml(Xml.doc(Xml.ok()));
	}

	/** a new comment by the member, first in its list, with the next id */
	static synchronized Response addComment(Request request, Data data, List<Map<String, Object>> owners,
			List<Map<String, Object>> comments, String key) {
		Map<String, Object> member = data.member(request);
		if (member == null) return Response.xml(Xml.doc(Xml.fail("请先登录")));
		if (Data.find(owners, "id", request.param(key)) == null) return Response.xml(Xml.doc(Xml.fail("评论的内容不存在")));
		String content = request.param("content").trim();
		if (content.equals("")) return Response.xml(Xml.doc(Xml.fail("请填入评论内容")));
		int max = 0;
		for (Map<String, Object> c : comments) max = Math.max(max, Integer.parseInt(String.valueOf(c.get("id"))));
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("id", String.valueOf(max + 1));
		c.put(key, request.param(key));
		c.put("name", String.valueOf(member.get(member.get("name") != null ? "name" : "loginname")));
		c.put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		c.put("content", content);
		String[] area = String.valueOf(member.get("area")).split("\\|");
		c.put("city", area.length > 1 ? area[1] : "");
		c.put("img", member.get("head") == null ? "" : String.valueOf(member.get("head")));
		comments.add(0, c);
		return Response.xml(Xml.doc(Xml.ok()));
	}
}
