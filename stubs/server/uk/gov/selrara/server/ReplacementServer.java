/*
 * Stands in for the app's own web server (hosts www.selrara.gov.uk and www.forecast-data.example), which cannot be
 * had here. It answers, over http on 127.0.0.1:80 and https on 127.0.0.1:443, the requests the app makes, in the
 * formats its parsers read, each computed per request from the small data set in stubs/server/data: site forecasts,
 * site search files, weather warnings and warning maps, regional forecasts, and the weather map's layer list, time
 * steps, icon tiles and image tiles. The weather itself comes from a simple model (a band of rain drifting east over
 * a seasonal and daily temperature cycle), so every request for the same place and time gets the same values.
 * Run alone: java -Djavax.net.ssl.trustStore=KEYSTORE uk.gov.selrara.server.ReplacementServer (from the project root).
 */
package uk.gov.selrara.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

	static final String MAIN_HOST = "www.selrara.gov.uk", MAP_HOST = "www.forecast-data.example";
	private static final String APP = "/public/data/PWSCache/mobileapp/";
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
	private static final DateTimeFormatter NICE = DateTimeFormatter.ofPattern("HH:mm EEEE d MMMM", Locale.UK);
	private static final String[] COMPASS = "N NNE NE ENE E ESE SE SSE S SSW SW WSW W WNW NW NNW".split(" ");
	private static final List<String> LEVELS = List.of("YELLOW", "AMBER", "RED");
	private static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	/** The image layers of the map: display name, service, layer name, hours between steps, step count, colour. */
	private static final List<Layer> LAYERS = List.of(new Layer("Rainfall", "Precipitation_Rate", "rainfall", 1, 13, 0x1E5AFF),
			new Layer("Cloud", "Total_Cloud_Cover", "cloud", 3, 13, 0xF0F0F0), new Layer("Pressure", "Mean_Sea_Level_Pressure", "pressure", 3, 13, 0x202020));

	record Site(long id, String name, double lat, double lon, String region) {}
	record Zone(String level, Map<String, List<String>> areas) {}
	record Warning(String id, String weather, int start, int hours, String text, List<Zone> zones) {}
	record Layer(String display, String service, String name, int stepHours, int steps, int rgb) {}
	record Wx(double w, double t, double f, double ws, double wg, int wd, int uv, int p, int pp, int h, int v, int wt) {}
	record Reply(int status, String type, byte[] body) {}

	private final List<Site> sites = new ArrayList<>();
	private final Map<Long, Site> byId = new HashMap<>();
	private final Map<String, String> regions = new LinkedHashMap<>(), texts = new HashMap<>();
	private final List<String[]> postcodes;
	private final Map<String, Warning> warnings = new LinkedHashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private ReplacementServer(Path dir) throws IOException {
		for (String[] r : rows(dir.resolve("sites.csv"), 6)) {
			Site s = new Site(Long.parseLong(r[0]), r[1], Double.parseDouble(r[2]), Double.parseDouble(r[3]), r[4]);
			sites.add(s);
			byId.put(s.id(), s);
		}
		rows(dir.resolve("regions.csv"), 2).forEach(r -> regions.put(r[0], r[1]));
		rows(dir.resolve("texts.csv"), 2).forEach(r -> texts.put(r[0], r[1]));
		postcodes = rows(dir.resolve("postcodes.csv"), 3);
		for (String[] r : rows(dir.resolve("warnings.csv"), 7)) {
			Map<String, List<String>> areas = new LinkedHashMap<>();
			for (String part : r[5].split(";")) {
				String[] codeAreas = part.split(":", 2);
				areas.put(codeAreas[0], List.of(codeAreas[1].split("/")));
			}
			warnings.computeIfAbsent(r[0], id -> new Warning(id, r[1], Integer.parseInt(r[3]), Integer.parseInt(r[4]), r[6], new ArrayList<>()))
					.zones().add(new Zone(r[2], areas));
		}
	}

	/**
	 * Starts http on port 80 and https on 443 of the address the host name resolves to (127.0.0.1 through the hosts
	 * file named by jdk.net.hosts.file), with the key store named by javax.net.ssl.trustStore.
	 */
	public static ReplacementServer start() throws IOException {
		String address = java.net.InetAddress.getByName(MAIN_HOST).getHostAddress();
		Path dir = Stream.of("stubs/server/data", "data").map(Path::of).filter(Files::isDirectory).findFirst()
				.orElseThrow(() -> new IOException("no stubs/server/data below " + Path.of("").toAbsolutePath()));
		ReplacementServer server = new ReplacementServer(dir);
		try {
			server.listen(HttpServer.create(new InetSocketAddress(address, 80), 0));
			HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.listen(https);
		} catch (IOException | RuntimeException e) {
			server.stop();
			throw e;
		}
		return server;
	}

	public void stop() {
		servers.forEach(s -> s.stop(0));
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Replacement server for " + MAIN_HOST + " and " + MAP_HOST + " on " + java.net.InetAddress.getByName(MAIN_HOST).getHostAddress() + ":80 and :443");
	}

	private static SSLContext sslContext() throws IOException {
		String file = Objects.requireNonNull(System.getProperty("javax.net.ssl.trustStore"), "javax.net.ssl.trustStore is not set");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(file), password), password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void listen(HttpServer server) {
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		servers.add(server);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			Reply reply;
			try {
				reply = route(host, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), Instant.now());
			} catch (IllegalArgumentException | DateTimeException e) {
				reply = new Reply(400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
			boolean noBody = exchange.getRequestMethod().equals("HEAD") || reply.body().length == 0;
			exchange.getResponseHeaders().set("Content-Type", reply.type());
			exchange.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
			if (!noBody) {
				exchange.getResponseBody().write(reply.body());
			}
		}
	}

	private Reply route(String host, String path, Map<String, String> q, Instant now) {
		Matcher m;
		if (host.equals(MAIN_HOST)) {
			if ((m = match(APP + "BestForecast/(?:5DayForecast|Forecast)/(\\d{1,18})", path)) != null) {
				Site site = byId.get(Long.parseLong(m.group(1)));
				return site == null ? NOT_FOUND : forecast(site, now);
			}
			if ((m = match("/public/locations/placename_site/(.)/(.{3})_\\.txt", path)) != null) {
				return placeNames(m.group(1), m.group(2).stripTrailing().toLowerCase(Locale.ROOT));
			}
			if ((m = match("/public/locations/postcode_site/(.)/(.{4})_\\.txt", path)) != null) {
				return postcodes(m.group(1), m.group(2).strip().toUpperCase(Locale.ROOT));
			}
			if (match(APP + "Warnings/All", path) != null) {
				return warnings(now);
			}
			if ((m = match(APP + "WarningsImage/Image/WL(\\d{8})/([a-z]{2})/(\\d{4}-\\d{2}-\\d{2})", path)) != null) {
				return warningMap(LocalDate.parse(m.group(1), DateTimeFormatter.BASIC_ISO_DATE), m.group(2), LocalDate.parse(m.group(3)));
			}
			if ((m = match(APP + "RegionalForecast/Area/([a-z]{2})", path)) != null) {
				return regions.containsKey(m.group(1)) ? regionForecast(m.group(1), now) : NOT_FOUND;
			}
		} else if (host.equals(MAP_HOST)) {
			if (match("/public/data/LayerCache/mobileapp/GetCapabilities/Item/Forecast", path) != null) {
				return capabilities(now);
			}
			if (match(APP + "ForecastMetadata/Forecast", path) != null) {
				return iconTimeSteps(now);
			}
			if ((m = match(APP + "ForecastTiledData/Forecast/tile/SubdailyForecast/(-?\\d+)/(-?\\d+)/(\\d+)", path)) != null) {
				return iconTile(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)), time(q.get("timeStep")));
			}
			if ((m = match("/public/data/LayerCache/mobileapp/([^/]+)/ItemBbox/[^/]+/(\\d+)/(\\d+)/(\\d+)/png", path)) != null) {
				return imageTile(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
						time(q.get("RUN")).plusSeconds(3600L * Integer.parseInt(q.getOrDefault("FORECAST", ""))));
			}
		}
		return NOT_FOUND;
	}

	// ----- site forecasts -----

	/** Five days from today (UTC), each with day and night values and eight three-hourly steps. */
	private Reply forecast(Site site, Instant now) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><BestFcst><uoms><f>C</f><wg>m/s</wg><p>hPa</p>"
				+ "<h>%</h><t>C</t><v>m</v><ws>m/s</ws></uoms><Forecast dataDate=\"" + iso(floor(now, 1)) + "\"><Location id=\"" + site.id() + "\">");
		for (int d = 0; d < 5; d++) {
			LocalDate day = today(now).plusDays(d);
			sb.append("<Day date=\"").append(day).append("\"><DayValues>").append(params(wxLocal(site, day, 14)))
					.append("</DayValues><NightValues>").append(params(wxLocal(site, day, 26))).append("</NightValues><TimeSteps>");
			for (int hour = 0; hour < 24; hour += 3) {
				sb.append(String.format(Locale.ROOT, "<TimeStep time=\"%02d:00:00\">", hour))
						.append(params(wx(site.lat(), site.lon(), start(day).plusSeconds(3600L * hour)))).append("</TimeStep>");
			}
			sb.append("</TimeSteps></Day>");
		}
		return xml(sb.append("</Location></Forecast></BestFcst>"));
	}

	private static String params(Wx x) {
		return String.format(Locale.ROOT, "<WeatherParameters><f>%.1f</f><wg>%.1f</wg><uv>%d</uv><p>%d</p><pp>%d</pp><h>%d</h><wt>%d</wt>"
				+ "<t>%.1f</t><v>%d</v><wd>%s</wd><ws>%.1f</ws></WeatherParameters>", x.f(), x.wg(), x.uv(), x.p(), x.pp(), x.h(), x.wt(),
				x.t(), x.v(), COMPASS[(int) Math.round(x.wd() / 22.5) % 16], x.ws());
	}

	/** The weather at a site at a local solar hour of a day (14 = afternoon maximum, 26 = small hours of the next night). */
	private static Wx wxLocal(Site site, LocalDate day, double localHour) {
		return wx(site.lat(), site.lon(), start(day).plusSeconds((long) ((localHour - site.lon() / 15) * 3600)));
	}

	/** Wetness 0..1 at a place and time: a band of rain drifting east, with a slower ripple. */
	private static double wet(double lat, double lon, double epochHours) {
		double w = 0.5 + 0.35 * Math.sin(2 * Math.PI * (epochHours / 60 - lon / 12) + lat / 5) + 0.15 * Math.sin(lat * 1.3 + lon * 0.7 + epochHours / 7);
		return clamp(w);
	}

	/** All forecast values at a place and time, worked out from latitude, season, local solar hour and wetness. */
	static Wx wx(double lat, double lon, Instant at) {
		double hours = at.getEpochSecond() / 3600.0, w = wet(lat, lon, hours);
		var utc = at.atOffset(ZoneOffset.UTC);
		double local = ((utc.getHour() + utc.getMinute() / 60.0 + lon / 15) % 24 + 24) % 24;
		int doy = utc.getDayOfYear();
		double season = -Math.cos(2 * Math.PI * (doy - 20) / 365.25) * (lat < 0 ? -1 : 1);
		double t = 28 - 0.35 * Math.abs(lat) + 0.12 * Math.abs(lat) * season + 4 * Math.cos(2 * Math.PI * (local - 15) / 24) - 3 * (w - 0.5);
		double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (doy - 81) / 365.25)), phi = Math.toRadians(lat);
		double sun = Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(2 * Math.PI * (local - 12) / 24);
		boolean day = sun > 0;
		double ws = 2 + 12 * Math.abs(w - 0.45);
		int wd = (int) Math.round(((200 + 120 * Math.sin(hours / 30 + lon / 10)) % 360 + 360) % 360);
		int wt = w < .25 ? (day ? 1 : 0) : w < .4 ? (day ? 3 : 2) : w < .55 ? 7 : w < .65 ? 8 : w < .75 ? (day ? 10 : 9) : w < .85 ? 12 : 15;
		if (t < 1 && w >= .65) {
			wt = w < .85 ? 24 : 27;
		}
		return new Wx(w, t, t - 0.3 * ws * (t < 15 ? 1 : 0.3), ws, ws * 1.6, wd, (int) Math.round(Math.max(0, 11 * sun * (1 - 0.7 * w))),
				(int) Math.round(1032 - 36 * w), (int) Math.round(100 * clamp((w - 0.35) / 0.5)), (int) Math.round(55 + 40 * w),
				(int) Math.round(40000 - 36000 * w), wt);
	}

	// ----- site search files -----

	private Reply placeNames(String folder, String prefix) {
		String lines = !prefix.startsWith(folder) ? "" : sites.stream().filter(s -> s.name().toLowerCase(Locale.ROOT).startsWith(prefix))
				.map(s -> s.name() + "," + s.region() + "," + s.id() + "," + s.lat() + "," + s.lon() + "\n").collect(Collectors.joining());
		return text(lines);
	}

	/** Each postcode sector of the outward code, with the UK site nearest to it. */
	private Reply postcodes(String folder, String outward) {
		StringBuilder sb = new StringBuilder();
		for (String[] p : outward.toLowerCase(Locale.ROOT).startsWith(folder) ? postcodes : List.<String[]>of()) {
			if (p[0].split(" ")[0].equals(outward)) {
				double lat = Double.parseDouble(p[1]), lon = Double.parseDouble(p[2]);
				Site near = sites.stream().filter(s -> !s.region().equals("xx")).min((a, b) -> Double.compare(dist(a, lat, lon), dist(b, lat, lon))).get();
				sb.append(p[0]).append(',').append(near.name()).append(',').append(near.id()).append(",\n");
			}
		}
		return text(sb.toString());
	}

	private static double dist(Site s, double lat, double lon) {
		double dx = (s.lon() - lon) * Math.cos(Math.toRadians(lat)), dy = s.lat() - lat;
		return dx * dx + dy * dy;
	}

	// ----- warnings -----

	/** The warnings list of today (UTC): each warning's validity is set relative to the start of the day. */
	private Reply warnings(Instant now) {
		LocalDate day = today(now);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><WarningList xmlns=\"http://www.selrara.gov.uk/xml/metoWarning\""
				+ " xmlns:gml=\"http://www.opengis.net/gml\" gml:id=\"WL" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "\"><gml:members>");
		for (Warning w : warnings.values()) {
			Instant from = start(day).plusSeconds(3600L * w.start()), to = from.plusSeconds(3600L * w.hours());
			Instant issued = (from.isBefore(start(day)) ? from : start(day)).minusSeconds(6 * 3600);
			List<String> places = new ArrayList<>();
			sb.append("<NSWWarning><ZoneList><gml:members>");
			for (Zone z : w.zones()) {
				int level = LEVELS.indexOf(z.level());
				sb.append("<Zone><RegionList><gml:members>");
				z.areas().forEach((code, areas) -> {
					sb.append("<Region><code>").append(code).append("</code><regionName>").append(esc(regions.get(code)))
							.append("</regionName><gml:featureMembers>");
					areas.forEach(a -> sb.append("<Area><areaName>").append(esc(a)).append("</areaName></Area>"));
					sb.append("</gml:featureMembers></Region>");
					places.addAll(areas);
				});
				sb.append("</gml:members></RegionList><warningLevel>").append(z.level()).append("</warningLevel><likelihood>")
						.append(level > 0 ? "High" : "Medium").append("</likelihood><impact>").append(level > 1 ? "High" : level > 0 ? "Medium" : "Low")
						.append("</impact><zoneId>").append(w.id()).append('-').append(w.zones().indexOf(z) + 1).append("</zoneId></Zone>");
			}
			String forecaster = w.weather().charAt(0) + w.weather().substring(1).toLowerCase(Locale.ROOT) + " is expected over "
					+ String.join(", ", places) + " from " + NICE.format(from.atOffset(ZoneOffset.UTC)) + " until " + NICE.format(to.atOffset(ZoneOffset.UTC)) + ".";
			sb.append("</gml:members></ZoneList><warningId>").append(w.id()).append("</warningId><warningText>").append(esc(w.text()))
					.append("</warningText><forecasterText>").append(esc(forecaster)).append("</forecasterText><safetyText>")
					.append(esc(texts.getOrDefault("safety." + w.weather(), ""))).append("</safetyText><weather>").append(w.weather())
					.append("</weather><createdDate>").append(iso(issued)).append("</createdDate><modifiedDate>")
					.append(iso(issued.plusSeconds(3 * 3600))).append("</modifiedDate><validFrom>").append(iso(from)).append("</validFrom><validTo>")
					.append(iso(to)).append("</validTo><status>issued</status><warningClass>WARNING</warningClass></NSWWarning>");
		}
		return xml(sb.append("</gml:members></WarningList>"));
	}

	/** A small map of the UK: a disc per site, coloured by the highest warning level over its region on that day. */
	private Reply warningMap(LocalDate listDay, String region, LocalDate day) {
		if (!region.equals("uk") && !regions.containsKey(region)) {
			return NOT_FOUND;
		}
		int width = 160, height = 200;
		int[] px = new int[width * height];
		java.util.Arrays.fill(px, 0xFF9CC3E6);
		Instant dayStart = start(day), dayEnd = start(day.plusDays(1));
		for (Site s : sites) {
			if (s.region().equals("xx")) {
				continue;
			}
			int level = -1;
			for (Warning w : warnings.values()) {
				Instant from = start(listDay).plusSeconds(3600L * w.start()), to = from.plusSeconds(3600L * w.hours());
				for (Zone z : w.zones()) {
					if (from.isBefore(dayEnd) && to.isAfter(dayStart) && z.areas().containsKey(s.region())) {
						level = Math.max(level, LEVELS.indexOf(z.level()));
					}
				}
			}
			boolean shown = region.equals("uk") || region.equals(s.region());
			int colour = !shown ? 0xFFC8C8C8 : level < 0 ? 0xFF7FB069 : new int[] {0xFFFFD700, 0xFFFF8C00, 0xFFE00000}[level];
			int cx = (int) ((s.lon() + 8.5) / 10.7 * width), cy = (int) ((59.5 - s.lat()) / 9.7 * height);
			for (int y = Math.max(0, cy - 9); y < Math.min(height, cy + 10); y++) {
				for (int x = Math.max(0, cx - 9); x < Math.min(width, cx + 10); x++) {
					if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= 81) {
						px[y * width + x] = colour;
					}
				}
			}
		}
		// The warning screens cast URL.getContent() to InputStream, which the JVM gives only for non-image types.
		return new Reply(200, "application/octet-stream", png(width, height, px));
	}

	// ----- regional forecast -----

	private Reply regionForecast(String code, Instant now) {
		List<Site> in = sites.stream().filter(s -> code.equals("uk") ? !s.region().equals("xx") : s.region().equals(code)).toList();
		LocalDate today = today(now);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><RegionalFcst xmlns=\"www.selrara.gov.uk/xml/metoRegionalFcst\""
				+ " regionId=\"" + code + "\" createdOn=\"" + iso(floor(now, 6)) + "\" issuedAt=\"" + iso(floor(now, 6)) + "\"><FcstPeriods>"
				+ "<Period id=\"day1to2\">");
		paragraph(sb, "Headline:", sky(in, today, 14) + " in " + regions.get(code) + ", then " + sky(in, today.plusDays(1), 14).toLowerCase(Locale.UK) + " tomorrow.");
		paragraph(sb, "Today:", sky(in, today, 14) + ". Maximum temperature " + extreme(in, today, 14, true) + "°C.");
		paragraph(sb, "Tonight:", sky(in, today, 26) + ". Minimum temperature " + extreme(in, today, 26, false) + "°C.");
		paragraph(sb, dayName(today.plusDays(1)) + ":", sky(in, today.plusDays(1), 14) + ". Maximum temperature " + extreme(in, today.plusDays(1), 14, true) + "°C.");
		sb.append("</Period><Period id=\"day3to5\">");
		List<String> outlook = new ArrayList<>();
		for (int d = 2; d < 5; d++) {
			outlook.add(dayName(today.plusDays(d)) + ": " + sky(in, today.plusDays(d), 14).toLowerCase(Locale.UK) + ", highs near " + extreme(in, today.plusDays(d), 14, true) + "°C");
		}
		paragraph(sb, "Outlook for " + dayName(today.plusDays(2)) + " to " + dayName(today.plusDays(4)) + ":", String.join("; ", outlook) + ".");
		return xml(sb.append("</Period></FcstPeriods></RegionalFcst>"));
	}

	private static void paragraph(StringBuilder sb, String title, String text) {
		sb.append("<Paragraph title=\"").append(esc(title)).append("\">").append(esc(text)).append("</Paragraph>");
	}

	private String sky(List<Site> in, LocalDate day, double localHour) {
		double w = in.stream().mapToDouble(s -> wxLocal(s, day, localHour).w()).average().orElse(0.5);
		return texts.get("sky" + Math.min(4, (int) (w * 5)));
	}

	private static long extreme(List<Site> in, LocalDate day, double localHour, boolean max) {
		var temps = in.stream().mapToDouble(s -> wxLocal(s, day, localHour).t());
		return Math.round(max ? temps.max().orElse(0) : temps.min().orElse(0));
	}

	private static String dayName(LocalDate day) {
		return day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.UK);
	}

	// ----- weather map -----

	private Reply capabilities(Instant now) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Layers><BaseUrl forServiceTimeFormat=\"Timesteps\">http://" + MAP_HOST
				+ "/public/data/LayerCache/{Service}/ItemBbox/{LayerName}/{X}/{Y}/{Z}/{ImageFormat}?RUN={DefaultTime}&amp;FORECAST={Timestep}</BaseUrl>");
		for (Layer l : LAYERS) {
			sb.append("<Layer displayName=\"").append(l.display()).append("\"><Service name=\"").append(l.service()).append("\"><LayerName>")
					.append(l.name()).append("</LayerName><ImageFormat>png</ImageFormat><Timesteps defaultTime=\"")
					.append(iso(floor(now, l.stepHours()))).append("\">");
			for (int i = 0; i < l.steps(); i++) {
				sb.append("<Timestep>").append(i * l.stepHours()).append("</Timestep>");
			}
			sb.append("</Timesteps></Service></Layer>");
		}
		return xml(sb.append("</Layers>"));
	}

	/** The icon layers' model run and its three-hourly steps from the present hour on. */
	private Reply iconTimeSteps(Instant now) {
		Instant run = floor(now, 3), first = floor(now, 1);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MetadataList><Metadata><ModelType>SubdailyForecast</ModelType><CreatedDate>"
				+ iso(run.plusSeconds(1800)) + "</CreatedDate><DataDate>" + iso(run) + "</DataDate><TimeSteps>");
		for (int i = 0; i < 13; i++) {
			sb.append("<TimeStep>").append(iso(first.plusSeconds(3 * 3600L * i))).append("</TimeStep>");
		}
		return xml(sb.append("</TimeSteps></Metadata></MetadataList>"));
	}

	/** The known sites inside icon tile (x, y, z), which the app names by the snapped north-east corner of a cell. */
	private Reply iconTile(int x, int y, int z, Instant at) {
		double size = 0.5 * Math.pow(2, 9 - z);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ForecastList>");
		for (Site s : sites) {
			if (snap(s.lon(), size) == x && snap(s.lat(), size) == y) {
				Wx v = wx(s.lat(), s.lon(), at);
				sb.append("<Forecast siteId=\"").append(s.id()).append("\" timeStep=\"").append(iso(at)).append("\"><WeatherElements>")
						.append(String.format(Locale.ROOT, "<WeatherElement name=\"SignificantWeather\" uom=\"\">%d</WeatherElement>"
								+ "<WeatherElement name=\"WindDirection\" uom=\"deg\">%d</WeatherElement><WeatherElement name=\"MaxUVIndex\" uom=\"\">%d</WeatherElement>"
								+ "<WeatherElement name=\"WindSpeed\" uom=\"m/s\">%.1f</WeatherElement><WeatherElement name=\"GustSpeed\" uom=\"m/s\">%.1f</WeatherElement>"
								+ "<WeatherElement name=\"ScreenTemperature\" uom=\"C\">%.1f</WeatherElement>"
								+ "<WeatherElement name=\"FeelsLikeTemperature\" uom=\"C\">%.1f</WeatherElement>",
								v.wt(), v.wd(), v.uv(), v.ws(), v.wg(), v.t(), v.f())).append("</WeatherElements></Forecast>");
			}
		}
		return xml(sb.append("</ForecastList>"));
	}

	private static int snap(double degrees, double size) {
		return (int) (Math.ceil(degrees / size) * size);
	}

	/** A 64-pixel square image tile (x, y, z in the usual web-map tiling) of the layer's field at the given time. */
	private Reply imageTile(String service, int x, int y, int z, Instant at) {
		Layer layer = LAYERS.stream().filter(l -> l.service().equals(service)).findFirst().orElse(null);
		if (layer == null) {
			return NOT_FOUND;
		}
		int n = 64;
		int[] px = new int[n * n];
		double tiles = 1 << z, hours = at.getEpochSecond() / 3600.0;
		for (int py = 0; py < n; py++) {
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / n) / tiles))));
			for (int pxX = 0; pxX < n; pxX++) {
				double w = wet(lat, (x + (pxX + 0.5) / n) / tiles * 360 - 180, hours), pressure = (1032 - 36 * w) / 4;
				double alpha = switch (layer.display()) {
					case "Rainfall" -> clamp((w - 0.6) / 0.3);
					case "Cloud" -> clamp((w - 0.3) / 0.5);
					default -> Math.abs(pressure - Math.round(pressure)) < 0.08 ? 1 : 0;
				};
				px[py * n + pxX] = ((int) Math.round(alpha * 255) << 24) | layer.rgb();
			}
		}
		return new Reply(200, "image/png", png(n, n, px));
	}

	// ----- shared helpers -----

	private static List<String[]> rows(Path file, int fields) throws IOException {
		return Files.readAllLines(file, StandardCharsets.UTF_8).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
				.map(l -> l.split(",", fields)).toList();
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	/** Query parameters; the app sometimes appends a second "?platform=..." so both separators split. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("[&?]")) {
			String[] kv = pair.split("=", 2);
			q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	private static Instant time(String text) {
		String t = Objects.requireNonNullElse(text, "");
		return LocalDateTime.parse(t.endsWith("Z") ? t.substring(0, t.length() - 1) : t).toInstant(ZoneOffset.UTC);
	}

	private static String iso(Instant t) {
		return ISO.format(t.atOffset(ZoneOffset.UTC));
	}

	private static Instant floor(Instant t, int hours) {
		return Instant.ofEpochSecond(Math.floorDiv(t.getEpochSecond(), 3600L * hours) * 3600L * hours);
	}

	private static LocalDate today(Instant now) {
		return LocalDate.ofInstant(now, ZoneOffset.UTC);
	}

	private static Instant start(LocalDate day) {
		return day.atStartOfDay().toInstant(ZoneOffset.UTC);
	}

	private static double clamp(double v) {
		return Math.max(0, Math.min(1, v));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply xml(StringBuilder sb) {
		return new Reply(200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A search file: a missing file on the real server, so no match is a 404. */
	private static Reply text(String lines) {
		return lines.isEmpty() ? NOT_FOUND : new Reply(200, "text/plain; charset=UTF-8", lines.getBytes(StandardCharsets.UTF_8));
	}

	/** Encodes ARGB pixels as an 8-bit RGBA PNG. */
	static byte[] png(int width, int height, int[] argb) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < height; y++) {
				deflate.write(0);
				for (int x = 0; x < width; x++) {
					int c = argb[y * width + x];
					deflate.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) (c >>> 24)});
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 6, 0, 0, 0}).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(name);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
