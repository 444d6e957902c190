/*
 * DispatchStub: a plain stand-in of the GoGo ride-dispatch server for local runs and tests. NOT the real
 * server: in-memory, on 127.0.0.1 only; replies are computed from its own state. JDK 17, no dependencies.
 * Run: java stubs/DispatchStub.java <port> <joinCode> [apkFile]   (app base: http://127.0.0.1:PORT/gogo)
 */
package gogo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.ToDoubleFunction;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class DispatchStub {
    static final ZoneId TZ = ZoneId.of("Asia/Jerusalem");
    static final double PCT = 12, FEE = 99, VAT = 18;
    static final long OFFER_MS = 25_000, QUIET_MS = 20_000, MIN = 60_000, DAY = 86_400_000L;
    static final int FREE_SKIPS = 3;
    static final long END = Long.MAX_VALUE;
    static final String[] STREETS = {"הרצל", "ז'בוטינסקי", "אבן גבירול", "דיזנגוף", "רוטשילד", "בן יהודה", "אלנבי", "ויצמן", "סוקולוב"};
    static final String[] RIDERS = {"מיכל לוי", "יוסי מזרחי", "נועה פרץ", "אבי ביטון", "שירה אברהם"};
    static final String[] DAYS = {"ראשון", "שני", "שלישי", "רביעי", "חמישי", "שישי", "שבת"};
    static final String[][] DOCS = {{"license", "רישיון נהיגה (עם מספר ת.ז.)"}, {"meter", "קבלה מהמונה (עם מספר עוסק)"},
            {"selfie", "תמונת פנים (סלפי)"}, {"car", "רישיון רכב"}};
    static final Pattern NUM = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    /** Every request: "action" ("docs"/"terms" for those pages), "token", then the body or form fields. */
    public final List<Map<String, Object>> calls = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final ExecutorService pool;
    private final String joinCode, apkSha;
    private final byte[] apk;
    private final Map<String, Driver> tokens = new HashMap<>();
    private final List<Ride> rides = new ArrayList<>();
    private final Map<String, Signup> signups = new HashMap<>();
    private final Map<String, Integer> devices = new HashMap<>();
    private int seq;
    private Random rnd;

    static final class Driver { int id, priority = 80; String name, bit = ""; boolean available; Double lat, lng; long onSince, quietUntil;
        Offer offer; Ride ride; final List<long[]> online = new ArrayList<>(), answers = new ArrayList<>(); // answers: [at, 0 accepted|1 skipped|2 timeout]
        final List<Map<String, Object>> log = new ArrayList<>(); }
    static final class Offer { int id; String kind = "near", from, to; double plat, plng, dlat, dlng, price; long exp; }
    static final class Ride { int id, unread; Driver d; Offer o; String status = "accepted", rider, phone, pay = "", reason = "";
        double fare, commission, net, tip; long accepted, arrived, started, ended; final List<Map<String, Object>> msgs = new ArrayList<>(); }
    static final class Signup { String token, name, idn, biz, code; Driver driver;
        final Map<String, List<List<String>>> pages = new HashMap<>(); } // type → pages → numbers read (null: none sent)
    @SuppressWarnings("serial") static final class Refuse extends RuntimeException { Refuse(String m) { super(m); } }
    record Reply(int code, String type, byte[] data) {}

    private DispatchStub(int port, String joinCode, File apkFile) throws IOException {
        this.joinCode = joinCode;
        apk = apkFile == null ? null : Files.readAllBytes(apkFile.toPath());
        apkSha = apk == null ? null : sha256(apk);
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "dispatch-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DispatchStub start(int port, String joinCode, File apk) {
        try { return new DispatchStub(port, joinCode, apk); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    public synchronized void reset() {
        tokens.clear(); rides.clear(); signups.clear(); devices.clear(); calls.clear();
        seq = 100; rnd = new Random(7);
    }
    public static void main(String[] args) {
        String code = args.length > 1 ? args[1] : "123456";
        DispatchStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, code, args.length > 2 ? new File(args[2]) : null);
        System.out.println("DispatchStub on " + s.base() + " (join code " + code + ")");
    }
    String base() { return "http://127.0.0.1:" + port() + "/gogo"; }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        Reply r;
        String path = ex.getRequestURI().getPath(), tok = ex.getRequestHeaders().getFirst("X-Auth-Token");
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Map<String, Object> rec = new LinkedHashMap<>(), b = null;
            rec.put("action", path.endsWith("/docs.php") ? "docs" : path.endsWith("/terms.php") ? "terms" : q.getOrDefault("action", ""));
            rec.put("token", null);
            switch (path) {
                case "/gogo/app/api.php" -> {
                    try { if (new Json(text.isBlank() ? "{}" : utf8(text)).parse() instanceof Map<?, ?> o) b = cast(o); } catch (RuntimeException ignored) { }
                    if (b != null) rec.putAll(b);
                    rec.put("token", tok != null && !tok.isBlank() ? tok : b != null && !str(b, "token").isEmpty() ? str(b, "token") : null);
                    calls.add(rec);
                    if (b == null) throw new Refuse("בקשה לא תקינה");
                    Object res = api((String) rec.get("action"), (String) rec.get("token"), ex.getRequestHeaders().getFirst("X-Install-Id"), b);
                    r = res instanceof Reply x ? x : jr(200, cast(res));
                }
                case "/gogo/drivers/docs.php" -> {
                    rec.putAll(multipart(text, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"))));
                    calls.add(rec);
                    r = jr(200, docs(rec));
                }
                case "/gogo/drivers/terms.php" -> {
                    rec.put("token", q.get("t")); rec.putAll(q);
                    calls.add(rec);
                    r = new Reply(200, "text/html; charset=utf-8", terms(q.get("page")).getBytes(UTF_8));
                }
                default -> r = jr(404, refuse("הכתובת לא נמצאה"));
            }
        } catch (Refuse e) {
            r = jr(200, path.endsWith("/docs.php") ? m("ok", false, "error", e.getMessage(), "msg", e.getMessage()) : refuse(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            r = jr(500, refuse("שגיאת שרת"));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.data().length == 0 ? -1 : r.data().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.data()); }
    }

    static Reply jr(int code, Map<String, Object> m) { return new Reply(code, "application/json; charset=utf-8", json(m).getBytes(UTF_8)); }

    // ---- api.php: a map (HTTP 200) or a Reply; a Refuse becomes {ok:false,msg} ----

    synchronized Object api(String action, String tok, String install, Map<String, Object> b) {
        long now = System.currentTimeMillis();
        switch (action) {
            case "join": return join(b);
            case "signup": return signup(b);
            case "signup_status": return m("ok", true, "view", view(signupOf(tok)));
            case "signup_ids": {
                Signup s = signupOf(tok);
                String idn = digits(str(b, "id_number")), biz = digits(str(b, "business_number"));
                if (idn.isEmpty() && biz.isEmpty()) throw new Refuse("יש למלא מספר ת.ז. או עוסק");
                if (!idn.isEmpty()) s.idn = idn;
                if (!biz.isEmpty()) s.biz = biz;
                return m("ok", true, "view", view(s));
            }
            case "apk": return apk == null ? jr(404, refuse("אין קובץ עדכון")) : new Reply(200, "application/vnd.android.package-archive", apk);
            default:
        }
        Driver d = tok == null ? null : tokens.get(tok);
        if (d == null) return jr(401, refuse("החשבון נותק מהמערכת – יש להתחבר מחדש"));
        expire(d, now);
        switch (action) {
            case "state" -> {
                if (d.available && d.ride == null && d.offer == null && now >= d.quietUntil && d.lat != null)
                    d.offer = newOffer(d, now);
            }
            case "availability" -> {
                boolean on = truthy(b.get("on"));
                if (on && !locate(d, b)) throw new Refuse("צריך מיקום כדי להתחבר – הפעילו GPS");
                setAvailable(d, on, now);
            }
            case "logout" -> {
                setAvailable(d, false, now);
                tokens.remove(tok);
                return m("ok", true);
            }
            case "offer_accept" -> {
                Ride r = new Ride();
                r.o = offerOf(d, b); r.id = ++seq; r.d = d; r.accepted = now;
                r.rider = RIDERS[rnd.nextInt(RIDERS.length)];
                r.phone = String.format("05%d-%07d", rnd.nextInt(10), rnd.nextInt(10_000_000));
                r.msgs.add(m("from", "rider", "text", "היי, אני מחכה בכניסה 🙂", "at", now)); r.unread = 1;
                rides.add(r); d.ride = r; d.offer = null;
                d.answers.add(new long[]{now, 0});
            }
            case "offer_skip" -> {
                offerOf(d, b);
                d.offer = null; d.quietUntil = now + QUIET_MS;
                if (count(d, 1, dayStart(LocalDate.now(TZ))) >= FREE_SKIPS) prio(d, -2, "דילוג על הצעה", now);
                d.answers.add(new long[]{now, 1});
            }
            case "ride_arrived" -> {
                Ride r = rideOf(d, b);
                if (!r.status.equals("accepted")) throw new Refuse("כבר סימנת הגעה לנסיעה הזו");
                r.status = "arrived"; r.arrived = now;
            }
            case "ride_start" -> {
                Ride r = rideOf(d, b);
                if (r.status.equals("accepted")) throw new Refuse("יש לסמן הגעה לנקודת האיסוף לפני תחילת הנסיעה");
                if (!r.status.equals("arrived")) throw new Refuse("הנסיעה כבר התחילה");
                r.status = "started"; r.started = now;
            }
            case "ride_complete" -> {
                Ride r = rideOf(d, b);
                if (r.status.equals("accepted")) throw new Refuse("אי אפשר לסיים נסיעה לפני ההגעה לנקודת האיסוף");
                if (!(num(b, "fare", 0) > 0)) throw new Refuse("יש להזין את סכום הנסיעה");
                r.fare = r2(num(b, "fare", 0)); r.tip = r2(Math.max(0, num(b, "tip", 0)));
                r.pay = str(b, "pay_method").isEmpty() ? "cash" : str(b, "pay_method");
                r.commission = r2(r.fare * PCT / 100); r.net = r2(r.fare - r.commission + r.tip);
                r.status = "completed"; r.ended = now; d.ride = null;
                prio(d, 2, "נסיעה הושלמה", now);
                Map<String, Object> res = state(d, now);
                res.put("summary", m("ride_id", r.id, "fare", r.fare, "commission", r.commission, "commission_pct", PCT, "tip", r.tip,
                        "net", r.net, "pay_method", r.pay, "pay_label", payLabel(r.pay), "km", km(r.o), "minutes", minutes(r)));
                return res;
            }
            case "ride_cancel" -> {
                Ride r = rideOf(d, b);
                boolean noShow = "no_show".equals(str(b, "reason"));
                if (r.status.equals("started")) throw new Refuse("אי אפשר לבטל נסיעה שכבר התחילה");
                if (noShow && !r.status.equals("arrived")) throw new Refuse("ביטול 'הלקוח לא הגיע' רק אחרי סימון הגעה");
                r.status = "cancelled"; r.reason = noShow ? "no_show" : "other"; r.ended = now; d.ride = null;
                if (!noShow) prio(d, -5, "ביטול נסיעה", now);
            }
            case "msg_send" -> {
                Ride r = rideOf(d, b);
                if (str(b, "text").isEmpty()) throw new Refuse("אי אפשר לשלוח הודעה ריקה");
                r.msgs.add(m("from", "driver", "text", str(b, "text"), "at", now));
            }
            case "msgs_read" -> rideOf(d, b).unread = 0;
            case "set_bit" -> {
                String raw = str(b, "bit_phone"), p = digits(raw);
                if (!raw.matches("[0-9\\- ]+") || !p.matches("05\\d{8}")) throw new Refuse("מספר הטלפון לביט לא תקין – צריך נייד כמו 050-1234567");
                d.bit = p.substring(0, 3) + "-" + p.substring(3);
                return m("ok", true, "bit_phone", d.bit);
            }
            case "web_ticket" -> {
                String page = str(b, "page").isEmpty() ? "earnings" : str(b, "page");
                return m("ok", true, "url", base() + "/drivers/terms.php?t=" + hex() + "&page=" + URLEncoder.encode(page, UTF_8));
            }
            case "earnings_week" -> { return week(d, b, now); }
            case "earnings_day" -> { return day(d, b, now); }
            case "ride_detail" -> { return detail(d, (int) num(b, "ride_id", 0)); }
            case "performance" -> { return performance(d, now); }
            case "billing" -> { return billing(d); }
            case "hello" -> {
                String key = install != null ? install : str(b, "install_id") + "/" + d.id;
                return m("ok", true, "device_id", devices.computeIfAbsent(key, k -> ++seq));
            }
            case "heartbeat" -> {
                locate(d, b);
                return m("ok", true, "config_version", 1, "server_time", now);
            }
            case "config" -> {
                Map<String, Object> c = m("heartbeat_sec", 60, "location_sec", 15, "driver_message", "", "support_phone", "050-0000000",
                        "min_version_code", 0, "rides_url", base() + "/drivers/terms.php?page=rides");
                if (apk != null) c.putAll(m("latest_version_code", 17, "latest_version_name", "2.6", "apk_sha256", apkSha));
                return m("ok", true, "version", 1, "config", c);
            }
            case "ack" -> { return m("ok", true); }
            default -> throw new Refuse("פעולה לא מוכרת");
        }
        return state(d, now); // state, availability, offer_*, ride_*, msg_send, msgs_read
    }

    Map<String, Object> join(Map<String, Object> b) {
        String code = digits(str(b, "code"));
        Driver d = null;
        if (!code.isEmpty() && code.equals(joinCode)) d = newDriver(null);
        else for (Signup s : signups.values())
            if (code.equals(s.code)) d = s.driver != null ? s.driver : (s.driver = newDriver(s.name));
        if (d == null) throw new Refuse("הקוד לא נכון או שפג תוקפו");
        String token = "t" + hex() + ++seq;
        tokens.put(token, d);
        return m("ok", true, "token", token, "driver", m("id", d.id, "name", d.name));
    }

    Driver newDriver(String name) { Driver d = new Driver(); d.id = ++seq; d.name = name == null ? "נהג בדיקה " + d.id : name; return d; }

    boolean locate(Driver d, Map<String, Object> b) {
        double lat = num(b, "lat", Double.NaN), lng = num(b, "lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) return false;
        d.lat = lat; d.lng = lng;
        return true;
    }

    void setAvailable(Driver d, boolean on, long now) {
        if (on && !d.available) d.onSince = now;
        if (!on && d.available) { d.online.add(new long[]{d.onSince, now}); d.offer = null; }
        d.available = on;
    }

    /** An expired offer is dropped: a timeout, −3 priority, a quiet period. */
    void expire(Driver d, long now) {
        if (d.offer == null || now < d.offer.exp) return;
        d.offer = null; d.quietUntil = now + QUIET_MS;
        d.answers.add(new long[]{now, 2});
        prio(d, -3, "הצעה שלא נענתה", now);
    }

    Offer newOffer(Driver d, long now) {
        Offer o = new Offer();
        o.id = ++seq; o.exp = now + OFFER_MS;
        o.from = STREETS[rnd.nextInt(STREETS.length)] + " " + (1 + rnd.nextInt(90));
        o.to = STREETS[rnd.nextInt(STREETS.length)] + " " + (1 + rnd.nextInt(90));
        o.plat = r6(d.lat + (rnd.nextDouble() - .5) * .01); o.plng = r6(d.lng + (rnd.nextDouble() - .5) * .01);
        o.dlat = r6(o.plat + (rnd.nextDouble() - .5) * .06); o.dlng = r6(o.plng + (rnd.nextDouble() - .5) * .06);
        o.price = Math.round(15 + 5 * km(o));
        return o;
    }

    long count(Driver d, int kind, long from) { return d.answers.stream().filter(a -> a[1] == kind && a[0] >= from).count(); }

    void prio(Driver d, int delta, String reason, long now) {
        int after = Math.max(0, Math.min(100, d.priority + delta));
        if (after == d.priority) return;
        d.log.add(0, m("when", fmt(now, "dd.MM HH:mm"), "reason", reason, "delta", after - d.priority, "after", after));
        if (d.log.size() > 20) d.log.remove(20);
        d.priority = after;
    }

    Offer offerOf(Driver d, Map<String, Object> b) {
        if (d.offer == null || d.offer.id != (int) num(b, "offer_id", 0)) throw new Refuse("ההצעה כבר לא זמינה");
        return d.offer;
    }

    Ride rideOf(Driver d, Map<String, Object> b) {
        if (d.ride == null || d.ride.id != (int) num(b, "ride_id", 0)) throw new Refuse("הנסיעה לא נמצאה");
        return d.ride;
    }

    /** The state fields, carried by state and every action that changes it. */
    Map<String, Object> state(Driver d, long now) {
        List<Ride> today = done(d, dayStart(LocalDate.now(TZ)), END);
        Offer o = d.offer;
        Ride r = d.ride;
        return m("ok", true, "priority", d.priority, "available", d.available, "today_net", sum(today, x -> x.net), "today_rides", today.size(),
                "bit_phone", d.bit, "driver", m("id", d.id, "name", d.name),
                "offer", o == null ? null : m("id", o.id, "kind", o.kind, "pickup", o.from, "destination", o.to, "pickup_lat", o.plat, "pickup_lng", o.plng,
                        "dest_lat", o.dlat, "dest_lng", o.dlng, "price", o.price, "km", km(o), "expires_in", Math.max(0, (o.exp - now + 999) / 1000), "expires_at", o.exp),
                "ride", r == null ? null : m("id", r.id, "status", r.status, "kind", r.o.kind, "rider_name", r.rider, "rider_phone", r.phone, "rider_photo", "",
                        "pickup", r.o.from, "destination", r.o.to, "pickup_lat", r.o.plat, "pickup_lng", r.o.plng, "dest_lat", r.o.dlat, "dest_lng", r.o.dlng,
                        "price", r.o.price, "msgs", new ArrayList<>(r.msgs), "unread", r.unread));
    }

    // ---- earnings, ride detail, performance, billing ----

    List<Ride> done(Driver d, long from, long to) {
        return rides.stream().filter(r -> r.d == d && r.status.equals("completed") && r.ended >= from && r.ended < to).toList();
    }

    String online(Driver d, long from, long to, long now) {
        long t = 0;
        List<long[]> all = new ArrayList<>(d.online);
        if (d.available) all.add(new long[]{d.onSince, now});
        for (long[] i : all) t += Math.max(0, Math.min(i[1], to) - Math.max(i[0], from));
        return String.format("%d:%02d", t / MIN / 60, t / MIN % 60);
    }

    Map<String, Object> totals(Driver d, long from, long to, long now) {
        List<Ride> l = done(d, from, to);
        return m("net", sum(l, r -> r.net), "rides", l.size(), "fare", sum(l, r -> r.fare), "commission", sum(l, r -> r.commission),
                "tips", sum(l, r -> r.tip), "km", r1(l.stream().mapToDouble(r -> km(r.o)).sum()), "online", online(d, from, to, now));
    }

    Map<String, Object> week(Driver d, Map<String, Object> b, long now) {
        LocalDate today = LocalDate.now(TZ), date = date(str(b, "date"), today);
        LocalDate sun = date.minusDays(date.getDayOfWeek().getValue() % 7), sat = sun.plusDays(6);
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            LocalDate x = sun.plusDays(i);
            Map<String, Object> t = totals(d, dayStart(x), dayStart(x.plusDays(1)), now);
            days.add(m("date", x.toString(), "label", "יום " + DAYS[i] + " " + ddmm(x, "dd.MM"), "today", x.equals(today), "future", x.isAfter(today),
                    "rides", t.get("rides"), "net", t.get("net"), "online", t.get("online")));
        }
        return m("ok", true, "title", ddmm(sun, "dd.MM") + " – " + ddmm(sat, "dd.MM.yyyy"), "prev", sun.minusDays(7).toString(),
                "next", sun.plusDays(7).isAfter(today) ? null : sun.plusDays(7).toString(), "total", totals(d, dayStart(sun), dayStart(sat.plusDays(1)), now), "days", days);
    }

    Map<String, Object> day(Driver d, Map<String, Object> b, long now) {
        LocalDate x = date(str(b, "date"), LocalDate.now(TZ));
        long from = dayStart(x), to = dayStart(x.plusDays(1));
        List<Object> list = new ArrayList<>();
        for (Ride r : done(d, from, to))
            list.add(m("id", r.id, "time", fmt(r.ended, "HH:mm"), "from", r.o.from, "to", r.o.to, "kind_label", kindLabel(r.o.kind),
                    "pay_label", payLabel(r.pay), "tip", r.tip, "net", r.net));
        return m("ok", true, "title", "יום " + DAYS[x.getDayOfWeek().getValue() % 7] + " " + ddmm(x, "dd.MM.yyyy"),
                "total", totals(d, from, to, now), "rides", list);
    }

    Map<String, Object> detail(Driver d, int id) {
        Ride r = rides.stream().filter(x -> x.d == d && x.id == id).findFirst().orElseThrow(() -> new Refuse("הנסיעה לא נמצאה"));
        Offer o = r.o;
        List<Object> route = new ArrayList<>();
        for (int i = 0; i <= 4; i++) route.add(List.of(r6(o.plat + (o.dlat - o.plat) * i / 4), r6(o.plng + (o.dlng - o.plng) * i / 4)));
        boolean done = r.status.equals("completed");
        return m("ok", true, "ride", m("id", r.id, "status", r.status, "date", fmt(r.accepted, "dd.MM.yyyy"), "kind_label", kindLabel(o.kind),
                "from", m("addr", o.from, "lat", o.plat, "lng", o.plng), "to", m("addr", o.to, "lat", o.dlat, "lng", o.dlng), "route", route,
                "price_type", "meter", "fare", r.fare, "commission", r.commission, "commission_pct", PCT, "tip", r.tip, "net", r.net,
                "pay_label", payLabel(r.pay), "accepted", time(r.accepted), "started", time(r.started), "completed", time(done ? r.ended : 0),
                "km", done ? km(o) : null, "minutes", done ? minutes(r) : null));
    }

    Map<String, Object> performance(Driver d, long now) {
        long weekFrom = now - 7 * DAY, dayFrom = dayStart(LocalDate.now(TZ));
        long acc = count(d, 0, weekFrom), skip = count(d, 1, weekFrom), tout = count(d, 2, weekFrom), offers = acc + skip + tout;
        int p = d.priority;
        Map<String, Object> res = state(d, now);
        res.putAll(m("level", p >= 90 ? "זהב" : p >= 70 ? "כסף" : p >= 50 ? "ארד" : "נמוכה",
                "level_note", p >= 70 ? "נסיעות מגיעות אליך מוקדם" : "קבלו הצעות וסיימו נסיעות כדי לעלות",
                "restricted_min", 0, "acceptance", offers == 0 ? null : Math.round(100.0 * acc / offers),
                "week", m("offers", offers, "accepted", acc, "skipped", skip, "timeouts", tout, "rides", done(d, weekFrom, END).size(),
                        "cancels", rides.stream().filter(r -> r.d == d && r.reason.equals("other") && r.ended >= weekFrom).count()),
                "today", m("rides", done(d, dayFrom, END).size()),
                "free_skips_day", FREE_SKIPS, "free_skips_left", Math.max(0, FREE_SKIPS - count(d, 1, dayFrom)),
                "online_today", online(d, dayFrom, END, now), "online_week", online(d, weekFrom, END, now),
                "rules", List.of(List.of("+2", "כל נסיעה שהושלמה"), List.of("0", FREE_SKIPS + " דילוגים חינם בכל יום"), List.of("−2", "דילוג מעבר לחינמיים"),
                        List.of("−3", "הצעה שלא נענתה בזמן"), List.of("−5", "ביטול נסיעה על ידך")),
                "log", new ArrayList<>(d.log)));
        return res;
    }

    /** credit = card/business money collected for the driver; estimate = credit − commissions − fee. */
    Map<String, Object> period(Driver d, YearMonth ym) {
        List<Ride> l = done(d, dayStart(ym.atDay(1)), dayStart(ym.plusMonths(1).atDay(1))), cr = l.stream().filter(r -> r.pay.matches("credit|card|business|app")).toList();
        double credit = sum(cr, r -> r.fare + r.tip);
        return m("label", ym.format(DateTimeFormatter.ofPattern("MM/yyyy")), "rides", cr.size(), "credit", credit, "fee", FEE, "carry", 0,
                "estimate", r2(credit - sum(l, r -> r.commission) - FEE), "closes", ddmm(ym.atEndOfMonth(), "dd.MM.yyyy"));
    }

    Map<String, Object> billing(Driver d) {
        double net = r2(FEE / (1 + VAT / 100));
        return m("ok", true, "plan_label", "חבר GoGo · עמלה " + (int) PCT + "%", "fee", FEE, "fee_net", net, "vat_pct", VAT, "fee_vat", r2(FEE - net),
                "card", m("last4", "4242", "exp", "12/30", "ok", true),
                "rules", "עמלה " + (int) PCT + "% מכל נסיעה + דמי חבר. אשראי ועסקיות מועברים בסוף החודש אחרי קיזוז.",
                "cash_note", "מזומן וביט אצלך – העמלה עליהם מקוזזת.",
                "current", period(d, YearMonth.now(TZ)), "settlements", List.of(settlement(d, YearMonth.now(TZ).minusMonths(1))));
    }

    /** The last month, closed on the 1st: a positive estimate is paid out, a negative one charged to the card. */
    Map<String, Object> settlement(Driver d, YearMonth ym) {
        Map<String, Object> s = period(d, ym);
        double est = (double) s.get("estimate");
        s.putAll(m("status", est > 0 ? "paid" : est == 0 ? "zero" : "charged", "status_label", est > 0 ? "הועבר" : est == 0 ? "מאוזן" : "חויב בכרטיס",
                "payout", Math.max(0, est), "charge", Math.max(0, -est), "debt", 0, "done_at", ddmm(ym.plusMonths(1).atDay(1), "dd.MM.yyyy") + " 06:00"));
        return s;
    }

    // ---- signup, docs.php ----

    Map<String, Object> signup(Map<String, Object> b) {
        if (str(b, "name").isEmpty() || digits(str(b, "phone")).length() < 9 || digits(str(b, "id_number")).isEmpty() || digits(str(b, "business_number")).isEmpty())
            throw new Refuse("יש למלא שם, טלפון, מספר ת.ז. ומספר עוסק");
        if (!truthy(b.get("terms"))) throw new Refuse("יש לאשר את תנאי השירות");
        Signup s = new Signup();
        s.token = "s" + hex() + ++seq; s.name = str(b, "name");
        s.idn = digits(str(b, "id_number")); s.biz = digits(str(b, "business_number"));
        signups.put(s.token, s);
        return m("ok", true, "token", s.token, "view", view(s));
    }

    Signup signupOf(String tok) {
        Signup s = tok == null ? null : signups.get(tok);
        if (s == null) throw new Refuse("ההרשמה לא נמצאה – יש להירשם מחדש");
        return s;
    }

    /** All docs in → "approved" with a join code of our own. */
    Map<String, Object> view(Signup s) {
        List<Object> docs = new ArrayList<>();
        int missing = 0;
        for (String[] t : DOCS) {
            int n = s.pages.getOrDefault(t[0], List.of()).size();
            if (n == 0) missing++;
            docs.add(m("type", t[0], "title", t[1], "state", n == 0 ? "missing" : "uploaded", "pages", n, "auto", auto(s, t[0]),
                    "can_add", n > 0 && n < 4 && t[0].matches("license|car")));
        }
        while (missing == 0 && s.code == null) {
            String c = String.format("%06d", rnd.nextInt(1_000_000));
            if (!c.equals(joinCode) && signups.values().stream().noneMatch(o -> c.equals(o.code))) s.code = c;
        }
        Map<String, Object> v = m("status", missing > 0 ? "docs" : "approved", "title", missing > 0 ? "השלמת מסמכים" : "ההרשמה אושרה 🎉",
                "text", missing > 0 ? "נשארו " + missing + " מסמכים להעלאה" : "קוד הכניסה שלך: " + s.code,
                "name", s.name, "id_number", s.idn, "business_number", s.biz, "docs", docs);
        if (missing == 0) v.put("code", s.code);
        return v;
    }

    /** "" if unchecked/missing, else the best page: ok > near (one digit off) > mismatch > unread (no numbers sent). */
    static String auto(Signup s, String type) {
        String want = type.equals("license") ? s.idn : type.equals("meter") ? s.biz : null;
        List<List<String>> pages = s.pages.getOrDefault(type, List.of());
        if (want == null || pages.isEmpty()) return "";
        int best = 0;
        for (List<String> nums : pages)
            for (String n : nums == null ? List.<String>of() : nums) {
                int len = Math.max(n.length(), want.length()), diff = 0;
                String a = "0".repeat(len - n.length()) + n, w = "0".repeat(len - want.length()) + want;
                for (int i = 0; i < len; i++) if (a.charAt(i) != w.charAt(i)) diff++;
                best = Math.max(best, diff == 0 ? 3 : diff == 1 ? 2 : 1);
            }
        return new String[]{"unread", "mismatch", "near", "ok"}[best];
    }

    synchronized Map<String, Object> docs(Map<String, Object> f) {
        Signup s = signupOf((String) f.get("token"));
        String type = String.valueOf(f.get("type"));
        if (Arrays.stream(DOCS).noneMatch(t -> t[0].equals(type))) throw new Refuse("סוג מסמך לא מוכר");
        if (f.get("file_size") == null) throw new Refuse("לא התקבל קובץ");
        Object raw = f.get("numbers"); // "1,2" or ["1","2"]: every digit run counts
        List<String> nums = raw == null || raw.toString().isBlank() ? null
                : Arrays.stream(raw.toString().split("\\D+")).filter(x -> !x.isEmpty()).toList();
        List<List<String>> pages = s.pages.computeIfAbsent(type, k -> new ArrayList<>());
        if (!truthy(f.get("append"))) pages.clear();
        pages.add(nums);
        return m("ok", true, "auto", auto(s, type), "view", view(s));
    }

    static String terms(String page) {
        return "<!doctype html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>תנאי שירות</title></head><body><h1>תנאי שירות לנהגים</h1>"
                + "<p>עמלה " + (int) PCT + "% מכל נסיעה. ביטול שלא לצורך מוריד קדימות.</p><p>שרת דמה לבדיקות " + (page == null ? "" : page.replaceAll("\\W", "")) + "</p></body></html>";
    }

    // ---- helpers ----

    @SafeVarargs
    static <T> Map<String, Object> m(T... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    static Map<String, Object> refuse(String msg) { return m("ok", false, "msg", msg); }
    @SuppressWarnings("unchecked") private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }
    static String str(Map<String, Object> b, String k) {
        Object v = b.get(k);
        return v == null ? "" : v instanceof Double x && x == Math.rint(x) ? String.valueOf(x.longValue()) : v.toString().trim();
    }
    static double num(Map<String, Object> b, String k, double def) {
        Object v = b.get(k);
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? def : Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return def; }
    }
    static boolean truthy(Object v) {
        return v instanceof Number n ? n.doubleValue() != 0 : String.valueOf(v).trim().toLowerCase().matches("1|true|on|yes");
    }
    String hex() { return Long.toHexString(rnd.nextLong() & END); }
    static String digits(String s) { return s.replaceAll("\\D", ""); }
    static double r1(double x) { return Math.round(x * 10) / 10.0; }
    static double r2(double x) { return Math.round(x * 100) / 100.0; }
    static double r6(double x) { return Math.round(x * 1e6) / 1e6; }
    static double sum(List<Ride> l, ToDoubleFunction<Ride> f) { return r2(l.stream().mapToDouble(f).sum()); }
    static String fmt(long ms, String p) { return Instant.ofEpochMilli(ms).atZone(TZ).format(DateTimeFormatter.ofPattern(p)); }
    static String ddmm(LocalDate d, String p) { return d.format(DateTimeFormatter.ofPattern(p)); }
    static String time(long ms) { return ms == 0 ? "—" : fmt(ms, "HH:mm"); }
    static long dayStart(LocalDate d) { return d.atStartOfDay(TZ).toInstant().toEpochMilli(); }
    static LocalDate date(String s, LocalDate def) { try { return s.isEmpty() ? def : LocalDate.parse(s); } catch (RuntimeException e) { return def; } }
    static int minutes(Ride r) { return (int) Math.max(1, Math.round((r.ended - (r.started > 0 ? r.started : r.arrived)) / (double) MIN)); }
    static String kindLabel(String k) { return k.equals("mine") ? "💗 הלקוח שלך" : k.equals("later") ? "📅 מוזמנת מראש" : "📍 נסיעה בסביבה"; }
    static String payLabel(String p) {
        return switch (p) { case "cash" -> "💵 מזומן"; case "credit", "card" -> "💳 אשראי"; case "bit" -> "💙 ביט"; case "business" -> "💼 עסקית"; default -> p; };
    }
    static double km(Offer o) { // straight line × 1.3 for roads
        double la1 = Math.toRadians(o.plat), la2 = Math.toRadians(o.dlat), dl = Math.toRadians(o.dlng - o.plng);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return r1(2 * 6371 * Math.asin(Math.sqrt(h)) * 1.3);
    }
    static String sha256(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = (p + "=").split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1].replaceFirst("=$", ""), UTF_8));
        }
        return q;
    }

    /** multipart body (as ISO-8859-1) → text fields; the file part gives "file_name", "file_size". */
    static Map<String, Object> multipart(String body, String ctype) {
        Map<String, Object> f = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        String sep = bm.find() ? "--" + bm.group(1) : null;
        for (int pos = sep == null ? -1 : body.indexOf(sep); pos >= 0; ) {
            int start = pos + sep.length() + 2, next = body.indexOf(sep, start), hEnd = body.indexOf("\r\n\r\n", start);
            if (next < 0 || hEnd < 0 || hEnd > next) break;
            String head = utf8(body.substring(start, hEnd)), content = body.substring(hEnd + 4, Math.max(hEnd + 4, next - 2));
            Matcher nm = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head), fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (fm.find()) { f.put("file_name", fm.group(1)); f.put("file_size", (long) content.length()); }
            else if (nm.find()) f.put(nm.group(1), utf8(content));
            pos = next;
        }
        return f;
    }
    static String utf8(String iso) { return new String(iso.getBytes(ISO_8859_1), UTF_8); }

    // ---- JSON ----

    static String json(Object o) { StringBuilder sb = new StringBuilder(); write(sb, o); return sb.toString(); }

    static void write(StringBuilder s, Object o) {
        if (o == null || o instanceof Boolean || o instanceof Integer || o instanceof Long) s.append(o);
        else if (o instanceof Number n) s.append(Double.isFinite(n.doubleValue()) ? BigDecimal.valueOf(n.doubleValue()).stripTrailingZeros().toPlainString() : "null");
        else if (o instanceof Map<?, ?> mp) {
            String sep = "{";
            for (Map.Entry<?, ?> e : mp.entrySet()) { s.append(sep); sep = ","; quote(s, String.valueOf(e.getKey())); s.append(':'); write(s, e.getValue()); }
            s.append(mp.isEmpty() ? "{}" : "}");
        } else if (o instanceof Iterable<?> it) {
            String sep = "[";
            for (Object x : it) { s.append(sep); sep = ","; write(s, x); }
            s.append(sep.equals("[") ? "[]" : "]");
        } else quote(s, o.toString());
    }

    static void quote(StringBuilder s, String x) {
        s.append('"');
        for (char c : x.toCharArray()) {
            int k = "\"\\\n\r\t".indexOf(c);
            s.append(k >= 0 ? "\\" + "\"\\nrt".charAt(k) : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        s.append('"');
    }

    /** A small JSON reader: objects → LinkedHashMap, arrays → ArrayList, integers → Long, other numbers → Double. */
    static final class Json {
        final String s;
        int i;
        Json(String s) { this.s = s.strip(); }
        Object parse() { Object v = value(); if (i < s.length()) throw err(); return v; }
        RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }
        char peek() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; if (i >= s.length()) throw err(); return s.charAt(i); }
        boolean eat(char c) { if (peek() != c) return false; i++; return true; }
        Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> mp = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                char end = c == '{' ? '}' : ']';
                if (!eat(end)) {
                    do {
                        if (c == '[') l.add(value());
                        else { if (peek() != '"') throw err(); String k = string(); if (!eat(':')) throw err(); mp.put(k, value()); }
                    } while (eat(','));
                    if (!eat(end)) throw err();
                }
                return c == '{' ? mp : l;
            }
            if (c == '"') return string();
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            Matcher mt = NUM.matcher(s).region(i, s.length());
            if (!mt.lookingAt()) throw err();
            i = mt.end();
            if (mt.group(2) == null && mt.group(3) == null) try { return Long.parseLong(mt.group()); } catch (NumberFormatException ignored) { }
            return Double.parseDouble(mt.group());
        }
        String string() {
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                int k = "nrtbf\"\\/".indexOf(s.charAt(i++));
                if (k >= 0) b.append("\n\r\t\b\f\"\\/".charAt(k));
                else if (s.charAt(i - 1) == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else throw err();
            }
        }
    }
}
