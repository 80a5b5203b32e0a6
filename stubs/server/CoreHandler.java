// Part of stubs/server, the stand-in for the app's backend: the endpoints of the app's core area (the event
// configuration, the member login of the start, the activity/traffic details, weather and push notices, the APK)
// and the web pages of "pages" that the app's screens open (traffic, discount tickets, the club's ad).
package server;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class CoreHandler implements Handler {
	/** the member's fields that the login answers in <details> */
	static final String[] DETAILS = { "userid", "integral", "head", "name", "birth", "mail", "tel", "sex", "area",
			"address", "active", "order", "isstudent", "cookiemember", "username" };

	@Override
	public Response handle(Request request, Data data) throws Exception {
		Map<String, Object> page = Data.find(data.list(data.root, "pages"), "url", "http://" + request.host + request.path);
		if (page != null) return Response.page((String) page.get("title"), (String) page.get("text"));
		Map<String, Object> config = data.get("config");
		if (config == null) return null; // no configuration in the data: the core endpoints are missing (404)
		if (request.is("www.events.example", "/atpapp.ashx") && request.method().equals("GetEventConfiguration")) {
			return Response.xml(Xml.doc(Xml.ok() + "<years>" + Xml.list("year", data.list(config, "years"))
					+ "</years>" + Xml.element("rounds", config.get("rounds")) + Xml.element("Version", config.get("version"))
					+ Xml.element("Download", config.get("download")) + Xml.element("updateinfo", config.get("updateinfo"))));
		}
		if (request.is("members.example", "/atp/login.aspx")) {
			return login(request, data);
		}
		if (request.is("atp-club.example", "/atp/queryActiveDetails.aspx")) {
			Map<String, Object> details = Data.find(data.list(config, "actives"), "type", request.param("type"));
			return Response.xml(Xml.doc(details == null ? Xml.fail("没有找到相关内容") : Xml.ok() + Xml.element("details", details)));
		}
		if (request.path.equalsIgnoreCase("/Api/WeatherSendService.aspx")) {
			Map<String, Object> found = null;
			if (request.host.equals("weather.example") && request.param("type").equals("1"))
				found = Data.find(data.list(config, "weather"), "city", request.param("cityname"));
			else if (request.host.endsWith("events.example") && request.param("type").equals("2"))
				found = Data.find(data.list(config, "notices"), "title", request.param("title"));
			else return null;
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("response", found == null ? 0 : 1);
			if (found != null) json.put("data", found);
			return Response.json(new Gson().toJson(json));
		}
		if (request.host.equals("app-vendor.example") && request.path.equals(path(String.valueOf(config.get("download"))))) {
			byte[] apk = new byte[Integer.parseInt(String.valueOf(config.get("apksize")))];
			for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
			return new Response(200, "application/vnd.android.package-archive", apk);
		}
		return null;
	}

	/** the login of the start (the login screen's own host is the user area's): the member's details and a new cookie */
	static Response login(Request request, Data data) {
		String cookie = data.login(request.param("loginname"), request.param("password"));
		if (cookie == null) return Response.xml(Xml.doc(Xml.fail("用户名或密码错误")));
		Map<String, Object> member = Data.find(data.list(data.root, "members"), "cookiemember", cookie);
		Map<String, Object> details = new LinkedHashMap<String, Object>();
		for (String key : DETAILS) details.put(key, member.containsKey(key) ? member.get(key) : "");
		return Response.xml(Xml.doc(Xml.ok() + Xml.element("details", details)));
	}

	static String path(String url) {
		return url.replaceFirst("^[a-z]+://[^/]+", "");
	}

}
