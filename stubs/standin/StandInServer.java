// Stand-in server for the web services the app names, which cannot be reached from here: the bus
// arrivals page, the stop search service, the route pages, the journey planner with its details
// pages, and the Oyster account pages. It listens on 127.0.0.1:80; stubs/hosts maps the services'
// host names to this machine. Every answer is computed from the request, the clock and the app's
// own stop asset. The Oyster account is a sign-in service, so it is a plain stand-in: one account
// kept in stubs/oyster-account.properties. Run alone: java -cp target/classes standin.StandInServer
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
	public static final int PORT = 80;
	static final String STOP_ASSET = "src/main/assets/bus_stops.csv";
	static final String OYSTER_ACCOUNT = "stubs/oyster-account.properties";
	static final int CODE = 0, NAME = 1, LETTER = 2, TOWARDS = 3, LAT = 4, LON = 5, ROUTES = 6;
	static final String JOURNEY_COOKIE = "JSESSIONID", OYSTER_COOKIE = "OYSTERSESSION";
	/** Journey planner means: the inclMOT number, the name the pages give it, and a speed in km/h. */
	static final String[][] MEANS = { { "0", "Rail", "45" }, { "1", "DLR", "25" }, { "2", "Tube", "33" },
			{ "3", "London Overground", "35" }, { "5", "Bus", "15" } };
	static final double WALK_SPEED = 5, WALK_TO_STOP = 0.4;
	static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

	private static HttpServer sServer = null;
	private static List<String[]> sStops = null;
	private static final Set<String> sSessions = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-in server listening on 127.0.0.1:" + PORT);
	}

	/** Starts the server once; when the port is taken, the server already listening there answers. */
	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		try {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return;
		}
		sServer.createContext("/", StandInServer::handle);
		sServer.setExecutor(Executors.newCachedThreadPool());
		sServer.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String type = "text/html; charset=UTF-8";
		String body;
		if (path.startsWith("/arrivals/")) {
			body = arrivals(path.substring("/arrivals/".length()));
		} else if (path.equals("/search")) {
			body = stopSearch(query.get("searchTerm"));
			type = "application/json; charset=UTF-8";
			status = body == null ? 404 : 200;
		} else if (path.endsWith("/routeinfo.aspx")) {
			body = routePage(query.get("q"), query.get("rn"));
		} else if (path.equals("/user/XSLT_TRIP_REQUEST2")) {
			String session = UUID.randomUUID().toString();
			sSessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", JOURNEY_COOKIE + "=" + session + "; Path=/");
			body = journeyPlan(query);
		} else if (path.equals("/user/XSLT_TRIP_DETAILS")) {
			body = hasSession(exchange, JOURNEY_COOKIE) ? journeyDetails(query) : page("<p>Your session has ended.</p>");
		} else if (path.equals("/oyster/login")) {
			body = oysterLogin(exchange, parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} else if (path.equals("/oyster/card")) {
			body = hasSession(exchange, OYSTER_COOKIE) ? oysterCard(query.get("id")) : page("<p class=\"error\">Please sign in.</p>");
		} else {
			status = 404;
			body = page("<p>Not found</p>");
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parameters(String raw) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	private static boolean hasSession(HttpExchange exchange, String cookieName) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(cookieName) && sSessions.contains(pair[1])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	static String page(String content) {
		return "<html><body>" + content + "</body></html>";
	}

	/** The rows of the app's stop asset, read once. */
	static synchronized List<String[]> stops() {
		if (sStops == null) {
			try {
				List<String[]> stops = new ArrayList<String[]>();
				for (String line : Files.readAllLines(Paths.get(STOP_ASSET), StandardCharsets.UTF_8)) {
					stops.add(line.split(";"));
				}
				sStops = stops;
			} catch (IOException e) {
				throw new IllegalStateException("stop asset " + STOP_ASSET + " unreadable", e);
			}
		}
		return sStops;
	}

	static String[] stop(String code) {
		for (String[] stop : stops()) {
			if (stop[CODE].equals(code)) {
				return stop;
			}
		}
		return null;
	}

	/** The stops that carry the route, in the asset's order, which is direction 1. */
	static List<String[]> routeStops(String route) {
		List<String[]> stops = new ArrayList<String[]>();
		for (String[] stop : stops()) {
			if (stop[ROUTES].contains("-" + route + "-")) {
				stops.add(stop);
			}
		}
		return stops;
	}

	/**
	 * The coming buses at a stop: two of each route that serves it, at a fixed interval per route
	 * counted from the current minute, soonest first. Each goes towards its route's last stop, or its
	 * first stop when this is the last.
	 */
	static String arrivals(String code) {
		String[] stop = stop(code);
		if (stop == null) {
			return page("<p>No such stop</p>");
		}
		final long minute = System.currentTimeMillis() / 60000;
		List<String[]> arrivals = new ArrayList<String[]>();
		for (String route : stop[ROUTES].split("-")) {
			if (route.isEmpty()) {
				continue;
			}
			List<String[]> routeStops = routeStops(route);
			String destination = routeStops.get(routeStops.size() - 1)[NAME];
			if (destination.equals(stop[NAME])) {
				destination = routeStops.get(0)[NAME];
			}
			int interval = 5 + Math.abs(route.hashCode()) % 8;
			long due = (interval - minute % interval) % interval;
			arrivals.add(new String[] { route, destination, String.valueOf(due) });
			arrivals.add(new String[] { route, destination, String.valueOf(due + interval) });
		}
		arrivals.sort(Comparator.comparingInt((String[] a) -> Integer.parseInt(a[2])));
		StringBuilder rows = new StringBuilder("<div class=\"stopInfo\">" + stop[NAME] + "</div><table>");
		rows.append("<tr><th class=\"resRoute\">Route</th><th class=\"resDir\">Destination</th><th class=\"resDue\">Due</th></tr>");
		for (String[] arrival : arrivals) {
			String due = arrival[2].equals("0") ? "due" : arrival[2] + " min";
			rows.append("<tr><td class=\"resRoute\">" + arrival[0] + "</td><td class=\"resDir\">" + arrival[1]
					+ "</td><td class=\"resDue\">" + due + "</td></tr>");
		}
		return page(rows + "</table>");
	}

	/** The stop search answer for one stop code, from its row; null for an unknown code. */
	static String stopSearch(String code) {
		String[] stop = stop(code);
		if (stop == null) {
			return null;
		}
		StringBuilder routes = new StringBuilder();
		for (String route : stop[ROUTES].split("-")) {
			if (!route.isEmpty()) {
				routes.append(routes.length() == 0 ? "" : ",").append("{\"name\":\"" + route + "\"}");
			}
		}
		String indicator = stop[LETTER].equals("null") ? "null" : "\"" + stop[LETTER] + "\"";
		return "{\"stopCodeResult\":{\"id\":\"" + stop[CODE] + "\",\"name\":\"" + stop[NAME] + "\",\"stopIndicator\":"
				+ indicator + ",\"towards\":\"" + stop[TOWARDS] + "\",\"lat\":" + stop[LAT] + ",\"lng\":" + stop[LON]
				+ ",\"routes\":[" + routes + "]}}";
	}

	/** A route's stops in one direction (2 is the asset's order reversed) and both direction labels. */
	static String routePage(String route, String direction) {
		List<String[]> stops = routeStops(route);
		if (stops.isEmpty()) {
			return page("<p>No such route</p>");
		}
		String link = "routeinfo.aspx?q=" + route + "&amp;r=" + route + "&amp;rn=";
		StringBuilder html = new StringBuilder("<div class=\"direction\"><span>Route " + route + "</span>");
		html.append("<a href=\"" + link + "1\">towards " + stops.get(stops.size() - 1)[NAME] + "</a>");
		html.append("<a href=\"" + link + "2\">towards " + stops.get(0)[NAME] + "</a></div>");
		if ("2".equals(direction)) {
			Collections.reverse(stops);
		}
		html.append("<ul class=\"linklist stop-list route-" + route + "\">");
		for (String[] stop : stops) {
			html.append("<li><a href=\"#" + stop[CODE] + "\">" + stop[NAME] + "</a></li>");
		}
		return page(html + "</ul>");
	}

	/** One leg of a journey: its means, its start and end minute of the day, and its length in km. */
	static class Leg {
		String type;
		long start, end;
		double km;

		Leg(String type, long start, double km, double speed) {
			this.type = type;
			this.start = start;
			this.km = km;
			this.end = start + (long) Math.ceil(km / speed * 60);
		}
	}

	/** "lon:lat:..." as {lat, lon}. */
	static double[] coordinate(String parameter) {
		String[] parts = parameter.split(":");
		return new double[] { Double.parseDouble(parts[1]), Double.parseDouble(parts[0]) };
	}

	static double distance(double[] from, double[] to) {
		double dLat = Math.toRadians(to[0] - from[0]), dLon = Math.toRadians(to[1] - from[1]);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Walk only when means is null, else a walk to the means, the ride and a walk from it. */
	static List<Leg> legs(double[] from, double[] to, String[] means, long depart) {
		double km = distance(from, to);
		List<Leg> legs = new ArrayList<Leg>();
		if (means == null) {
			legs.add(new Leg("Walk", depart, km, WALK_SPEED));
			return legs;
		}
		double walk = Math.min(WALK_TO_STOP, km / 4);
		legs.add(new Leg("Walk", depart, walk, WALK_SPEED));
		legs.add(new Leg(means[1], legs.get(0).end + 2, km - 2 * walk, Double.parseDouble(means[2])));
		legs.add(new Leg("Walk", legs.get(1).end, walk, WALK_SPEED));
		return legs;
	}

	static String clock(long minute) {
		return LocalTime.ofSecondOfDay((minute % 1440) * 60).format(CLOCK);
	}

	/**
	 * The journey options between name_origin and name_destination: one per included means (inclMOT_n
	 * on), or a walk when none is included, departing a few minutes apart from the next minute on.
	 */
	static String journeyPlan(Map<String, String> query) {
		double[] from, to;
		try {
			from = coordinate(query.get("name_origin"));
			to = coordinate(query.get("name_destination"));
		} catch (RuntimeException e) {
			return page("<p>No journey found between these places.</p>");
		}
		List<String[]> included = new ArrayList<String[]>();
		for (String[] means : MEANS) {
			if ("on".equals(query.get("inclMOT_" + means[0]))) {
				included.add(means);
			}
		}
		if (included.isEmpty()) {
			included.add(null);
		}
		long now = LocalTime.now().toSecondOfDay() / 60 + 1;
		StringBuilder html = new StringBuilder("<table>");
		for (int i = 0; i < included.size(); i++) {
			String[] means = included.get(i);
			long depart = now + 3 * i;
			List<Leg> legs = legs(from, to, means, depart);
			long minutes = legs.get(legs.size() - 1).end - depart;
			html.append("<tr class=\"det_hov\"><td class=\"option\">" + (i + 1) + "</td><td class=\"depart\">" + clock(depart)
					+ "</td><td class=\"arrive\">" + clock(legs.get(legs.size() - 1).end) + "</td><td class=\"duration\">"
					+ String.format("%d:%02d", minutes / 60, minutes % 60) + "</td><td class=\"interchanges\">");
			for (Leg leg : legs) {
				html.append("<img alt=\"" + leg.type + "\" src=\"" + leg.type.toLowerCase() + ".gif\">");
			}
			html.append("</td><td><a class=\"jpbutton\" href=\"XSLT_TRIP_DETAILS?origin=" + query.get("name_origin").split(":WGS84")[0]
					+ "&amp;destination=" + query.get("name_destination").split(":WGS84")[0] + "&amp;means="
					+ (means == null ? "" : means[0]) + "&amp;depart=" + depart + "\">Details</a></td></tr>");
			if (means != null && means[1].equals("Tube")) {
				html.append("<tr class=\"det_hov routealert\"><td colspan=\"6\">Check the Tube line status before you travel.</td></tr>");
			}
		}
		return page(html + "</table>");
	}

	static String nearestStop(double[] point) {
		String name = null;
		double nearest = Double.MAX_VALUE;
		for (String[] stop : stops()) {
			double km = distance(point, new double[] { Double.parseDouble(stop[LAT]), Double.parseDouble(stop[LON]) });
			if (km < nearest) {
				nearest = km;
				name = stop[NAME];
			}
		}
		return name;
	}

	/** The legs of one option, from the origin, destination, means and departure its link carries. */
	static String journeyDetails(Map<String, String> query) {
		double[] from = coordinate(query.get("origin")), to = coordinate(query.get("destination"));
		String[] means = null;
		for (String[] candidate : MEANS) {
			if (candidate[0].equals(query.get("means"))) {
				means = candidate;
			}
		}
		List<Leg> legs = legs(from, to, means, Long.parseLong(query.get("depart")));
		StringBuilder html = new StringBuilder("<div class=\"routedetails\"><table>");
		for (int i = 0; i < legs.size(); i++) {
			Leg leg = legs.get(i);
			String route;
			if (legs.size() == 1) {
				route = "Walk to your destination";
			} else if (i == 0) {
				route = "Walk to <b>" + nearestStop(from) + "</b>";
			} else if (i == 1) {
				route = leg.type + " from <b>" + nearestStop(from) + "</b> to <b>" + nearestStop(to) + "</b>";
			} else {
				route = "Walk from <b>" + nearestStop(to) + "</b> to your destination";
			}
			html.append("<tr class=\"jp_part_sep\"><td><img alt=\"" + leg.type + "\">" + clock(leg.start) + " " + clock(leg.end)
					+ "</td><td>" + route + "</td><td>" + String.format("%.1f km", leg.km) + "</td></tr>");
		}
		return page(html + "</table></div>");
	}

	static Properties oysterAccount() throws IOException {
		Properties account = new Properties();
		try (InputStream in = new FileInputStream(OYSTER_ACCOUNT)) {
			account.load(in);
		}
		return account;
	}

	/** Signs in with the form's username and password, or refuses them. */
	static String oysterLogin(HttpExchange exchange, Map<String, String> form) throws IOException {
		Properties account = oysterAccount();
		if (!account.getProperty("username").equals(form.get("username"))
				|| !account.getProperty("password").equals(form.get("password"))) {
			return page("<p class=\"error\">The user name or password is not right.</p>");
		}
		String session = UUID.randomUUID().toString();
		sSessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", OYSTER_COOKIE + "=" + session + "; Path=/");
		return page("<p class=\"welcome\">Welcome, " + account.getProperty("name") + "</p>");
	}

	/** The card's number and balance, or a refusal for a card the account does not hold. */
	static String oysterCard(String cardId) throws IOException {
		String balance = oysterAccount().getProperty("card." + cardId);
		if (balance == null) {
			return page("<p class=\"error\">This card is not on your account.</p>");
		}
		return page("<span class=\"cardNumber\">" + cardId + "</span><span class=\"balance\">\u00a3" + balance + "</span>");
	}
}
