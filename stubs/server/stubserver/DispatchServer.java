package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the dispatch API the driver app talks to (https://api.example/api/v2/, the
 * Constants.SERVER setting): registration (drivers), and under stx/ the cities, check-in,
 * location polling with the queued driver messages, sessions, document upload, bookings (show,
 * accept, problem, chat, reserved, history), account statement and Taxi Card, Smart Plus and the
 * profile. State is in memory (drivers, sessions, bookings, chat lines, statements, queued
 * driver messages); the static data (cities and their documents, Smart Plus plans, the expected
 * app version, texts) is read from dispatch-data.json beside this file. Every answer is built from
 * that state and from what the request sent. The public methods play the passenger, the central
 * and the back office for tests and the start.
 *
 * Errors: a request without a Basic Authorization header gets 401; an unknown session token 401
 * with {"error"}, except stx/checkin, which answers 200 {"error"} as FirstActivity reads it;
 * refusals the callers show (a booking taken by another driver, a problem on another driver's
 * booking) are 200 {"error": text}; to_taxicard and checkout answer {"error": true|false,
 * "message"}; invalid registration or document data 422 {"error"}; unknown ids 404.
 */
public class DispatchServer {

	private static final String PREFIX = "/api/v2/";
	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final int PAGE = 10;

	/** A driver as the stand-in keeps it; tests read these fields to check effects. */
	public static class DriverState {
		public String id, name, email, mobilePhone, identification, password, plates;
		public String pushToken, appVersion, plusPlanId, currentBookingId;
		public int consecutive, city, status;
		public FormRequest.Upload photo;
		/** Uploaded documents by their param. */
		public final Map<String, FormRequest.Upload> documents = new LinkedHashMap<>();
		/** Last fix sent to stx/location (null before the first) and whether it came with b=1. */
		public Double lat, lon;
		public boolean busy;
		public long balance, taxicardBalance;
		/** The home banner sent by sendBanner; before it, the data file's. */
		public JSONObject banner;
		public Date plusUntil;
		/** Queued driver messages, statement rows and Taxi Card items, oldest first. */
		public final List<JSONObject> queue = new ArrayList<>(), transactions = new ArrayList<>(), taxicard = new ArrayList<>();
	}

	/** A passenger's request; fields left alone keep these defaults. */
	public static class Ride {
		public String address = "Carrera 7 # 72-41", neighborhood = " ", passenger = "Laura Gómez", phone = "3105550101";
		public String comment = "", voucherLogo = "";
		/** payment 1 cash, 2 voucher, 3 card; serviceType 1 courier, 2 passenger (0 sends no "s"). */
		public int payment = 1, serviceType = 2, tip, pax = 1;
		public boolean smartPlus, perHours, trunk, disability;
		final JSONArray destinations = new JSONArray();

		public Ride destination(String address, String askFor, double lat, double lon) {
			destinations.put(o("address", address, "ask_for", askFor, "lat", lat, "lon", lon));
			return this;
		}
	}

	/** A booking; status is "open", "assigned", "canceled" or "closed". */
	public static class BookingState {
		public String id, securityCode, status = "open", driverId, paymentToDriverMethod = "";
		public Ride ride;
		public boolean reserved;
		public double lat, lon;
		public Date pickup;
		public long finalCost = -1, driverCost = -1;
		public Date paidToDriverAt;
		public final List<JSONObject> chat = new ArrayList<>();
		public final List<String> problems = new ArrayList<>();
	}

	private record Reply(int status, Object body, String type) {
	}

	private final JSONObject data;
	private final HttpServer http;
	private ExecutorService pool;
	private final Map<String, DriverState> drivers = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, BookingState> bookings = new LinkedHashMap<>();
	private final List<String> requests = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int counter = 1000;
	private String latestVersion, minimumVersion;

