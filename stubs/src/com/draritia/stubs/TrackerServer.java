// Stand-in for the app's backend (api.tracker.example) and its image hosts (logos, photos): a small
// local HTTP server that computes every reply from stubs/data/tracker.txt. Flights move with their
// speed and heading from the server's start; images are placeholder PNGs. The JVM proxy setting
// (http.proxyHost/http.proxyPort) sends the app's http URLs here, so requests carry absolute URIs.
package com.draritia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackerServer implements HttpHandler {
	private static final double EARTH_KM = 6371.0;
	private static final String LOGOS = "http://logos.example/public/img/map/airline_logos/";
	private static final String PHOTOS = "http://photos.example/";

	private final long startTime = System.currentTimeMillis();
	// run from the project folder, as the tests and exec:java do
	private final File data = new File("stubs/data");
	// records split on '|'; field 0 is the record kind (see the data file's header)
	private final List<String[]> airports = new ArrayList<>(), airlines = new ArrayList<>(),
			countries = new ArrayList<>(), stations = new ArrayList<>();
	private final List<Flight> flights = new ArrayList<>();
	private final Map<String, String> accounts = new HashMap<>();
	private HttpServer server;

	private class Flight {
		final int uid, gnd;
		final double lat, lon, alt, kt, hdg;
		final String airline, iata, fn, fni, type, reg, org, dst, src, usr, squawk, modes;

		Flight(String[] r) {
			uid = Integer.parseInt(r[1]);
			airline = r[2];
			iata = find(airlines, 1, airline)[2];
			fn = airline + r[3];
			fni = iata + r[3];
			type = r[4]; reg = r[5]; org = r[6]; dst = r[7];
			lat = d(r[8]); lon = d(r[9]); alt = d(r[10]); kt = d(r[11]); hdg = d(r[12]);
			src = r[13]; gnd = Integer.parseInt(r[14]); usr = r[15]; squawk = r[16]; modes = r[17];
		}

		// position after the given number of 2 s steps from the start
		double[] at(long step) {
			return move(lat, lon, hdg, kt * 1.852 * step * 2 / 3600);
		}

		Map<String, Object> json(long fch, double[] p) {
			return obj("uid", uid, "fla", p[0], "flo", p[1], "fal", alt, "fgs", kt, "fhd", hdg, "fch", fch, "fat", type,
					"far", reg, "fn", fn, "fni", fni, "org", org, "dst", dst, "fsource", src, "gnd", gnd);
		}

		boolean matches(Map<String, String> q) {
			String a = q.get("airline"), id = q.get("flightid"), f = q.get("flight");
			return a != null && (a.equalsIgnoreCase(airline) || a.equalsIgnoreCase(iata))
					|| id != null && id.equals("" + uid)
					|| f != null && (f.equalsIgnoreCase(fn) || f.equalsIgnoreCase(fni) || f.equals("" + uid));
		}
	}

	public static TrackerServer start(int port) throws IOException {
		TrackerServer s = new TrackerServer();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		TrackerServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("TrackerServer listening on 127.0.0.1:" + s.getPort());
	}

	private TrackerServer() throws IOException {
		for (String line : Files.readAllLines(new File(data, "tracker.txt").toPath(), UTF_8)) {
			String[] r = line.split("\\|");
			switch (r[0]) {
				case "P": airports.add(r); break;
				case "L": airlines.add(r); break;
				case "C": countries.add(r); break;
				case "S": stations.add(r); break;
				case "U": accounts.put(r[1], r[2]); break;
				case "F": flights.add(new Flight(r)); break;
			}
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		for (String p : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int i = p.indexOf('=');
			if (i > 0)
				q.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
		}
		if (path.endsWith(".png")) {
			send(ex, "image/png", Files.readAllBytes(new File(data, path.contains("airline_logos") ? "logo.png" : "photo.png").toPath()));
			return;
		}
		Object reply = reply(path, q);
		if (reply != null)
			send(ex, "application/json; charset=utf-8", json(reply).getBytes(UTF_8));
		else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	private Object reply(String path, Map<String, String> q) {
		// fch = positions so far: one at the start, one more every 2 s
		long fch = 1 + (System.currentTimeMillis() - startTime) / 2000;
		Map<String, Object> m = new LinkedHashMap<>();
		String area = q.get("params");
		Flight f = flight(q.get("flightid"));
		switch (path) {
			case "/flights":
				for (Flight fl : flights) {
					double[] p = fl.at(fch - 1);
					if (area != null ? inside(area, p) : fl.matches(q))
						m.put("" + fl.uid, fl.json(fch, p));
				}
				return m;
			case "/airports/get":
				List<Object> list = new ArrayList<>();
				for (String[] a : airports)
					if (inside(area, pos(a)))
						list.add(List.of(a[1], a[3], d(a[6]), d(a[7])));
				return list;
			case "/autocomplete":
				return autocomplete(q.get("type"), q.get("q"));
			case "/search":
				String type = q.get("type"), text = q.get("q");
				if (type.equals("3")) {
					String[] c = find(countries, 1, text);
					return c == null ? m : obj("center", obj("lat", d(c[2]), "lng", d(c[3])), "bounds",
							obj("northeast", obj("lat", d(c[4]), "lng", d(c[7])), "southwest", obj("lat", d(c[5]), "lng", d(c[6]))));
				}
				for (Flight fl : flights)
					if (type.equals("1") ? text.equalsIgnoreCase(fl.airline) || text.equalsIgnoreCase(fl.iata) : text.equals("" + fl.uid))
						m.put("" + fl.uid, fl.json(fch, fl.at(fch - 1)));
				return m;
			case "/info":
				return f == null ? obj("error", "Flight not found") : info(f, f.at(fch - 1));
			case "/track":
				List<Object> track = new ArrayList<>();
				for (long k = Math.max(0, fch - 300); f != null && k < fch; k++) {
					double[] p = f.at(k);
					track.add(obj("fch", k + 1, "fla", p[0], "flo", p[1], "fal", f.alt));
				}
				return obj("track", track);
			case "/nearby":
				double[] me = {d(q.get("lat")), d(q.get("lon"))};
				for (Flight fl : flights) {
					double[] p = fl.at(fch - 1);
					double km = dist(me, p);
					if (km <= d(q.get("radius")))
						m.put("" + fl.uid, obj("uid", fl.uid, "fn", fl.fn, "fat", fl.type, "far", fl.reg, "fla", p[0], "flo", p[1],
								"fal", fl.alt, "fgs", fl.kt, "fhd", fl.hdg, "fsource", fl.src, "distance", Math.round(km * 100) / 100.0));
				}
				return m;
			case "/user/init":
				return obj("account", "AT_NOT_LINKED");
			case "/user/login":
				String email = q.get("email").toLowerCase();
				return q.get("password").equals(accounts.get(email)) ? obj("account", "AT_LINKED") : obj("error", "Wrong e-mail or password");
			case "/user/signup":
				if (accounts.containsKey(q.get("email").toLowerCase()))
					return obj("error", "This e-mail is already registered");
				accounts.put(q.get("email").toLowerCase(), q.get("password"));
				return obj("account", "AT_LINKED");
			case "/coverage":
				for (String[] s : stations) {
					int n = 0;
					for (Flight fl : flights)
						if (fl.usr.equals(s[1]) && inside(area, fl.at(fch - 1)))
							n++;
					if (n > 0)
						m.put(s[1], n);
				}
				return m;
		}
		return null;
	}

	// rows whose codes or names contain the text, the exact matches first, at most 100
	private Map<String, Object> autocomplete(String type, String text) {
		List<Object[]> hits = new ArrayList<>();
		switch (type) {
			case "0":
				for (String[] a : airports)
					hits.add(new Object[] {rank(text, a[1], a[2], a[3], a[4], a[5]),
							obj("icao", a[1], "iata", a[2], "airport", a[3], "lat", d(a[6]), "lng", d(a[7]))});
				break;
			case "1":
				for (String[] l : airlines) {
					int flying = 0;
					for (Flight f : flights)
						if (f.airline.equals(l[1]) && f.gnd == 0)
							flying++;
					hits.add(new Object[] {rank(text, l[1], l[2], l[3]),
							obj("coicao", l[1], "coiata", l[2], "airline", l[3], "flt_by", flying, "url", LOGOS + l[1] + ".png")});
				}
				break;
			case "2":
				for (Flight f : flights)
					hits.add(new Object[] {rank(text, f.reg, f.type), obj("uid", f.uid, "fat", f.type, "far", f.reg)});
				break;
			case "3":
				for (String[] c : countries)
					hits.add(new Object[] {rank(text, c[1]), obj("country", c[1])});
				break;
			case "4":
				for (Flight f : flights)
					hits.add(new Object[] {text.equals("" + f.uid) ? 2 : rank(text, f.fn, f.fni), obj("uid", f.uid, "fn", f.fn, "fni", f.fni,
							"org", find(airports, 2, f.org)[4], "orgi", f.org, "dst", find(airports, 2, f.dst)[4], "dsti", f.dst)});
				break;
		}
		hits.removeIf(h -> (int) h[0] == 0);
		hits.sort((a, b) -> (int) b[0] - (int) a[0]);
		Map<String, Object> m = new LinkedHashMap<>();
		for (Object[] h : hits.subList(0, Math.min(100, hits.size())))
			m.put("" + m.size(), h[1]);
		return m;
	}

	// 2 = a value equals the text, 1 = a value contains it, 0 = no match (case-insensitive)
	private static int rank(String text, String... values) {
		int r = 0;
		for (String v : values)
			r = Math.max(r, v.equalsIgnoreCase(text) ? 2 : v.toLowerCase().contains(text.toLowerCase()) ? 1 : 0);
		return r;
	}

	private Map<String, Object> info(Flight f, double[] p) {
		String[] o = find(airports, 2, f.org), d = find(airports, 2, f.dst);
		double route = dist(pos(o), pos(d)), kmPerMin = (f.gnd == 1 ? 450 : f.kt) * 1.852 / 60;
		// scheduled departure: the start time less the minutes flown from the origin; arrival: plus the route
		long dep = startTime - (long) (dist(pos(o), new double[] {f.lat, f.lon}) / kmPerMin * 60000);
		long arr = dep + (long) (route / kmPerMin * 60000), late = (f.uid % 9 - 2) * 60000L;
		return obj("" + f.uid, obj("fn1", f.fn, "fn2", f.fni, "co1", f.airline, "co2", f.iata,
				"ptn1", PHOTOS + f.reg + "-1.png", "ptn2", PHOTOS + f.reg + "-2.png", "pt1", find(stations, 1, f.usr)[4],
				"lk1", PHOTOS + f.reg + ".html", "fsq", f.squawk, "fvr", 0, "fhd", (int) f.hdg, "fms", f.modes, "usr", f.usr,
				"fat", f.type, "far", f.reg, "org2", f.org, "dst2", f.dst, "org3", o[4], "dst3", d[4],
				"org4", hm(dep, o), "dst4", hm(arr, d), "org5", hm(dep + late, o), "dst5", hm(arr + late, d), "org6", o[8], "dst6", d[8],
				"fal", (int) f.alt, "fgs", (int) f.kt, "fpg", Math.min(100, Math.round(100 * dist(pos(o), p) / route))));
	}

	private Flight flight(String uid) {
		for (Flight f : flights)
			if (("" + f.uid).equals(uid))
				return f;
		return null;
	}

	private static String[] find(List<String[]> records, int field, String value) {
		for (String[] r : records)
			if (r[field].equalsIgnoreCase(value))
				return r;
		return null;
	}

	private static double d(String s) {
		return Double.parseDouble(s);
	}

	private static double[] pos(String[] airport) {
		return new double[] {d(airport[6]), d(airport[7])};
	}

	// "HH:mm" local time of the airport's zone
	private static String hm(long millis, String[] airport) {
		return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of(airport[8])).format(Instant.ofEpochMilli(millis));
	}

	// area "north,south,west,east"; west > east crosses the antimeridian
	private static boolean inside(String area, double[] p) {
		String[] b = area.split(",");
		double w = d(b[2]), e = d(b[3]);
		return p[0] <= d(b[0]) && p[0] >= d(b[1]) && (w <= e ? p[1] >= w && p[1] <= e : p[1] >= w || p[1] <= e);
	}

	// haversine distance in km
	private static double dist(double[] a, double[] b) {
		double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
		return 2 * EARTH_KM * Math.asin(Math.sqrt(h));
	}

	// great-circle destination point from a start, initial heading (deg) and distance (km), 5 decimals
	private static double[] move(double lat, double lon, double hdg, double km) {
		double d = km / EARTH_KM, la = Math.toRadians(lat), h = Math.toRadians(hdg);
		double la2 = Math.asin(Math.sin(la) * Math.cos(d) + Math.cos(la) * Math.sin(d) * Math.cos(h));
		double lo2 = Math.toRadians(lon) + Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(la), Math.cos(d) - Math.sin(la) * Math.sin(la2));
		return new double[] {Math.round(Math.toDegrees(la2) * 1e5) / 1e5, Math.round(((Math.toDegrees(lo2) + 540) % 360 - 180) * 1e5) / 1e5};
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	// maps, lists, strings and numbers as JSON text
	private static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object v : (List<?>) o)
				b.append(b.length() == 0 ? "[" : ",").append(json(v));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (o instanceof String)
			return '"' + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		return String.valueOf(o);
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
