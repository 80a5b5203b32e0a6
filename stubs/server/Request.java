// Part of stubs/server, the stand-in for the app's backend: one parsed HTTP request.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
	public String scheme = "http";
	/** lower case, without the port: "www.events.example" */
	public String host = "";
	/** without the query: "/atpapp.ashx" */
	public String path = "";
	public String method = "GET";
	/** the query's and the form's fields, URL-decoded as UTF-8 (multipart text fields too) */
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	/** the multipart upload's files by field name */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public String param(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	/** the .ashx endpoints' "Method" parameter */
	public String method() {
		return param("Method");
	}

	public boolean is(String hostEnd, String path) {
		return host.endsWith(hostEnd) && this.path.equalsIgnoreCase(path);
	}
}