	/** Reads stubs/server/stubserver/dispatch-data.json (from user.dir) and binds 127.0.0.1:port, 0 for any. */
	public DispatchServer(int port) throws IOException {
		Path file = Paths.get(System.getProperty("user.dir"), "stubs/server/stubserver/dispatch-data.json");
		try {
			data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
		latestVersion = data.optJSONObject("app_version").optString("latest");
		minimumVersion = data.optJSONObject("app_version").optString("minimum");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
	}

	public void start() {
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** "http://127.0.0.1:port/api/v2/", the value for Constants.SERVER. */
	public String apiBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			if (!ex.getRequestURI().getRawPath().startsWith(PREFIX)) {
				ex.getRequestBody().readAllBytes();
				reply = fail(404, "Ruta desconocida: " + ex.getRequestURI().getPath());
			} else {
				FormRequest rq = new FormRequest(ex, PREFIX);
				synchronized (this) {
					requests.add(rq.method + " " + rq.path + (rq.query == null ? "" : "?" + rq.query));
					reply = route(rq);
				}
			}
		} catch (NumberFormatException e) {
			reply = fail(400, "Valor no válido: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = fail(500, String.valueOf(e));
		}
		byte[] bytes = reply.body instanceof byte[] b ? b : reply.body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Reply route(FormRequest rq) throws JSONException {
		String m = rq.method, p = rq.path;
		String[] s = p.split("/");
		if (m.equals("GET") && s.length == 2 && s[0].equals("photos"))
			return photo(drivers.get(s[1]));
		if (rq.auth == null || !rq.auth.startsWith("Basic "))
			return fail(401, "Falta la autorización");
		if (m.equals("POST") && p.equals("drivers"))
			return register(rq);
		if (m.equals("POST") && s.length == 3 && s[0].equals("bookings") && s[2].equals("accept"))
			return accept(rq, s[1]);
		if (!s[0].equals("stx") || s.length < 2)
			return fail(404, "Ruta desconocida: " + m + " " + p);
		p = p.substring(4);
		s = p.split("/");
		if (m.equals("GET") && p.equals("cities"))
			return ok(cities());
		if (m.equals("POST") && p.equals("checkin"))
			return checkin(rq);
		if (m.equals("POST") && p.equals("sessions/destroy")) {
			String token = rq.params.get("session_token");
			return ok(o("session_token", token, "destroyed", token != null && sessions.remove(token) != null));
		}
		if (m.equals("DELETE") && s.length == 2 && s[0].equals("sessions")) {
			return sessions.remove(s[1]) == null ? fail(404, "Sesión desconocida")
					: ok(o("session_token", s[1], "destroyed", true));
		}
		DriverState d = bySession(rq.params.containsKey("session_token") ? rq.params.get("session_token") : rq.params.get("t"));
		if (d == null)
			return fail(401, "Sesión no válida");
		String key = p;
		BookingState b = null;
		if (s[0].equals("bookings") && s.length > 1 && !s[1].startsWith("reserved")) {
			b = bookings.get(s[1]);
			if (b == null)
				return fail(404, "Carrera desconocida: " + s[1]);
			key = "bookings/{id}" + (s.length > 2 ? "/" + s[2] : "");
		} else if (s[0].equals("driver") && s.length == 2) {
			key = "driver/{id}";
		}
		switch (m + " " + key) {
			case "POST location": return ok(location(rq, d));
			case "POST drivers/register_document": return registerDocument(rq, d);
			case "GET driver/{id}": {
				DriverState other = find(s[1]);
				return other == null ? fail(404, "Conductor desconocido") : ok(driverJson(other));
			}
			case "GET bookings": return ok(history(rq, d));
			case "GET bookings/reserved_available": return ok(reserved(null));
			case "GET bookings/reserved": return ok(reserved(d));
			case "GET bookings/{id}": return ok(bookingJson(b));
			case "POST bookings/{id}/accept": return accept(rq, b.id);
			case "POST bookings/{id}/problem": return problem(rq, d, b);
			case "POST bookings/{id}/messages": {
				if (!d.id.equals(b.driverId))
					return fail(403, "Esta carrera no está asignada a ti");
				String text = rq.params.getOrDefault("message[message]", "").trim();
				return text.isEmpty() ? fail(422, "Mensaje vacío") : ok(addChat(b, "2", text));
			}
			case "GET account": return ok(account(d, rq.params.get("page")));
			case "POST account/to_taxicard": return ok(toTaxicard(rq, d));
			case "GET taxicard_transactions": return ok(taxicardJson(d));
			case "GET plus_info": return ok(plusInfo(d));
			case "POST checkout": return ok(checkout(rq, d));
			case "GET profile": return ok(profileJson(d));
			case "PUT profile": {
				String password = rq.params.getOrDefault("driver[password]", "");
				if (password.length() < 6)
					return fail(422, "La contraseña debe tener al menos 6 caracteres");
				d.password = password;
				return ok(profileJson(d));
			}
			default: return fail(404, "Ruta desconocida: " + m + " " + rq.path);
		}
	}

	private static Reply ok(Object body) {
		return new Reply(200, body, "application/json; charset=utf-8");
	}

	private static Reply fail(int status, String error) {
		return new Reply(status, o("error", error), "application/json; charset=utf-8");
	}

	private Reply photo(DriverState d) {
		return d == null || d.photo == null ? fail(404, "Sin foto") : new Reply(200, d.photo.bytes(), d.photo.contentType());
	}

	// ---------------------------------------------------------------- endpoints

	private JSONArray cities() {
		JSONArray out = new JSONArray();
		for (int i = 0; i < data.optJSONArray("cities").length(); i++) {
			JSONObject c = city(i);
			out.put(o("_id", c.optString("_id"), "name", c.optString("name"), "identification", c.optString("identification"),
					"privacy_policy_url", c.optString("privacy_policy_url"), "cysato_appid", c.optString("cysato_appid"),
					"terms_and_conditions_url", c.optString("terms_and_conditions_url")));
		}
		return out;
	}

	private Reply checkin(FormRequest rq) {
		DriverState d = bySession(rq.params.get("session_token"));
		if (d == null)
			return ok(o("error", "Tu sesión no es válida, por favor ingresa de nuevo"));
		d.pushToken = rq.params.getOrDefault("driver_device[push_token]", d.pushToken);
		d.appVersion = rq.params.getOrDefault("driver_device[app_version]", d.appVersion);
		return ok(driverJson(d));
	}

	/** Multipart fields as ServerHelper.REGISTRATION_FIELDS names them, the photo as driver[photo]. */
	private Reply register(FormRequest rq) {
		Map<String, String> f = rq.params;
		for (String required : new String[] {"driver[name]", "driver[email]", "driver[password]", "driver[identification]", "driver[city_id]"}) {
			if (f.getOrDefault(required, "").trim().isEmpty())
				return fail(422, "Falta " + required);
		}
		String email = f.get("driver[email]").trim(), identification = f.get("driver[identification]").trim();
		int city = cityIndex(f.get("driver[city_id]"));
		if (city < 0)
			return fail(422, "Ciudad desconocida: " + f.get("driver[city_id]"));
		for (DriverState other : drivers.values()) {
			if (other.email.equalsIgnoreCase(email) || other.identification.equals(identification))
				return fail(422, "El correo electrónico o la identificación ya están registrados");
		}
		DriverState d = newDriver(f.get("driver[name]"), email, f.getOrDefault("driver[mobile_phone]", ""), identification,
				f.get("driver[password]"), f.getOrDefault("driver[plates]", ""), city);
		d.status = 5;
		d.pushToken = f.get("driver_device[push_token]");
		d.photo = rq.files.get("driver[photo]");
		JSONObject j = driverJson(d);
		put(j, "session_token", newSession(d));
		return new Reply(201, j, "application/json; charset=utf-8");
	}

	private Reply registerDocument(FormRequest rq, DriverState d) {
		String param = rq.params.getOrDefault("documentation_file[param]", "");
		FormRequest.Upload file = rq.files.get("documentation_file[attachment]");
		if (document(d, param) == null)
			return fail(422, "Documento desconocido: " + param);
		if (file == null || file.bytes().length == 0)
			return fail(422, "Falta el archivo de " + document(d, param).optString("name"));
		d.documents.put(param, file);
		if (d.status == 5 && nextDocument(d) == null)
			d.status = 3;
		JSONObject j = o("received", param, "driver_status", d.status, "message", statusMessage(d));
		put(j, "next_document", d.status == 5 ? nextDocument(d) : null);
		return ok(j);
	}

	/** Stores the fix (a, o) and availability (b=1 busy) when sent; answers and clears the queue, then the chat. */
	private JSONArray location(FormRequest rq, DriverState d) {
		String a = rq.params.getOrDefault("a", ""), lon = rq.params.getOrDefault("o", "");
		if (!a.isEmpty() && !lon.isEmpty()) {
			d.lat = Double.valueOf(a);
			d.lon = Double.valueOf(lon);
			d.busy = "1".equals(rq.params.get("b"));
		}
		JSONArray out = new JSONArray();
		d.queue.forEach(out::put);
		d.queue.clear();
		BookingState b = bookings.get(d.currentBookingId == null ? "" : d.currentBookingId);
		for (int i = b == null ? -1 : b.chat.size() - 1; i >= 0; i--)
			out.put(o("t", 4, "m", b.chat.get(i)));
		return out;
	}

	/**
	 * First driver wins. A reserved booking is only taken; accepting it again (on the way) or
	 * accepting an on-demand booking makes it the driver's current booking.
	 */
	private Reply accept(FormRequest rq, String id) {
		DriverState d = bySession(rq.params.get("session_token"));
		BookingState b = bookings.get(id);
		if (d == null)
			return fail(401, "Sesión no válida");
		if (b == null)
			return fail(404, "Carrera desconocida: " + id);
		if (b.status.equals("canceled") || b.status.equals("closed"))
			return ok(o("error", "La carrera ya no está disponible"));
		if (b.driverId != null && !b.driverId.equals(d.id))
			return ok(o("error", "La carrera fue asignada a otro conductor"));
		if (b.ride.smartPlus && !plusActive(d))
			return ok(o("error", "Debes ser Smart Plus para tomar esta carrera"));
		boolean again = d.id.equals(b.driverId);
		b.driverId = d.id;
		b.status = "assigned";
		if (!b.reserved || again)
			d.currentBookingId = b.id;
		for (DriverState other : drivers.values())
			other.queue.removeIf(msg -> msg.optInt("t") == 1 && b.id.equals(msg.optJSONObject("i").optString("i")));
		return ok(bookingJson(b));
	}

	/** Records the problem code; 201 cancels the ride. */
	private Reply problem(FormRequest rq, DriverState d, BookingState b) {
		if (!d.id.equals(b.driverId))
			return ok(o("error", "Esta carrera no está asignada a ti"));
		String code = rq.params.getOrDefault("problem", "");
		if (code.isEmpty())
			return fail(422, "Falta el problema");
		b.problems.add(code);
		if (code.equals("201")) {
			b.status = "canceled";
			if (b.id.equals(d.currentBookingId))
				d.currentBookingId = null;
		}
		return ok(o("_id", b.id, "problem", code));
	}

	/** The driver's closed bookings, newest first, 10 a page, payment_method_in "1" or "2,3". */
	private JSONArray history(FormRequest rq, DriverState d) {
		String filter = rq.params.get("payment_method_in");
		List<String> methods = filter == null ? null : Arrays.asList(filter.split(","));
		List<JSONObject> rows = new ArrayList<>();
		bookings.values().stream().filter(b -> d.id.equals(b.driverId) && b.status.equals("closed")
						&& (methods == null || methods.contains(String.valueOf(b.ride.payment))))
				.sorted(Comparator.comparing((BookingState b) -> b.pickup).reversed())
				.forEach(b -> rows.add(bookingJson(b)));
		return page(rows, rq.params.get("page"));
	}

	/** Open reserved bookings nobody took (driver null), or the ones the driver took and still holds. */
	private JSONArray reserved(DriverState d) {
		JSONArray out = new JSONArray();
		for (BookingState b : bookings.values()) {
			if (b.reserved && (d == null ? b.status.equals("open") : b.status.equals("assigned") && d.id.equals(b.driverId)))
				out.put(bookingJson(b));
		}
		return out;
	}

	private JSONObject account(DriverState d, String page) {
		List<JSONObject> rows = new ArrayList<>(d.transactions);
		Collections.reverse(rows);
		long pending = bookings.values().stream().filter(b -> d.id.equals(b.driverId) && b.status.equals("closed")
				&& b.paidToDriverAt == null).mapToLong(b -> b.driverCost).sum();
		return o("current_balance", String.valueOf(d.balance), "pending_bookings", money(pending),
				"send_to_taxicard_btn", d.balance > 0, "stx_plus_available", city(d.city).optBoolean("smart_plus"),
				"driver_balance_transactions", page(rows, page));
	}

	/** 0 < amount <= balance moves it to the Taxi Card; either way the answer carries the statement's first page. */
	private JSONObject toTaxicard(FormRequest rq, DriverState d) {
		long amount;
		try {
			amount = Long.parseLong(rq.params.getOrDefault("amount", "").trim());
		} catch (NumberFormatException e) {
			amount = 0;
		}
		JSONObject texts = data.optJSONObject("taxicard");
		boolean refused = amount <= 0 || amount > d.balance;
		if (!refused)
			moveToTaxicard(d, amount, new Date());
		JSONObject j = account(d, "1");
		put(j, "error", refused);
		put(j, "message", texts.optString(refused ? "refused_message" : "sent_message")
				.replace("{amount}", money(amount)).replace("{balance}", money(d.balance)));
		return j;
	}

	private JSONObject taxicardJson(DriverState d) {
		List<JSONObject> items = new ArrayList<>(d.taxicard);
		Collections.reverse(items);
		String last = items.isEmpty() ? "" : items.get(0).optString("transaction_date");
		return o("current_balance", String.valueOf(d.taxicardBalance), "last_update_balance", last, "items", new JSONArray(items));
	}

	/** View 0 (plans) for a driver without an active Smart Plus, view 1 (the current plan) otherwise. */
	private JSONObject plusInfo(DriverState d) {
		JSONObject sp = data.optJSONObject("smart_plus");
		JSONArray plans = sp.optJSONArray("plans");
		if (!plusActive(d)) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < plans.length(); i++) {
				JSONObject p = plans.optJSONObject(i);
				list.put(o("_id", p.optString("_id"), "plan_tittle", p.optString("name"), "plan_tittle_2", money(p.optLong("price")),
						"plan_tittle_3", p.optInt("days") + " días", "pay_dialog_html", fill(sp.optString("pay_dialog_html"), p, d)));
			}
			return o("view", 0, "show_upgrade_button", plans.length() > 0, "info_html_view", sp.optString("info_html_view"),
					"plans_text", sp.optString("plans_text"), "driver_payment_plans", list);
		}
		JSONObject current = plan(d.plusPlanId), second = current;
		for (int i = 0; i < plans.length() && second == current; i++) {
			if (!plans.optJSONObject(i).optString("_id").equals(d.plusPlanId))
				second = plans.optJSONObject(i);
		}
		return o("view", 1, "message", fill(sp.optString("active_message"), current, d),
				"header_html", fill(sp.optString("header_html"), current, d), "center_html", fill(sp.optString("center_html"), current, d),
				"second_plan_html", fill(sp.optString("second_plan_html"), second, d),
				"checkout_text", fill(sp.optString("checkout_text"), current, d),
				"checkout_button_text", fill(sp.optString("checkout_button_text"), current, d),
				"current_driver_payment_plan_id", current.optString("_id"), "second_driver_payment_plan_id", second.optString("_id"));
	}

