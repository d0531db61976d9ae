// Stand-in for the Prilanex game server, which can't be had here. It serves HTTPS on this
// machine's port 443 for both of the SDK's hosts (the hosts file beside it points them here)
// with the self-signed key sdkhost.p12, answers the requests the SDK makes itself (routes, ready,
// prolong, document upload) and remembers what it was sent.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PrilanexServer {
	public static final String HOME_PATH = "/mobile/home";
	private static final String ROUTES = "{\"home_path\": \"" + HOME_PATH + "?game_id=:game_id&lat=:gps_latitude&lng=:gps_longitude\","
		+ " \"ready_path\": \"/mobile/matches/:match_id/ready\","
		+ " \"match_result_path\": \"/mobile/matches/:match_id/result\","
		+ " \"match_prolong_path\": \"/mobile/matches/:match_id/prolong\","
		+ " \"upload_document\": \"/mobile/documents\"}";
	private static final Pattern MATCH_PATH = Pattern.compile("/mobile/matches/([^/]+)/(ready|prolong)");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
	private static final char[] PASSWORD = "standin".toCharArray();

	/** The player has no funds and can't prolong: set only by a test's or the example's own call. */
	public volatile boolean broke;
	/** Each request as "METHOD path?query", with the Cookie header it carried (or ""). */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	public final List<String> cookies = new CopyOnWriteArrayList<>();
	/** The last upload's multipart parts, by name, and each part's filename. */
	public final Map<String, byte[]> parts = new ConcurrentHashMap<>();
	public final Map<String, String> filenames = new ConcurrentHashMap<>();
	private final HttpsServer _server;
	private int _secrets;

	public PrilanexServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/sdkhost.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		_server.createContext("/", this::handle);
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		byte[] body = exchange.getRequestBody().readAllBytes();
		requests.add(method + " " + exchange.getRequestURI());
		cookies.add(cookie == null ? "" : cookie);
		Matcher match = MATCH_PATH.matcher(path);
		if (path.equals("/mobile/routes")) {
			send(exchange, 200, ROUTES, "application/json");
		} else if (match.matches() && match.group(2).equals("ready")) {
			redirect(exchange, broke ? "prilanex://not-enough-funds" : "prilanex://play?match_id=" + match.group(1));
		} else if (match.matches() && method.equals("PUT")) {
			redirect(exchange, broke ? "prilanex://cannot-prolong-match"
				: "prilanex://play?match_id=" + match.group(1) + "&secret=s" + (++_secrets));
		} else if (path.equals("/mobile/documents") && method.equals("POST")) {
			readParts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			redirect(exchange, "https://" + exchange.getRequestHeaders().getFirst("Host") + HOME_PATH);
		} else {
			send(exchange, 200, "<html><body>Prilanex stand-in: " + path + "</body></html>", "text/html");
		}
	}

	/** Splits a multipart/form-data body at its boundary; bytes pass through ISO-8859-1 unchanged. */
	private void readParts(String contentType, byte[] body) {
		parts.clear();
		filenames.clear();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("\r\n--" + Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (end >= 0 && name.find()) {
				parts.put(name.group(1), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
				if (name.group(3) != null) {
					filenames.put(name.group(1), name.group(3));
				}
			}
		}
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "", "text/html");
	}

	private static void send(HttpExchange exchange, int status, String text, String type) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
