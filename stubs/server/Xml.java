// Part of stubs/server, the stand-in for the app's backend: builds the XML the app's parsers read.
package server;

import java.util.List;
import java.util.Map;

public class Xml {
	/** the header every parser reads as success */
	public static String ok() {
		return "<result><flag>0</flag><msg>ok</msg></result>";
	}

	/** the header every parser reads as a failure with this message */
	public static String fail(String msg) {
		return "<result><flag>1</flag><msg>" + esc(msg) + "</msg></result>";
	}

	public static String doc(String inner) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + inner + "</root>";
	}

	/** one leaf element a field; a nested map or list is written as child elements */
	public static String leafs(Map<String, ?> fields) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> e : fields.entrySet()) {
			sb.append(element(e.getKey(), e.getValue()));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static String element(String tag, Object value) {
		if (value instanceof Map) {
			return "<" + tag + ">" + leafs((Map<String, ?>) value) + "</" + tag + ">";
		}
		if (value instanceof List) {
			return "<" + tag + ">" + list("item", (List<?>) value) + "</" + tag + ">";
		}
		return "<" + tag + ">" + esc(value == null ? "" : value.toString()) + "</" + tag + ">";
	}

	/** each map of the list as one element named tag */
	public static String list(String tag, List<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(element(tag, item));
		}
		return sb.toString();
	}

	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