	/** Pays the plan from the balance and extends Smart Plus by its days, or refuses with error true. */
	private JSONObject checkout(FormRequest rq, DriverState d) {
		JSONObject sp = data.optJSONObject("smart_plus"), p = plan(rq.params.get("driver_payment_plan_id"));
		if (p == null)
			return o("error", true, "message", "Plan desconocido: " + rq.params.get("driver_payment_plan_id"));
		if (p.optLong("price") > d.balance)
			return o("error", true, "message", fill(sp.optString("no_funds_message"), p, d));
		Date now = new Date();
		addTransaction(d, -p.optLong("price"), "3", "DriverBalanceTransactionPlus", "Smart Plus: " + p.optString("name"), null, now);
		Date from = plusActive(d) ? d.plusUntil : now;
		d.plusUntil = new Date(from.getTime() + p.optInt("days") * DAY);
		d.plusPlanId = p.optString("_id");
		JSONObject j = plusInfo(d);
		put(j, "error", false);
		put(j, "message", fill(sp.optString("bought_message"), p, d));
		return j;
	}

	// ---------------------------------------------------------------- JSON of the state

	/** What check-in, registration and driver/{id} answer (FirstActivity and model/Driver read it). */
	private JSONObject driverJson(DriverState d) {
		JSONObject city = city(d.city), t = data.optJSONObject("tracking");
		JSONObject j = o("_id", d.id, "consecutive", String.valueOf(d.consecutive), "email", d.email,
				"country_a2_code", city.optString("country_a2_code"), "plates", d.plates,
				"photo", d.photo == null ? "" : apiBase() + "photos/" + d.id, "message", statusMessage(d),
				"driver_status", d.status, "driver", o("name", d.name, "mobile_phone", d.mobilePhone),
				"stx_plus_available", city.optBoolean("smart_plus"),
				"update", d.appVersion != null && compareVersions(d.appVersion, latestVersion) < 0,
				"mandatory", d.appVersion != null && compareVersions(d.appVersion, minimumVersion) < 0,
				"central_phone", city.optString("central_phone"), "time_normal", t.optInt("time_normal"),
				"time_pickup", t.optInt("time_pickup"), "distance_normal", t.optInt("distance_normal"),
				"distance_pickup", t.optInt("distance_pickup"), "cysato_appid", city.optString("cysato_appid"), "home_banner", d.banner != null ? d.banner : data.optJSONObject("home_banner"));
		put(j, "next_document", d.status == 5 ? nextDocument(d) : null);
		return j;
	}

