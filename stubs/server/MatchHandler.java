// Part of stubs/server, the stand-in for the app's backend: the endpoints of the app's match area
// (players, draws, training days and training, games and their technical statistics), all on
// atpapp.ashx by "Method", each answer computed from data.json's "match" section and the request.
package server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MatchHandler implements Handler {
	@Override
	public Response handle(Request request, Data data) throws Exception {
		if (!request.path.equalsIgnoreCase("/atpapp.ashx")) return null;
		Map<String, Object> match = data.get("match");
		String body;
		switch (request.method()) {
		case "GetPlayers": body = players(request, data, match); break;
		case "GetPlayerDetail": body = playerDetail(request, data, match); break;
		case "GetDraw": body = draw(request, data, match); break;
		case "GetTrainingDays": body = trainingDays(request, data, match); break;
		case "GetTraining": body = training(request, data, match); break;
		case "GetGame": body = games(request, data, match); break;
		case "GetTechnicalStatistics": body = statistics(request, data, match); break;
		default: return null;
		}
		return Response.xml(Xml.doc(body));
	}

	/** type 1: the year's players as <player>; type 2: the year's pairs as <pair><player1/><player2/></pair> */
	String players(Request request, Data data, Map<String, Object> match) {
		String year = request.param("year");
		StringBuilder sb = new StringBuilder(Xml.ok());
		if (request.param("type").equals("2")) {
			for (Map<String, Object> pair : data.list(match, "pairs")) {
				if (!year.equals(pair.get("year"))) continue;
				sb.append("<pair>")
						.append(Xml.element("player1", brief(player(data, match, (String) pair.get("player1")))))
						.append(Xml.element("player2", brief(player(data, match, (String) pair.get("player2")))))
						.append("</pair>");
			}
		} else {
			for (Map<String, Object> p : data.list(match, "players")) {
				if (Arrays.asList(((String) p.get("years")).split("\\|")).contains(year)) {
					sb.append(Xml.element("player", brief(p)));
				}
			}
		}
		return sb.toString();
	}

	String playerDetail(Request request, Data data, Map<String, Object> match) {
		Map<String, Object> p = player(data, match, request.param("MemberId"));
		if (p == null) return Xml.fail("没有找到该球员");
		Map<String, Object> detail = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "name", "rank", "highrank", "birthday", "nation", "style", "seed",
				"occupationyear", "headimg", "nationimg" }) {
			detail.put(key, p.get(key));
		}
		return Xml.ok() + Xml.element("player", detail);
	}

	/** the draw of one year, type and round; a side is one or two member ids joined by "|", "" is a bye */
	String draw(Request request, Data data, Map<String, Object> match) {
		StringBuilder sb = new StringBuilder(Xml.ok());
		for (Map<String, Object> d : data.list(match, "draws")) {
			if (!request.param("year").equals(d.get("year")) || !request.param("type").equals(d.get("type"))
					|| !request.param("round").equals(d.get("round"))) continue;
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("score", d.get("score"));
			row.put("player1", side(data, match, d, "1", false));
			row.put("player2", side(data, match, d, "2", false));
			sb.append(Xml.element("checktable", row));
		}
		return sb.toString();
	}

	String trainingDays(Request request, Data data, Map<String, Object> match) {
		StringBuilder sb = new StringBuilder(Xml.ok());
		for (Map<String, Object> day : data.list(match, "trainingdays")) {
			if (((String) day.get("time")).startsWith(request.param("year").trim() + "-")) {
				sb.append(Xml.element("trainingtime", day));
			}
		}
		return sb.toString();
	}

	/** the courts' training of one day: <train> with its leaves and <details><item/>...</details> */
	String training(Request request, Data data, Map<String, Object> match) {
		StringBuilder sb = new StringBuilder(Xml.ok());
		for (Map<String, Object> train : data.list(match, "training")) {
			if (request.param("Time").equals(train.get("time"))) sb.append(Xml.element("train", train));
		}
		return sb.toString();
	}

	/** the games of one day and type, grouped by court: <game> with <details><item/>...</details> */
	@SuppressWarnings("unchecked")
	String games(Request request, Data data, Map<String, Object> match) {
		StringBuilder sb = new StringBuilder(Xml.ok());
		for (Map<String, Object> game : data.list(match, "games")) {
			if (!request.param("Time").equals(game.get("time")) || !request.param("type").equals(game.get("type"))) continue;
			StringBuilder items = new StringBuilder();
			for (Map<String, Object> item : (List<Map<String, Object>>) game.get("details")) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("gameid", item.get("gameid"));
				row.put("score", item.get("score"));
				row.put("player1", side(data, match, item, "1", true));
				row.put("player2", side(data, match, item, "2", true));
				items.append(Xml.element("item", row));
			}
			sb.append("<game>").append(Xml.element("address", game.get("address")))
					.append(Xml.element("time", game.get("time")))
					.append(Xml.element("starttime", game.get("starttime")))
					.append("<details>").append(items).append("</details></game>");
		}
		return sb.toString();
	}

	/** one game of that year and type by id: its score (sets joined by ","), the two sides' names, one <item> a statistic;
	 *  a game not played yet has none */
	@SuppressWarnings("unchecked")
	String statistics(Request request, Data data, Map<String, Object> match) {
		for (Map<String, Object> game : data.list(match, "games")) {
			if (!((String) game.get("time")).startsWith(request.param("year") + "-")
					|| !request.param("type").equals(game.get("type"))) continue;
			for (Map<String, Object> item : (List<Map<String, Object>>) game.get("details")) {
				if (!request.param("id").equals(item.get("gameid"))) continue;
				if (item.get("stats") == null) return Xml.fail("暂无技术统计");
				Map<String, Object> p1 = new LinkedHashMap<String, Object>();
				p1.put("name", side(data, match, item, "1", false).get("name"));
				Map<String, Object> p2 = new LinkedHashMap<String, Object>();
				p2.put("name", side(data, match, item, "2", false).get("name"));
				return Xml.ok() + Xml.element("id", item.get("gameid"))
						+ Xml.element("score", ((String) item.get("score")).trim().replace(' ', ','))
						+ Xml.element("player1", p1) + Xml.element("player2", p2)
						+ Xml.list("item", (List<Object>) item.get("stats"));
			}
		}
		return Xml.fail("暂无技术统计");
	}

	static Map<String, Object> player(Data data, Map<String, Object> match, String memberId) {
		return Data.find(data.list(match, "players"), "memberid", memberId);
	}

	static Map<String, Object> brief(Map<String, Object> p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "memberid", "name", "nation", "occupationyear", "headimg", "nationimg" }) {
			m.put(key, p.get(key));
		}
		return m;
	}

	/** side n ("1"/"2") of a draw row or game: names (and heads) joined by "|", results 1 for the winner */
	static Map<String, Object> side(Data data, Map<String, Object> match, Map<String, Object> row, String n, boolean heads) {
		StringBuilder names = new StringBuilder();
		StringBuilder head = new StringBuilder();
		for (String id : ((String) row.get("side" + n)).split("\\|")) {
			Map<String, Object> p = player(data, match, id);
			if (names.length() > 0) {
				names.append('|');
				head.append('|');
			}
			names.append(p == null ? "Bye" : p.get("name"));
			head.append(p == null ? "" : p.get("headimg"));
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("name", names.toString());
		if (heads) m.put("head", head.toString());
		m.put("results", n.equals(row.get("winner")) ? "1" : "0");
		return m;
	}
}
