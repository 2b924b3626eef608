/* Stand-in for the servers the app talks to: its content API (next.cyvarix.com), Twitter and bit.ly.
 * One server on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, stubs/tls) routes on the Host header;
 * stubs/hosts points the app's host names here. It serves what stubs/data holds. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {
	static final String DOMAIN = "next.cyvarix.com";
	static final String DATA = "stubs/data/";
	static final long LATENCY_MS = 50;

	private final Map<String, Object> content;
	private final TwitterStub twitter;

	private StubServer() throws IOException {
		content = map(Json.parse(read("content.json")));
		twitter = new TwitterStub();
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (System.getProperty("stubs.started") != null) return;
		try {
			StubServer handler = new StubServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/", handler);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			https.createContext("/", handler);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			System.setProperty("stubs.started", "true");
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the stand-in servers", e);
		}
	}

	private static SSLContext tls() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/tls/stubs.p12")) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Makes every host unreachable (connections close unanswered) or reachable again, for the whole JVM. */
	public static void setOffline(boolean offline) {
		if (offline) System.setProperty("stubs.offline", "true");
		else System.clearProperty("stubs.offline");
	}

	static String read(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(DATA + name)), StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	static Map<String, String> query(HttpExchange ex, String body) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String part : new String[] {ex.getRequestURI().getRawQuery(), body}) {
			if (part == null) continue;
			for (String pair : part.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	/** A reply: status, content type and body. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final String location;

		Reply(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}

		static Reply json(Object value) {
			return text(200, "application/json; charset=utf-8", Json.write(value));
		}

		static Reply text(int status, String type, String body) {
			return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8), null);
		}

		static Reply notFound() {
			return text(404, "text/plain", "not found");
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			// Answer no sooner than a network would: the screens queue their own UI work before their requests return.
			Thread.sleep(LATENCY_MS);
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			String body = new String(readAll(ex), StandardCharsets.UTF_8);
			if (System.getProperty("stubs.offline") != null) {
				// no network: the connection closes without an answer
				ex.close();
				return;
			} else if (host.equals(DOMAIN)) {
				reply = content(path, query(ex, null));
			} else {
				reply = twitter.handle(host, ex.getRequestMethod(), path, query(ex, body), ex.getRequestHeaders().getFirst("Authorization"));
			}
			if (reply == null) reply = Reply.notFound();
		} catch (Exception e) {
			reply = Reply.text(500, "text/plain", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	// ---- content API ----

	private Reply content(String path, Map<String, String> params) throws IOException {
		String[] p = path.substring(1).split("/");
		if (path.equals("/sections")) {
			List<Object> sections = new ArrayList<Object>();
			for (Object o : list(content.get("sections"))) {
				Map<String, Object> s = map(o);
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("uuid", s.get("uuid"));
				item.put("name", s.get("name"));
				item.put("has_galleries", !list(s.get("galleries")).isEmpty());
				sections.add(item);
			}
			return Reply.json(sections);
		}
		if (p.length == 3 && p[0].equals("section")) {
			Map<String, Object> section = find("sections", p[1]);
			if (section == null) return null;
			if (p[2].equals("articles")) return Reply.json(expand(section.get("articles")));
			if (p[2].equals("photogalleries")) return Reply.json(galleries(section.get("galleries")));
			return null;
		}
		if (p.length == 3 && p[0].equals("article") && p[2].equals("photos")) {
			Map<String, Object> article = find("articles", p[1]);
			return article == null ? null : Reply.json(photos(article.get("photos")));
		}
		if (p.length == 2 && p[0].equals("blog")) {
			Map<String, Object> blog = find("blogs", p[1]);
			return blog == null ? null : Reply.json(expand(blog.get("posts")));
		}
		if (path.equals("/search/articles")) {
			List<Object> all = new ArrayList<Object>();
			for (String kind : new String[] {"articles", "posts"}) {
				for (Object o : list(content.get(kind))) all.add(map(o).get("uuid"));
			}
			return Reply.json(matching(expand(all), params.get("term"), "body"));
		}
		if (path.equals("/search/photos")) {
			List<Object> all = new ArrayList<Object>();
			for (Object o : list(content.get("photos"))) all.add(map(o).get("uuid"));
			return Reply.json(matching(photos(all), params.get("term"), "credit"));
		}
		if (path.matches("/weather/(current|hourly|forecast)\\.xml")) {
			return Reply.text(200, "text/xml; charset=utf-8", read(path.substring(1)));
		}
		if (path.matches("/weather/icons/(large|small)/\\d\\d\\.png")) {
			int side = path.contains("large") ? 96 : 40;
			return image(path, side, side);
		}
		if (path.startsWith("/images/") && path.endsWith(".png")) {
			boolean thumb = path.contains("-thumb");
			return image(path.substring(8, path.length() - 4), thumb ? 90 : 480, thumb ? 90 : 320);
		}
		return twitter.content(path);
	}

	Map<String, Object> find(String kind, String uuid) {
		for (Object o : list(content.get(kind))) {
			if (map(o).get("uuid").equals(uuid)) return map(o);
		}
		return null;
	}

	static String url(String kind, Object uuid) {
		return "http://" + DOMAIN + "/" + kind + "/" + uuid;
	}

	/** Articles and blog posts as the feeds carry them. */
	private List<Object> expand(Object uuids) {
		List<Object> items = new ArrayList<Object>();
		for (Object uuid : list(uuids)) {
			Map<String, Object> a = find("articles", (String) uuid);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			if (a != null) {
				copy(a, item, "uuid", "title", "body", "brief", "credit", "created_on");
				item.put("url", url("article", uuid));
				item.put("type", "article");
				item.put("last_modified", a.get("created_on"));
				item.put("pub_date", a.get("created_on"));
				item.put("thumbnail", url("images", uuid + "-thumb.png"));
				item.put("thumbnail_width", 90);
				item.put("thumbnail_height", 90);
				item.put("lead_thumbnail", Boolean.TRUE.equals(a.get("lead")) ? url("images", uuid + "-lead.png") : "");
				item.put("lead_thumbnail_width", 480);
				item.put("lead_thumbnail_height", 320);
				item.put("num_photos", list(a.get("photos")).size());
			} else {
				Map<String, Object> post = find("posts", (String) uuid);
				copy(post, item, "uuid", "title", "body", "brief", "credit", "created_on");
				item.put("url", url("post", uuid));
				item.put("type", "blogpost");
				for (Object o : list(content.get("blogs"))) {
					Map<String, Object> blog = map(o);
					if (!list(blog.get("posts")).contains(uuid)) continue;
					Map<String, Object> b = new LinkedHashMap<String, Object>();
					copy(blog, b, "uuid", "name", "tagline");
					b.put("url", url("blog", blog.get("uuid")));
					b.put("type", "blog");
					item.put("blog", b);
				}
			}
			items.add(item);
		}
		return items;
	}

	private List<Object> photos(Object uuids) {
		List<Object> items = new ArrayList<Object>();
		for (Object uuid : list(uuids)) {
			Map<String, Object> photo = find("photos", (String) uuid);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			copy(photo, item, "uuid", "title", "brief", "credit");
			item.put("slug", uuid);
			item.put("body", photo.get("brief"));
			item.put("url", url("photo", uuid));
			item.put("created_on", "2011-03-14 09:00:00-0500");
			item.put("type", "photo");
			item.put("thumbnail", url("images", uuid + "-thumb.png"));
			item.put("pub_date", "2011-03-14 09:00:00-0500");
			item.put("file_url", url("images", uuid + ".png"));
			items.add(item);
		}
		return items;
	}

	private List<Object> galleries(Object uuids) {
		List<Object> items = new ArrayList<Object>();
		for (Object uuid : list(uuids)) {
			Map<String, Object> g = find("galleries", (String) uuid);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			copy(g, item, "uuid", "title", "brief", "credit", "created_on");
			item.put("slug", uuid);
			item.put("body", g.get("brief"));
			item.put("url", url("gallery", uuid));
			item.put("type", "gallery");
			item.put("thumbnail_width", 90);
			item.put("thumbnail_height", 90);
			item.put("thumbnail", url("images", uuid + "-thumb.png"));
			item.put("pub_date", g.get("created_on"));
			item.put("photos", photos(g.get("photos")));
			items.add(item);
		}
		return items;
	}

	private static void copy(Map<String, Object> from, Map<String, Object> to, String... keys) {
		for (String key : keys) to.put(key, from.get(key));
	}

	/** The items whose title, brief and body (or credit) hold every word of the term. */
	private static List<Object> matching(List<Object> items, String term, String field) {
		List<Object> found = new ArrayList<Object>();
		String[] words = term == null ? new String[0] : term.replace("\\\"", " ").replace("\"", " ").toLowerCase().split("\\s+");
		for (Object o : items) {
			Map<String, Object> item = map(o);
			String text = (item.get("title") + " " + item.get("brief") + " " + item.get(field)).toLowerCase();
			boolean all = words.length > 0;
			for (String word : words) {
				if (!word.isEmpty() && !text.contains(word)) all = false;
			}
			if (all) found.add(item);
		}
		return found;
	}

	/** A plain picture, its colour taken from its name. */
	static Reply image(String name, int width, int height) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x404040 | (name.hashCode() & 0xbfbfbf)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray(), null);
	}
}