	/** The full booking model/Booking(JSONObject) reads, with the history fields ViewHistoryActivity reads. */
	private JSONObject bookingJson(BookingState b) {
		Ride r = b.ride;
		return o("_id", b.id, "address", r.address, "nbh", r.neighborhood, "lat", String.valueOf(b.lat), "lon", String.valueOf(b.lon),
				"name", r.passenger, "passenger_name", r.passenger, "phone", r.phone, "payment_method", r.payment,
				"service_type", r.serviceType, "tip", r.tip, "per_hours", r.perHours, "trunk", r.trunk, "pax", r.pax, "chat", true,
				"security_code", b.securityCode, "creator_service_comment", r.comment, "voucher_enterprise_logo", r.voucherLogo,
				"desired_pickup_time", format(ISO, b.pickup), "_destination_addresses", r.destinations,
				"final_cost", b.finalCost < 0 ? "" : String.valueOf(b.finalCost), "driver_cost", b.driverCost < 0 ? "" : String.valueOf(b.driverCost),
				"paid_to_driver_at", format(ISO, b.paidToDriverAt), "payment_to_driver_method", b.paymentToDriverMethod);
	}

	/** The short invitation model/Booking(json, true) reads. */
	private JSONObject invitationJson(BookingState b, DriverState d) {
		Ride r = b.ride;
		JSONObject j = o("i", b.id, "a", r.address, "b", r.neighborhood, "+", r.smartPlus, "+p", plusActive(d),
				"t", r.tip, "p", r.payment, "h", r.perHours, "tr", r.trunk, "d", r.disability);
		put(j, "s", r.serviceType == 0 ? null : r.serviceType);
		return j;
	}

