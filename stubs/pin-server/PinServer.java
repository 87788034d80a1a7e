/*
 * Stand-in for the PIN server that pairs a manager with an end user's computer, which cannot be
 * had. JDK only; run with `java stubs/pin-server/PinServer.java <port>`, or start(port) in-process.
 * Registrations live in memory. Plain HTTP GET with query parameters; answers are JSON, 404 = not found:
 *   /generate                                   a fresh 5-digit PIN: {"PIN":"01234"}
 *   /register?pin=&name=&address=&secure=0|1&hash=&version=
 *                                               the end user's client registers itself under a generated PIN
 *   /resolve?pin=[&wait=seconds]                the registered client: {"PIN","Name","Address","Secure","Hash","Version"};
 *                                               wait (at most 60 s) holds the answer until the PIN is registered
 */
package pinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class PinServer implements Closeable {
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	// PIN -> registered client as JSON; null while generated but not yet registered
	private final Map<String, String> pins = new HashMap<>();

	private PinServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "PinServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public static PinServer start(int port) throws IOException {
		return new PinServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PinServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("PIN server on port " + s.getPort());
	}

	private void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null)
			for (String p : query.split("&"))
				if (!p.isEmpty())
					q.put(URLDecoder.decode(p.replaceAll("=.*", ""), StandardCharsets.UTF_8),
							p.contains("=") ? URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8) : "");
		String pin = q.getOrDefault("pin", "");
		String body = null;
		synchronized (pins) {
			switch (x.getRequestURI().getPath()) {
			case "/generate":
				if (pins.size() < 100000) {
					do
						pin = String.format("%05d", random.nextInt(100000));
					while (pins.containsKey(pin));
					pins.put(pin, null);
					body = "{\"PIN\":" + str(pin) + "}";
				}
				break;
			case "/register":
				if (pins.containsKey(pin)) {
					body = "{\"PIN\":" + str(pin) + ",\"Name\":" + str(q.getOrDefault("name", "")) + ",\"Address\":" + str(q.getOrDefault("address", ""))
							+ ",\"Secure\":" + ("1".equals(q.get("secure")) || "true".equals(q.get("secure"))) + ",\"Hash\":" + str(q.getOrDefault("hash", ""))
							+ ",\"Version\":" + str(q.getOrDefault("version", "")) + "}";
					pins.put(pin, body);
					pins.notifyAll();
				}
				break;
			case "/resolve":
				long end = System.currentTimeMillis() + Math.min(60, Math.max(0, Integer.parseInt(q.getOrDefault("wait", "0")))) * 1000L;
				try {
					while ((body = pins.get(pin)) == null && System.currentTimeMillis() < end)
						pins.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				break;
			}
		}
		byte[] b = (body == null ? "{\"Error\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(body == null ? 404 : 200, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	private static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
