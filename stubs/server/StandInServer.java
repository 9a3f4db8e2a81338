// Stand-in for the app's backend (the portal's mobility endpoints and the country list), which
// can't be had here. A plain JDK HTTP server that holds its data in memory and changes it as the
// app works: accounts with cookie sessions, settings, passwords, notifications, the catalog and
// its documents, a two-step SQL report, places, posted data and uploads. It also answers the
// directions requests of the map (a straight route between the two points), as the real
// directions service would, so the route job runs without Google.
//
// Run: java stubs/server/StandInServer.java [port]        (default port 8089)
// The app reaches it through the settings cmap.countries.url and cmap.directions.url (see README).
// Accounts: demo / demo1234 (tag SALES, all rights), alice / alice1234 (no tag, no right),
// bob / bob12345 (a first password set by the administrator: posts are refused until he changes it),
// carol / carol1234 (no tag, no right; her notifications come from tests, POST admin/notify/carol).
// Sessions expire after -Dstandin.sessionMinutes (default 20).
// Tests change its configuration, licenses and messages with POST /cmap/admin/... (see admin()).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInServer {

	static final String ENV = "/cmap/";
	static final String COOKIE = "CMAPSESSION";
	static final long SESSION_MS = Long.getLong("standin.sessionMinutes", 20) * 60_000L;

	static class User {
		final String uid, login, fullName;
		String password;
		final Set<String> rights = new LinkedHashSet<>();
		final Map<String, String> tags = new LinkedHashMap<>();
		final Map<String, String> settings = new LinkedHashMap<>();
		final List<String[]> notifications = new ArrayList<>(); // {title, text, documentSuffix, read}
		String pushToken = "";
		String firstPassword; // set by the administrator, to be changed before the account may post

		User(String uid, String login, String password, String fullName) {
			this.uid = uid;
			this.login = login;
			this.password = password;
			this.fullName = fullName;
			settings.put("Language", "EN");
			settings.put("DataLanguage", "en-gb");
			settings.put("Currency", "EUR");
			settings.put("DateFormat", "dd/MM/yyyy");
			settings.put("DistanceUnit", "km");
			settings.put("VolumeUnit", "L");
			settings.put("DecimalSeparator", ",");
			settings.put("GroupingSeparator", ".");
			settings.put("DataSeparator", ";");
			settings.put("MobilityStartMode", ""); // home, launcher or index; empty: the configuration's StartMode
		}

		int unread() {
			int n = 0;
			for (String[] notification : notifications)
				if (notification[3] == null) n++;
			return n;
		}
	}

	static class Session {
		final String id;
		final User user;
		long lastSeen = System.currentTimeMillis();
		int reportStep;
		final Map<Integer, String> criteria = new LinkedHashMap<>();

		Session(String id, User user) {
			this.id = id;
			this.user = user;
		}
	}

	/** A catalog entry: section is content, home, launcher, fastbar or a category title. */
	static class Doc {
		final String section, suffix, title, type, icon, tagRule; // tagRule: the tag the item is visible to, or "authenticate"
		final int order;
		String itemCache; // offline mode (itemCache 1 to 6) or null

		Doc offline(String mode) {
			itemCache = mode;
			return this;
		}

		Doc(String section, String suffix, String title, String type, String icon, int order, String tagRule) {
			this.section = section;
			this.suffix = suffix;
			this.title = title;
			this.type = type;
			this.icon = icon;
			this.order = order;
			this.tagRule = tagRule;
		}
	}

	/** A point of interest: id, label, category id, latitude, longitude, address, phone, e-mail, site, image id. */
	static class Place {
		final String id, label, category, address, phone, email, site, imageId;
		final double lat, lng;

		Place(String id, String label, String category, double lat, double lng, String address, String phone,
				String email, String site, String imageId) {
			this.id = id;
			this.label = label;
			this.category = category;
			this.lat = lat;
			this.lng = lng;
			this.address = address;
			this.phone = phone;
			this.email = email;
			this.site = site;
			this.imageId = imageId;
		}
	}

	final Map<String, String> config = new LinkedHashMap<>();
	final Map<String, String> licenses = new LinkedHashMap<>(); // license label -> country code
	final Map<String, Map<String, String>> messages = new LinkedHashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final List<Doc> catalog = new ArrayList<>();
	final Map<String, String> pages = new LinkedHashMap<>();
	final List<String[]> categories = new ArrayList<>(); // {id, label, parent, isTag}
	final List<Place> places = new ArrayList<>();
	final List<String[]> salesRows = new ArrayList<>(); // {region, year, amount}
	final List<String> submissions = Collections.synchronizedList(new ArrayList<>());
	final SecureRandom random = new SecureRandom();

	StandInServer() {
		String[][] cfg = {
				{"AuthenticationMode", "private"}, {"AuthenticationType", "classic"},
				{"StartMode", "launcher"}, {"DefaultLanguage", "EN"},
				{"FormTokenName", "FormToken"}, {"FormTokenValue", "f0rmt0k3n"},
				{"PublishKey", "1"}, {"ResetKey", "1"}, {"Version", "1.0"},
				{"LogoutUrl", "MobilityLogout.asp"}, {"MobilityProviderUrl", "MobilityProvider.asp"},
				{"ActivateSideMenu", "true"}, {"FastBarActivated", "true"}, {"IndexActivated", "true"},
				{"CustomizationActivated", "true"}, {"NotificationHidden", "false"},
				{"HeaderBackgroundColor", "#1F4E79"}, {"HeaderFontColor", "#FFFFFF"},
				{"BackgroundColor", "#FFFFFF"}, {"FontColor", "#202020"},
				{"ButtonBackgroundColor", "#1F4E79"}, {"ButtonFontColor", "#FFFFFF"},
				{"ButtonBackgroundColorClicked", "#F5821E"}, {"ButtonFontColorClicked", "#000000"},
				{"GeolocationCurrentLocationDefaultLatitude", "43.7384"},
				{"GeolocationCurrentLocationDefaultLongitude", "7.4246"},
				{"GeolocationDistanceMinimumValue", "1"}, {"GeolocationDistanceMaximumValue", "50"}};
		for (String[] kv : cfg) config.put(kv[0], kv[1]);
		licenses.put("France", "FR");
		licenses.put("Monaco", "MC");

		messages.put("EN", messageMap(EN_MESSAGES));
		messages.put("FR", messageMap(FR_MESSAGES));

		User demo = new User("42", "demo", "demo1234", "Demo User");
		demo.rights.add("CMAP_DisplaySofwareVersion_Access");
		demo.rights.add("CMAP_ResetEnvironment_Access");
		demo.tags.put("SALES", "True");
		demo.notifications.add(new String[] {"Welcome", "Your account is ready.", "docs_mobility/welcome", null});
		demo.notifications.add(new String[] {"New report", "The sales report was updated.", "docs_mobility/sales", null});
		users.put(demo.login, demo);
		User alice = new User("43", "alice", "alice1234", "Alice Martin");
		alice.notifications.add(new String[] {"Welcome", "Your account is ready.", "docs_mobility/welcome", null});
		users.put(alice.login, alice);
		User bob = new User("44", "bob", "bob12345", "Bob Durand");
		bob.firstPassword = bob.password;
		users.put(bob.login, bob);
		users.put("carol", new User("45", "carol", "carol1234", "Carol Petit"));
		User guest = new User("0", "anonymous", "anonymous", "Guest");
		users.put(guest.login, guest);

		catalog.add(new Doc("content", "docs_mobility", "Documents", "list", null, 1, null));
		catalog.add(new Doc("content", "docs_mobility/welcome", "Welcome", "text/html", null, 1, null));
		catalog.add(new Doc("content", "docs_mobility/sales", "Sales report", "SQLv", null, 2, "SALES"));
		catalog.add(new Doc("content", "docs_mobility/manual", "Manual", "application/pdf", null, 3, null).offline("1"));
		catalog.add(new Doc("content", "docs_mobility/intro", "Introduction video", "video/mp4", null, 4, null));
		catalog.add(new Doc("content", "docs_mobility/brochure", "Brochure", "FlipView", null, 5, null));
		catalog.add(new Doc("content", "docs_mobility/brochure/page1", "Brochure page 1", "text/html", null, 1, null));
		catalog.add(new Doc("content", "docs_mobility/brochure/page2", "Brochure page 2", "text/html", null, 2, null));
		catalog.add(new Doc("content", "docs_mobility/contract", "Contract", "text/html", null, 6, "authenticate"));
		catalog.add(new Doc("content", "gallery_mobility", "Gallery", "list", null, 2, null));
		catalog.add(new Doc("content", "gallery_mobility/harbour", "Harbour", "image/png", null, 1, null));
		catalog.add(new Doc("content", "gallery_mobility/square", "Square", "image/png", null, 2, null));
		catalog.add(new Doc("content", "stores_mobility", "Stores", "MapDataController", null, 3, null));
		catalog.add(new Doc("home", "home", "Home", "dashboard", null, 1, null));
		catalog.add(new Doc("launcher", "docs_mobility/welcome", "Welcome", null, "img/welcome.png", 1, null));
		catalog.add(new Doc("launcher", "docs_mobility", "Documents", null, "img/documents.png", 2, null));
		catalog.add(new Doc("launcher", "gallery_mobility", "Gallery", null, "img/gallery.png", 3, null));
		catalog.add(new Doc("launcher", "docs_mobility/sales", "Sales", null, "img/sales.png", 4, "SALES"));
		catalog.add(new Doc("launcher", "stores_mobility", "Stores", null, "img/stores.png", 5, null));
		catalog.add(new Doc("fastbar", "docs_mobility/welcome", "Welcome", null, "img/welcome.png", 1, null));
		catalog.add(new Doc("fastbar", "docs_mobility/manual", "Manual", null, "img/documents.png", 2, null));
		catalog.add(new Doc("Main", "docs_mobility/welcome", "Welcome", null, null, 1, null));
		catalog.add(new Doc("Main", "docs_mobility/manual", "Manual", null, null, 2, null));
		catalog.add(new Doc("Main", "gallery_mobility", "Gallery", null, null, 3, null));

		pages.put("home", "<h1>Home</h1><p>Good day, %USER%.</p><p><a href=\"dcview.asp?documentid=docs_mobility/welcome\">Welcome</a></p>");
		pages.put("docs_mobility/welcome", "<h1>Welcome</h1><p>This portal serves %USER%.</p>"
				+ "<p><a href=\"cmd:postdata{&quot;url&quot;:&quot;PostData.asp&quot;,&quot;querystring&quot;:&quot;visit=welcome&quot;}\">Record a visit</a></p>"
				+ "<p><a href=\"cmd:launchCatalogItem{&quot;url&quot;:&quot;docs_mobility/manual&quot;}\">Open the manual</a></p>"
				+ "<p><a href=\"cmd:getCameraMedia{&quot;url&quot;:&quot;Upload.asp&quot;,&quot;max&quot;:2,&quot;defaultView&quot;:0}\">Send a photo</a></p>"
				+ "<p><a href=\"cmd:logoff\">Sign out</a></p>");
		pages.put("docs_mobility/brochure/page1", "<h1>Brochure</h1><p>Page one of the brochure.</p>");
		pages.put("docs_mobility/brochure/page2", "<h1>Brochure</h1><p>Page two of the brochure.</p>");
		pages.put("docs_mobility/contract", "<h1>Contract</h1><p>The contract of %USER%.</p>");

		categories.add(new String[] {"1", "Shops", "0", "false"});
		categories.add(new String[] {"2", "Food", "1", "false"});
		categories.add(new String[] {"3", "Offices", "0", "false"});
		places.add(new Place("p1", "Main store", "1", 43.7384, 7.4246, "1 Harbour Street", "+377 9000 0001", "store@example.org", "http://127.0.0.1/", "1"));
		places.add(new Place("p2", "Bakery", "2", 43.7312, 7.4198, "5 Market Square", "+377 9000 0002", "", "", "0"));
		places.add(new Place("p3", "Head office", "3", 43.7401, 7.4270, "10 Port Road", "+377 9000 0003", "office@example.org", "", "2"));
		places.add(new Place("p4", "Nice shop", "1", 43.7031, 7.2661, "20 Promenade", "+33 4 00 00 00 04", "", "", "0"));

		String[] regions = {"North", "South", "East"};
		for (int year = 2024; year <= 2026; year++)
			for (int r = 0; r < regions.length; r++)
				salesRows.add(new String[] {regions[r], String.valueOf(year), String.valueOf(1000 + 250 * r + 100 * (year - 2024))});
	}

	static Map<String, String> messageMap(String[] pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	// ── HTTP plumbing ──────────────────────────────────────────────

	static class Reply {
		int status = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<>();

		static Reply text(String type, String text) {
			Reply r = new Reply();
			r.type = type;
			r.body = text.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply xml(String text) {
			return text("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + text);
		}

		static Reply html(String title, String body) {
			return text("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
					+ "</title></head><body>" + body + "</body></html>");
		}

		static Reply redirect(String location) {
			Reply r = new Reply();
			r.status = 302;
			r.headers.put("Location", location);
			return r;
		}
	}

	static class Request {
		String method, path, base;
		final Map<String, String> query = new LinkedHashMap<>();
		final Map<String, String> form = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		String body = "", rawQuery = "";
		String cookieSession;

		String param(String name) {
			for (Map<String, String> m : Arrays.asList(form, query))
				for (Map.Entry<String, String> e : m.entrySet())
					if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
			return null;
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = route(read(exchange));
		} catch (Exception e) {
			e.printStackTrace();
			reply = error("500", "StandInServer", "Internal error: " + e);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status + " " + reply.body.length + "b");
		for (Map.Entry<String, String> h : reply.headers.entrySet())
			exchange.getResponseHeaders().add(h.getKey(), h.getValue());
		if (reply.body.length > 0) exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(reply.body);
		}
		exchange.close();
	}

	Request read(HttpExchange exchange) throws IOException {
		Request req = new Request();
		req.method = exchange.getRequestMethod();
		req.path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		req.base = "http://" + (host != null ? host : "127.0.0.1") + ENV;
		req.rawQuery = String.valueOf(exchange.getRequestURI().getRawQuery());
		parsePairs(exchange.getRequestURI().getRawQuery(), req.query);
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			Matcher m = Pattern.compile(COOKIE + "=([^;\\s]+)").matcher(cookies);
			while (m.find()) req.cookieSession = m.group(1);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
		}
		byte[] raw = buffer.toByteArray();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("multipart/form-data")) {
			parseMultipart(raw, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""), req);
		} else {
			req.body = new String(raw, StandardCharsets.UTF_8);
			if (contentType.startsWith("application/x-www-form-urlencoded")) parsePairs(req.body, req.form);
		}
		return req;
	}

	static void parsePairs(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static void parseMultipart(byte[] raw, String boundary, Request req) {
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) continue;
			if (head.contains("filename=")) req.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			else req.form.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	// ── Routing ────────────────────────────────────────────────────

	Reply route(Request req) {
		String path = req.path;
		if (path.endsWith("/GlobalAppCountries.prod.xml")) return countries(req);
		if (path.startsWith(ENV + "admin/") && "POST".equals(req.method)) return admin(req, path.substring(ENV.length() + 6));
		if (path.equals("/maps/api/directions/json")) return directions(req);
		if (!path.startsWith(ENV)) return error("404", "StandInServer", "Unknown address " + path);
		String page = path.substring(ENV.length());
		String lower = page.toLowerCase(Locale.ROOT);
		if (lower.startsWith("img/")) return image(page.substring(4), page.hashCode());
		switch (lower) {
			case "mobilityconfig.asp": return configuration();
			case "activportalmessage.asp": return portalMessages(req.param("Language"));
			case "mobilityauthentication.asp":
			case "mobilityauthenticationexternal.asp": return login(req);
			case "lostpassword.asp": return Reply.html("Lost password", "<p>Write to the administrator to reset your password.</p>");
			case "admin/submissions": // what was posted and uploaded so far, one entry a line (for tests)
				synchronized (submissions) {
					return Reply.text("text/plain; charset=utf-8", String.join("\n", submissions));
				}
			case "login.asp": return loginPage(req);
			case "mobilityprovider.asp":
				if ("getpolicies".equalsIgnoreCase(req.param("cmd"))) return Reply.text("text/plain; charset=utf-8", POLICY);
				break;
			default:
				break;
		}
		Session session = session(req);
		if (session == null) return Reply.redirect("cmd:authenticate");
		if (session.user.password.equals(session.user.firstPassword) && "POST".equals(req.method) && !lower.equals("mobilityprovider.asp"))
			return error("MustChangePassword", "StandInServer", "Change the password the administrator gave you first.");
		switch (lower) {
			case "mobilitysetting.asp": return settings(req, session.user);
			case "catalogitemmobile.asp": return catalog(session.user);
			case "mobilityprovider.asp": return provider(req, session.user);
			case "mobilitycatalognotif.asp": return documentNotifications(session.user);
			case "mobilitynotificationpush.asp": return notificationsPage(session.user);
			case "executemobilityreport.asp": return report(req, session);
			case "dcview.asp": return document(req, session);
			case "dashboard.asp": return document(req, session);
			case "geolocationprovider.asp": return geolocation(req);
			case "mobilitylogout.asp":
				sessions.remove(session.id);
				Reply out = Reply.text("text/plain", "OK");
				out.headers.put("Set-Cookie", COOKIE + "=deleted; Path=/; Max-Age=0");
				return out;
			case "mobilitytermsandconditions.asp":
				return Reply.html("Terms", "<p>Terms and conditions of " + esc(req.param("tnc")) + ".</p>"
						+ "<p><a href=\"cmd:termsandconditionaccepted\">I accept</a></p>");
			case "updateprofile.asp":
				return Reply.html("Profile", "<p>" + esc(session.user.fullName) + "</p>");
			default:
				if ("POST".equals(req.method)) return stored(req, session.user);
				return error("404", "StandInServer", "Unknown page " + page);
		}
	}

	Session session(Request req) {
		Session s = req.cookieSession == null ? null : sessions.get(req.cookieSession);
		if (s == null) return null;
		if (System.currentTimeMillis() - s.lastSeen > SESSION_MS) {
			sessions.remove(s.id);
			return null;
		}
		s.lastSeen = System.currentTimeMillis();
		return s;
	}

	static Reply error(String code, String source, String description) {
		Reply r = Reply.xml("<Error><Code>" + esc(code) + "</Code><Source>" + esc(source) + "</Source><Description>"
				+ esc(description) + "</Description></Error>");
		return r;
	}

	// ── Endpoints ──────────────────────────────────────────────────

	/** One license per entry of licenses (label to country code), each with one environment on this server. */
	Reply countries(Request req) {
		StringBuilder sb = new StringBuilder("<Licenses>");
		for (Map.Entry<String, String> e : licenses.entrySet())
			sb.append("<License Label=\"").append(esc(e.getKey())).append("\"><Environment Country=\"").append(esc(e.getValue()))
					.append("\" Label=\"Demo ").append(esc(e.getKey())).append("\" Url=\"").append(req.base).append("\"/></License>");
		return Reply.xml(sb.append("</Licenses>").toString());
	}

	/**
	 * Test administration: POSTed key=value pairs go into the config map ("config"), the licenses
	 * ("licenses") or a language's messages ("messages/EN"); an empty value removes the key. The
	 * reply holds the previous values in the same form, so posting it back restores them.
	 */
	Reply admin(Request req, String map) {
		if (map.startsWith("notify/") && users.containsKey(map.substring(7))) { // a new unread notification: title, text, document
			users.get(map.substring(7)).notifications.add(new String[] {req.param("title"), req.param("text"), req.param("document"), null});
			return Reply.text("text/plain", "OK");
		}
		Map<String, String> target = map.equals("config") ? config : map.equals("licenses") ? licenses
				: messages.get(map.replace("messages/", "").toUpperCase(Locale.ROOT));
		if (target == null) return error("404", "StandInServer", "Unknown address " + req.path);
		StringBuilder previous = new StringBuilder();
		synchronized (target) {
			for (Map.Entry<String, String> e : req.form.entrySet()) {
				String old = target.get(e.getKey());
				previous.append(previous.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
						.append('=').append(old == null ? "" : URLEncoder.encode(old, StandardCharsets.UTF_8));
				if (e.getValue().isEmpty()) target.remove(e.getKey());
				else target.put(e.getKey(), e.getValue());
			}
		}
		return Reply.text("application/x-www-form-urlencoded", previous.toString());
	}

	Reply configuration() {
		StringBuilder sb = new StringBuilder("<Configuration>");
		for (Map.Entry<String, String> e : config.entrySet())
			sb.append("<Add key=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"/>");
		return Reply.xml(sb.append("</Configuration>").toString());
	}

	Reply portalMessages(String language) {
		Map<String, String> strings = messages.get(language == null ? "EN" : language.toUpperCase(Locale.ROOT));
		if (strings == null) strings = messages.get("EN");
		StringBuilder sb = new StringBuilder("<Messages><Strings>");
		for (Map.Entry<String, String> e : strings.entrySet())
			sb.append("<S _locID=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</S>");
		return Reply.xml(sb.append("</Strings></Messages>").toString());
	}

	/**
	 * The portal's sign-in page (web authentication): a form that carries the form token as the
	 * app's requests do. A good post starts the cookie session and goes on to PageRedirect; a wrong
	 * one shows the form again with the error.
	 */
	Reply loginPage(Request req) {
		String redirect = req.param("PageRedirect") == null ? "MobilityAuthenticationExternal.asp" : req.param("PageRedirect");
		String error = "";
		if ("POST".equals(req.method)) {
			Reply reply = login(req);
			String cookie = reply.headers.get("Set-Cookie");
			if (cookie != null) {
				Reply next = Reply.redirect(redirect);
				next.headers.put("Set-Cookie", cookie);
				return next;
			}
			error = "<p class=\"error\">" + esc(messages.get("EN").get("L_LogginFail_Text")) + "</p>";
		}
		return Reply.html("Sign in", error + "<form method=\"post\" action=\"login.asp\">"
				+ "<input name=\"userName\"><input name=\"passWord\" type=\"password\">"
				+ "<input type=\"hidden\" name=\"" + esc(config.get("FormTokenName")) + "\" value=\"" + esc(config.get("FormTokenValue")) + "\">"
				+ "<input type=\"hidden\" name=\"PageRedirect\" value=\"" + esc(redirect) + "\"><input type=\"submit\"></form>");
	}

	Reply login(Request req) {
		// Signed in through the sign-in page: the page goes on to the app's command, and the app's
		// own request reads the user's context with the session cookie.
		Session current = req.param("userName") == null ? session(req) : null;
		if (current != null)
			return "POST".equals(req.method) ? Reply.xml(userContext(current.user)) : Reply.redirect("cmd:externalauthenticationvalidated");
		String tokenName = config.get("FormTokenName");
		if (!config.get("FormTokenValue").equals(req.param(tokenName)))
			return error("AUTH02", "MobilityAuthentication", "The form token is missing or out of date");
		String login = req.param("userName");
		User user = login == null ? null : users.get(login.toLowerCase(Locale.ROOT));
		boolean anonymousRefused = user != null && "anonymous".equals(user.login) && "private".equals(config.get("AuthenticationMode"));
		if (user == null || anonymousRefused || !user.password.equals(req.param("passWord")))
			return error("AUTH01", "MobilityAuthentication", "Invalid login or password");
		String token = req.param("mobilitypushtoken");
		if (token != null) user.pushToken = token;
		String language = req.param("userLanguage");
		if (language != null && !language.isEmpty()) user.settings.put("DataLanguage", language);
		byte[] id = new byte[18];
		random.nextBytes(id);
		Session session = new Session(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(id), user);
		sessions.put(session.id, session);
		Reply reply = Reply.xml(userContext(user));
		reply.headers.put("Set-Cookie", COOKIE + "=" + session.id + "; Path=/; HttpOnly");
		return reply;
	}

	String userContext(User user) {
		Map<String, String> s = user.settings;
		StringBuilder sb = new StringBuilder("<UserContext>");
		sb.append("<userUID>").append(user.uid).append("</userUID>");
		sb.append("<userName>").append(esc(user.login)).append("</userName>");
		sb.append("<userFullName>").append(esc(user.fullName)).append("</userFullName>");
		if (!s.get("MobilityStartMode").isEmpty()) sb.append("<MobilityStartMode>").append(esc(s.get("MobilityStartMode"))).append("</MobilityStartMode>");
		sb.append("<userProductLang>").append(esc(s.get("Language"))).append("</userProductLang>");
		sb.append("<userDataLang>").append(esc(s.get("DataLanguage"))).append("</userDataLang>");
		sb.append("<UserCurrency>").append(esc(s.get("Currency"))).append("</UserCurrency>");
		sb.append("<UserTransfertDateFormat>").append(esc(s.get("DateFormat"))).append("</UserTransfertDateFormat>");
		sb.append("<UserDistantUnit>").append(esc(s.get("DistanceUnit"))).append("</UserDistantUnit>");
		sb.append("<UserVolumeUnit>").append(esc(s.get("VolumeUnit"))).append("</UserVolumeUnit>");
		sb.append("<UserTransfertDecimalSeparator>").append(esc(s.get("DecimalSeparator"))).append("</UserTransfertDecimalSeparator>");
		sb.append("<UserTransfertGroupingSeparator>").append(esc(s.get("GroupingSeparator"))).append("</UserTransfertGroupingSeparator>");
		sb.append("<UserTransfertDataSeparator>").append(esc(s.get("DataSeparator"))).append("</UserTransfertDataSeparator>");
		for (String right : user.rights) sb.append("<Right>").append(esc(right)).append("</Right>");
		for (Map.Entry<String, String> tag : user.tags.entrySet())
			sb.append("<Tag Code=\"").append(esc(tag.getKey())).append("\" Value=\"").append(esc(tag.getValue())).append("\"/>");
		return sb.append("</UserContext>").toString();
	}

	Reply settings(Request req, User user) {
		if ("POST".equals(req.method)) {
			int changed = 0;
			for (String key : user.settings.keySet().toArray(new String[0])) {
				String value = req.param(key);
				if (value != null) {
					user.settings.put(key, value);
					changed++;
				}
			}
			return changed == 0 ? error("SET01", "MobilitySetting", "No known setting in the request") : Reply.text("text/plain", "OK");
		}
		if ("languagelist".equalsIgnoreCase(req.param("cmd")))
			return Reply.xml("<Languages><CultureCode CCO_ID=\"en-gb\" LAN_ID=\"EN\" CCO_Label=\"English\" CCO_FlagIcon=\"\"/>"
					+ "<CultureCode CCO_ID=\"fr-fr\" LAN_ID=\"FR\" CCO_Label=\"Fran\u00e7ais\" CCO_FlagIcon=\"\"/></Languages>");
		return Reply.xml("<Settings><CurrencyListData><Item>EUR</Item><Item>USD</Item><Item>GBP</Item></CurrencyListData>"
				+ "<DistanceUnitListData><Item>km</Item><Item>mi</Item></DistanceUnitListData>"
				+ "<VolumeUnitListData><Item>L</Item><Item>gal</Item></VolumeUnitListData>"
				+ "<ObjectFormatListData><Item Format=\"dd/MM/yyyy\"/><Item Format=\"MM/dd/yyyy\"/><Item Format=\"yyyy-MM-dd\"/></ObjectFormatListData>"
				+ "</Settings>");
	}

	Reply catalog(User user) {
		StringBuilder sb = new StringBuilder("<Catalog>");
		String open = null;
		for (Doc doc : catalog) {
			if (!doc.section.equals(open)) {
				if (open != null) sb.append("</").append(sectionTag(open)).append(">");
				open = doc.section;
				sb.append(sectionTag(open).equals("category") ? "<category title=\"" + esc(open) + "\">" : "<" + open + ">");
			}
			sb.append("<URL title=\"").append(esc(doc.title)).append("\" URLSuffix=\"").append(esc(doc.suffix))
					.append("\" order=\"").append(doc.order).append("\" short_description=\"\"");
			if (doc.type != null) sb.append(" type=\"").append(esc(doc.type)).append("\" version=\"1\"");
			if (doc.icon != null) sb.append(" icon=\"").append(esc(doc.icon)).append("\"");
			if (doc.itemCache != null) sb.append(" itemCache=\"").append(doc.itemCache).append("\"");
			if (doc.tagRule == null) sb.append("/>");
			else if (doc.tagRule.equals("authenticate")) sb.append("><TagRule Action=\"authenticate\"/></URL>");
			else sb.append("><TagRule Action=\"visibility\" Code=\"").append(esc(doc.tagRule)).append("\" Value=\"True\"/></URL>");
		}
		if (open != null) sb.append("</").append(sectionTag(open)).append(">");
		return Reply.xml(sb.append("</Catalog>").toString());
	}

	static String sectionTag(String section) {
		return Arrays.asList("content", "home", "launcher", "fastbar").contains(section) ? section : "category";
	}

	Reply provider(Request req, User user) {
		String cmd = String.valueOf(req.param("cmd"));
		if (cmd.equalsIgnoreCase("getNotificationCount"))
			return Reply.xml("<Notifications><Result>" + user.unread() + "</Result></Notifications>");
		if (cmd.equalsIgnoreCase("wantchangepassword") || cmd.equalsIgnoreCase("mustchangepassword")) {
			String next = req.param("NewPassword");
			boolean ok = user.password.equals(req.param("OldPassword")) && next != null && next.equals(req.param("ConfirmPassword"))
					&& next.length() >= 8 && next.matches(".*\\d.*");
			if (ok) user.password = next;
			return Reply.text("text/plain", ok ? "OK" : "KO");
		}
		if (cmd.equalsIgnoreCase("refreshtaguser")) {
			StringBuilder sb = new StringBuilder("<Tags>");
			for (Map.Entry<String, String> tag : user.tags.entrySet())
				sb.append("<Tag Code=\"").append(esc(tag.getKey())).append("\" Value=\"").append(esc(tag.getValue())).append("\"/>");
			return Reply.xml(sb.append("</Tags>").toString());
		}
		if (cmd.equalsIgnoreCase("updatepushtoken")) {
			user.pushToken = String.valueOf(req.param("mobilityPushToken"));
			return Reply.text("text/plain", "OK");
		}
		return error("PRV01", "MobilityProvider", "Unknown command " + cmd);
	}

	Reply documentNotifications(User user) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (String[] n : user.notifications)
			if (n[3] == null) counts.merge(n[2], 1, Integer::sum);
		StringBuilder sb = new StringBuilder("<Notifications>");
		for (Map.Entry<String, Integer> e : counts.entrySet())
			sb.append("<Notification URLSuffix=\"").append(esc(e.getKey())).append("\" Count=\"").append(e.getValue()).append("\"/>");
		return Reply.xml(sb.append("</Notifications>").toString());
	}

	Reply notificationsPage(User user) {
		StringBuilder sb = new StringBuilder("<h1>Notifications</h1><ul>");
		for (String[] n : user.notifications) {
			sb.append("<li>").append(n[3] == null ? "<b>" : "").append(esc(n[0])).append(n[3] == null ? "</b>" : "")
					.append(": ").append(esc(n[1])).append("</li>");
			n[3] = "read";
		}
		return Reply.html("Notifications", sb.append("</ul>").toString());
	}

	/** Two steps: Region (single choice among the regions of the data), then Year (free input). */
	Reply report(Request req, Session session) {
		String cmd = String.valueOf(req.param("Cmd"));
		if (cmd.equals("3")) {
			session.reportStep = 0;
			session.criteria.clear();
		} else if (cmd.equals("0")) {
			// each criterion's first value; an ignored criterion (Ignore="1") filters nothing
			Matcher m = Pattern.compile("<Criterion ([^>]*)>(.*?)</Criterion>", Pattern.DOTALL).matcher(String.valueOf(req.param("xmlProps")));
			while (m.find()) {
				Matcher id = Pattern.compile("IDCriterion=\"(\\d+)\"").matcher(m.group(1));
				Matcher value = Pattern.compile("<Value><!\\[CDATA\\[(.*?)\\]\\]></Value>", Pattern.DOTALL).matcher(m.group(2));
				if (id.find()) session.criteria.put(Integer.parseInt(id.group(1)), m.group(1).contains("Ignore=\"1\"") || !value.find() ? "" : value.group(1));
			}
			session.reportStep++;
		} else if (cmd.equals("1")) {
			session.reportStep = Math.max(0, session.reportStep - 1);
		}
		if (session.reportStep >= 2) return Reply.xml("<CriterionList/>");
		StringBuilder sb = new StringBuilder("<CriterionList Count=\"2\">");
		if (session.reportStep == 0) {
			sb.append("<Criterion IDCriterion=\"12\" Label=\"Region\" Comments=\"Pick a region\" Operator=\"=\" Order=\"0\">")
					.append("<Presentation Type=\"2\"/><Object IDObject=\"7\" Type=\"CHAR\"/>");
			for (String region : new LinkedHashSet<>(column(0))) sb.append("<row O7=\"").append(esc(region)).append("\"/>");
		} else {
			sb.append("<Criterion IDCriterion=\"13\" Label=\"Year\" Comments=\"Year of the sales\" Operator=\"=\" Order=\"1\">")
					.append("<Presentation Type=\"1\"/><Object IDObject=\"8\" Type=\"NUM\"/>");
		}
		return Reply.xml(sb.append("</Criterion></CriterionList>").toString());
	}

	List<String> column(int index) {
		List<String> values = new ArrayList<>();
		for (String[] row : salesRows) values.add(row[index]);
		return values;
	}

	Reply document(Request req, Session session) {
		String id = req.param("documentid");
		if (id == null) id = req.param("dashboardid");
		id = String.valueOf(id).toLowerCase(Locale.ROOT);
		Doc doc = null;
		for (Doc d : catalog)
			if (d.suffix.equals(id) && ("content".equals(d.section) || "home".equals(d.section))) doc = d;
		if (doc == null) return Reply.html("Not found", "<p>No document " + esc(id) + ".</p>");
		if ("SQLv".equals(doc.type)) return salesReport(session);
		if (doc.type.startsWith("image/")) return image(doc.suffix, doc.suffix.hashCode());
		if (doc.type.equals("application/pdf")) return pdf(doc.title);
		if (doc.type.startsWith("video/")) return video();
		String body = pages.getOrDefault(doc.suffix, "<h1>" + esc(doc.title) + "</h1>");
		return Reply.html(doc.title, body.replace("%USER%", esc(session.user.fullName)));
	}

	Reply salesReport(Session session) {
		String region = session.criteria.get(12), year = session.criteria.get(13);
		StringBuilder sb = new StringBuilder("<h1>Sales</h1><table><tr><th>Region</th><th>Year</th><th>Amount</th></tr>");
		int total = 0;
		for (String[] row : salesRows) {
			if (region != null && !region.isEmpty() && !row[0].equals(region)) continue;
			if (year != null && !year.isEmpty() && !row[1].equals(year.trim())) continue;
			sb.append("<tr><td>").append(row[0]).append("</td><td>").append(row[1]).append("</td><td>").append(row[2]).append("</td></tr>");
			total += Integer.parseInt(row[2]);
		}
		return Reply.html("Sales", sb.append("</table><p>Total: ").append(total).append("</p>").toString());
	}

	Reply geolocation(Request req) {
		String cmd = String.valueOf(req.param("cmd"));
		if (cmd.equalsIgnoreCase("getcategories")) {
			StringBuilder sb = new StringBuilder("<Categories>");
			for (String[] c : categories)
				sb.append("<Cat Id=\"").append(c[0]).append("\" Label=\"").append(esc(c[1])).append("\" IDParent=\"").append(c[2])
						.append("\" IsTag=\"").append(c[3]).append("\"/>");
			return Reply.xml(sb.append("</Categories>").toString());
		}
		if (cmd.equalsIgnoreCase("getimage")) return image("place-" + req.param("IMAG_ID"), String.valueOf(req.param("IMAG_ID")).hashCode());
		if (!cmd.equalsIgnoreCase("getinterestplaces")) return error("GEO01", "geolocationprovider", "Unknown command " + cmd);
		Set<String> wanted = new LinkedHashSet<>();
		Matcher ids = Pattern.compile("(?:^|&)ID=([^&]*)").matcher(req.rawQuery);
		while (ids.find()) wanted.add(URLDecoder.decode(ids.group(1), StandardCharsets.UTF_8));
		double lat = number(req.param("Latitude")), lng = number(req.param("Longitude")), km = number(req.param("Distance"));
		StringBuilder sb = new StringBuilder("<InterestPlaces>");
		for (Place p : places) {
			if (!wanted.isEmpty() && !wanted.contains("-1") && !wanted.contains(p.category) && !wanted.contains(parentOf(p.category))) continue;
			// Distance is the search area's diameter (the app draws a circle of half of it)
			if (!Double.isNaN(lat) && !Double.isNaN(lng) && !Double.isNaN(km) && distanceKm(lat, lng, p.lat, p.lng) > km / 2) continue;
			sb.append("<Place Id=\"").append(p.id).append("\" Label=\"").append(esc(p.label)).append("\" Latitude=\"").append(p.lat)
					.append("\" Longitude=\"").append(p.lng).append("\" Address=\"").append(esc(p.address))
					.append("\" PhoneNumber=\"").append(esc(p.phone)).append("\" Email=\"").append(esc(p.email))
					.append("\" Website=\"").append(esc(p.site)).append("\" City=\"Monaco\" Country=\"MC\" ImageId=\"")
					.append(p.imageId).append("\"/>");
		}
		return Reply.xml(sb.append("</InterestPlaces>").toString());
	}

	String parentOf(String category) {
		for (String[] c : categories)
			if (c[0].equals(category)) return c[2];
		return "";
	}

	static double number(String s) {
		try {
			return Double.parseDouble(s.replace(',', '.'));
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Posted data, JS-bridge forms and media uploads sent to a page-supplied address: kept, then acknowledged. */
	Reply stored(Request req, User user) {
		StringBuilder entry = new StringBuilder(user.login).append(' ').append(req.path).append(' ').append(req.form);
		for (Map.Entry<String, byte[]> f : req.files.entrySet()) entry.append(' ').append(f.getKey()).append('(').append(f.getValue().length).append(" bytes)");
		if (req.form.isEmpty() && req.files.isEmpty()) entry.append(' ').append(req.body);
		submissions.add(entry.toString());
		return Reply.text("text/plain", "OK");
	}

	Reply directions(Request req) {
		double[] from = latLng(req.param("origin")), to = latLng(req.param("destination"));
		if (from == null || to == null) return Reply.text("application/json", "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}");
		double km = distanceKm(from[0], from[1], to[0], to[1]);
		String mode = String.valueOf(req.param("mode"));
		double speed = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : 40;
		String distance = String.format(Locale.ROOT, "%.1f km", km), duration = Math.max(1, Math.round(km / speed * 60)) + " mins";
		String step = "{\"distance\":{\"text\":\"" + distance + "\"},\"duration\":{\"text\":\"" + duration
				+ "\"},\"html_instructions\":\"Head to <b>the destination</b>\"}";
		return Reply.text("application/json", "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"start_address\":\"" + from[0] + "," + from[1]
				+ "\",\"end_address\":\"" + to[0] + "," + to[1] + "\",\"distance\":{\"text\":\"" + distance + "\"},\"duration\":{\"text\":\""
				+ duration + "\"},\"steps\":[" + step + "]}],\"overview_polyline\":{\"points\":\""
				+ encodePolyline(from, to).replace("\\", "\\\\") + "\"}}]}");
	}

	static double[] latLng(String s) {
		if (s == null || !s.contains(",")) return null;
		double lat = number(s.substring(0, s.indexOf(','))), lng = number(s.substring(s.indexOf(',') + 1));
		return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[] {lat, lng};
	}

	/** The encoded polyline format: deltas of coordinates times 1e5, zig-zag signed, in 5-bit chunks. */
	static String encodePolyline(double[]... points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
				long v = delta < 0 ? ~(delta << 1) : delta << 1;
				while (v >= 0x20) {
					sb.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				sb.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	// ── Generated files ────────────────────────────────────────────

	/** A 64x64 PNG: one solid disc whose colour follows the name, on white. */
	static Reply image(String name, int seed) {
		int size = 64, rgb = 0x404040 | (seed & 0x7f7f7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				int dx = x - size / 2, dy = y - size / 2;
				int c = dx * dx + dy * dy < (size / 2 - 2) * (size / 2 - 2) ? rgb : 0xffffff;
				raw.write(c >> 16);
				raw.write(c >> 8 & 0xff);
				raw.write(c & 0xff);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!deflater.finished()) packed.write(chunk, 0, deflater.deflate(chunk));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		pngChunk(png, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
		pngChunk(png, "IDAT", packed.toByteArray());
		pngChunk(png, "IEND", new byte[0]);
		Reply r = new Reply();
		r.type = "image/png";
		r.body = png.toByteArray();
		return r;
	}

	static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		for (long v : new long[] {data.length}) for (int s = 24; s >= 0; s -= 8) out.write((int) (v >> s));
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		long c = crc.getValue();
		for (int s = 24; s >= 0; s -= 8) out.write((int) (c >> s));
	}

	/** A one-page PDF that shows the document's title. */
	static Reply pdf(String title) {
		String text = "BT /F1 24 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return Reply.text("application/pdf", pdf.toString());
	}

	/** The header boxes of an MP4 file (no frames: nothing here plays video). */
	static Reply video() {
		Reply r = new Reply();
		r.type = "video/mp4";
		r.body = new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
				0, 0, 0, 8, 'f', 'r', 'e', 'e'};
		return r;
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static final String POLICY = "<i>At least 8 characters, including one digit.</i>";

	static final String[] EN_MESSAGES = {
			"L_Initializing_Text", "Initializing...", "L_Loading_Text", "Loading...",
			"L_CreatingCache_Text", "Creating cache...", "L_CreatingDashboard_Text", "Creating dashboard...",
			"L_Loggin_Text", "Login", "L_Password_Text", "Password", "L_ConnectB_Text", "Sign in",
			"L_LogginFail_Text", "Invalid login or password", "L_EmptyFields_Text", "Please fill in every field",
			"L_RegisterAccounts_Text", "Stay signed in", "L_RegisterAccountsTitle_Text", "Stay connected",
			"L_UnregisterAccounts_Text", "Untick to sign in each time", "L_AllowBiometricTitle_Text", "Fingerprint sign-in",
			"L_RegisterAllowBiometric_Text", "Sign in with your fingerprint",
			"L_UnregisterAllowBiometric_Text", "Stop signing in with your fingerprint",
			"L_Refrerences_Text", "Preferences", "L_PushCategorieTitle_Text", "Notifications",
			"L_ForgotPwdWebTitle_Text", "Forgotten password", "L_UpdateProfileWebTitle_Text", "My profile",
			"L_LostPassword_BT_Text", "Forgot your password?",
			"L_ConnectionFail_Text", "The connection failed", "L_No_Conn_Text", "No connection",
			"L_NoConnTitle_Text", "No connection", "L_Error_Title_Text", "Error", "L_Error_Text", "An error occurred",
			"L_DetailsErrorBt_Text", "Details", "L_Cancel_Text", "Cancel", "L_Validate_Text", "OK", "L_Yes_Text", "Yes",
			"L_No_Text", "No", "L_Save_Text", "Save", "L_BackB_Text", "Back", "L_NextB_Text", "Next",
			"L_RefreshB_Text", "Refresh", "L_ReloadB_Text", "Reload", "L_HomeTitle_Text", "Home", "L_HomeDesc_Text", "Go to the home page",
			"L_Launcher_Text", "Launcher", "L_LauncherDesc_Text", "Go to the launcher", "L_Index_Text", "Index",
			"L_IndexDesc_Text", "Go to the index", "L_SettingsTitle_Text", "Settings", "L_SettingsDesc_Text", "Your preferences",
			"L_LogOutTitle_Text", "Sign out", "L_LogOutDesc_Text", "Do you want to sign out?", "L_About_Text", "About",
			"L_Version_Text", "Version", "L_CMAP_Version_Text", "Portal version", "L_CurrentVersion_Text", "Current version",
			"L_NotificationsTitle_Text", "Notifications", "L_NotificationsDesc_Text", "Your notifications",
			"L_No_Notifications_Text", "No notification", "L_Localization_Text", "Country", "L_DomainChoose_Text", "Choose a country",
			"L_Domain_Text", "Domain", "L_ProductLanguage_Text", "Language", "L_Currency_Text", "Currency",
			"L_DateFormat_Text", "Date format", "L_VolumeUnit_Text", "Volume unit", "L_DistanceUnit_Text", "Distance unit",
			"L_DataSeparator_Text", "Data separator", "L_DecimalSeparator_Text", "Decimal separator",
			"L_GroupingSeparator_Text", "Grouping separator", "L_SettingsUpdateKO_Text", "The setting could not be saved",
			"L_AccountsTitle_Text", "Account", "L_StorageTitle_Text", "Storage", "L_StorageDesc_Text", "Space used",
			"L_StorageInternal_Text", "Internal", "L_StorageExternal_Text", "External", "L_PushTitle_Text", "Push notifications",
			"L_PushEnable_Text", "Tick to receive notifications", "L_PushDisable_Text", "Untick to stop notifications", "L_ChangePass_Msg_Text", "Choose a new password",
			"L_ChangePass_KO_Text", "The password could not be changed", "L_OldPass_Text", "Old password",
			"L_NewPass_Text", "New password", "L_Confirm_NewPass_Text", "Confirm the new password",
			"L_PwdConfirmError_Text", "The passwords differ", "L_OldPwdError_Text", "The old password is wrong",
			"L_MustChangePass_Title_Text", "Password", "L_MustChangePass_Msg_Text", "You must change your password",
			"L_MustChangePass_Desc_Text", "Choose a new password", "L_ResetPassword_BT_Text", "Change password",
			"L_SearchTitle_Text", "Search", "L_SearchDesc_Text", "Search the documents", "L_SearchHint_Text", "Search",
			"L_SearchReasults_Text", "Results", "L_Error_Search_Text", "Nothing found", "L_NoContentAvailable_Text", "No content",
			"L_No_File_Text", "The file is missing", "L_No_PDFViewer_Text", "No PDF viewer", "L_No_Space_Text", "Not enough space",
			"L_PostDataSuccess_Text", "Sent", "L_PostDataErrorMsg_Text", "Sending failed",
			"L_FormSavedSuccessMsg_Text", "The form was saved", "L_FormSavedErrorMsg_Text", "The form could not be saved",
			"L_ExitTitleDg_Text", "Exit", "L_ExitMsgDg_Text", "Do you want to leave the application?",
			"L_VersionUpdateTitle_Text", "Update", "L_VersionUpdateMsg_Text", "A new version is available", "L_VersionUpdateBt_Text", "Update",
			"L_ResetDialogTitle_Text", "Reset", "L_ResetDialogPublic_Msg_Text", "Reset the application?",
			"L_ResetDialogPrivate_Msg_Text", "Reset the application and sign out?", "L_UserResetAppNoRight_Text", "You may not reset the application",
			"L_InternetActivated_Text", "Connection restored", "L_RequestCanceled_Text", "Request cancelled",
			"L_SSLErrorTitle_Text", "Security", "L_SSLErrorMessage_Text", "The secure connection failed",
			"L_Connection_Not_Private_Text", "This connection is not private", "L_Map_Text", "Map", "L_Satellite_Text", "Satellite",
			"L_MapNormalView_Text", "Normal", "L_MapHybridView_Text", "Hybrid", "L_Trafic_Text", "Traffic", "L_MapBuildings_Text", "Buildings",
			"L_Cat_Text", "Category", "L_SubCat_Text", "Subcategory", "L_All_Text", "All", "L_Distance_Text", "Distance",
			"L_Duration_Text", "Duration", "L_Step_Text", "Step", "L_NoPlaces_Text", "No place nearby", "L_NoRoad_Text", "No route",
			"L_City_Text", "City", "L_Country_Text", "Country", "L_ZipCode_Text", "Zip code", "L_Street_Text", "Street", "L_Site_Text", "Web site",
			"L_GpsTitle_Text", "Location", "L_EnableGpsMsg_Text", "Turn on location", "L_GpsBt_Text", "Settings",
			"L_Allow_Text", "Allow", "L_Deny_Text", "Deny", "L_GpsPermissionRationaleMsgD_Text", "The map needs your location",
			"L_GpsPermissionDeniedMsg_Text", "Location permission denied",
			"L_GpsPermissionNeverAskAgainMsg_Text", "Allow the location in the app's settings",
			"L_GpsPermissionGrantedMsg_Text", "Location permission granted",
			"L_GeoCategory_GetAll_Error_Text", "The places could not be loaded", "L_Tag_Text", "Tags", "L_None_Text", "None",
			"L_TelephonePermissionDialogTitle_Text", "Phone", "L_TelephonePermissionRationaleMsgD_Text", "The call back needs your phone number",
			"L_TelephonePermissionDeniedMsg_Text", "Phone permission denied",
			"L_TelephonePermissionNeverAskAgainMsg_Text", "Allow the phone in the app's settings",
			"L_TelephonePermissionGrantedMsg_Text", "Phone permission granted", "L_PhoneNmbrHint_Text", "Phone number",
			"L_cmdCallMeAlertTitle", "Which number should we call?",
			"L_WithoutGps_Text", "Continue without", "L_LastKnownLocation_Text", "Last known location", "L_NoLocPrvider_Text", "No location provider",
			"L_Photo_Text", "Photo", "L_Video_Text", "Video", "L_MediaSelectionTitle_Text", "Choose a medium", "L_MediaCancel_Text", "Cancel",
			"L_SelectType_Text", "Choose", "L_FileChooserTitle_Text", "Choose a file", "L_SelectFileQ_Text", "Image size",
			"L_SelectFileSizeMode_Text", "Size", "L_SmallFile_Text", "Small", "L_MediumFile_Text", "Medium", "L_LargeFile_Text", "Large",
			"L_OriginalFile_Text", "Original", "L_Required_Text", "Required", "L_CategoryMustSelect_Text", "Choose a category",
			"L_LikeStart_Text", "Starts with", "L_LikeEnd_Text", "Ends with", "L_LikeContains_Text", "Contains", "L_Ignorer_Text", "Ignore",
			"L_Text_Hint_Text", "Text", "L_Number_Hint_Text", "Number", "L_ShortCuts_Text", "Shortcuts", "L_Fastbar_Text", "Fast bar",
			"L_OrderTitle_Text", "Order", "L_ItemLabelTitle_Text", "Label", "L_AuthTitle_Text", "Sign in required",
			"L_AuthDesc_Text", "Sign in to continue", "L_SideMenuLoginTitle_Text", "Sign in",
			"L_SideMenuPullToRefresh_Text", "Pull to refresh", "L_SideMenuReleaseToRefresh_Text", "Release to refresh",
			"L_TermsAndConditionsAcceptedMsg_Text", "Terms accepted", "L_DisplayTermsAndConditionsTitle_Text", "Terms and conditions"};

	static final String[] FR_MESSAGES = {
			"L_Initializing_Text", "Initialisation...", "L_Loading_Text", "Chargement...", "L_Loggin_Text", "Identifiant",
			"L_Password_Text", "Mot de passe", "L_ConnectB_Text", "Connexion", "L_LogginFail_Text", "Identifiant ou mot de passe invalide",
			"L_Cancel_Text", "Annuler", "L_Validate_Text", "Valider", "L_Yes_Text", "Oui", "L_No_Text", "Non",
			"L_HomeTitle_Text", "Accueil", "L_SettingsTitle_Text", "Param\u00e8tres", "L_LogOutTitle_Text", "D\u00e9connexion",
			"L_ProductLanguage_Text", "Langue", "L_NotificationsTitle_Text", "Notifications", "L_Error_Title_Text", "Erreur"};

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		StandInServer data = new StandInServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", data::handle);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("Stand-in server on http://127.0.0.1:" + port + ENV);
	}
}