	private JSONObject profileJson(DriverState d) {
		return o("email", d.email, "mobile_phone", d.mobilePhone, "name", d.name);
	}

	private static JSONArray page(List<JSONObject> rows, String page) {
		int p = page == null || page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
		return new JSONArray(rows.subList(Math.min(rows.size(), (p - 1) * PAGE), Math.min(rows.size(), p * PAGE)));
	}

	// ---------------------------------------------------------------- state helpers

	private JSONObject city(int index) {
		return data.optJSONArray("cities").optJSONObject(index);
	}

	/** The app sends the city's position in the cities list (CitiesManager); an _id is taken too. */
	private int cityIndex(String value) {
		for (int i = 0; i < data.optJSONArray("cities").length(); i++) {
			if (String.valueOf(i).equals(value.trim()) || city(i).optString("_id").equals(value.trim()))
				return i;
		}
		return -1;
	}

	/** The element of list whose key is value, or null. */
	private static JSONObject element(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i).optString(key).equals(value))
				return list.optJSONObject(i);
		}
		return null;
	}

	private JSONObject document(DriverState d, String param) {
		return element(city(d.city).optJSONArray("documents"), "param", param);
	}

	private JSONObject nextDocument(DriverState d) {
		JSONArray docs = city(d.city).optJSONArray("documents");
		for (int i = 0; i < docs.length(); i++) {
			JSONObject doc = docs.optJSONObject(i);
			if (!d.documents.containsKey(doc.optString("param")))
				return o("param", doc.optString("param"), "name", doc.optString("name"));
		}
		return null;
	}

	private String statusMessage(DriverState d) {
		return data.optJSONObject("status_messages").optString(String.valueOf(d.status));
	}

	private JSONObject plan(String id) {
		return element(data.optJSONObject("smart_plus").optJSONArray("plans"), "_id", id);
	}

	private static boolean plusActive(DriverState d) {
		return d.plusUntil != null && d.plusUntil.after(new Date());
	}

	private String fill(String template, JSONObject plan, DriverState d) {
		return template.replace("{name}", plan.optString("name")).replace("{price}", money(plan.optLong("price")))
				.replace("{days}", String.valueOf(plan.optInt("days"))).replace("{balance}", money(d.balance))
				.replace("{until}", format("dd-MM-yyyy", d.plusUntil));
	}

	private DriverState bySession(String token) {
		return token == null ? null : drivers.get(sessions.get(token));
	}

	/** A driver by session token, id or consecutive. */
	private DriverState find(String key) {
		DriverState d = bySession(key) != null ? bySession(key) : drivers.get(key);
		return d != null ? d : drivers.values().stream().filter(x -> String.valueOf(x.consecutive).equals(key)).findFirst().orElse(null);
	}

	private DriverState need(String tokenOrId) {
		DriverState d = find(tokenOrId);
		if (d == null)
			throw new IllegalArgumentException("unknown driver " + tokenOrId);
		return d;
	}

	private BookingState needBooking(String id) {
		BookingState b = bookings.get(id);
		if (b == null)
			throw new IllegalArgumentException("unknown booking " + id);
		return b;
	}

	private String nextId(String prefix) {
		return prefix + (++counter);
	}

	private String newSession(DriverState d) {
		String token = String.format("%032x", new java.math.BigInteger(128, random));
		sessions.put(token, d.id);
		return token;
	}

	private DriverState newDriver(String name, String email, String phone, String identification, String password, String plates, int city) {
		DriverState d = new DriverState();
		d.id = nextId("drv");
		d.consecutive = counter;
		d.name = name;
		d.email = email;
		d.mobilePhone = phone;
		d.identification = identification;
		d.password = password;
		d.plates = plates;
		d.city = city;
		drivers.put(d.id, d);
		return d;
	}

	private BookingState newBooking(Ride ride, boolean reserved, double lat, double lon, Date pickup) {
		BookingState b = new BookingState();
		b.id = nextId("bk");
		b.securityCode = String.format("%04d", random.nextInt(10000));
		b.ride = ride;
		b.reserved = reserved;
		b.lat = lat;
		b.lon = lon;
		b.pickup = pickup;
		for (int i = 0; i < ride.destinations.length(); i++)
			put(ride.destinations.optJSONObject(i), "_id", b.id + "-d" + (i + 1));
		bookings.put(b.id, b);
		return b;
	}

	private void addTransaction(DriverState d, long amount, String type, String kind, String description, BookingState b, Date when) {
		d.balance += amount;
		JSONObject tx = o("_id", nextId("tx"), "amount", String.valueOf(amount), "driver_balance_after_transaction", String.valueOf(d.balance),
				"_type", kind, "type", type, "description", description, "created_at", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000Z'").withZone(ZoneOffset.UTC).format(when.toInstant()));
		put(tx, "booking", b == null ? null : bookingJson(b));
		d.transactions.add(tx);
	}

	private void moveToTaxicard(DriverState d, long amount, Date when) {
		JSONObject texts = data.optJSONObject("taxicard");
		addTransaction(d, -amount, "2", "DriverBalanceTransactionTaxicard", texts.optString("transfer_description"), null, when);
		taxicardItem(d, amount, texts.optString("recharge_description"), when);
	}

	private void taxicardItem(DriverState d, long amount, String description, Date when) {
		d.taxicardBalance += amount;
		d.taxicard.add(o("description", description, "transaction_date", format("yyyy-MM-dd HH:mm:ss", when), "amount", String.valueOf(amount)));
	}

	/** Closes the ride with its cost; when paid, a voucher or card ride credits the driver's account. */
	private void close(BookingState b, long cost, boolean paid, Date when) {
		DriverState d = drivers.get(b.driverId);
		b.status = "closed";
		b.finalCost = cost;
		b.driverCost = cost * (100 - data.optInt("commission_percent")) / 100;
		if (!paid)
			return;
		b.paidToDriverAt = when;
		b.paymentToDriverMethod = b.ride.payment == 1 ? "2" : "0";
		if (b.ride.payment != 1)
			addTransaction(d, b.driverCost, "1", "DriverBalanceTransactionBooking", "Carrera " + b.ride.address, b, when);
	}

	/**
	 * A new approved driver's past: closed rides over the last days (cash, voucher, card in turn;
	 * the last days' voucher and card rides not yet paid), a welcome bonus, a transfer to the Taxi
	 * Card and a purchase with it, so history, statement and Taxi Card each have two pages or rows.
	 */
	private void seedStatement(DriverState d) {
		JSONObject seed = data.optJSONObject("statement_seed");
		JSONArray addresses = data.optJSONArray("sample_addresses"), hoods = data.optJSONArray("sample_neighborhoods"),
				passengers = data.optJSONArray("sample_passengers"), center = city(d.city).optJSONArray("center");
		int rides = seed.optInt("rides");
		long now = System.currentTimeMillis();
		addTransaction(d, seed.optLong("welcome_bonus"), "1", "DriverBalanceTransactionBonus", seed.optString("welcome_description"),
				null, new Date(now - (rides + 1) * DAY));
		for (int i = 0; i < rides; i++) {
			Ride r = new Ride();
			r.address = addresses.optString(i % addresses.length());
			r.neighborhood = hoods.optString(i % hoods.length());
			r.passenger = passengers.optString(i % passengers.length());
			r.payment = 1 + i % 3;
			Date when = new Date(now - (rides - i) * DAY);
			BookingState b = newBooking(r, false, center.optDouble(0), center.optDouble(1), when);
			b.driverId = d.id;
			close(b, seed.optLong("first_cost") + i * seed.optLong("cost_step"), r.payment == 1 || rides - i > seed.optInt("pending_days"), when);
			if (i == rides / 2) {
				moveToTaxicard(d, seed.optLong("taxicard_transfer"), when);
				taxicardItem(d, -seed.optLong("taxicard_purchase"), seed.optString("taxicard_purchase_description"), new Date(when.getTime() + DAY / 2));
			}
		}
	}

	/** Dotted versions compared part by part as numbers ("1.10" is above "1.9"; a missing or non-numeric part is 0). */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0,
					i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	static String money(long value) {
		return "$" + new DecimalFormat("###,###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
	}

	private static String format(String pattern, Date date) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/** A JSONObject of key, value pairs; a null value leaves the key out. */
	static JSONObject o(Object... keyValues) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2)
			put(j, (String) keyValues[i], keyValues[i + 1]);
		return j;
	}

	private static void put(JSONObject j, String key, Object value) {
		try {
			j.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	// ---------------------------------------------------------------- the other side (tests, start)

	/**
	 * Creates an approved driver (status 1) of the first city, named after its consecutive, with a
	 * session, a push token and a past (see seedStatement and statement_seed in the data file); it
	 * uploaded no documents.
	 * @return the session token
	 */
	public synchronized String createApprovedDriver() {
		int n = counter + 1;
		DriverState d = newDriver("Conductor " + n, "conductor" + n + "@example.com", "300555" + n, String.valueOf(10000000 + n),
				"secreto1", String.format("ABC%03d", n % 1000), 0);
		d.status = 1;
		d.pushToken = "push-" + d.id;
		seedStatement(d);
		return newSession(d);
	}

	/** 1 approved, 2 suspended, 3 waiting for approval, 4 documents under review, 5 documents missing. */
	public synchronized void setDriverStatus(String tokenOrId, int status) {
		need(tokenOrId).status = status;
	}

	/** The version the check-in compares the app's against: below latest gives update, below minimum mandatory. */
	public synchronized void setAppVersions(String latest, String minimum) {
		latestVersion = latest;
		minimumVersion = minimum;
	}

	/**
	 * A passenger asks for a ride at lat, lon now: every approved, available driver (last fix
	 * within invitation_radius_km, not busy, no current booking) gets an on-demand invitation
	 * (t 1, "i" = the short booking) in its queue.
	 * @return the booking id
	 */
	public synchronized String requestRide(double lat, double lon, Ride ride) {
		BookingState b = newBooking(ride, false, lat, lon, new Date());
		for (DriverState d : drivers.values()) {
			if (d.status == 1 && d.lat != null && !d.busy && d.currentBookingId == null
					&& distanceKm(lat, lon, d.lat, d.lon) <= data.optDouble("invitation_radius_km"))
				d.queue.add(o("t", 1, "i", invitationJson(b, d)));
		}
		return b.id;
	}

	/** A reserved booking picked up minutesAhead from now; it shows in reserved_available until a driver takes it. */
	public synchronized String createReservedBooking(double lat, double lon, int minutesAhead, Ride ride) {
		return newBooking(ride, true, lat, lon, new Date(System.currentTimeMillis() + minutesAhead * 60000L)).id;
	}

	/** A chat line from the passenger (sender "1"); the driver gets it with the next location answer. @return its _id */
	public synchronized String sendPassengerChat(String bookingId, String text) {
		return addChat(needBooking(bookingId), "1", text).optString("_id");
	}

	private JSONObject addChat(BookingState b, String sender, String text) {
		JSONObject line = o("_id", nextId("msg"), "sender", sender, "message", text, "created_at", format("HH:mm", new Date()));
		b.chat.add(line);
		return line;
	}

	/** The operator's info message: queues t 3 with title m, HTML body b, action a and url u. */
	public synchronized void sendInfoMessage(String tokenOrId, String title, String bodyHtml, String action, String url) {
		need(tokenOrId).queue.add(o("t", 3, "m", title, "b", bodyHtml, "a", action, "u", url));
	}

	/** Sets the driver's home banner (the check-in answers it too) and queues its update (t 77: v, a, u). */
	public synchronized void sendBanner(String tokenOrId, String html, String action, String url) {
		DriverState d = need(tokenOrId);
		d.banner = o("v", html, "a", action, "u", url);
		d.queue.add(o("t", 77, "v", html, "a", action, "u", url));
	}

	/** The passenger cancels: the booking is canceled and its driver, if any, gets t 5 with "bi". */
	public synchronized void cancelBooking(String bookingId) {
		BookingState b = needBooking(bookingId);
		b.status = "canceled";
		DriverState d = drivers.get(b.driverId == null ? "" : b.driverId);
		if (d != null) {
			d.queue.add(o("t", 5, "bi", b.id));
			if (b.id.equals(d.currentBookingId))
				d.currentBookingId = null;
		}
	}

	/** A driver by session token, id or consecutive, or null. */
	public synchronized DriverState driver(String tokenOrId) {
		return find(tokenOrId);
	}

	public synchronized BookingState booking(String id) {
		return bookings.get(id);
	}

	public synchronized boolean hasSession(String token) {
		return sessions.containsKey(token);
	}

	/** Every request so far as "METHOD path?query" (path under /api/v2/, method after _method). */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
