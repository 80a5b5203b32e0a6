// Part of stubs/server, the stand-in for the app's backend: the endpoints of the app's news area.
// News items live in data.json "news.items" (type 1-5 articles, 6 galleries with their "pictures",
// 7 videos); "screen" is the carousel, "featured" the id of the featured article.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NewsHandler implements Handler {
	@Override
	public Response handle(Request request, Data data) throws Exception {
		Map<String, Object> news = data.get("news");
		List<Map<String, Object>> items = data.list(news, "items");
		if (request.path.equalsIgnoreCase("/atpapp.ashx")) {
			switch (request.method()) {
			case "GetScreenNewType":
				return Response.xml(Xml.doc(Xml.ok() + Xml.list("news1", screen(data.list(news, "screen"), items))
						+ Xml.element("news2", pick(Data.find(items, "id", (String) news.get("featured")), "id", "title", "img", "desc", "time"))));
			case "GetNewsList": {
				String type = request.param("type");
				return Response.xml(Xml.doc(Xml.ok() + Xml.list(type.equals("6") ? "Gallery" : "new",
						page(items, Arrays.asList(type), false, request.param("startId"), request.param("limit")))));
			}
			case "GetNewsDetail": {
				Map<String, Object> item = Data.find(items, "id", request.param("id"));
				if (item == null) return Response.xml(Xml.doc(Xml.fail("新闻不存在")));
				Map<String, Object> details = pick(item, "title", "time", "content");
				details.put("description", item.containsKey("desc") ? item.get("desc") : item.get("title"));
				return Response.xml(Xml.doc(Xml.ok() + Xml.element("details", details)));
			}
			case "GetImageDetail": {
				Map<String, Object> item = Data.find(items, "id", request.param("id"));
				if (item == null || !"6".equals(item.get("type"))) return Response.xml(Xml.doc(Xml.fail("图集不存在")));
				return Response.xml(Xml.doc(Xml.ok() + Xml.list("image", data.list(item, "pictures"))));
			}
			default:
				return null;
			}
		}
		// the cached loaders (util/*DataloaderTool): nextTime is the last id the app holds
		List<String> articles = Arrays.asList("1", "2", "3", "4", "5");
		if (request.is("www.tennis-event.example", "/News_queryNews.do")) {
			return Response.xml(Xml.doc(Xml.ok() + Xml.list("new", page(items, articles, false, request.param("nextTime"), request.param("limit")))));
		}
		if (request.is("www.tennis-event.example", "/News_recommendNews.do")) {
			return Response.xml(Xml.doc(Xml.ok() + Xml.list("new", page(items, articles, true, request.param("nextTime"), request.param("limit")))));
		}
		if (request.is("www.event-site.example", "/FigureShow_queryFigureShow.do")) {
			return Response.xml(Xml.doc(Xml.ok() + Xml.list("figureshow", page(items, Arrays.asList("6"), false, request.param("nextTime"), request.param("limit")))));
		}
		// the web page a carousel slide of type 1 links to
		for (Map<String, Object> slide : data.list(news, "screen")) {
			if (("http://" + request.host + request.path).equals(slide.get("id"))) {
				return Response.page((String) slide.get("title"), (String) slide.get("text"));
			}
		}
		return null;
	}

	/** the carousel: an article (0) or a gallery (2) shows the item's title and image; a web page (1) its own */
	static List<Map<String, Object>> screen(List<Map<String, Object>> slides, List<Map<String, Object>> items) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> slide : slides) {
			Map<String, Object> shown = "1".equals(slide.get("type")) ? slide : Data.find(items, "id", (String) slide.get("id"));
			Map<String, Object> one = pick(shown, "title", "img");
			one.put("id", slide.get("id"));
			one.put("type", slide.get("type"));
			out.add(one);
		}
		return out;
	}

	/** newest first (highest id); after startId when given; at most limit */
	static List<Map<String, Object>> page(List<Map<String, Object>> items, List<String> types, boolean recommended, String startId, String limit) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : items) {
			if (types.contains(item.get("type")) && (!recommended || "1".equals(item.get("recommend")))
					&& (startId.isEmpty() || id(item) < Integer.parseInt(startId))) {
				out.add(item);
			}
		}
		out.sort((a, b) -> id(b) - id(a));
		int max = limit.isEmpty() ? out.size() : Math.min(out.size(), Integer.parseInt(limit));
		List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : out.subList(0, max)) {
			shown.add(pick(item, "id", "title", "desc", "time", "img"));
		}
		return shown;
	}

	static int id(Map<String, Object> item) {
		return Integer.parseInt((String) item.get("id"));
	}

	/** the named fields the item has, in that order */
	static Map<String, Object> pick(Map<String, Object> item, String... keys) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (String key : keys) {
			if (item.containsKey(key)) out.put(key, item.get(key));
		}
		return out;
	}
}
