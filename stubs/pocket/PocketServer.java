// Stand-in for Pocket's web API (https://getpocket.com), the calls the app makes, on loopback:
// POST /v3/oauth/request gives a request code; GET /auth/authorize, the page a browser opens,
// authorizes that code and redirects to the redirect_uri; POST /v3/oauth/authorize trades the
// authorized code for an access token; POST /v3/get lists the saved articles. The articles are
// the files of a folder given at start, served under /articles/<file name>.
package pocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PocketServer {
	private interface Call {
		void answer(HttpExchange exchange) throws Exception;
	}

	private final HttpServer server;
	private final File articles;
	private final String username;
	/** Request codes, each with the redirect_uri it was requested with. */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Set<String> authorized = ConcurrentHashMap.newKeySet();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	/** Starts serving, on a free loopback port, the files of articles as the user's list. */
	public PocketServer(File articles, String username) throws IOException {
		this.articles = articles;
		this.username = username;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		context("/v3/oauth/request", this::request);
		context("/auth/authorize", this::authorizePage);
		context("/v3/oauth/authorize", this::authorize);
		context("/v3/get", this::get);
		context("/articles/", this::article);
		server.start();
	}

	/** The address to give the app in place of https://getpocket.com. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void context(String path, final Call call) {
		server.createContext(path, exchange -> {
			try {
				call.answer(exchange);
			} catch (Exception e) {
				error(exchange, 500, e.toString());
			}
		});
	}

	private void request(HttpExchange exchange) throws Exception {
		JSONObject in = body(exchange);
		if (in == null)
			return;
		String code = UUID.randomUUID().toString();
		codes.put(code, in.optString("redirect_uri"));
		send(exchange, new JSONObject().put("code", code));
	}

	private void authorizePage(HttpExchange exchange) throws IOException {
		String code = null, redirect = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
			if (kv[0].equals("request_token"))
				code = value;
			else if (kv[0].equals("redirect_uri"))
				redirect = value;
		}
		if (code == null || redirect == null || !redirect.equals(codes.get(code))) {
			error(exchange, 403, "Unknown request token or another redirect_uri");
			return;
		}
		// Authorizes at once, with no page for the user to approve on, unlike Pocket, which asks
		// the user first.
		authorized.add(code);
		exchange.getResponseHeaders().set("Location", redirect);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void authorize(HttpExchange exchange) throws Exception {
		JSONObject in = body(exchange);
		if (in == null)
			return;
		if (!authorized.remove(in.optString("code"))) {
			error(exchange, 403, "User rejected code");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		send(exchange, new JSONObject().put("access_token", token).put("username", username));
	}

	private void get(HttpExchange exchange) throws Exception {
		JSONObject in = body(exchange);
		if (in == null)
			return;
		if (!tokens.contains(in.optString("access_token"))) {
			error(exchange, 401, "Invalid access token");
			return;
		}
		JSONObject list = new JSONObject();
		// Options such as count, since or state are ignored and every file is listed, where Pocket
		// filters by them.
		File[] files = articles.listFiles(File::isFile);
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String id = String.valueOf(i + 1);
			list.put(id, new JSONObject().put("item_id", id)
					.put("resolved_url", url() + "/articles/" + URLEncoder.encode(files[i].getName(), "UTF-8"))
					.put("resolved_title", title(files[i]))
					.put("time_updated", String.valueOf(files[i].lastModified() / 1000)));
		}
		send(exchange, new JSONObject().put("status", 1).put("list", list));
	}

	private void article(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/articles/".length());
		File file = new File(articles, name);
		if (name.contains("/") || !file.isFile()) {
			error(exchange, 404, "Not found");
			return;
		}
		boolean html = name.endsWith(".html") || name.endsWith(".htm");
		exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "text/plain") + "; charset=UTF-8");
		reply(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	/** The page's title, or the file name where it has none. */
	private static String title(File file) throws IOException {
		Matcher m = Pattern.compile("(?si)<title>(.*?)</title>").matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		return m.find() ? m.group(1).trim() : file.getName();
	}

	/** The JSON body of a POST that names a consumer key, or null once an error is answered. */
	private static JSONObject body(HttpExchange exchange) throws Exception {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// Any non-empty consumer key passes here, while Pocket rejects keys it did not issue.
		if (!"POST".equals(exchange.getRequestMethod()) || json.optString("consumer_key").isEmpty()) {
			error(exchange, 400, "Missing consumer key");
			return null;
		}
		return json;
	}

	private static void send(HttpExchange exchange, JSONObject json) throws IOException {
		// Always JSON, whereas Pocket answers form-encoded unless the request sends X-Accept:
		// application/json.
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		reply(exchange, 200, json.toString().getBytes("UTF-8"));
	}

	/** Pocket tells what went wrong in the X-Error header. */
	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		// Only X-Error is set, while Pocket also sends a numeric X-Error-Code.
		exchange.getResponseHeaders().set("X-Error", message);
		reply(exchange, status, message.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
