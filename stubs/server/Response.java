// Part of stubs/server, the stand-in for the app's backend: one answer.
package server;

import java.nio.charset.StandardCharsets;

public class Response {
	public int status = 200;
	public String type;
	public byte[] body;

	public Response(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public static Response xml(String xml) {
		return new Response(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public static Response json(String json) {
		return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	public static Response html(String html) {
		return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** a small web page that shows a title and a text */
	public static Response page(String title, String text) {
		return html("<html><head><meta charset='utf-8'><title>" + Xml.esc(title) + "</title></head><body><h1>" + Xml.esc(title)
				+ "</h1><p>" + Xml.esc(text) + "</p></body></html>");
	}

	public static Response notFound() {
		return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}
}
