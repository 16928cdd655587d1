// Stand-in for the ad server (an ad service that is not rebuilt here), for local runs of the SDK
// and its example only. Run: java stubs/adserver/AdServer.java [--port N] [--serve z1,z2] [--mediation z3]
// Point http.proxyHost/http.proxyPort at it; absolute-form requests are routed by the URI path.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers ad requests on the loopback interface (port 8099 unless --port is given) with canned
 * JSON chosen by zone id. Tracking and pixel paths are only logged and get an empty 200. Other
 * requests need a body of json= followed by JSON, which is URL-decoded only when it starts with
 * %7B, giving zone.id, ad.format and adspace width/height max; a missing or malformed part gives a
 * 400. Zones named by --serve get an MRAID placeholder sized for the format, --mediation zones get
 * an AdMob third-party config, a zone in both gets the MRAID one, and any other zone gets noad
 * with a pixel URL.
 */
public class AdServer {
	static Set<String> serve = new HashSet<>(), mediation = new HashSet<>();
	static String base;

	public static void main(String[] a) throws IOException {
		int port = 8099;
		for (int i = 0; i < a.length; i += 2) {
			String v = i + 1 < a.length ? a[i + 1] : "";
			if (a[i].equals("--port")) port = Integer.parseInt(v);
			else if (a[i].equals("--serve")) serve.addAll(List.of(v.split("\\s*,\\s*")));
			else if (a[i].equals("--mediation")) mediation.addAll(List.of(v.split("\\s*,\\s*")));
			else { System.err.println("usage: AdServer [--port N] [--serve z1,z2] [--mediation z3]"); System.exit(2); }
		}
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", AdServer::handle);
		s.start();
		base = "http://127.0.0.1:" + s.getAddress().getPort();
		log("ad server stand-in on " + base + " serve=" + serve + " mediation=" + mediation);
	}

	static void handle(HttpExchange x) throws IOException {
		URI u = x.getRequestURI();
		String p = Objects.toString(u.getPath(), ""), zone, fmt, r, what;
		if (p.matches("/track/.*|/pixel(/.*)?")) {
			log("hit " + x.getRequestMethod() + " " + p + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()));
			send(x, 200, null, "");
			return;
		}
		double w, h;
		try {
			String t = new String(x.getRequestBody().readAllBytes(), UTF_8);
			if (!t.startsWith("json=")) throw bad("body does not start with json=");
			if ((t = t.substring(5)).regionMatches(true, 0, "%7B", 0, 3)) t = URLDecoder.decode(t, UTF_8);
			Object o = new J(t).parse();
			if (!(at(o, "zone", "id") instanceof String z)) throw bad("no zone.id");
			zone = z;
			if (!(fmt = String.valueOf(at(o, "ad", "format"))).matches("inline|overlay|interstitial")) throw bad("bad ad.format");
			w = num(at(o, "adspace", "width", "max"));
			h = num(at(o, "adspace", "height", "max"));
		} catch (IllegalArgumentException e) {
			log("bad request -> 400: " + e.getMessage());
			send(x, 400, "text/plain; charset=utf-8", "cannot read ad request: " + e.getMessage() + "\n");
			return;
		}
		String ze = "?zone=" + URLEncoder.encode(zone, UTF_8);
		String track = "\"track\":{\"impression\":" + q(base + "/track/impression" + ze) + ",\"click\":" + q(base + "/track/click" + ze) + "}}";
		if (serve.contains(zone)) {
			String cfg = "", html = ("Ad for zone " + zone + " (" + fmt + ")").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			if (fmt.equals("inline")) { w = Math.min(w, 320); h = 50; }
			else if (fmt.equals("overlay")) { w = Math.min(w, 300); h = Math.min(h, 250); cfg = "\"position\":\"bottom\",\"alignment\":\"center\","; }
			cfg += "\"size\":{\"width\":" + w + ",\"height\":" + h + ",\"scale\":1.0}";
			if (!fmt.equals("inline")) cfg += ",\"close\":{\"type\":\"sdk\",\"delay\":" + (fmt.equals("overlay") ? 2 : 0) + "}";
			r = "{\"status\":\"ok\",\"type\":\"mraid\",\"ad\":" + q("<div id=\"ad\">" + html + "</div>") + ",\"config\":{" + cfg + "}," + track;
			what = "mraid " + w + "x" + h;
		} else if (mediation.contains(zone)) {
			r = "{\"status\":\"ok\",\"type\":\"thirdparty\",\"network\":\"admob\",\"config\":{\"publisherid\":" + q("stand-in-unit-" + zone) + ",\"bannersize\":\"BANNER\"}," + track;
			what = "thirdparty admob";
		} else {
			r = "{\"status\":\"noad\",\"type\":\"noad\",\"pixel\":" + q(base + "/pixel" + ze) + "}";
			what = "noad";
		}
		log("ad zone=" + q(zone) + " format=" + fmt + " -> " + what);
		send(x, 200, "application/json; charset=utf-8", r);
	}

	static IllegalArgumentException bad(String m) { return new IllegalArgumentException(m); }

	static Object at(Object o, String... ks) {
		for (String k : ks) o = o instanceof Map<?, ?> m ? m.get(k) : null;
		return o;
	}

	static double num(Object o) {
		double d = o instanceof String s && s.matches("[-\\d.eE+]+") ? Double.parseDouble(s) : Double.NaN;
		if (Double.isFinite(d)) return d;
		throw bad("adspace width/height max is not a number");
	}

	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
		return b.append('"').toString();
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	static synchronized void log(String s) { System.out.println(s); System.out.flush(); }

	// Minimal JSON reader: object -> Map, array -> List, string -> String, number/true/false -> its text.
	static final class J {
		static final Pattern LIT = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null");
		final String s;
		int i;

		J(String s) { this.s = s; }

		Object parse() {
			try {
				Object o = val();
				if (ws() == s.length()) return o;
			} catch (RuntimeException e) {}
			throw bad("malformed JSON near offset " + i);
		}

		int ws() {
			while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
			return i;
		}

		char next() { ws(); return s.charAt(i++); }

		void ok(boolean b) { if (!b) throw new IllegalStateException(); }

		Object val() {
			char c = next(), end = c == '{' ? '}' : ']';
			if (c == '{' || c == '[') {
				Map<String, Object> m = new HashMap<>();
				List<Object> l = new ArrayList<>();
				if (s.charAt(ws()) == end) i++;
				else {
					do if (c == '[') l.add(val());
					else { ok(next() == '"'); String k = str(); ok(next() == ':'); m.put(k, val()); }
					while (next() == ',');
					ok(s.charAt(i - 1) == end);
				}
				return c == '{' ? m : l;
			}
			if (c == '"') return str();
			Matcher m = LIT.matcher(s).region(--i, s.length());
			ok(m.lookingAt());
			i = m.end();
			return m.group().equals("null") ? null : m.group();
		}

		String str() {
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
				ok(c >= 0x20);
				if (c != '\\') continue;
				int k = "\"\\/bfnrt".indexOf(c = s.charAt(i++));
				if (c == 'u') c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
				else { ok(k >= 0); c = "\"\\/\b\f\n\r\t".charAt(k); }
			}
			return b.toString();
		}
	}
}
