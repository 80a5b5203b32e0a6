// Part of stubs/server, the stand-in for the app's backend: the HTTP (:80) and HTTPS (:443) server on the
// address in system property stub.address (default 127.0.0.1), which stubs/hosts maps every *.example host to.
// It parses each request into a Request, refuses a member session or password sent over plain HTTP, asks the area
// handlers in turn and serves placeholder images.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	static final String PASSWORD = "stubpass";
	/** set in the JVM's properties once a server runs: a Runnable that resets its data (shared across class loaders) */
	static final String RUNNING = "stub.server.reset";
	static final String FAIL = "stub.server.fail";

	static final Handler[] HANDLERS = { new CoreHandler(), new MatchHandler(), new NewsHandler(), new ClubHandler(),
			new TicketHandler(), new UserHandler() };

	static volatile Data data;
	static HttpServer http;
	static HttpsServer https;

	public static void main(String[] args) throws Exception {
		startOnce();
		Thread.currentThread().join();
	}

	/** starts both servers unless they already run in this JVM */
	public static synchronized void startOnce() {
		if (http != null || System.getProperties().get(RUNNING) != null) return;
		try {
			System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
			data = new Data();
			String address = System.getProperty("stub.address", "127.0.0.1");
			ExecutorService pool = Executors.newFixedThreadPool(6, r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			http = HttpServer.create(new InetSocketAddress(address, Integer.getInteger("stub.http.port", 80)), 50);
			http.createContext("/", StubServer::serve);
			http.setExecutor(pool);
			https = HttpsServer.create(new InetSocketAddress(address, Integer.getInteger("stub.https.port", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StubServer::serve);
			https.setExecutor(pool);
			http.start();
			https.start();
			System.getProperties().put(RUNNING, (Runnable) StubServer::resetData);
			System.out.println("stubs/server listening on http://" + address + ":" + http.getAddress().getPort()
					+ " and https://" + address + ":" + https.getAddress().getPort() + " (keystore " + keystore() + ")");
		} catch (Exception e) {
			throw new RuntimeException("stubs/server could not start", e);
		}
	}

	/** for a test: the requests for these paths fail with 500 until the next reset (a system property, shared across class loaders) */
	public static void fail(String... paths) {
		System.setProperty(FAIL, String.join(",", paths));
	}

	/** fresh data from the data file (also for a server started from another class loader), and no failing paths */
	public static synchronized void reset() {
		System.clearProperty(FAIL);
		Object running = System.getProperties().get(RUNNING);
		if (running instanceof Runnable) ((Runnable) running).run();
		else resetData();
	}

	static synchronized void resetData() {
		try {
			data = new Data();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- the certificate -------------------------------------------------------------------------

	static String keystore() {
		return System.getProperty("stub.keystore", "target/stub-server.p12");
	}

	/** the self-signed certificate for all the hosts of the hosts file, made by keytool when missing or older than that file */
	static SSLContext sslContext() throws Exception {
		File store = new File(keystore());
		File hosts = new File(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
		if (!store.exists() || (hosts.exists() && hosts.lastModified() > store.lastModified())) {
			StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:" + System.getProperty("stub.address", "127.0.0.1"));
			for (String host : hostNames(hosts)) san.append(",dns:").append(host);
			if (store.getParentFile() != null) store.getParentFile().mkdirs();
			File tmp = new File(store.getPath() + ".tmp");
			tmp.delete();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stubs.server.example",
					"-ext", san.toString(), "-storetype", "PKCS12", "-keystore", tmp.getPath(),
					"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
			Files.move(tmp.toPath(), store.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	static Set<String> hostNames(File hosts) throws Exception {
		Set<String> names = new LinkedHashSet<String>();
		if (!hosts.exists()) return names;
		for (String line : Files.readAllLines(hosts.toPath(), StandardCharsets.UTF_8)) {
			line = line.replaceAll("#.*", "").trim();
			String[] words = line.split("\\s+");
			for (int i = 1; i < words.length; i++) names.add(words[i].toLowerCase(Locale.ROOT));
		}
		return names;
	}

	// ---- one request -----------------------------------------------------------------------------

	static void serve(HttpExchange exchange) {
		Response response;
		try {
			Request request = parse(exchange);
			response = answer(request);
		} catch (Throwable e) {
			e.printStackTrace();
			response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		try {
			byte[] body = response.body == null ? new byte[0] : response.body;
			if (response.type != null) exchange.getResponseHeaders().set("Content-Type", response.type);
			exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/** the fields that carry the member's session or a password: refused over plain HTTP */
	static final String[] SECRETS = { "CookieMember", "password", "oldpassword", "newpassword", "weibopas" };

	static Response answer(Request request) throws Exception {
		if (request.scheme.equals("http")) {
			for (String name : SECRETS) {
				if (!request.param(name).isEmpty())
					return new Response(403, "text/plain", (name + " only over https").getBytes(StandardCharsets.UTF_8));
			}
		}
		for (String path : System.getProperty(FAIL, "").split(",")) {
			if (path.equalsIgnoreCase(request.path)) return new Response(500, "text/plain", new byte[0]);
		}
		Data current = data;
		for (Handler handler : HANDLERS) {
			Response response = handler.handle(request, current);
			if (response != null) return response;
		}
		String path = request.path.toLowerCase(Locale.ROOT);
		for (String ext : new String[] { "jpg", "jpeg", "png", "gif" }) {
			if (path.endsWith("." + ext)) return new Response(200, "image/" + (ext.equals("jpg") ? "jpeg" : ext), image(ext));
		}
		return Response.notFound();
	}

	static Request parse(HttpExchange exchange) throws Exception {
		Request request = new Request();
		request.scheme = exchange instanceof HttpsExchange ? "https" : "http";
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) host = exchange.getLocalAddress().getHostString();
		host = host.toLowerCase(Locale.ROOT);
		if (host.startsWith("[")) host = host.substring(0, host.indexOf(']') + 1);
		else if (host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
		request.host = host;
		request.path = exchange.getRequestURI().getPath();
		request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
		if (lower.startsWith("multipart/form-data")) {
			parseMultipart(body, type, request);
		} else if (body.length > 0 && (lower.isEmpty() || lower.startsWith("application/x-www-form-urlencoded"))) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), request.params);
		}
		return request;
	}

	/** name=value&... ; '+' is a space, %XX a byte, and raw bytes (chars up to 0xFF) or other chars are kept, all read as UTF-8 */
	static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			params.put(name, value);
		}
	}

	static String decode(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				bytes.write(' ');
			} else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c <= 0xFF) {
				bytes.write(c);
			} else {
				int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
				bytes.writeBytes(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
				i = end - 1;
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/** text fields into params, files into files */
	static void parseMultipart(byte[] body, String type, Request request) {
		String boundary = null;
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
		}
		if (boundary == null) return;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int from = start + delimiter.length;
			if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			int next = indexOf(body, delimiter, from);
			if (headersEnd < 0 || next < 0) break;
			String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
			int contentEnd = next - 2 >= headersEnd + 4 ? next - 2 : next; // the CRLF before the delimiter
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, contentEnd);
			String name = attribute(headers, "name");
			String filename = attribute(headers, "filename");
			if (name != null) {
				if (filename != null) request.files.put(name, content);
				else request.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	static String attribute(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---- placeholder images ----------------------------------------------------------------------

	static final Map<String, byte[]> IMAGES = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

	/** a small plain grey picture in the format the path asks for */
	static byte[] image(String ext) throws Exception {
		String format = ext.equals("jpeg") ? "jpg" : ext;
		byte[] bytes = IMAGES.get(format);
		if (bytes == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x9E9E9E));
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			bytes = out.toByteArray();
			IMAGES.put(format, bytes);
		}
		return bytes;
	}
}
