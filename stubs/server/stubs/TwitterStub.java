/* Part of the stand-in servers: Twitter (api.twitter.com, www.twitter.com, twitter.com) with OAuth 1.0a sign-in
 * and posting, bit.ly (api.bit.ly), and the content API's Twitter feeds (/twitterMasterList, /twitter). */
package stubs;

import static stubs.StubServer.list;
import static stubs.StubServer.map;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TwitterStub {
	private static final String CONSUMER_KEY = "nextconsumerkey";

	private final Map<String, Object> data;
	private final List<Object> statuses;
	private final Map<String, String> requestTokens = new HashMap<String, String>(); // token -> callback
	private final Map<String, String> verifiers = new HashMap<String, String>(); // token -> verifier
	private final Map<String, String> accessTokens = new HashMap<String, String>(); // token -> screen name
	private final Map<String, String> shortLinks = new LinkedHashMap<String, String>(); // long -> short
	private int counter = 0;

	TwitterStub() throws IOException {
		data = map(Json.parse(StubServer.read("twitter.json")));
		statuses = list(data.get("statuses"));
	}

	/** The content API's Twitter feeds. */
	synchronized StubServer.Reply content(String path) {
		if (path.equals("/twitterMasterList")) {
			Map<String, Object> master = map(data.get("master"));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("master_list", master.get("list"));
			reply.put("master_username", master.get("username"));
			return StubServer.Reply.json(reply);
		}
		if (path.equals("/twitter")) {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			for (String kind : new String[] {"people", "lists"}) {
				List<Object> sections = new ArrayList<Object>();
				for (Object o : list(data.get(kind))) {
					List<Object> items = new ArrayList<Object>();
					for (Object entry : list(map(o).get("items"))) {
						Map<String, Object> item = new LinkedHashMap<String, Object>();
						if (entry instanceof String) {
							item.put("uuid", "person-" + entry);
							item.put("username", entry);
						} else {
							item.put("uuid", "list-" + map(entry).get("list_id"));
							item.putAll(map(entry));
						}
						item.put("type", kind);
						items.add(item);
					}
					Map<String, Object> section = new LinkedHashMap<String, Object>();
					section.put("name", map(o).get("name"));
					section.put("items", items);
					sections.add(section);
				}
				reply.put(kind, sections);
			}
			return StubServer.Reply.json(reply);
		}
		if (path.startsWith("/twitter/callback")) {
			return StubServer.Reply.text(200, "text/html", "<html><body>Signed in.</body></html>");
		}
		return null;
	}

	synchronized StubServer.Reply handle(String host, String method, String path, Map<String, String> params, String authorization) throws IOException {
		Matcher m;
		if (host.equals("api.bit.ly") && path.equals("/v3/shorten")) {
			return shorten(params);
		}
		if (!host.endsWith("twitter.com")) return null;
		Map<String, String> oauth = oauthParameters(authorization);
		if (path.equals("/oauth/request_token")) {
			// Only the consumer key is checked here, as at the later OAuth steps; the
			// oauth_signature, timestamp and nonce are never verified, whereas Twitter rejects a
			// request whose signature does not match.
			if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) return unauthorized();
			String token = "request" + (++counter);
			requestTokens.put(token, oauth.get("oauth_callback"));
			return StubServer.Reply.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token + "secret&oauth_callback_confirmed=true");
		}
		if (path.equals("/oauth/authorize")) {
			// the stand-in's user approves at once: back to the app's callback with a verifier
			String token = params.get("oauth_token");
			if (!requestTokens.containsKey(token)) return unauthorized();
			String verifier = "verifier" + (++counter);
			verifiers.put(token, verifier);
			String callback = requestTokens.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
			return new StubServer.Reply(302, "text/html", new byte[0], callback);
		}
		if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			if (token == null || !verifiers.containsKey(token) || !verifiers.get(token).equals(oauth.get("oauth_verifier"))) return unauthorized();
			verifiers.remove(token);
			requestTokens.remove(token);
			String access = "access" + (++counter);
			accessTokens.put(access, (String) data.get("account"));
			return StubServer.Reply.text(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + access + "secret&screen_name=" + data.get("account"));
		}
		if (path.equals("/statuses/update.xml") && method.equals("POST")) {
			String user = accessTokens.get(oauth.get("oauth_token"));
			if (user == null || !CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) return unauthorized();
			Map<String, Object> status = new LinkedHashMap<String, Object>();
			status.put("id", String.valueOf(2000 + (++counter)));
			status.put("user", user);
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			status.put("created_at", format.format(new Date()));
			status.put("text", params.get("status"));
			// Any text is accepted, even a missing one or one longer than 140 characters, and a
			// repeat of an earlier status is stored again; Twitter refused over-long and duplicate
			// statuses.
			statuses.add(0, status);
			return StubServer.Reply.text(200, "text/xml", "<status><id>" + status.get("id") + "</id><text>" + xml((String) status.get("text")) + "</text></status>");
		}
		if ((m = Pattern.compile("/1/([^/]+)/lists/([^/]+)/statuses\\.json").matcher(path)).matches()) {
			Object members = map(data.get("list_members")).get(m.group(1).trim() + "/" + m.group(2));
			// An unknown list is answered with status 200 and an error body, where Twitter answers
			// with a 404 status.
			if (members == null) return StubServer.Reply.json(error("Not found"));
			return StubServer.Reply.json(timeline(list(members)));
		}
		if ((m = Pattern.compile("/statuses/user_timeline/([^/]+)\\.json").matcher(path)).matches()) {
			if (user(m.group(1)) == null) return StubServer.Reply.json(error("Not found"));
			List<Object> one = new ArrayList<Object>();
			one.add(m.group(1));
			return StubServer.Reply.json(timeline(one));
		}
		if ((m = Pattern.compile("/users/show/([^/]+)\\.json").matcher(path)).matches()) {
			Map<String, Object> user = user(m.group(1));
			return user == null ? StubServer.Reply.json(error("Not found")) : StubServer.Reply.json(profile(user));
		}
		return null;
	}

	private static StubServer.Reply unauthorized() {
		return StubServer.Reply.text(401, "text/plain", "Unauthorized");
	}

	private static Map<String, Object> error(String message) {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("error", message);
		return error;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The parameters of an "Authorization: OAuth k="v", ..." header. */
	private static Map<String, String> oauthParameters(String header) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (header == null) return params;
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		return params;
	}

	private Map<String, Object> user(String screenName) {
		for (Object o : list(data.get("users"))) {
			if (map(o).get("screen_name").equals(screenName.trim())) return map(o);
		}
		return null;
	}

	private static Map<String, Object> profile(Map<String, Object> user) {
		Map<String, Object> profile = new LinkedHashMap<String, Object>(user);
		profile.put("profile_image_url", StubServer.url("images", "avatar-" + user.get("screen_name") + "-thumb.png"));
		return profile;
	}

	/** The statuses of the given users, newest first. */
	private List<Object> timeline(List<Object> users) {
		List<Object> tweets = new ArrayList<Object>();
		for (Object o : statuses) {
			Map<String, Object> status = map(o);
			if (!users.contains(status.get("user"))) continue;
			Map<String, Object> tweet = new LinkedHashMap<String, Object>();
			tweet.put("created_at", status.get("created_at"));
			tweet.put("text", status.get("text"));
			tweet.put("id", status.get("id"));
			tweet.put("user", profile(user((String) status.get("user"))));
			tweets.add(tweet);
		}
		return tweets;
	}

	private StubServer.Reply shorten(Map<String, String> params) {
		String longUrl = params.get("longUrl");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (longUrl == null || params.get("login") == null || params.get("apiKey") == null) {
			reply.put("status_code", 500);
			reply.put("status_txt", "MISSING_ARG");
			return StubServer.Reply.json(reply);
		}
		// Any login and apiKey are accepted as long as both are present, unlike bit.ly, which
		// rejects invalid credentials. The short links here are numbered in order of first
		// request.
		if (!shortLinks.containsKey(longUrl)) shortLinks.put(longUrl, "http://bit.ly/n" + Integer.toString(shortLinks.size() + 1, 36));
		Map<String, Object> link = new LinkedHashMap<String, Object>();
		link.put("url", shortLinks.get(longUrl));
		link.put("long_url", longUrl);
		reply.put("status_code", 200);
		reply.put("status_txt", "OK");
		reply.put("data", link);
		return StubServer.Reply.json(reply);
	}
}
