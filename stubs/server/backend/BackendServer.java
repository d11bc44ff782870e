/*
 * Stand-in for the app's backend server, not the real one: a small JDK-only HTTP server that answers
 * the app's requests (POST /mob/ or /api/ with form fields, the field key selecting the command;
 * GET /version.xml, the pictures it hands out and the APK). State is held in memory and
 * seeded at each start from stubs/server/backend/data.txt (read relative to the current directory,
 * the project root), pictures come from stubs/server/backend/img/.
 * Standalone, from the project root:  java stubs/server/backend/BackendServer.java 8765
 * In-process (tests):  BackendServer s = BackendServer.start(0); s.baseUrl(); s.stop();
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

	static final String DIR = "stubs/server/backend/";
	/** Rows per page of every paged list. */
	static final int PAGE = 5;
	static final long WEEK = 7 * 86400;

	static class User { String id, phone, pwd, nick, sex, birth, resetKey; long resetAt; byte[] portrait; }
	static class Car { int id, spid, bid, sid, isdef; String userid, addtime, name; }
	static class Addr { int id, pid, cid, isdef; String userid, name, phone, pname, cname, detail; }
	static class Shop {
		int id, cityid, rank, level, verify; double lat, lng;
		String name, shortname, mobi, other, addr, cover, creatime, intro;
		List<Map<String, Object>> evals = new ArrayList<>();
	}
	static class Opt { String id, fact, cat, name; double price; Set<String> models; Opt child; }
	static class Product {
		String id, title, stitle, cover, desc; String[] pics; int stock, maxbuy, shopid;
		double delivery, fast; long begin, end; boolean onsale;
		Map<String, List<Opt>> groups = new LinkedHashMap<>();
	}
	static class Order {
		int id, rtype, otype, totalnum, status, delivertype, modelid, shopid;
		String orderno, userid, gid, goodsinfo, goodspic, rname, rphone, raddr, invoice, message, carname,
				servname, resvphone, shopname, yuyue;
		double total, fee; long ordertime, paytime, completime; boolean deleted;
		List<Map<String, Object>> items = new ArrayList<>();
	}
	static class Article { int id, cat, zan; String title, author, creatime, cont; List<Comment> comments = new ArrayList<>(); }
	static class Comment { int id; String authorid, authorname, content; }

	private final HttpServer http;
	private final long started = System.currentTimeMillis() / 1000;
	private String splash, version, forced, updateInfo;
	private final List<String[]> slides = new ArrayList<>(), blocks = new ArrayList<>();
	private final List<User> users = new ArrayList<>();
	private final List<Car> cars = new ArrayList<>();
	private final List<Addr> addrs = new ArrayList<>();
	private final Map<Integer, String> cities = new LinkedHashMap<>();
	private final List<Shop> shops = new ArrayList<>();
	private final Map<String, Product> products = new LinkedHashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final Map<Integer, String> categories = new LinkedHashMap<>();
	private final List<Article> articles = new ArrayList<>();
	private final List<String[]> feedback = new ArrayList<>();
	private int seq;

	/** Starts a server with fresh state from the data file on the port (0 = a free port). */
	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = start(Integer.parseInt(args[0]));
		System.out.println("Backend stand-in at " + s.baseUrl());
	}

	private BackendServer(int port) throws IOException {
		load();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// ---------------------------------------------------------------- seed

	private void load() throws IOException {
		for (String line : Files.readAllLines(Paths.get(DIR + "data.txt"), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] c = line.split("\t", -1);
			switch (c[0]) {
			case "splash": splash = c[1]; break;
			case "version": version = c[1]; forced = c[2]; updateInfo = c[3]; break;
			case "slide": slides.add(new String[] { c[1], c[2] }); break;
			case "block": blocks.add(new String[] { c[1], c[2] }); break;
			case "user": {
				User u = new User();
				u.id = c[1]; u.phone = c[2]; u.pwd = c[3]; u.nick = c[4]; u.sex = c[5]; u.birth = c[6];
				users.add(u);
				break;
			}
			case "car": {
				Car k = new Car();
				k.id = ++seq; k.userid = c[1]; k.spid = Integer.parseInt(c[2]); k.bid = Integer.parseInt(c[3]);
				k.sid = Integer.parseInt(c[4]); k.isdef = Integer.parseInt(c[5]); k.addtime = c[6]; k.name = c[7];
				cars.add(k);
				break;
			}
			case "address": {
				Addr a = new Addr();
				a.id = Integer.parseInt(c[1]); a.userid = c[2]; a.name = c[3]; a.phone = c[4];
				a.pid = Integer.parseInt(c[5]); a.pname = c[6]; a.cid = Integer.parseInt(c[7]); a.cname = c[8];
				a.detail = c[9]; a.isdef = Integer.parseInt(c[10]);
				addrs.add(a);
				break;
			}
			case "city": cities.put(Integer.parseInt(c[1]), c[2]); break;
			case "shop": {
				Shop s = new Shop();
				s.id = Integer.parseInt(c[1]); s.cityid = Integer.parseInt(c[2]); s.name = c[3]; s.shortname = c[4];
				s.mobi = c[5]; s.other = c[6]; s.addr = c[7]; s.lat = Double.parseDouble(c[8]); s.lng = Double.parseDouble(c[9]);
				s.rank = Integer.parseInt(c[10]); s.level = Integer.parseInt(c[11]); s.verify = Integer.parseInt(c[12]);
				s.cover = "img/" + c[13]; s.creatime = c[14]; s.intro = c[15];
				shops.add(s);
				break;
			}
			case "eval":
				shop(c[1]).evals.add(m("shopid", Integer.parseInt(c[1]), "userid", Integer.parseInt(c[2]), "comtime", c[3],
						"environstar", Integer.parseInt(c[4]), "techstar", Integer.parseInt(c[5]), "comment", c[6],
						"username", c[7], "mobile", c[8]));
				break;
			case "product": {
				Product p = new Product();
				p.id = c[1]; p.title = c[2]; p.stitle = c[3]; p.stock = Integer.parseInt(c[4]); p.maxbuy = Integer.parseInt(c[5]);
				p.shopid = Integer.parseInt(c[6]); p.delivery = Double.parseDouble(c[7]); p.fast = Double.parseDouble(c[8]);
				p.begin = time(c[9]); p.end = time(c[10]); p.onsale = "1".equals(c[11]); p.cover = "img/" + c[12];
				p.pics = c[13].split(","); p.desc = c[14];
				products.put(p.id, p);
				break;
			}
			case "fit": {
				Opt o = opt(c[3], c[4], c[5], c[6], c[7]);
				o.models = "*".equals(c[8]) ? null : new HashSet<>(Arrays.asList(c[8].split(",")));
				if (c.length > 9 && !c[9].isEmpty()) {
					String[] h = c[9].split("\\|");
					o.child = opt(h[0], h[1], h[2], h[3], h[4]);
				}
				products.get(c[1]).groups.computeIfAbsent(c[2], g -> new ArrayList<>()).add(o);
				break;
			}
			case "order": {
				Order o = new Order();
				o.orderno = c[1]; o.userid = c[2]; o.rtype = Integer.parseInt(c[3]); o.status = Integer.parseInt(c[4]);
				Product p = products.get(c[5]);
				o.modelid = Integer.parseInt(c[6]);
				for (Car k : cars) if (k.userid.equals(o.userid) && k.spid == o.modelid) o.carname = k.name;
				o.ordertime = time(c[8]); o.paytime = time(c[9]); o.completime = time(c[10]);
				o.totalnum = 1; o.invoice = c[12]; o.message = c[13]; o.yuyue = "";
				double sum = 0;
				for (String it : c[11].split(",")) {
					String[] gn = it.split("\\*");
					Opt op = option(p, gn[0], o.modelid);
					sum += op.price * Integer.parseInt(gn[1]);
					o.items.add(item(p, op, Integer.parseInt(gn[1])));
				}
				if (o.rtype == 0) {
					Shop s = shop(c[7]);
					o.shopid = s.id; o.shopname = o.rname = s.name; o.rphone = s.mobi; o.raddr = s.addr;
					o.servname = "维修" + p.title; o.resvphone = user(o.userid).phone; o.delivertype = 1; o.fee = p.fast;
				} else {
					Addr a = addr(o.userid, c[7]);
					o.rname = a.name; o.rphone = a.phone; o.raddr = a.pname + "  " + a.cname + "  " + a.detail;
					o.delivertype = 0; o.fee = p.delivery;
				}
				o.total = round(sum + o.fee);
				addOrder(o, p);
				break;
			}
			case "category": categories.put(Integer.parseInt(c[1]), c[2]); break;
			case "article": {
				Article a = new Article();
				a.id = Integer.parseInt(c[1]); a.cat = Integer.parseInt(c[2]); a.zan = Integer.parseInt(c[3]);
				a.creatime = c[4]; a.author = c[5]; a.title = c[6]; a.cont = c[7];
				articles.add(a);
				break;
			}
			case "comment": addComment(article(c[1]), c[2], c[3], c[4]); break;
			default: throw new IOException("unknown row: " + line);
			}
		}
	}

	private long time(String v) {
		if (v.isEmpty()) return 0;
		return v.startsWith("now") ? started + Long.parseLong(v.substring(3)) : Long.parseLong(v);
	}

	private static Opt opt(String id, String fact, String cat, String name, String price) {
		Opt o = new Opt();
		o.id = id; o.fact = fact; o.cat = cat; o.name = name; o.price = Double.parseDouble(price);
		return o;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = host != null ? "http://" + host : baseUrl();
		try {
			if ("POST".equals(ex.getRequestMethod()) && path.matches("/(mob|api)/?")) {
				Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				Map<String, Object> reply;
				try {
					reply = command(f, base);
				} catch (RuntimeException e) { // unparsable numbers and other wrong input
					reply = r(1033);
				}
				send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/version.xml")) {
				String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n\t<versionCode>" + version
						+ "</versionCode>\n\t<isForcedUpdate>" + forced + "</isForcedUpdate>\n\t<updateInfo>" + updateInfo
						+ "</updateInfo>\n\t<loadUrl>" + base + "/app.apk</loadUrl>\n</update>\n";
				send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/img/[\\w.-]+\\.png") && Files.exists(Paths.get(DIR + path.substring(1)))) {
				send(ex, 200, "image/png", Files.readAllBytes(Paths.get(DIR + path.substring(1))));
			} else if (path.startsWith("/portrait/") && user(path.substring(10)) != null) {
				byte[] pic = user(path.substring(10)).portrait;
				if (pic != null) send(ex, 200, "image/jpeg", pic);
				else send(ex, 200, "image/png", Files.readAllBytes(Paths.get(DIR + "img/portrait.png")));
			} else if (path.equals("/app.apk")) {
				// The body served here is a short line of text, not an installable package: a real
				// APK is a ZIP archive that Android's package installer can open, so an app that
				// downloads this file for an update cannot install it.
				send(ex, 200, "application/vnd.android.package-archive",
						("placeholder package " + version + "\n").getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Form fields of an application/x-www-form-urlencoded body (UTF-8). */
	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	/** JSON text of maps, lists, strings, numbers, booleans and null. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof Collection) {
			String sep = "[";
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				write(b, e);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else {
			b.append('"');
			for (char ch : o.toString().toCharArray()) {
				if (ch == '"' || ch == '\\') b.append('\\').append(ch);
				else if (ch == '\n') b.append("\\n");
				else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
				else b.append(ch);
			}
			b.append('"');
		}
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	static Map<String, Object> r(int errcode) {
		return m("errcode", errcode, "data", "");
	}

	static Map<String, Object> ok(Object data) {
		return m("errcode", 0, "data", data);
	}

	/** A field's value; missing, null and "null" give "". */
	static String s(Map<String, String> f, String k) {
		String v = f.get(k);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	static int i(Map<String, String> f, String k) {
		return Integer.parseInt(s(f, k));
	}

	static double d(Map<String, String> f, String k) {
		return Double.parseDouble(s(f, k));
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static boolean isPhone(String v) {
		return v.matches("1\\d{10}");
	}

	static boolean isPwd(String v) {
		return v.matches("\\S{6,16}");
	}

	static String url(String base, String path) {
		return path == null || path.isEmpty() ? "" : base + "/" + path;
	}

	static String code6() {
		return String.format("%06d", new Random().nextInt(1000000));
	}

	private long now() {
		return System.currentTimeMillis() / 1000;
	}

	static <T> List<T> page(List<T> all, int p) {
		int from = Math.max(0, (p - 1) * PAGE);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + PAGE));
	}

	private User user(String id) {
		for (User u : users) if (u.id.equals(id)) return u;
		return null;
	}

	private User byPhone(String phone) {
		for (User u : users) if (u.phone.equals(phone)) return u;
		return null;
	}

	private Shop shop(String id) {
		for (Shop s : shops) if (String.valueOf(s.id).equals(id)) return s;
		return null;
	}

	private Addr addr(String userid, String id) {
		for (Addr a : addrs) if (a.userid.equals(userid) && String.valueOf(a.id).equals(id)) return a;
		return null;
	}

	private Car car(String userid, String spid) {
		for (Car k : cars) if (k.userid.equals(userid) && String.valueOf(k.spid).equals(spid)) return k;
		return null;
	}

	private List<Car> carsOf(String userid) {
		List<Car> list = new ArrayList<>();
		for (Car k : cars) if (k.userid.equals(userid)) list.add(k);
		return list;
	}

	private Article article(String id) {
		for (Article a : articles) if (String.valueOf(a.id).equals(id)) return a;
		return null;
	}

	private Order order(String orderno, String userid) {
		for (Order o : orders)
			if (!o.deleted && o.orderno.equals(orderno) && (userid == null || o.userid.equals(userid))) return o;
		return null;
	}

	/** A user's portrait path, or the placeholder for people who are not users. */
	private String portrait(String userid) {
		return user(userid) != null ? "portrait/" + userid : "img/portrait.png";
	}

	/** The options of a group that fit the model (all of them for options without a model list). */
	static List<Opt> fitting(List<Opt> group, int modelid) {
		List<Opt> fit = new ArrayList<>();
		for (Opt o : group) if (o.models == null || o.models.contains(String.valueOf(modelid))) fit.add(o);
		return fit;
	}

	/** An option or add-on of the product that fits the model, or null. */
	static Opt option(Product p, String id, int modelid) {
		for (List<Opt> g : p.groups.values())
			for (Opt o : fitting(g, modelid)) {
				if (o.id.equals(id)) return o;
				if (o.child != null && o.child.id.equals(id)) return o.child;
			}
		return null;
	}

	private Map<String, Object> item(Product p, Opt o, int num) {
		return m("goodsid", o.id, "goodsname", o.name, "singleprice", o.price, "num", num, "sellername", shop(String.valueOf(p.shopid)).name);
	}

	private void addOrder(Order o, Product p) {
		o.id = ++seq; o.gid = p.id; o.goodsinfo = p.title; o.goodspic = p.cover;
		orders.add(o);
	}

	private void addComment(Article a, String authorid, String authorname, String content) {
		Comment c = new Comment();
		c.id = ++seq; c.authorid = authorid; c.authorname = authorname; c.content = content;
		a.comments.add(c);
	}

	private boolean timedOut(Order o) {
		return o.status == 0 && now() - o.ordertime > WEEK;
	}

	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lng2 - lng1) * r / 2);
		double h = a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b;
		return round(6371 * 2 * Math.asin(Math.sqrt(h)));
	}

	private Map<String, Object> storeRow(Shop s, String base, double dist) {
		String cover = url(base, s.cover);
		return m("id", s.id, "shopuid", 1000 + s.id, "shoptype", 1, "compname", s.name, "contactmobi", s.mobi,
				"contactelse", s.other, "shortname", s.shortname, "unicode", String.format("SHOP%06d", s.id),
				"rankstar", s.rank, "address", s.addr, "dist", dist, "loclat", s.lat, "loclng", s.lng, "intro", s.intro,
				"cityid", s.cityid, "logo", cover, "verifyimg", cover, "creatime", s.creatime, "verifytime", s.creatime,
				"status", 1, "isverify", s.verify, "cover", cover);
	}

	private Map<String, Object> orderRow(Order o, String base) {
		Map<String, Object> row = m("receivetype", o.rtype, "id", o.id, "orderno", o.orderno, "ordertype", o.otype,
				"userid", o.userid, "goodsinfo", o.goodsinfo, "totalnum", o.totalnum, "totalprice", o.total,
				"ordertime", o.ordertime, "paytime", o.paytime == 0 ? "" : o.paytime,
				"completime", o.completime == 0 ? "" : o.completime, "status", o.status, "goodspic", url(base, o.goodspic),
				"delivertype", o.delivertype, "receivename", o.rname, "receivephone", o.rphone, "receiveaddress", o.raddr,
				"expressfee", o.fee, "invoice", o.invoice, "message", o.message, "usercarspecid", o.modelid,
				"usercarname", o.carname, "goodsdetail", o.items);
		if (o.rtype == 0) {
			row.putAll(m("servname", o.servname, "userresvphone", o.resvphone, "servshopid", o.shopid,
					"servshopname", o.shopname, "yuyuetime", o.yuyue));
		}
		return row;
	}

	private Map<String, Object> commentRow(Comment c, String base) {
		return m("id", String.valueOf(c.id), "authorid", c.authorid, "authorname", c.authorname, "content", c.content,
				"portrait", url(base, portrait(c.authorid)));
	}

	// ---------------------------------------------------------------- commands

	private Map<String, Object> command(Map<String, String> f, String base) {
		String key = s(f, "key");
		User me = user(s(f, "userid"));
		switch (key) {
		case "1000": // splash picture
			return ok(m("img", url(base, "img/" + splash)));
		case "1001": { // login
			String phone = s(f, "username");
			User u = byPhone(phone);
			if (!isPhone(phone)) return r(1022);
			if (u == null) return r(1021);
			if (!u.pwd.equals(s(f, "password"))) return r(1023);
			return ok(m("userid", u.id, "nickname", u.nick));
		}
		case "1002": { // register
			String phone = s(f, "username"), pwd = s(f, "password");
			if (!isPhone(phone)) return r(1011);
			if (byPhone(phone) != null) return r(1012);
			if (!isPwd(pwd)) return r(1013);
			User u = new User();
			int id = 0;
			for (User x : users) id = Math.max(id, Integer.parseInt(x.id));
			u.id = String.valueOf(id + 1); u.phone = phone; u.pwd = pwd; u.nick = ""; u.sex = "3"; u.birth = "";
			users.add(u);
			return ok(m("userid", u.id));
		}
		case "1003": { // change password
			User u = byPhone(s(f, "username"));
			String np = s(f, "newpass");
			if (u == null) return r(1043);
			if (!u.pwd.equals(s(f, "oldpass"))) return r(1044);
			if (np.equals(u.pwd)) return r(1049);
			if (!isPwd(np)) return r(1013);
			u.pwd = np;
			return r(0);
		}
		case "1004": { // registration code
			String phone = s(f, "username");
			if (!isPhone(phone)) return r(1011);
			if (byPhone(phone) != null) return r(1012);
			return ok(m("validkey", code6()));
		}
		case "1005": { // save profile
			if (!s(f, "userid").matches("\\d+")) return r(1029);
			if (me == null || !me.phone.equals(s(f, "username"))) return r(1036);
			String sex = s(f, "sex");
			me.nick = s(f, "nick");
			me.sex = sex.matches("[123]") ? sex : "3";
			if (!s(f, "birth").isEmpty()) me.birth = s(f, "birth");
			return r(0);
		}
		case "1006": // load profile
			if (me == null || !me.phone.equals(s(f, "username"))) return r(1036);
			return ok(m("sex", me.sex, "birthday", me.birth, "username", me.nick));
		case "1007": { // add car
			if (me == null) return r(1036);
			int spid = i(f, "id"), bid = i(f, "bid"), sid = i(f, "sid");
			if (spid <= 0 || bid <= 0 || sid <= 0 || car(me.id, s(f, "id")) != null) return r(1033);
			Car k = new Car();
			k.id = ++seq; k.userid = me.id; k.spid = spid; k.bid = bid; k.sid = sid;
			k.isdef = carsOf(me.id).isEmpty() ? 1 : 0; k.addtime = String.valueOf(System.currentTimeMillis()); k.name = "";
			cars.add(k);
			return r(0);
		}
		case "1008": { // delete car
			Car k = me == null ? null : car(me.id, s(f, "id"));
			if (k == null) return r(1034);
			cars.remove(k);
			return r(0);
		}
		case "1009": { // user's cars
			if (me == null) return r(1036);
			List<Object> rows = new ArrayList<>();
			for (Car k : carsOf(me.id))
				rows.add(m("id", String.valueOf(k.id), "userid", k.userid, "bid", String.valueOf(k.bid), "sid", String.valueOf(k.sid),
						"spid", String.valueOf(k.spid), "isdef", String.valueOf(k.isdef), "addtime", k.addtime));
			return rows.isEmpty() ? r(1051) : ok(rows);
		}
		case "1010": { // upload portrait
			User u = byPhone(s(f, "username"));
			if (u == null) return r(1043);
			byte[] pic = Base64.getMimeDecoder().decode(s(f, "image").replace(' ', '+'));
			if (pic.length == 0) return r(1033);
			u.portrait = pic;
			return r(0);
		}
		case "1011": { // portrait URL
			User u = byPhone(s(f, "username"));
			return u == null ? r(1043) : ok(m("portrait", url(base, "portrait/" + u.id)));
		}
		case "1012": { // password reset code
			String phone = s(f, "username");
			User u = byPhone(phone);
			if (!isPhone(phone)) return r(1022);
			if (u == null) return r(1043);
			u.resetKey = code6();
			u.resetAt = now();
			return ok(m("validkey", u.resetKey));
		}
		case "1013": { // reset password
			User u = byPhone(s(f, "username"));
			String pwd = s(f, "password");
			if (u == null) return r(1043);
			if (u.resetKey == null || !u.resetKey.equals(s(f, "validkey"))) return r(1041);
			if (now() - u.resetAt > 1800) return r(1042);
			if (!isPwd(pwd)) return r(1013);
			u.pwd = pwd;
			u.resetKey = null;
			return r(0);
		}
		case "1014": // feedback
			if (me == null) return r(1038);
			feedback.add(new String[] { me.id, s(f, "type"), s(f, "content") });
			return r(0);
		case "1015": { // add address
			if (me == null) return r(1039);
			if (!s(f, "provinceid").matches("\\d+") || !s(f, "cityid").matches("\\d+")) return r(1039);
			Addr a = new Addr();
			a.pid = i(f, "provinceid"); a.cid = i(f, "cityid"); a.userid = me.id; a.name = s(f, "name");
			a.phone = s(f, "phone"); a.detail = s(f, "address"); a.pname = s(f, "provincename"); a.cname = s(f, "cityname");
			a.isdef = "1".equals(s(f, "type")) ? 1 : 0;
			if (a.name.isEmpty() || a.phone.isEmpty() || a.detail.isEmpty()) return r(1039);
			int id = 0;
			for (Addr x : addrs) id = Math.max(id, x.id);
			a.id = id + 1;
			if (a.isdef == 1) for (Addr x : addrs) if (x.userid.equals(me.id)) x.isdef = 0;
			addrs.add(a);
			return ok(m("id", String.valueOf(a.id)));
		}
		case "1016": { // delete address
			Addr a = addr(s(f, "userid"), s(f, "id"));
			if (a == null) return r(1033);
			addrs.remove(a);
			return r(0);
		}
		case "1017": { // default address
			Addr a = addr(s(f, "userid"), s(f, "id"));
			if (a == null) return r(1033);
			for (Addr x : addrs) if (x.userid.equals(a.userid)) x.isdef = x == a ? 1 : 0;
			return r(0);
		}
		case "1018": { // addresses
			if (me == null) return r(1036);
			List<Object> rows = new ArrayList<>();
			for (Addr a : addrs)
				if (a.userid.equals(me.id))
					rows.add(m("id", String.valueOf(a.id), "mid", a.userid, "receivename", a.name, "receivephone", a.phone,
							"provinceid", String.valueOf(a.pid), "cityid", String.valueOf(a.cid), "provname", a.pname,
							"cityname", a.cname, "detailaddr", a.detail, "isdef", String.valueOf(a.isdef)));
			return rows.isEmpty() ? r(1052) : ok(rows);
		}
		case "1019": { // default car
			Car k = me == null ? null : car(me.id, s(f, "id"));
			if (k == null) return r(1034);
			for (Car x : cars) if (x.userid.equals(me.id)) x.isdef = x == k ? 1 : 0;
			return r(0);
		}
		case "1020": { // edit address
			Addr a = addr(s(f, "userid"), s(f, "id"));
			if (a == null || s(f, "name").isEmpty() || s(f, "phone").isEmpty() || s(f, "address").isEmpty()) return r(1033);
			int pid = i(f, "provinceid"), cid = i(f, "cityid");
			a.name = s(f, "name"); a.phone = s(f, "phone"); a.detail = s(f, "address"); a.pid = pid; a.cid = cid;
			a.pname = s(f, "provincename"); a.cname = s(f, "cityname");
			return r(0);
		}
		case "2001": { // group-buy product for a car model
			Product p = products.get(s(f, "id"));
			if (p == null) return r(2011);
			if (!p.onsale) return r(2013);
			int modelid = i(f, "modelid");
			Map<String, Object> fit = new LinkedHashMap<>();
			for (Map.Entry<String, List<Opt>> g : p.groups.entrySet()) {
				List<Object> opts = new ArrayList<>();
				for (Opt o : fitting(g.getValue(), modelid)) {
					Map<String, Object> row = m("id", o.id, "factname", o.fact, "catname", o.cat, "goodsname", o.name, "price", o.price);
					if (o.child != null)
						row.put("child", Collections.singletonList(m("id", o.child.id, "factname", o.child.fact,
								"catname", o.child.cat, "goodsname", o.child.name, "price", o.child.price)));
					opts.add(row);
				}
				if (opts.isEmpty()) return r(2014);
				fit.put(g.getKey(), opts);
			}
			List<Object> pics = new ArrayList<>();
			for (String pic : p.pics) pics.add(url(base, "img/" + pic));
			return ok(m("gid", p.id, "title", p.title, "stitle", p.stitle, "stocknum", p.stock, "maxbuynum", p.maxbuy,
					"shopid", p.shopid, "shopname", shop(String.valueOf(p.shopid)).name, "delivery", p.delivery,
					"fastdelivery", p.fast, "groupbegintime", p.begin, "groupendtime", p.end, "cover", url(base, p.cover),
					"groupdesc", p.desc.replace("{base}", base), "showpics", pics, "fitgoods", fit));
		}
		case "3001": { // home page
			List<Object> slide = new ArrayList<>(), block = new ArrayList<>();
			for (String[] x : slides) slide.add(m("url", x[0], "img", url(base, "img/" + x[1])));
			for (String[] x : blocks) block.add(m("url", x[0], "img", url(base, "img/" + x[1])));
			return slide.isEmpty() ? r(3011) : ok(m("slide", slide, "block", block));
		}
		case "4001": { // stores near a position (type 1), by rank (type 3), search (type 4)
			final int type = i(f, "type");
			final double lat = d(f, "lat"), lng = d(f, "lng");
			final String skey = s(f, "skey");
			if (type != 1 && type != 3 && type != 4 || type == 4 && skey.isEmpty()) return r(1033);
			List<Shop> list = new ArrayList<>();
			for (Shop x : shops)
				if (type != 4 || x.name.contains(skey) || x.shortname.contains(skey) || x.addr.contains(skey)) list.add(x);
			list.sort((a, b) -> type == 3 && a.rank != b.rank ? b.rank - a.rank
					: Double.compare(dist(lat, lng, a.lat, a.lng), dist(lat, lng, b.lat, b.lng)));
			if (type != 4) list = page(list, i(f, "p"));
			List<Object> rows = new ArrayList<>();
			for (Shop x : list) rows.add(storeRow(x, base, dist(lat, lng, x.lat, x.lng)));
			return ok(rows);
		}
		case "4002": { // cities with the store service
			List<Object> rows = new ArrayList<>();
			for (Map.Entry<Integer, String> c : cities.entrySet()) rows.add(m("id", c.getKey(), "name", c.getValue()));
			return ok(rows);
		}
		case "4003": { // store detail with its evaluations
			Shop x = shop(s(f, "id"));
			if (x == null) return r(1033);
			List<Object> evals = new ArrayList<>();
			for (Map<String, Object> e : x.evals) {
				Map<String, Object> row = new LinkedHashMap<>(e);
				row.put("portrait", url(base, portrait(String.valueOf(e.get("userid")))));
				evals.add(row);
			}
			return ok(m("id", String.valueOf(x.id), "contactmobi", x.mobi, "loclng", x.lng, "loclat", x.lat,
					"compname", x.name, "address", x.addr, "rankstar", x.rank, "intro", x.intro, "cover", url(base, x.cover),
					"evalates", evals));
		}
		case "4004": { // recommended stores
			List<Shop> list = new ArrayList<>();
			for (Shop x : shops) if (x.level > 0) list.add(x);
			list.sort((a, b) -> a.level != b.level ? b.level - a.level : b.rank - a.rank);
			List<Object> rows = new ArrayList<>();
			for (Shop x : list) rows.add(m("id", x.id, "compname", x.name, "rankstar", x.rank, "level", x.level, "cover", url(base, x.cover)));
			return ok(rows);
		}
		case "4005": { // stores of a city, nearest first
			final int cityid = i(f, "cityid");
			final double lat = d(f, "lat"), lng = d(f, "lng");
			List<Shop> list = new ArrayList<>();
			for (Shop x : shops) if (x.cityid == cityid) list.add(x);
			if (list.isEmpty()) return r(4014);
			list.sort((a, b) -> Double.compare(dist(lat, lng, a.lat, a.lng), dist(lat, lng, b.lat, b.lng)));
			List<Object> rows = new ArrayList<>();
			for (Shop x : page(list, i(f, "p"))) rows.add(storeRow(x, base, dist(lat, lng, x.lat, x.lng)));
			return ok(rows);
		}
		case "5001": { // submit an order
			if (me == null) return r(5011);
			Product p = products.get(s(f, "gid"));
			if (p == null) return r(5014);
			Order o = new Order();
			o.rtype = i(f, "receivetype"); o.otype = i(f, "ordertype"); o.totalnum = i(f, "totalnum");
			o.modelid = i(f, "modelid"); o.delivertype = i(f, "delivertype"); o.total = d(f, "totalprice"); o.fee = d(f, "expressfee");
			if (!p.onsale || now() < p.begin || now() > p.end) return r(5012);
			if (p.stock < o.totalnum) return r(5013);
			if (o.totalnum > p.maxbuy) return r(5021);
			double sum = 0;
			Matcher item = Pattern.compile("\\{[^}]*\\}").matcher(s(f, "goodsinfo"));
			while (item.find()) {
				Map<String, String> v = new HashMap<>();
				Matcher kv = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(item.group());
				while (kv.find()) v.put(kv.group(1), kv.group(2).replaceAll("\\\\(.)", "$1"));
				Opt op = option(p, s(v, "goodsid"), o.modelid);
				int num = i(v, "num");
				if (op == null || num < 0 || Math.abs(d(v, "singleprice") - op.price) > 0.005) return r(5014);
				sum += op.price * num;
				o.items.add(item(p, op, num));
			}
			double fee = o.rtype == 0 ? p.fast : p.delivery;
			if (o.items.isEmpty() || o.totalnum < 1 || Math.abs(o.fee - fee) > 0.005
					|| Math.abs(round(sum) * o.totalnum + fee - o.total) > 0.01) return r(5014);
			if (o.rtype == 0) {
				Shop x = shop(s(f, "servshopid"));
				if (x == null) return r(5014);
				o.shopid = x.id; o.shopname = s(f, "servshopname"); o.servname = s(f, "servname");
				o.resvphone = s(f, "userresvphone"); o.yuyue = s(f, "bespeakTime");
			}
			o.userid = me.id; o.rname = s(f, "receivename"); o.rphone = s(f, "receivephone"); o.raddr = s(f, "receiveaddress");
			o.carname = s(f, "carname"); o.invoice = s(f, "invoice"); o.message = s(f, "message");
			o.orderno = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", seq + 1);
			o.ordertime = now();
			p.stock -= o.totalnum;
			addOrder(o, p);
			return ok(m("orderno", o.orderno));
		}
		case "5002": { // cancel an unpaid order
			Order o = order(s(f, "orderno"), s(f, "userid"));
			if (o == null) return r(5016);
			if (o.status != 0 || timedOut(o)) return r(5015);
			o.status = 4;
			o.completime = now();
			products.get(o.gid).stock += o.totalnum;
			return r(0);
		}
		case "5004": { // confirm receipt of a paid order
			Order o = order(s(f, "orderno"), s(f, "userid"));
			if (o == null) return r(5016);
			if (o.status != 1) return r(5017);
			o.status = 2;
			o.completime = now();
			return r(0);
		}
		case "5005": { // evaluate a received order
			Order o = order(s(f, "orderno"), s(f, "userid"));
			if (o == null) return r(5016);
			if (o.status != 2) return r(5014);
			int env = s(f, "environstar").isEmpty() ? 0 : i(f, "environstar"), tech = s(f, "techstar").isEmpty() ? 0 : i(f, "techstar");
			o.status = 3;
			if (o.rtype == 0) {
				User u = user(o.userid);
				shop(String.valueOf(o.shopid)).evals.add(0, m("shopid", o.shopid, "userid", Integer.parseInt(u.id),
						"comtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "environstar", env,
						"techstar", tech, "comment", s(f, "comment"), "username", u.nick.isEmpty() ? u.phone : u.nick,
						"mobile", u.phone));
			}
			return r(0);
		}
		case "5006": { // the user's orders, newest first, by status
			String status = s(f, "status");
			List<Order> list = new ArrayList<>();
			for (Order o : orders)
				if (!o.deleted && o.userid.equals(s(f, "userid")) && (status.isEmpty() || o.status == Integer.parseInt(status))) list.add(o);
			list.sort((a, b) -> a.ordertime != b.ordertime ? Long.compare(b.ordertime, a.ordertime) : b.id - a.id);
			List<Object> rows = new ArrayList<>();
			for (Order o : page(list, i(f, "p"))) rows.add(orderRow(o, base));
			return rows.isEmpty() ? r(5025) : ok(rows);
		}
		case "5007": { // order counts per status
			int[] n = new int[5];
			for (Order o : orders) if (!o.deleted && o.userid.equals(s(f, "userid")) && o.status < 5) n[o.status]++;
			List<Object> rows = new ArrayList<>();
			for (int st = 0; st < 5; st++) rows.add(m("status", st, "num", n[st]));
			return ok(rows);
		}
		case "5008": { // delete an order
			Order o = order(s(f, "orderno"), s(f, "userid"));
			if (o == null) return r(5016);
			if (o.status == 1 || o.status == 0 && !timedOut(o)) return r(5014);
			o.deleted = true;
			return r(0);
		}
		case "6002": { // articles of a category
			int cat = i(f, "id");
			if (!categories.containsKey(cat)) return r(6011);
			List<Article> list = new ArrayList<>();
			for (Article a : articles) if (a.cat == cat) list.add(a);
			List<Object> rows = new ArrayList<>();
			for (Article a : page(list, i(f, "p")))
				rows.add(m("id", a.id, "title", a.title, "authorname", a.author, "commentnum", a.comments.size(),
						"zannum", a.zan, "creatime", a.creatime));
			return rows.isEmpty() ? r(6015) : ok(rows);
		}
		case "6003": // article with its first comments
		case "6004": { // further comments
			Article a = article(s(f, "id"));
			if (a == null) return r(6012);
			List<Object> rows = new ArrayList<>();
			for (Comment c : page(a.comments, key.equals("6003") ? 1 : i(f, "p"))) rows.add(commentRow(c, base));
			if (key.equals("6004")) return ok(rows);
			return ok(m("title", a.title, "cont", a.cont.replace("{base}", base), "commentnum", a.comments.size(),
					"zannum", a.zan, "comments", rows));
		}
		case "6005": { // post a comment
			Article a = article(s(f, "id"));
			if (a == null) return r(6012);
			if (me == null || s(f, "content").isEmpty()) return r(6014);
			addComment(a, me.id, !s(f, "nick").isEmpty() ? s(f, "nick") : !me.nick.isEmpty() ? me.nick : me.phone, s(f, "content"));
			return r(0);
		}
		case "wxprepay": { // WeChat prepay id for an unpaid order
			Order o = order(s(f, "orderno"), s(f, "userid"));
			if (o == null) return r(5016);
			if (o.status != 0 || timedOut(o)) return r(5042);
			// The prepay id is made up here from the current time and the order number, and no
			// request goes to WeChat Pay. In real WeChat Pay, prepay ids are issued by WeChat's
			// unified order API, so this id will not be accepted if it is passed to the real
			// WeChat SDK.
			return ok(m("prepayid", "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + o.orderno));
		}
		case "aliprepay": { // Alipay pre-check: the order can still be paid
			Order o = order(s(f, "orderno"), null);
			if (o == null) return r(5016);
			return o.status != 0 || timedOut(o) ? r(5014) : r(0);
		}
		default:
			return r(1033);
		}
	}
}
