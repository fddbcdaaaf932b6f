/*
 * Stand-in for the publisher's server: the "PrintAbo"/P4P backend (main config, catalog, issue files,
 * purchases, app ids, coupons, trials, download reports, in-app messages, push registry), its PITC cloud
 * bookmark store and its SSO login pages. A com.sun.net.httpserver server on 127.0.0.1 that works from
 * the data in stubs/server/ and keeps what the apps send in memory for the life of the JVM.
 *
 * Start: PublisherServer.start(18089) (a second start on that port in the same JVM returns the running
 * one), or `java -cp target/classes com.obnomex.stubserver.PublisherServer` with the system properties
 * stubserver.port (default 18089) and stubserver.data (default stubs/server below the working dir, else
 * found from the class location). Every URL it hands out starts with http://<Host of the request>.
 *
 * Facts the tests may rely on (data in stubs/server/publisher.json, PDFs in stubs/server/pdf/<id>.pdf):
 * - App ids (application ids): cobispiele, pdftest. companyId 7. Countries de, en.
 * - Groups: 10 Spielezeit (key spielezeit; sub-group 11 Sonderausgaben = cobi's free special issues),
 *   20 Raetselwelt (pageByPageDownload, autoDownloadCount 1). Issues: 1001 (2026-11-01, 3 pages) and
 *   1002 (2026-12-01, 3) in 10; 1003 (2026-11-15, 2) in 11; 2001 (2026-11-20, 3) and 2002 (2026-12-10,
 *   4 pages, page by page) in 20. Single products <key>_<yyyy_MM_dd> per issue of a top group (period 1),
 *   plus spielezeit.abo.monat (30), spielezeit.abo.jahr (365), probeAbo.spielezeit (0),
 *   raetselwelt.abo.monat (30), probeAbo.raetselwelt (0). Trial days: group 10: 14, group 20: 7.
 * - Coupons: SPIEL1001 (doc 1001), RAETSEL30 (place 20, 30 days, one device only), RAETSELDOCS (docs
 *   2001+2002), ALLES14 (places 10+20, 14 days). Messages: 1 TEXT, 2 HTML.
 *   SSO user leser@example.org / lesen (ssoId SSO4711). Cloud salt (apps.<id>.cloudSalt, = the app's udidSuffix): "".
 * - Media (stubs/server/media/<id>/, zipped into the issue zip as media.zip; hasMedia, media_size and media_update come from
 *   it): 1003: wordindex/1.json, 2.json (the words of its pages), media.json with a video link (youtube_video) on page 1 and
 *   an HTML5 widget (folder widget.zip, zipped: index.html) on page 2; 1001: media.json with an article on page 1,
 *   artikel.html, artikel_small.html, artikel_big.html.
 * URL layout (A = app id, C = country):
 *   /pdf/companies_v2.json                        main config, one entry per app id
 *   /pdf/A/C/pdfplaces.zip|.json, categories.json, ads.json; /pdf/A/products.json, icons.zip, template.zip,
 *   /pdf/A/page/<name>.html                       impressum, privacy, hello and message pages
 *   /pdf/published/company/7/pdfplace/G/pages/I/pdf-I-page-0-cover[-big].jpg
 *   /pdf/published/company/7/pdfplace/G/files/I/I.zip (I.pdf, or PagesMap.json when page by page; media.zip),
 *        I.zip.preview.zip (first pagesreview pages as I.pdf), I.<n>.zip (page n as I.<n>.pdf)
 *   /api/A/status|register|unregister|unregisterall|resetflag|buy|restore|probe|coupon|report|push,
 *   /api/A/messages[/confirm]; /cloud/A/kvstore|add|del|merge, /cloud/A/files/<md5(id+salt)>/index.json|<name>;
 *   /sso/A/login (form; POST redirects to /sso/A/webview/<appId>/<ssoId>), /sso/A/logout?udid=&p4pssoId=
 * Every purchase reply carries "aboStatus" (active/expired; a refusal: expired); the confirmation of a coupon's entry
 * (product COUPON-<code>) is answered for a coupon this device redeemed, with the start and days the app sent. A trial reply's currentDate is the trial start.
 */
