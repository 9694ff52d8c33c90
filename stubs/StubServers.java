/*
 * Stand-in for the app's two servers, which can't be had here: the data server (data.version,
 * data.xml.gz from stubs/data.xml) and the ratings server (taxi.jsp, feedback.jsp), kept in memory.
 * Both listen on 127.0.0.1:80; stubs/hosts points their host names here.
 * Run alone from the project's root: java stubs/StubServers.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class StubServers {

	private static final String DATA_FILE = "stubs/data.xml";

	/** service id -> user id -> that user's rating */
	private final Map<String, Map<String, Integer>> ratings = new HashMap<>();
	/** service id -> comment records: author`rating`created`comment */
	private final Map<String, List<String>> comments = new HashMap<>();
	/** feedback received: subject, contact and message a line each */
	public final List<String> feedback = new ArrayList<>();

	private HttpServer server;
	private byte[] data;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stub servers listening on 127.0.0.1:80");
	}

	public static StubServers start() throws IOException {
		StubServers stubs = new StubServers();
		stubs.data = Files.readAllBytes(Paths.get(DATA_FILE));
		stubs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		stubs.server.createContext("/android/taxi/", stubs::handle);
		stubs.server.start();
		return stubs;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] answer;
		if (path.endsWith("/data.version")) {
			Matcher m = Pattern.compile("<data version=\"([^\"]*)\"").matcher(new String(data, StandardCharsets.UTF_8));
			answer = (m.find() ? m.group(1) + "\n" : "").getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/data.xml.gz")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(data);
			}
			answer = bos.toByteArray();
		} else if (path.endsWith("/taxi.jsp")) {
			answer = ratingsServer(query).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/feedback.jsp")) {
			String text = query.get("subject") + "\n" + query.get("contact") + "\n" + query.get("message");
			feedback.add(text);
			System.out.println("Feedback received:\n" + text);
			answer = "OK".getBytes(StandardCharsets.UTF_8);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(answer);
		}
	}

	private String ratingsServer(Map<String, String> query) {
		String action = String.valueOf(query.get("action"));
		String serviceId = query.get("service_id");
		switch (action) {
		case "save_rating":
			ratings.computeIfAbsent(serviceId, k -> new HashMap<>()).put(query.get("auid"), Integer.parseInt(query.get("rating")));
			return "OK";
		case "get_ratings":
			StringBuilder sb = new StringBuilder();
			for (String id : serviceId.split(",")) {
				Map<String, Integer> byUser = ratings.get(id);
				if (byUser != null)
					sb.append(id).append('=').append(byUser.values().stream().mapToInt(Integer::intValue).average().getAsDouble()).append('\n');
			}
			return sb.toString();
		case "add_comment":
			comments.computeIfAbsent(serviceId, k -> new ArrayList<>()).add(query.get("author") + "`" + query.get("rating") + "`"
					+ System.currentTimeMillis() + "`" + query.get("comment"));
			return "OK";
		case "get_comments":
			return String.join("~", comments.getOrDefault(serviceId, new ArrayList<>()));
		default:
			return "unknown action " + action;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}
}
