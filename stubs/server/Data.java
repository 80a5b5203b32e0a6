// Part of stubs/server, the stand-in for the app's backend: its data, read from data.json, kept and changed in memory.
package server;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Data {
	/** the data file, found beside this source or on the class path */
	static final String FILE = "stubs/server/data.json";

	public Map<String, Object> root;
	/** member cookie issued at login -> the member's map in "members" */
	final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();

	@SuppressWarnings("unchecked")
	public Data() throws Exception {
		Path path = Paths.get(System.getProperty("stub.data", FILE));
		try (Reader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
			root = new Gson().fromJson(reader, Map.class);
		}
	}

	/** a top-level section: "config", "members", "match", "news", "club", "ticket", "user" */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) root.get(key);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(Map<String, Object> section, String key) {
		Object value = section.get(key);
		if (value == null) {
			value = new ArrayList<Map<String, Object>>();
			section.put(key, value);
		}
		return (List<Map<String, Object>>) value;
	}

	/** the first map of the list whose field equals value, or null */
	public static Map<String, Object> find(List<Map<String, Object>> list, String field, String value) {
		for (Map<String, Object> item : list) {
			if (value != null && value.equals(String.valueOf(item.get(field)))) return item;
		}
		return null;
	}

	/** checks name and password against "members"; a new cookie for that member, or null */
	public synchronized String login(String loginname, String password) {
		Map<String, Object> member = find(list(root, "members"), "loginname", loginname);
		if (member == null || !String.valueOf(member.get("password")).equals(password)) return null;
		String cookie = UUID.randomUUID().toString().replace("-", "");
		member.put("cookiemember", cookie);
		sessions.put(cookie, member);
		return cookie;
	}

	/** the member that the request's CookieMember names, or null */
	public synchronized Map<String, Object> member(Request request) {
		return sessions.get(request.param("CookieMember"));
	}
}