package com.obnomex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class PublisherServer implements HttpHandler {
	private static final Map<Integer, PublisherServer> running = new HashMap<>();
	private static final Object NUL = new Object();
	/**
	 * Objects are found by scanning the text for N 0 obj … endobj, so only generation-0 objects
	 * written out in plain are seen. PDF also allows other generations and objects packed in
	 * compressed object streams, which these patterns never match.
	 */
	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+0\\s+obj\\b(.*?)endobj", Pattern.DOTALL), REF = Pattern.compile("(\\d+)\\s+0\\s+R\\b");
	private static final String PARENT = "/Parent\\s+\\d+\\s+0\\s+R", T = "yyyy-MM-dd HH:mm:ss";

	private final HttpServer http;
	private final File dir;
	private final Map<String, AppState> apps = new HashMap<>();
	private final Map<String, byte[]> zips = new HashMap<>();
	private Map<String, Object> data;
	private final Map<Integer, Map<String, Object>> issues = new HashMap<>(), groups = new HashMap<>();
	private long dataTime = -1;

	/** What the server keeps per app id. */
	private static final class AppState {
		final Map<String, Device> devices = new HashMap<>();
		final Set<String> accounts = new HashSet<>();
		final Map<String, List<Map<String, Object>>> purchases = new HashMap<>();
		final Map<String, Long> trials = new HashMap<>();
		final Map<String, Set<String>> couponUses = new HashMap<>();
		final List<Object> reports = new ArrayList<>();
		final Map<String, String> ssoAccounts = new HashMap<>();
		final Map<String, Map<String, String>> values = new HashMap<>();
		final Map<String, Map<String, Object[]>> files = new HashMap<>();
	}

	private static final class Device {
		String appId, ssoId, pushToken;
		boolean fresh, reset, push = true;
		final Set<Integer> confirmed = new HashSet<>();
	}

	private PublisherServer(HttpServer http, File dir) {
		this.http = http;
		this.dir = dir;
	}

	public static synchronized PublisherServer start(int port) throws IOException {
		PublisherServer server = running.get(port);
		if (server != null) return server;
		File dir = dataDir();
		try {
			server = new PublisherServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), dir);
		} catch (BindException e) {
			// Already served, e.g. by this class in another class loader of the same JVM.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pdf/companies_v2.json").openConnection();
			if (c.getResponseCode() != 200) throw e;
			server = new PublisherServer(null, dir);
		}
		if (server.http != null) {
			server.http.createContext("/", server);
			server.http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "publisher-server");
				t.setDaemon(true);
				return t;
			}));
			server.http.start();
		}
		running.put(port, server);
		return server;
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		running.values().remove(this);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("stubserver.port", 18089);
		start(port);
		System.out.println("Publisher server on http://127.0.0.1:" + port + "/pdf/companies_v2.json, data " + dataDir());
		Thread.currentThread().join();
	}

	private static File dataDir() {
		String set = System.getProperty("stubserver.data");
		if (set != null) return new File(set);
		File dir = new File("stubs/server");
		try {
			for (File f = new File(PublisherServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()); !dir.isDirectory() && f != null; f = f.getParentFile())
				if (new File(f, "stubs/server").isDirectory()) dir = new File(f, "stubs/server");
		} catch (Exception ignored) {
		}
		return dir.getAbsoluteFile();
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			Map<String, String> p = new HashMap<>();
			Object[] file = new Object[2];
			readParams(ex, p, file);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
			String path = ex.getRequestURI().getPath();
			Object reply;
			synchronized (this) {
				reply = route(path.substring(1).split("/"), p, file, base, ex.getRequestMethod());
			}
			if (reply instanceof String[]) {
				ex.getResponseHeaders().add("Location", ((String[]) reply)[0]);
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			if (reply == null) throw new NoSuchElementException(path);
			if (reply instanceof byte[]) {
				body = (byte[]) reply;
				type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".pdf") ? "application/pdf" : "application/zip";
				String range = ex.getRequestHeaders().getFirst("Range");
				// Only the open form bytes=N- is served as a range here. HTTP also defines closed
				// ranges (bytes=N-M), suffix ranges (bytes=-N) and lists of ranges; these are
				// ignored and the whole body goes out with 200. For example, bytes=100- on a
				// 1000-byte zip gives 206 with Content-Range bytes 100-999/1000.
				if (range != null && range.matches("bytes=\\d+-")) {
					int from = Integer.parseInt(range.substring(6, range.length() - 1));
					if (from >= body.length) code = 416;
					else {
						ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
						body = Arrays.copyOfRange(body, from, body.length);
						code = 206;
					}
				}
			} else {
				String text = reply instanceof String ? (String) reply : str(reply);
				if (text.startsWith("<")) type = "text/html; charset=utf-8";
				body = text.getBytes(UTF_8);
			}
		} catch (NoSuchElementException e) {
			code = 404;
			body = ("not found: " + e.getMessage()).getBytes(UTF_8);
		} catch (Exception e) {
			code = 400;
			body = ("bad request: " + e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, code == 416 ? -1 : body.length);
		if (code != 416) ex.getResponseBody().write(body);
		ex.close();
	}

	/** Query and form fields (URL-encoded or multipart) into p; an uploaded file into file[0]=name, file[1]=bytes. */
	private static void readParams(HttpExchange ex, Map<String, String> p, Object[] file) throws IOException {
		decodeForm(ex.getRequestURI().getRawQuery(), p);
		byte[] raw = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct == null || !ct.startsWith("multipart/")) {
			decodeForm(new String(raw, UTF_8), p);
			return;
		}
		String boundary = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		// Only one uploaded file is kept: the last part that carries a filename. Multipart form
		// data allows several files in one request.
		for (String part : new String(raw, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
			if (!name.find()) continue;
			String value = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
			Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
			if (fn.find()) {
				file[0] = fn.group(1);
				file[1] = value.getBytes(ISO_8859_1);
			} else p.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
		}
	}

	private static void decodeForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		// A repeated name keeps only its last value, and a pair without = is dropped, while form
		// encoding allows the same name several times.
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	private Object route(String[] s, Map<String, String> p, Object[] file, String base, String method) throws Exception {
		loadData();
		if (s.length == 2 && s[1].equals("companies_v2.json")) return mainConfig(base);
		if (s.length >= 2 && s[0].equals("pdf") && s[1].equals("published")) return published(s);
		Map<String, Object> app = s.length > 2 ? m(m(data.get("apps")).get(s[1])) : null;
		if (app == null) return null;
		AppState st = apps.computeIfAbsent(s[1], k -> new AppState());
		String last = s[s.length - 1];
		switch (s[0]) {
			case "pdf":
				if (s.length == 4 && s[2].equals("page")) return text("pages/" + last);
				if (s.length == 4 && l(data.get("countries")).contains(s[2])) {
					if (last.startsWith("pdfplaces.")) return last.endsWith(".zip") ? zip(Map.of("pdfplaces.json", str(catalog()).getBytes(UTF_8))) : catalog();
					if (last.equals("categories.json")) return data.get("categories");
					if (last.equals("ads.json")) return new ArrayList<>();
				}
				if (last.equals("products.json")) return products();
				if (last.equals("icons.zip") || last.equals("template.zip")) return zipDir(new File(dir, last.replace(".zip", "")));
				return null;
			case "api":
				return api(st, s.length > 3 ? s[2] + "/" + last : last, p, base, s[1]);
			case "cloud":
				return cloud(st, s, p, file, (String) app.get("cloudSalt"));
			case "sso":
				return sso(st, s, p, base, method);
		}
		return null;
	}

	// ---- data and published files ----

	private void loadData() throws IOException {
		File f = new File(dir, "publisher.json");
		if (f.lastModified() == dataTime) return;
		data = m(json(new String(Files.readAllBytes(f.toPath()), UTF_8), new int[1]));
		issues.clear();
		groups.clear();
		zips.clear();
		for (Object g : l(data.get("groups"))) {
			index(m(g), m(g));
			for (Object sub : l(m(g).get("groups"))) index(m(sub), m(g));
		}
		dataTime = f.lastModified();
	}

	private void index(Map<String, Object> g, Map<String, Object> root) {
		g.put("root", root);
		groups.put(n(g.get("id")), g);
		for (Object i : l(g.get("issues"))) {
			m(i).put("group", g);
			issues.put(n(m(i).get("id")), m(i));
		}
	}

	private String stamp() {
		return stamp(dir);
	}

	/** Time of the newest file under f. */
	private static String stamp(File f) {
		long t = 0;
		for (File c : walk(f, new ArrayList<>())) t = Math.max(t, c.lastModified());
		return fmt(T, t);
	}

	private static List<File> walk(File f, List<File> out) {
		File[] list = f.listFiles();
		if (list == null) out.add(f);
		else for (File c : list) walk(c, out);
		return out;
	}

	private Object mainConfig(String base) {
		String stamp = stamp();
		List<Object> out = new ArrayList<>();
		for (Map.Entry<String, Object> app : m(data.get("apps")).entrySet()) {
			Map<String, Object> c = m(fill(data.get("config"), base, app.getKey(), stamp));
			if (m(app.getValue()).get("config") != null) c.putAll(m(fill(m(app.getValue()).get("config"), base, app.getKey(), stamp)));
			c.put("appId", app.getKey());
			c.put("companyId", data.get("companyId"));
			Map<String, Object> countries = new LinkedHashMap<>();
			for (Object cc : l(data.get("countries"))) {
				String u = base + "/pdf/" + app.getKey() + "/" + cc + "/";
				countries.put((String) cc, List.of(obj("pubPdfPlacesJSONZIP", u + "pdfplaces.zip", "pubPdfPlacesJSON", u + "pdfplaces.json",
						"advertisementsJSON", u + "ads.json", "categoriesJSON", u + "categories.json", "pdfCategoriesJSON", u + "categories.json",
						"avCategoriesJSON", u + "categories.json")));
			}
			c.put("countryPdfPlaceJSON", countries);
			out.add(c);
		}
		return out;
	}

	/** Deep copy with {base}, {app} and {stamp} filled in. */
	private static Object fill(Object o, String base, String app, String stamp) {
		if (o instanceof String) return ((String) o).replace("{base}", base).replace("{app}", app).replace("{stamp}", stamp);
		if (o instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object e : l(o)) l.add(fill(e, base, app, stamp));
			return l;
		}
		if (!(o instanceof Map)) return o;
		Map<String, Object> c = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : m(o).entrySet()) c.put(e.getKey(), fill(e.getValue(), base, app, stamp));
		return c;
	}

	private List<Object> catalog() throws IOException {
		List<Object> out = new ArrayList<>();
		for (Object go : l(data.get("groups"))) {
			Map<String, Object> g = m(go);
			List<Object> subs = new ArrayList<>();
			for (Object sub : l(g.get("groups")))
				subs.add(obj("groupId", m(sub).get("id"), "groupName", m(sub).get("name"), "documents", documents(m(sub)), "eol", 1));
			out.add(obj("groupId", g.get("id"), "groupName", g.get("name"), "shortname", g.get("key"), "fullname", g.get("name"),
					"order", g.get("order"), "eol", 1, "groupProperties", g.get("properties"), "products", groupProducts(g),
					"documents", documents(g), "groups", subs, "groupPicUpdate", stamp()));
		}
		return out;
	}

	private List<Object> documents(Map<String, Object> g) throws IOException {
		List<Object> out = new ArrayList<>();
		for (Object io : l(g.get("issues"))) {
			int id = n(m(io).get("id"));
			String pdf = pdf(id), upd = fmt(T, new File(dir, "pdf/" + id + ".pdf").lastModified());
			byte[] media = media(id);
			String mupd = media != null ? stamp(new File(dir, "media/" + id)) : upd;
			out.add(obj("id", id, "groupId", g.get("id"), "name", m(io).get("name"), "filetype", "pdf", "compression", "zip",
					"hasMedia", media != null, "media_size", media != null ? media.length : 0, "pdf_size", issueFile(id, id + ".zip").length,
					"issue_zip", id + ".zip", "release_date_full", fmt("dd/MM/yy", date(m(io))), "pdf_update", upd, "media_update", mupd,
					"media_json_update", mupd, "pages", pages(objects(pdf), pdf).size(), "pageByPage", n(m(io).get("pageByPage")), "akamai", 0));
		}
		return out;
	}

	/** The group's own products plus one single-issue product per issue. */
	private List<Object> groupProducts(Map<String, Object> g) {
		List<Object> out = new ArrayList<>();
		for (Object p : l(g.get("products"))) out.add(obj("productId", m(p).get("productId"), "subscriptionPeriod", m(p).get("subscriptionPeriod"), "available", 1));
		for (Object i : l(g.get("issues")))
			out.add(obj("productId", g.get("key") + "_" + fmt("yyyy_MM_dd", date(m(i))), "subscriptionPeriod", 1, "available", 1));
		return out;
	}

	private List<Object> products() {
		List<Object> out = new ArrayList<>();
		for (Object g : l(data.get("groups")))
			for (Object p : groupProducts(m(g))) out.add(obj("productId", m(p).get("productId"), "subscriptionPeriod", m(p).get("subscriptionPeriod"), "available", 1, "pdfPlaces", List.of(m(g).get("id"))));
		return out;
	}

	private Object product(int groupId, String productId) {
		Map<String, Object> g = groups.get(groupId);
		if (g == null) return null;
		for (Object p : groupProducts(m(g.get("root")))) if (m(p).get("productId").equals(productId)) return m(p).get("subscriptionPeriod");
		return null;
	}

	private Object published(String[] s) throws IOException {
		// pdf/published/company/<cid>/pdfplace/<g>/(pages|files)/<id>/<name>
		if (s.length != 9 || n(s[3]) != n(data.get("companyId"))) return null;
		int id = n(s[7]);
		Map<String, Object> issue = issues.get(id);
		if (issue == null || n(m(issue.get("group")).get("id")) != n(s[5])) return null;
		if (s[6].equals("files")) return issueFile(id, s[8]);
		if (!s[8].matches("pdf-" + id + "-page-0-cover(-big)?\\.jpg")) return null;
		return cover(Integer.parseInt((String) m(m(issue.get("group")).get("root")).get("color"), 16), id, s[8].contains("big"));
	}

	/** I.zip (with media.zip when I has media), I.zip.preview.zip and the page zips I.<n>.zip of issue I. */
	private byte[] issueFile(int id, String name) throws IOException {
		String key = id + "/" + name + "/" + new File(dir, "pdf/" + id + ".pdf").lastModified() + "/" + stamp(new File(dir, "media/" + id));
		byte[] done = zips.get(key);
		if (done != null) return done;
		String pdf = pdf(id);
		Map<String, Object> issue = issues.get(id);
		int count = pages(objects(pdf), pdf).size();
		Map<String, byte[]> entries = new LinkedHashMap<>();
		Matcher page = Pattern.compile(id + "\\.(\\d+)\\.zip").matcher(name);
		if (name.equals(id + ".zip") && n(issue.get("pageByPage")) == 1) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (int i = 1; i <= count; i++) map.put("" + i, obj("PageNumber", i, "RealPageNumber", i, "DoublePage", false, "Box", box(pdf, i - 1)));
			entries.put("PagesMap.json", str(map).getBytes(UTF_8));
		} else if (name.equals(id + ".zip")) entries.put(id + ".pdf", pdf.getBytes(ISO_8859_1));
		else if (name.equals(id + ".zip.preview.zip")) {
			int review = n(m(m(m(issue.get("group")).get("root")).get("properties")).get("pagesreview"));
			List<Integer> pick = new ArrayList<>();
			for (int i = 0; i < (review > 0 ? Math.min(review, count) : count); i++) pick.add(i);
			entries.put(id + ".pdf", subset(pdf, pick));
		} else if (page.matches() && n(page.group(1)) >= 1 && n(page.group(1)) <= count)
			entries.put(id + "." + page.group(1) + ".pdf", subset(pdf, List.of(n(page.group(1)) - 1)));
		else return null;
		byte[] media = name.equals(id + ".zip") ? media(id) : null;
		if (media != null) entries.put("media.zip", media);
		zips.put(key, done = zip(entries));
		return done;
	}

	/** The media zip of issue I: the files of stubs/server/media/I/ (media.json, media files, wordindex/), or null. */
	private byte[] media(int id) throws IOException {
		File d = new File(dir, "media/" + id);
		return d.isDirectory() ? zipDir(d) : null;
	}

	private String pdf(int id) throws IOException {
		return new String(Files.readAllBytes(new File(dir, "pdf/" + id + ".pdf").toPath()), ISO_8859_1);
	}

	private String text(String name) throws IOException {
		File f = new File(dir, name);
		if (name.contains("..") || !f.isFile()) return null;
		return new String(Files.readAllBytes(f.toPath()), UTF_8);
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
			}
		}
		return b.toByteArray();
	}

	/** A zip of the files under d; a folder named x.zip goes in as the zip x.zip of its files. */
	private static byte[] zipDir(File d) throws IOException {
		Map<String, byte[]> entries = new TreeMap<>();
		for (File f : walk(d, new ArrayList<>())) {
			String name = d.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
			int z = name.indexOf(".zip/") + 4;
			if (z >= 4) entries.put(name.substring(0, z), zipDir(new File(d, name.substring(0, z))));
			else entries.put(name, Files.readAllBytes(f.toPath()));
		}
		return zip(entries);
	}

	private static byte[] cover(int rgb, int id, boolean big) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int w = big ? 420 : 140, h = w * 595 / 420;
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) img.setRGB(x, y, y * 10 / h == id % 10 ? 0xffffff : rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	// ---- PDF: page list, page box and page subsets of a PDF with a classic xref table ----

	private static Map<Integer, String> objects(String pdf) {
		Map<Integer, String> o = new HashMap<>();
		for (Matcher m = OBJ.matcher(pdf); m.find(); ) o.put(n(m.group(1)), m.group(2));
		return o;
	}

	private static List<Integer> pages(Map<Integer, String> o, String pdf) {
		// The first /Root in the file is taken, while a PDF reader follows the last trailer. So in
		// an incrementally updated file, the page list can come from the older page tree.
		Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+0\\s+R").matcher(pdf);
		root.find();
		Matcher tree = Pattern.compile("/Pages\\s+(\\d+)\\s+0\\s+R").matcher(o.get(n(root.group(1))));
		tree.find();
		return leaves(o, n(tree.group(1)), new ArrayList<>());
	}

	private static List<Integer> leaves(Map<Integer, String> o, int n, List<Integer> out) {
		Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(head(o.get(n)));
		if (!kids.find()) out.add(n);
		else for (Matcher r = REF.matcher(kids.group(1)); r.find(); ) leaves(o, n(r.group(1)), out);
		return out;
	}

	private static String head(String body) {
		int i = body.indexOf("stream");
		return i < 0 ? body : body.substring(0, i);
	}

	/**
	 * Only a /MediaBox written on the page object itself is read; otherwise 0 0 595 842 is used.
	 * PDF lets a page inherit its MediaBox from a parent Pages node, which is not followed here.
	 * For example, 0 0 595.3 841.9 gives {0, 0, 595, 842}.
	 */
	private static String box(String pdf, int page) {
		Map<Integer, String> o = objects(pdf);
		Matcher b = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]").matcher(o.get(pages(o, pdf).get(page)));
		StringJoiner box = new StringJoiner(", ", "{", "}");
		for (String v : (b.find() ? b.group(1) : "0 0 595 842").trim().split("\\s+")) box.add("" + Math.round(Double.parseDouble(v)));
		return box.toString();
	}

	/** A new PDF of the given pages (0-based) with the objects they reach, renumbered from 3. */
	private static byte[] subset(String pdf, List<Integer> pick) {
		Map<Integer, String> o = objects(pdf);
		List<Integer> all = pages(o, pdf), todo = new ArrayList<>();
		Map<Integer, Integer> num = new HashMap<>();
		StringBuilder kids = new StringBuilder(), s = new StringBuilder("%PDF-1.4\n");
		for (int i : pick) {
			num.put(all.get(i), num.size() + 3);
			todo.add(all.get(i));
			kids.append(num.size() + 2).append(" 0 R ");
		}
		// Parent links are cut before references are followed, so attributes a page inherits from
		// its Pages nodes, such as Resources, MediaBox or Rotate, are not copied. A PDF viewer
		// would apply them to the page.
		for (int t = 0; t < todo.size(); t++)
			for (Matcher r = REF.matcher(head(o.get(todo.get(t))).replaceAll(PARENT, "")); r.find(); ) {
				int n = n(r.group(1));
				if (o.containsKey(n) && !num.containsKey(n)) {
					num.put(n, num.size() + 3);
					todo.add(n);
				}
			}
		List<Integer> off = new ArrayList<>();
		off.add(s.length());
		s.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		off.add(s.length());
		s.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ").append(pick.size()).append(" >>\nendobj\n");
		for (int n : todo) {
			String b = o.get(n), h = head(b);
			StringBuffer d = new StringBuffer();
			Matcher r = REF.matcher(h);
			while (r.find()) r.appendReplacement(d, num.getOrDefault(n(r.group(1)), 0) + " 0 R");
			r.appendTail(d);
			off.add(s.length());
			s.append(num.get(n)).append(" 0 obj").append(d.toString().replaceAll(PARENT, "/Parent 2 0 R")).append(b.substring(h.length())).append("endobj\n");
		}
		int xref = s.length();
		s.append("xref\n0 ").append(off.size() + 1).append("\n0000000000 65535 f \n");
		for (int x : off) s.append(String.format("%010d 00000 n \n", x));
		s.append("trailer\n<< /Size ").append(off.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return s.toString().getBytes(ISO_8859_1);
	}

	// ---- PrintAbo API ----

	private Device device(AppState st, String udid) {
		if (udid == null || udid.isEmpty()) throw new IllegalArgumentException("udid missing");
		Device d = st.devices.get(udid);
		if (d == null) {
			st.devices.put(udid, d = new Device());
			d.appId = newAppId(st);
			d.fresh = true;
		}
		return d;
	}

	/** A new account id of 10 characters, the length the app's register check asks for. */
	private static String newAppId(AppState st) {
		String id;
		do {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 10; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((int) (Math.random() * 32)));
			id = b.toString();
		} while (!st.accounts.add(id));
		return id;
	}

	private static String now() {
		return fmt(T, new Date());
	}

	private static String fmt(String pattern, Object date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	private static List<Object> ok(Object... kv) {
		Map<String, Object> r = obj(kv);
		r.put("status", "ok");
		return List.of(r);
	}

	private static List<Object> error(String status, String error) {
		return List.of(obj("status", status, "error", error, "errorMessage", error, "tryAgain", 0));
	}

	/** A purchase confirmation turned down; like every answer to buy it carries the status flag. */
	private static List<Object> refused(String error) {
		List<Object> r = error("error", error);
		m(r.get(0)).put("aboStatus", "expired");
		return r;
	}

	private Object api(AppState st, String op, Map<String, String> p, String base, String appName) throws Exception {
		String udid = p.get("udid"), appid = p.get("appid");
		switch (op) {
			case "status": {
				Device d = device(st, udid);
				List<Object> r = ok("appId", d.appId, "new", d.fresh ? 1 : 0, "reset", d.reset ? 1 : 0, "sso_id", d.ssoId, "p4pssoId", d.ssoId);
				d.fresh = false;
				return r;
			}
			case "register": {
				Device d = device(st, udid);
				if (!st.accounts.contains(appid)) return error("error", "unknown appId");
				d.appId = appid;
				d.fresh = d.reset = false;
				return ok("payments", payments(st, appid));
			}
			case "unregister":
			case "unregisterall":
			case "resetflag": {
				Device d = device(st, udid);
				if (!d.appId.equals(appid)) return error("error", "device not registered with this appId");
				if (op.equals("resetflag")) {
					if (!d.reset) return error("error", "no reset pending");
					d.reset = false;
				} else if (op.equals("unregister")) {
					d.appId = newAppId(st);
					d.fresh = true;
					d.ssoId = null;
				} else for (Device other : st.devices.values())
					if (other != d && other.appId.equals(appid)) {
						other.appId = newAppId(st);
						other.reset = true;
						other.ssoId = null;
					}
				return ok();
			}
			case "buy": {
				Device d = device(st, udid);
				String productId = p.get("product_id");
				int days = n(p.get("days")), group = n(p.get("pdf_place_id")), doc = n(p.get("pdf_document_id"));
				new SimpleDateFormat("yyyy-MM-dd").parse(p.get("date")); // a purchase has a date
				if (!groups.containsKey(group)) return refused("unknown pdf_place_id");
				Map<String, Object> pur = null;
				List<Map<String, Object>> bought = st.purchases.computeIfAbsent(d.appId, k -> new ArrayList<>());
				if (productId.startsWith("COUPON-")) {
					// the entry a coupon redeemed by this device made: its start and days as the app sent them, active while the coupon's days run
					if (st.couponUses.getOrDefault(productId.substring(7), Set.of()).contains(udid))
						for (Map<String, Object> e : bought) if (e.get("productId").equals(productId) && n(e.get("groupId")) == group) pur = e;
					if (pur == null) return refused("coupon not redeemed by this device");
				} else {
					if (product(group, productId) == null && !productId.startsWith("PrintAbo.")) return refused("unknown product_id");
					Map<String, Object> issue = issues.get(doc);
					if (days == 1 && (issue == null || n(m(issue.get("group")).get("id")) != group && n(m(m(issue.get("group")).get("root")).get("id")) != group))
						return refused("unknown pdf_document_id");
					for (Map<String, Object> e : bought)
						if (p.get("transactionId") != null ? p.get("transactionId").equals(e.get("transactionId"))
								: e.get("productId").equals(productId) && n(e.get("groupId")) == group && n(e.get("issueId")) == doc && e.get("date").equals(p.get("date")))
							pur = e;
					if (pur == null) {
						pur = obj("productId", productId, "groupId", group, "issueId", days == 1 ? doc : -1, "date", p.get("date"), "days", days,
								"transactionId", p.get("transactionId"), "orderId", "ORD-" + (1000 + st.purchases.values().stream().mapToInt(List::size).sum()));
						bought.add(pur);
					}
				}
				Date start = new SimpleDateFormat("yyyy-MM-dd").parse((String) pur.get("date"));
				boolean active = n(pur.get("days")) == 0 || start.getTime() + n(pur.get("days")) * 86400000L > new Date().getTime();
				return ok("currentDate", now(), "startDate", p.get("date"), "days", productId.startsWith("COUPON-") ? days : pur.get("days"), "orderId", pur.get("orderId"), "tryAgain", 0,
						"aboStatus", active ? "active" : "expired");
			}
			case "restore":
				return ok("payments", payments(st, device(st, udid).appId));
			case "probe": {
				device(st, udid);
				int group = n(p.get("pdf_place_id"));
				Map<String, Object> g = groups.get(group);
				if (g == null || product(group, p.get("product_id")) == null) return error("error", "unknown product for pdf_place_id");
				int days = n(m(m(g.get("root")).get("properties")).get("probeaboDays"));
				if (days <= 0) return error("error", "no trial for this publication");
				long started = st.trials.computeIfAbsent(udid + "|" + n(m(g.get("root")).get("id")), k -> new Date().getTime());
				if (started + days * 86400000L < new Date().getTime()) return error("expired", "trial over");
				return ok("currentDate", fmt(T, started), "days", days);
			}
			case "coupon":
				return coupon(st, device(st, udid), p.get("code"), udid);
			case "report": {
				Map<String, Object> r = m(json(p.get("report"), new int[1]));
				if (r.get("udid") == null) throw new IllegalArgumentException("report without udid");
				for (Object e : l(r.get("editions"))) {
					Map<String, Object> i = issues.get(n(m(e).get("document_id")));
					if (i == null || n(m(i.get("group")).get("id")) != n(m(e).get("pdf_place_id")))
						return obj("status", "error", "errorMessage", "unknown document " + m(e).get("document_id"));
				}
				st.reports.add(r);
				return obj("status", "ok", "received", l(r.get("editions")).size());
			}
			case "messages":
			case "messages/confirm": {
				if (!appName.equals(p.get("applicationId"))) return error("error", "UNKNOWN_APPLICATION");
				Device d = device(st, udid);
				List<Object> msgs = new ArrayList<>();
				for (Object mo : l(fill(data.get("messages"), base, appName, "")))
					if (op.equals("messages") ? !d.confirmed.contains(n(m(mo).get("id"))) : String.valueOf(m(mo).get("id")).equals(p.get("msgId")))
						msgs.add(mo);
				if (op.equals("messages")) return ok("messages", msgs);
				if (msgs.isEmpty()) return error("error", "UNKNOWN_MESSAGE");
				d.confirmed.add(n(p.get("msgId")));
				return ok();
			}
			case "push": {
				Device d = device(st, udid);
				String opcode = p.get("opcode");
				if ("register".equals(opcode) && p.get("token") != null && !p.get("token").isEmpty()) d.pushToken = p.get("token");
				else if (d.pushToken == null) return obj("errorCode", "ERROR", "error", "device not registered for push");
				else if ("setpushstateon".equals(opcode) || "setpushstateoff".equals(opcode)) d.push = opcode.endsWith("on");
				else if (!"getpushstate".equals(opcode)) return obj("errorCode", "ERROR", "error", "unknown opcode");
				return obj("errorCode", "OK", "state", String.valueOf(d.push));
			}
		}
		return null;
	}

	/** Confirmed purchases of an app id, one entry per product, group and issue. */
	private List<Object> payments(AppState st, String appId) {
		Map<String, Map<String, Object>> out = new LinkedHashMap<>();
		for (Object o : st.purchases.getOrDefault(appId, List.of())) {
			Map<String, Object> e = m(o);
			Object period = product(n(e.get("groupId")), (String) e.get("productId"));
			Map<String, Object> pay = out.computeIfAbsent(e.get("productId") + "|" + e.get("groupId") + "|" + e.get("issueId"), k -> obj(
					"product", obj("productId", e.get("productId"), "subscriptionPeriod", period != null ? period : e.get("days")),
					"groupID", e.get("groupId"), "issueID", n(e.get("issueId")) >= 0 ? e.get("issueId") : null, "purchases", new ArrayList<>()));
			l(pay.get("purchases")).add(obj("date", e.get("date"), "days", e.get("days")));
		}
		return new ArrayList<>(out.values());
	}

	private Object coupon(AppState st, Device d, String code, String udid) {
		Map<String, Object> c = null;
		for (Object o : l(data.get("coupons"))) if (m(o).get("code").equals(code)) c = m(o);
		if (c == null) return error("invalid", "unknown coupon code");
		Set<String> used = st.couponUses.computeIfAbsent(code, k -> new HashSet<>());
		if (!used.contains(udid) && used.size() >= n(c.get("maxUses"))) return error("used", "coupon already redeemed");
		List<Object> places = l(c.get("places")), docs = l(c.get("documents"));
		int days = n(c.get("days"));
		if (used.add(udid)) {
			String today = fmt("yyyy-MM-dd", new Date());
			for (Object g : places)
				for (Object doc : docs.isEmpty() ? List.of(-1) : docs)
					st.purchases.computeIfAbsent(d.appId, k -> new ArrayList<>()).add(obj("productId", "COUPON-" + code, "groupId", g,
							"issueId", doc, "date", today, "days", days, "orderId", "COUPON-" + code));
		}
		List<Object> list = new ArrayList<>();
		if (places.size() > 1) {
			for (Object g : places) list.add(obj("pdfPlace", g, "days", days));
			return ok("currentDate", now(), "multiplePdfPlaces", list);
		}
		if (docs.size() > 1) {
			for (Object doc : docs) list.add(obj("pdfDocument", doc, "days", days));
			return ok("currentDate", now(), "pdfPlace", places.get(0), "multiplePdfDocuments", list);
		}
		return ok("currentDate", now(), "pdfPlace", places.get(0), "pdfDocument", docs.isEmpty() ? -1 : docs.get(0), "days", days);
	}

	// ---- cloud bookmark store (PITC) ----

	private Object cloud(AppState st, String[] s, Map<String, String> p, Object[] file, String salt) throws Exception {
		String sso = p.get("ssoId"), id = sso != null ? sso : p.get("appId"), op = s[2];
		if (op.equals("files") && s.length == 5) {
			for (String key : st.files.keySet())
				if (md5(key.substring(key.indexOf(':') + 1) + salt).equals(s[3])) {
					Map<String, Object[]> files = st.files.get(key);
					if (!s[4].equals("index.json")) return files.containsKey(s[4]) ? files.get(s[4])[0] : null;
					List<Object> index = new ArrayList<>();
					for (Map.Entry<String, Object[]> f : files.entrySet())
						index.add(obj("name", f.getKey(), "lastModified", fmt("yyyy-MM-dd hh:mm:ss", f.getValue()[2]), "metadata", f.getValue()[1]));
					return index;
				}
			return s[4].equals("index.json") ? new ArrayList<>() : null;
		}
		if (id == null) return obj("errorCode", "ERROR", "error", "appId missing");
		String key = (sso != null ? "sso:" : "app:") + id;
		Map<String, String> values = st.values.computeIfAbsent(key, k -> new TreeMap<>());
		Map<String, Object[]> files = st.files.computeIfAbsent(key, k -> new TreeMap<>());
		switch (op) {
			case "kvstore": {
				if (p.get("data") != null)
					for (Object o : l(json(p.get("data"), new int[1])))
						for (Map.Entry<String, Object> e : m(o).entrySet())
							if ("".equals(e.getValue())) values.remove(e.getKey());
							else values.put(e.getKey(), String.valueOf(e.getValue()));
				List<Object> out = new ArrayList<>();
				for (Map.Entry<String, String> e : values.entrySet()) out.add(obj(e.getKey(), e.getValue()));
				return out;
			}
			case "add":
				if (file[0] == null) return obj("errorCode", "ERROR", "error", "package missing");
				files.put((String) file[0], new Object[]{file[1], p.get("metadata") != null ? json(p.get("metadata"), new int[1]) : new HashMap<>(), new Date()});
				return obj("errorCode", "OK");
			case "del":
				return files.remove(p.get("package")) != null ? obj("errorCode", "OK") : obj("errorCode", "ERROR", "error", "unknown package");
			case "merge": {
				if (sso == null || p.get("appId") == null) return obj("errorCode", "ERROR", "error", "appId and ssoId needed");
				Map<String, String> from = st.values.remove("app:" + p.get("appId"));
				Map<String, Object[]> fromFiles = st.files.remove("app:" + p.get("appId"));
				if (from != null) from.forEach(values::putIfAbsent);
				if (fromFiles != null) fromFiles.forEach(files::putIfAbsent);
				return obj("errorCode", "OK");
			}
		}
		return null;
	}

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
		return b.toString();
	}

	// ---- SSO pages ----

	private Object sso(AppState st, String[] s, Map<String, String> p, String base, String method) {
		String op = s[2], root = base + "/sso/" + s[1];
		if (op.equals("login") && method.equals("POST")) {
			for (Object u : l(data.get("users")))
				if (m(u).get("email").equals(p.get("email")) && m(u).get("password").equals(p.get("password"))) {
					String ssoId = (String) m(u).get("ssoId");
					Device d = device(st, p.get("udid"));
					// The account keeps the app id of the device it was first used on, so its purchases come along.
					String appId = st.ssoAccounts.computeIfAbsent(ssoId, k -> d.appId);
					d.appId = appId;
					d.ssoId = ssoId;
					return new String[]{root + "/webview/" + appId + "/" + ssoId};
				}
			return loginPage(root, "E-Mail oder Passwort falsch.");
		}
		if (op.equals("login")) return loginPage(root, "");
		if (op.equals("webview") && s.length == 5) return "<html><body><p>Angemeldet: " + s[4] + "</p></body></html>";
		if (op.equals("logout")) {
			Device d = device(st, p.get("udid"));
			if (d.ssoId == null || !d.ssoId.equals(p.get("p4pssoId"))) return obj("appId", d.appId, "p4pssoId", d.ssoId != null ? d.ssoId : NUL);
			d.ssoId = null;
			d.appId = newAppId(st);
			d.fresh = true;
			return obj("appId", NUL, "p4pssoId", NUL);
		}
		return null;
	}

	private static String loginPage(String root, String message) {
		return "<html><head><meta charset=\"utf-8\"><title>Anmelden</title><script>function setParams(udid,app,key,os,model,locale,country)"
				+ "{document.getElementById('udid').value=udid;}</script></head><body><h1>Anmelden</h1><p>" + message + "</p>"
				+ "<form method=\"post\" action=\"" + root + "/login\"><input type=\"hidden\" id=\"udid\" name=\"udid\">"
				+ "<input name=\"email\" placeholder=\"E-Mail\"><input name=\"password\" type=\"password\"><button>Anmelden</button></form></body></html>";
	}

	// ---- small JSON reader and writer ----

	private static Object json(String s, int[] i) {
		ws(s, i);
		char c = s.charAt(i[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			i[0]++;
			ws(s, i);
			if (s.charAt(i[0]) == (c == '{' ? '}' : ']')) i[0]++;
			else do {
				if (c == '[') list.add(json(s, i));
				else {
					String k = (String) json(s, i);
					ws(s, i);
					i[0]++;
					map.put(k, json(s, i));
				}
				ws(s, i);
			} while (s.charAt(i[0]++) == ',');
			return c == '{' ? map : list;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (i[0]++; (c = s.charAt(i[0]++)) != '"'; b.append(c))
				if (c == '\\') {
					c = s.charAt(i[0]++);
					int k = "bfnrt".indexOf(c);
					if (k >= 0) c = "\b\f\n\r\t".charAt(k);
					else if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16);
						i[0] += 4;
					}
				}
			return b.toString();
		}
		int start = i[0];
		while (i[0] < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
		String w = s.substring(start, i[0]);
		return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null
				: w.matches("-?\\d+") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
	}

	private static void ws(String s, int[] i) {
		while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
	}

	/** JSON text; null map values are left out, NUL is written as null. */
	private static String str(Object o) {
		StringBuilder b = new StringBuilder();
		if (o == null || o == NUL) return "null";
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				if (e.getValue() != null) b.append(b.length() > 0 ? "," : "").append(str(e.getKey().toString())).append(':').append(str(e.getValue()));
			return "{" + b + "}";
		}
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o) b.append(b.length() > 0 ? "," : "").append(str(e));
			return "[" + b + "]";
		}
		// Numbers are written with String.valueOf, so a Double NaN or Infinity comes out as a bare
		// word that JSON does not allow.
		if (!(o instanceof String)) return String.valueOf(o);
		for (char c : ((String) o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + b + "\"";
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> m(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> l(Object o) {
		return o == null ? new ArrayList<>() : (List<Object>) o;
	}

	private static int n(Object o) {
		return o == null ? 0 : o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
	}

	private static Date date(Map<String, Object> issue) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse((String) issue.get("date"));
		} catch (Exception e) {
			throw new IllegalStateException("bad issue date " + issue.get("date"));
		}
	}
}
