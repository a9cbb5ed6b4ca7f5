/*
 * Stand-in backend. It stands for the app's web service, which this project cannot reach: the
 * JSON API under /api that services/Api talks to, and the web side under the web base URL (HTML
 * pages, placeholder images under /images/, a downloadable file under /resources/). It runs on
 * this machine only, for the tests and the start command. Its data is made up
 * (backend/data.json) and every instance works on its own fresh in-memory copy of it.
 * Run by itself: mvn -q test-compile exec:java -Dexec.mainClass=backend.StandInServer -Dexec.classpathScope=test
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A local server with the API paths of the README (errors are {"message": ...}; every /api call
 * but sign-in, register, recover and settings needs the API-TOKEN header from sign-in).
 */
public final class StandInServer {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final Pattern VIDEO_PAGE = Pattern.compile("/a/app-webviews/workout-plans/video-workout/(\\d+)(/user)?/?");
    private static final Pattern EQ = Pattern.compile("q\\[(\\w+)_eq\\]");
    /** Workout keys stored as sent (POST/PUT workouts). */
    private static final String[] WORKOUT_KEYS = {"name", "notes", "time_zone", "entry_type", "score_type", "instructions",
            "time_limit", "score_value", "score_value_two", "rx", "plan_workout_id", "user_plan_id", "gym_id", "mood", "buddys",
            "favorite", "total_workout_time", "body_weight"};

    private final HttpServer server;
    private final String baseUrl;
    private final JSONObject db;
    /** Epoch seconds of today's UTC midnight; the data file's day offsets count from it. */
    private final long today = LocalDate.now(ZoneOffset.UTC).toEpochDay() * 86400;
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    private long nextId = 1000;
    /** Wildcard segments of the route last matched by is(). */
    private String[] args;

    /* ===================================================================================== */
    /* Life cycle                                                                            */
    /* ===================================================================================== */

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        db = JSON.parseObject(new String(resource("data.json"), UTF_8).replace("{web}", baseUrl), Feature.OrderedField);
        seed();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with a fresh copy of the data. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** e.g. http://127.0.0.1:8089 (no trailing slash); the API is under baseUrl() + "/api". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts on the port given as first argument (default 8089) and prints the base URL. */
    public static void main(String[] argv) {
        System.out.println(start(argv.length > 0 ? Integer.parseInt(argv[0]) : 8089).baseUrl());
    }

    /** Turns the data file's day offsets into dates, and starts/logs its plans and workouts as the API would. */
    private void seed() {
        for (JSONObject e : list("events")) e.put("date", day(lng(e.remove("day"))));
        for (JSONObject p : list("progress_photos")) p.put("updated_at", day(lng(p.remove("day"))));
        for (JSONObject c : list("conversations")) {
            for (JSONObject m : objects(c.getJSONArray("messages"))) m.put("created_at", now() - 60 * lng(m.remove("minutes_ago")));
        }
        for (JSONObject up : list("user_plans")) startPlan(up, find("plans", lng(up.get("plan_id"))), day(lng(up.remove("start_day"))));
        List<JSONObject> seeded = objects(db.getJSONArray("workouts"));
        db.put("workouts", new JSONArray());
        for (JSONObject w : seeded) {
            w.put("workout_date", day(lng(w.get("day"))));
            saveWorkout(find("users", lng(w.get("user_id"))), w, null, lng(w.get("id")));
        }
    }

    /* ===================================================================================== */
    /* HTTP                                                                                  */
    /* ===================================================================================== */

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean api = path.startsWith("/api/");
        String type = api ? "application/json; charset=utf-8" : "text/html; charset=utf-8";
        int code = 200;
        byte[] out;
        try {
            if (api) {
                out = JSON.toJSONBytes(api(ex, path.substring(5)), SerializerFeature.DisableCircularReferenceDetect);
            } else if (path.matches("/(images|resources)/[\\w.-]+")) {
                out = resource(path.substring(1));
                if (out == null) throw new Fail(404, "No such file.");
                type = path.endsWith(".png") ? "image/png" : "application/pdf";
            } else {
                out = page(path).getBytes(UTF_8);
            }
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : 500;
            String message = e instanceof Fail ? e.getMessage() : "Server error: " + e;
            type = api ? type : "text/html; charset=utf-8";
            out = (api ? JSON.toJSONString(obj("message", message)) : html("Error", "<p>" + message + "</p>")).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** An error answered with its status and {"message": ...}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** True when the request ("METHOD a/b/c") has the pattern's shape; "*" segments go to args. */
    private boolean is(String request, String pattern) {
        String[] a = request.split("[ /]"), p = pattern.split("[ /]");
        if (a.length != p.length) return false;
        List<String> wild = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            if (p[i].equals("*")) wild.add(a[i]);
            else if (!p[i].equals(a[i])) return false;
        }
        args = wild.toArray(new String[0]);
        return true;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return q;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (text.isBlank()) return new JSONObject();
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw new Fail(400, "The body must be a JSON object.");
        }
    }

    /* ===================================================================================== */
    /* API                                                                                   */
    /* ===================================================================================== */

    private Object api(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        JSONObject body = body(ex);
        String req = ex.getRequestMethod() + " " + path.replaceAll("/+$", "");

        /* === Without a token === */

        if (is(req, "POST users/sign_in")) {
            JSONObject u = userByEmail(body.getString("email"));
            if (u == null || !u.getString("password").equals(body.getString("password"))) throw new Fail(401, "Invalid email or password.");
            return signIn(u);
        }
        if (is(req, "POST users")) {
            JSONObject in = body.getJSONObject("user");
            if (!db.getJSONObject("settings").getBooleanValue("allow_registration")) throw new Fail(403, "Registration is closed.");
            for (String k : new String[]{"email", "password", "first_name", "last_name"}) {
                if (in == null || blank(in.getString(k))) throw new Fail(422, (k.substring(0, 1).toUpperCase() + k.substring(1)).replace('_', ' ') + " can't be blank.");
            }
            if (userByEmail(in.getString("email")) != null) throw new Fail(422, "Email has already been taken.");
            JSONObject u = obj("id", next(), "email", in.getString("email").trim(), "password", in.getString("password"),
                    "first_name", in.getString("first_name").trim(), "last_name", in.getString("last_name").trim(),
                    "image_url", baseUrl + "/images/avatar.png", "is_trainer", false, "uses_metric", false,
                    "push_notifications", true, "client_ids", new JSONArray());
            list("users").add(u);
            return signIn(u);
        }
        if (is(req, "POST users/password")) {
            if (userByEmail(body.getString("email")) == null) throw new Fail(404, "No account uses that email.");
            return obj("success", 1);
        }
        if (is(req, "GET settings")) return db.getJSONObject("settings");

        /* === Signed in === */

        String token = ex.getRequestHeaders().getFirst("API-TOKEN");
        JSONObject me = token == null || !tokens.containsKey(token) ? null : find("users", tokens.get(token));
        if (me == null) throw new Fail(401, "Unauthorized");
        long my = lng(me.get("id"));

        if (is(req, "GET users/me")) return user(me, token);
        if (is(req, "GET users/*")) {
            JSONObject u = get("users", args[0], "User");
            return user(u, u == me ? token : null);
        }
        if (is(req, "GET inbox")) {
            JSONObject inbox = obj("unread_count", 0);
            inbox.putAll(db.getJSONObject("inbox"));
            for (JSONObject c : list("conversations")) if (has(c.getJSONArray("user_ids"), my)) inbox.put("unread_count", inbox.getIntValue("unread_count") + unread(c, my));
            return inbox;
        }

        // Favorites
        if (is(req, "GET favorites")) {
            return where("favorites", f -> lng(f.get("user_id")) == my && (q.get("type") == null || q.get("type").equalsIgnoreCase(f.getString("favoriteable_type"))));
        }
        if (is(req, "POST favorites")) {
            String type = body.getString("favorite_type");
            long id = lng(body.get("favorite_id"));
            if (!"exercise".equals(type) && !"workout".equals(type) || id <= 0) throw new Fail(422, "favorite_type (exercise or workout) and favorite_id are required.");
            if (find(type + "s", id) == null) throw new Fail(404, "No such " + type + ".");
            return favorite(my, type, id, true);
        }
        if (is(req, "DELETE favorites/*")) {
            JSONObject f = owned("favorites", args[0], my, "Favorite");
            favorite(my, f.getString("favoriteable_type"), lng(f.get("favoriteable_id")), false);
            return new JSONObject();
        }

        // Library
        if (is(req, "GET muscle_groups")) return db.getJSONArray("muscle_groups");
        if (is(req, "GET exercises")) return db.getJSONArray("exercises");
        if (is(req, "GET exercises/*")) return get("exercises", args[0], "Exercise");
        if (is(req, "GET plans")) return db.getJSONArray("plans");
        if (is(req, "GET plans/*")) {
            JSONObject plan = obj();
            plan.putAll(get("plans", args[0], "Plan"));
            if ("true".equals(q.get("exclude_workouts"))) return plan;
            JSONArray workouts = new JSONArray();
            for (JSONObject pw : planWorkouts(plan)) workouts.add(obj("id", pw.get("id"), "name", pw.get("name"), "week", pw.get("week"), "day", pw.get("day"), "day_sort", pw.get("day_sort")));
            plan.put("workouts", workouts);
            return plan;
        }
        if (is(req, "POST plans/*/start")) {
            JSONObject plan = get("plans", args[0], "Plan");
            long start = date(body.getString("start_date"));
            for (JSONObject up : list("user_plans")) if (lng(up.get("user_id")) == my) up.put("is_active", false);
            JSONObject up = obj("id", next(), "user_id", my, "plan_id", plan.get("id"));
            list("user_plans").add(up);
            return userPlan(startPlan(up, plan, start));
        }
        if (is(req, "GET user_plans")) {
            JSONArray r = new JSONArray();
            for (JSONObject up : list("user_plans")) if (lng(up.get("user_id")) == my) r.add(userPlan(up));
            return r;
        }
        if (is(req, "GET plan_workouts/*")) return get("plan_workouts", args[0], "Plan workout");

        // Calendar
        if (is(req, "GET calendar")) {
            long start = q.containsKey("start") ? lng(q.get("start")) : Long.MIN_VALUE, end = q.containsKey("end") ? lng(q.get("end")) : Long.MAX_VALUE;
            List<String> affinity = List.of(q.getOrDefault("affinity", "summary,logger,webview").split(","));
            JSONArray r = where("events", e -> lng(e.get("owner_id")) == my && lng(e.get("date")) >= start && lng(e.get("date")) < end && affinity.contains(e.getString("affinity")));
            r.sort(Comparator.comparingLong(e -> lng(((JSONObject) e).get("date"))));
            return r;
        }
        if (is(req, "POST calendar/add")) {
            if (!"workout".equals(body.getString("type"))) throw new Fail(422, "Only workouts (type \"workout\") can be added.");
            return loggerEvent(my, get("plan_workouts", body.getString("id"), "Plan workout"), date(body.getString("date")));
        }
        if (is(req, "PUT calendar/move")) {
            JSONObject e = event(my, body.getString("id"), body.getString("type"));
            e.put("date", date(body.getString("date")));
            JSONObject w = "logged-workout".equals(e.getString("object_type")) ? find("workouts", lng(e.get("object_id"))) : null;
            if (w != null) w.put("workout_date", e.get("date"));
            return e;
        }
        if (is(req, "DELETE calendar/remove")) {
            list("events").remove(event(my, q.get("id"), q.get("type")));
            return new JSONObject();
        }
        if (is(req, "POST calendar/schedule")) {
            if (!"logged-workout".equals(body.getString("type"))) throw new Fail(422, "Only logged workouts (type \"logged-workout\") can be scheduled.");
            JSONObject w = workout(me, body.getString("id"));
            // On the calendar of the workout's owner: a trainer schedules a client's workout for the client.
            return loggerEvent(lng(w.get("user_id")), planWorkoutFrom(w), date(body.getString("date")));
        }

        // Logged workouts
        if (is(req, "GET workouts")) {
            // A trainer may list a client's workouts (q[user_id_eq]); anyone else gets their own.
            long uid = q.containsKey("q[user_id_eq]") ? lng(visibleUser(me, q.get("q[user_id_eq]")).get("id")) : my;
            return search(where("workouts", w -> lng(w.get("user_id")) == uid), q, "workout_date desc");
        }
        if (is(req, "GET workouts/*")) return workout(me, args[0]);
        if (is(req, "POST workouts")) return saveWorkout(me, body.getJSONObject("workout"), null, next());
        if (is(req, "PUT workouts/*")) {
            JSONObject old = workout(me, args[0]);
            return saveWorkout(me, body.getJSONObject("workout"), old, lng(old.get("id")));
        }
        if (is(req, "GET users/*/workout_exercises")) {
            long uid = lng(visibleUser(me, args[0]).get("id"));
            JSONArray r = new JSONArray();
            for (JSONObject w : list("workouts")) {
                if (lng(w.get("user_id")) != uid) continue;
                for (JSONObject b : objects(w.getJSONArray("blocks"))) {
                    for (JSONObject e : objects(b.getJSONArray("exercises"))) {
                        JSONObject c = obj("workout_date", w.get("workout_date"));
                        c.putAll(e);
                        r.add(c);
                    }
                }
            }
            return search(r, q, "workout_date desc");
        }

        // Progress photos
        if (is(req, "GET users/*/progress_photos")) {
            long uid = lng(visibleUser(me, args[0]).get("id"));
            return search(where("progress_photos", p -> lng(p.get("user_id")) == uid), q, "updated_at desc");
        }
        if (is(req, "PUT progress_photos/*")) {
            JSONObject p = owned("progress_photos", args[0], my, "Progress photo");
            if (body.getString("caption") == null) throw new Fail(422, "caption is required.");
            p.put("caption", body.getString("caption"));
            p.put("updated_at", now());
            return p;
        }
        if (is(req, "DELETE progress_photos/*")) {
            list("progress_photos").remove(owned("progress_photos", args[0], my, "Progress photo"));
            return new JSONObject();
        }

        // Groups and conversations
        if (is(req, "GET groups")) return where("groups", g -> has(g.getJSONArray("user_ids"), my));
        if (is(req, "GET conversations")) {
            JSONArray r = new JSONArray();
            for (JSONObject c : list("conversations")) {
                if (!has(c.getJSONArray("user_ids"), my)) continue;
                List<JSONObject> messages = objects(c.getJSONArray("messages"));
                JSONObject last = messages.isEmpty() ? obj() : messages.get(messages.size() - 1);
                List<String> names = new ArrayList<>();
                for (Object id : c.getJSONArray("user_ids")) if (lng(id) != my) names.add(name(find("users", lng(id))));
                r.add(obj("id", c.get("id"), "name", String.join(", ", names), "unread_count", unread(c, my),
                        "last_message", last.getString("body"), "updated_at", last.get("created_at")));
            }
            return r;
        }
        if (is(req, "GET conversations/*/messages")) {
            JSONArray r = new JSONArray();
            for (JSONObject m : objects(conversation(my, args[0]).getJSONArray("messages"))) {
                if (!has(m.getJSONArray("read_by"), my)) m.getJSONArray("read_by").add(my);
                r.add(message(m));
            }
            return r;
        }
        if (is(req, "POST conversations/*/messages")) {
            JSONObject c = conversation(my, args[0]);
            if (blank(body.getString("body"))) throw new Fail(422, "Message can't be blank.");
            JSONObject m = obj("id", next(), "user_id", my, "body", body.getString("body"), "created_at", now(), "read_by", new JSONArray(new ArrayList<>(List.of(my))));
            c.getJSONArray("messages").add(m);
            return message(m);
        }

        // User settings, trainer clients, push, tracking
        if (is(req, "GET user_settings")) return obj("push_notifications", me.getBooleanValue("push_notifications"), "uses_metric", me.getBooleanValue("uses_metric"));
        if (is(req, "PUT user_settings")) {
            for (String k : new String[]{"push_notifications", "uses_metric"}) if (body.get(k) != null) me.put(k, body.getBooleanValue(k));
            return obj("push_notifications", me.getBooleanValue("push_notifications"), "uses_metric", me.getBooleanValue("uses_metric"));
        }
        if (is(req, "GET clients")) {
            JSONArray r = new JSONArray();
            for (JSONObject u : list("users")) if (has(me.getJSONArray("client_ids"), lng(u.get("id")))) r.add(user(u, null));
            return r;
        }
        if (is(req, "POST push_registrations")) {
            if (blank(body.getString("token"))) throw new Fail(422, "token is required.");
            list("push_registrations").removeIf(p -> body.getString("token").equals(p.getString("token")));
            list("push_registrations").add(obj("user_id", my, "token", body.getString("token"), "platform", body.getString("platform"), "created_at", now()));
            return new JSONObject();
        }
        if (is(req, "POST tracking")) {
            if (blank(body.getString("event"))) throw new Fail(422, "event is required.");
            list("tracking").add(obj("user_id", my, "event", body.getString("event"), "properties", body.get("properties"), "created_at", now()));
            return new JSONObject();
        }
        throw new Fail(404, "No such endpoint: " + req);
    }

    /* ===================================================================================== */
    /* Users                                                                                 */
    /* ===================================================================================== */

    private JSONObject userByEmail(String email) {
        for (JSONObject u : list("users")) if (email != null && u.getString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** A new token for the user; later calls carry it as API-TOKEN. */
    private JSONObject signIn(JSONObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, lng(u.get("id")));
        return user(u, token);
    }

    /** The public fields of a user; auth_token only when given (its owner's own token). */
    private static JSONObject user(JSONObject u, String token) {
        return obj("id", u.get("id"), "email", u.get("email"), "first_name", u.get("first_name"), "last_name", u.get("last_name"),
                "name", name(u), "auth_token", token, "image_url", u.get("image_url"), "is_trainer", u.getBooleanValue("is_trainer"),
                "uses_metric", u.getBooleanValue("uses_metric"));
    }

    private static String name(JSONObject u) {
        return u == null ? "" : (u.getString("first_name") + " " + u.getString("last_name")).trim();
    }

    /** The user with that id, when it is the caller or one of the caller's clients (403 otherwise). */
    private JSONObject visibleUser(JSONObject me, String id) {
        JSONObject u = "me".equals(id) ? me : get("users", id, "User");
        if (u != me && !has(me.getJSONArray("client_ids"), lng(u.get("id")))) throw new Fail(403, "Not allowed.");
        return u;
    }

    /* ===================================================================================== */
    /* Plans and calendar                                                                    */
    /* ===================================================================================== */

    private List<JSONObject> planWorkouts(JSONObject plan) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject pw : list("plan_workouts")) if (lng(pw.get("workout_plan_id")) == lng(plan.get("id"))) r.add(pw);
        r.sort(Comparator.comparingLong(pw -> lng(pw.get("day_sort"))));
        return r;
    }

    /** Activates the user plan and puts each plan workout on the calendar on start + (week-1)*7 + (day-1) days. */
    private JSONObject startPlan(JSONObject up, JSONObject plan, long start) {
        up.put("is_active", true);
        up.put("start_date", start);
        for (JSONObject pw : planWorkouts(plan)) {
            loggerEvent(lng(up.get("user_id")), pw, start + 86400 * ((lng(pw.get("week")) - 1) * 7 + lng(pw.get("day")) - 1));
        }
        return up;
    }

    private JSONObject userPlan(JSONObject up) {
        JSONObject plan = find("plans", lng(up.get("plan_id")));
        JSONArray ids = new JSONArray();
        for (JSONObject pw : planWorkouts(plan)) ids.add(pw.get("id"));
        JSONObject r = obj();
        r.putAll(up);
        r.put("plan", plan);
        r.put("plan_workout_ids", ids);
        return r;
    }

    /** A "logger" event: the plan workout to log on that day. */
    private JSONObject loggerEvent(long owner, JSONObject pw, long date) {
        JSONObject plan = find("plans", lng(pw.get("workout_plan_id")));
        JSONObject data = obj("plan_workout_id", pw.get("id"), "entry_type", pw.getString("entry_type"), "alternate_workouts", pw.get("alternate_workouts"));
        return addEvent(owner, "logger", "workout", lng(pw.get("id")), pw.getString("name"), plan == null ? null : plan.getString("small_plan_image"), date, data);
    }

    private JSONObject addEvent(long owner, String affinity, String type, long objectId, String text, String image, long date, JSONObject data) {
        JSONObject e = obj("id", next(), "owner_id", owner, "object_id", objectId, "object_type", type, "affinity", affinity, "text", text,
                "image", image, "date", date, "completed", affinity.equals("summary"), "data", data,
                "actions", obj("move", obj("name", "Move"), "delete", obj("name", "Delete")));
        list("events").add(e);
        return e;
    }

    /** The caller's first event for that object (move/remove send only object id and type). */
    private JSONObject event(long my, String objectId, String type) {
        for (JSONObject e : list("events")) {
            if (lng(e.get("owner_id")) == my && String.valueOf(e.get("object_id")).equals(objectId) && e.getString("object_type").equals(type)) return e;
        }
        throw new Fail(404, "Event not found.");
    }

    /** A plan workout copied from a logged workout (its logged values become the prescribed ones), so it can be scheduled and logged again. */
    private JSONObject planWorkoutFrom(JSONObject w) {
        long id = next();
        JSONArray blocks = new JSONArray();
        for (JSONObject b : objects(w.getJSONArray("blocks"))) {
            JSONArray exercises = new JSONArray();
            for (JSONObject e : objects(b.getJSONArray("exercises"))) {
                Map<String, JSONObject> fields = new LinkedHashMap<>();
                for (JSONObject s : objects(e.getJSONArray("workout_exercise_sets"))) {
                    for (JSONObject f : objects(s.getJSONArray("measurement_fields"))) {
                        fields.computeIfAbsent(f.getString("id"), k -> obj("id", k, "name", f.getString("name"), "value", new JSONArray())).getJSONArray("value").add(f.get("value"));
                    }
                }
                exercises.add(obj("id", next(), "exercise_id", e.get("exercise_id"), "plan_workout_id", id, "sort_order", exercises.size() + 1,
                        "rest", e.get("rest"), "name", e.get("name"), "instructions", e.get("instructions"),
                        "measurement_fields", new JSONArray(new ArrayList<>(fields.values()))));
            }
            blocks.add(obj("id", next(), "name", b.get("name"), "block_type", b.get("block_type"), "rounds", b.get("rounds"), "time", b.get("time"),
                    "instructions", b.get("instructions"), "exercises", exercises));
        }
        JSONObject from = find("plan_workouts", lng(w.get("plan_workout_id")));
        JSONObject pw = obj("id", id, "workout_plan_id", from == null ? null : from.get("workout_plan_id"), "week", 1, "day", 1, "day_sort", 1,
                "name", w.get("name"), "notes", w.get("notes"), "entry_type", w.get("entry_type"), "score_type", w.get("score_type"),
                "time_limit", w.get("time_limit"), "blocks", blocks);
        list("plan_workouts").add(pw);
        return pw;
    }

    /* ===================================================================================== */
    /* Logged workouts                                                                       */
    /* ===================================================================================== */

    private JSONObject workout(JSONObject me, String id) {
        JSONObject w = get("workouts", id, "Workout");
        visibleUser(me, String.valueOf(w.get("user_id")));
        return w;
    }

    /**
     * Stores a logged workout from its form ({... blocks_attributes -> exercises_attributes ->
     * workout_exercise_sets_attributes}) in the response shape (blocks -> exercises ->
     * workout_exercise_sets) with simple totals, and keeps its favorite and calendar entries in step.
     */
    private JSONObject saveWorkout(JSONObject me, JSONObject in, JSONObject old, long id) {
        if (in == null) throw new Fail(422, "workout is required.");
        long uid = lng(in.get("user_id")) > 0 ? lng(in.get("user_id")) : old != null ? lng(old.get("user_id")) : lng(me.get("id"));
        visibleUser(me, String.valueOf(uid));
        long now = now();
        JSONObject pw = find("plan_workouts", lng(in.get("plan_workout_id")));
        JSONObject plan = pw == null ? null : find("plans", lng(pw.get("workout_plan_id")));
        JSONObject w = obj("id", id, "user_id", uid, "completed", true, "mood", -1);
        for (String k : WORKOUT_KEYS) if (in.get(k) != null) w.put(k, in.get(k));
        if (blank(w.getString("name"))) w.put("name", pw != null ? pw.getString("name") : "Workout");
        w.put("workout_date", in.get("workout_date") != null ? lng(in.get("workout_date")) : today);
        w.put("logged_at", in.get("logged_at") != null ? lng(in.get("logged_at")) : w.get("workout_date"));
        if (plan != null) w.put("workout_plan_id", plan.get("id"));
        if (plan != null) w.put("image_url", plan.get("small_plan_image"));
        double[] total = new double[6]; // reps, weight, time, distance, points, calories
        JSONArray blocks = new JSONArray();
        for (JSONObject b : objects(in.getJSONArray("blocks_attributes"))) {
            JSONArray exercises = new JSONArray();
            for (JSONObject e : objects(b.getJSONArray("exercises_attributes"))) {
                JSONObject exercise = find("exercises", lng(e.get("exercise_id")));
                if (exercise == null) throw new Fail(422, "Unknown exercise " + e.get("exercise_id") + ".");
                double[] sum = new double[6];
                JSONArray sets = new JSONArray();
                for (JSONObject s : objects(e.getJSONArray("workout_exercise_sets_attributes"))) {
                    JSONArray fields = s.getJSONArray("measurement_fields") == null ? new JSONArray() : s.getJSONArray("measurement_fields");
                    double reps = field(fields, "reps"), weight = field(fields, "weight"), time = field(fields, "time"), distance = field(fields, "distance");
                    long points = Math.round(reps + weight * Math.max(reps, 1) / 100 + time / 10 + distance / 528);
                    double[] set = {reps, weight * Math.max(reps, 1), time, distance, points, 0};
                    for (int i = 0; i < 5; i++) sum[i] += set[i];
                    sets.add(obj("id", next(), "distance_measurement", s.get("distance_measurement"), "measurement_fields", fields,
                            "total_points", points, "pr", false, "sr", false, "created_at", now, "updated_at", now));
                }
                sum[5] = num(e.get("calories"));
                for (int i = 0; i < 6; i++) total[i] += sum[i];
                exercises.add(obj("id", next(), "workout_id", id, "exercise_id", exercise.get("id"), "plan_exercise_id", e.get("plan_exercise_id"),
                        "name", exercise.get("name"), "notes", e.get("notes"), "instructions", e.get("instructions"), "rest", e.get("rest"),
                        "save_metric", e.get("save_metric"), "total_reps", (long) sum[0], "total_weight", sum[1], "total_time", (long) sum[2],
                        "total_distance", sum[3], "total_points", (long) sum[4], "total_calories", (long) sum[5],
                        "created_at", now, "updated_at", now, "workout_exercise_sets", sets));
            }
            blocks.add(obj("id", next(), "name", b.get("name"), "rounds", b.get("rounds"), "time", b.get("time"), "block_type", b.get("block_type"),
                    "instructions", b.get("instructions"), "save_metric", b.get("save_metric"), "plan_block_id", b.get("plan_block_id"), "exercises", exercises));
        }
        w.put("blocks", blocks);
        w.put("total_weight", total[1]);
        w.put("total_distance", total[3]);
        w.put("total_points", (long) total[4]);
        w.put("total_calories", (long) total[5]);
        if (lng(w.get("total_workout_time")) <= 0) w.put("total_workout_time", (long) total[2]);
        w.put("created_at", old != null ? old.get("created_at") : now);
        w.put("updated_at", now);
        if (old != null) list("workouts").remove(old);
        list("workouts").add(w);
        favorite(uid, "workout", id, w.getBooleanValue("favorite"));

        // Calendar: a "summary" event on its date, which replaces the plan workout scheduled that day
        JSONObject e = null;
        for (JSONObject o : list("events")) if ("logged-workout".equals(o.getString("object_type")) && lng(o.get("object_id")) == id) e = o;
        if (e == null) e = addEvent(uid, "summary", "logged-workout", id, null, null, 0, null);
        e.put("text", w.get("name"));
        e.put("image", w.get("image_url"));
        e.put("date", w.get("workout_date"));
        e.put("data", obj("plan_workout_id", pw == null ? null : pw.get("id"), "entry_type", w.getString("entry_type")));
        list("events").removeIf(o -> pw != null && lng(o.get("owner_id")) == uid && "logger".equals(o.getString("affinity"))
                && lng(o.get("object_id")) == lng(pw.get("id")) && lng(o.get("date")) == lng(w.get("workout_date")));
        return w;
    }

    private static double field(JSONArray fields, String id) {
        for (JSONObject f : objects(fields)) if (id.equals(f.getString("id"))) return num(f.get("value"));
        return 0;
    }

    /** Ransack-style listing: q[key_eq] filters, q[s]="key asc|desc" sort (id breaks ties), per/page paging. */
    private static JSONArray search(JSONArray items, Map<String, String> q, String sort) {
        JSONArray r = new JSONArray();
        for (JSONObject o : objects(items)) {
            boolean keep = true;
            for (Map.Entry<String, String> p : q.entrySet()) {
                Matcher m = EQ.matcher(p.getKey());
                if (m.matches() && !String.valueOf(value(o, m.group(1))).equals(p.getValue())) keep = false;
            }
            if (keep) r.add(o);
        }
        String[] s = q.getOrDefault("q[s]", sort).trim().split("\\s+");
        Comparator<Object> order = (a, b) -> {
            Object x = value((JSONObject) a, s[0]), y = value((JSONObject) b, s[0]);
            int d = x instanceof Number && y instanceof Number ? Double.compare(num(x), num(y)) : String.valueOf(x).compareTo(String.valueOf(y));
            return d != 0 ? d : Long.compare(lng(((JSONObject) a).get("id")), lng(((JSONObject) b).get("id")));
        };
        r.sort(s.length > 1 && s[1].equalsIgnoreCase("desc") ? order.reversed() : order);
        int per = q.containsKey("per") ? (int) lng(q.get("per")) : r.size(), page = Math.max(1, (int) lng(q.get("page")));
        int from = Math.min(r.size(), (page - 1) * per);
        return new JSONArray(new ArrayList<>(r.subList(from, Math.min(r.size(), from + Math.max(per, 0)))));
    }

    /** A key of the item; "workout_x" (an association key, as in workout_workout_date) falls back to "x". */
    private static Object value(JSONObject o, String key) {
        return o.containsKey(key) || !key.startsWith("workout_") ? o.get(key) : o.get(key.substring(8));
    }

    /* ===================================================================================== */
    /* Favorites, conversations                                                              */
    /* ===================================================================================== */

    /** Turns the user's favorite of that exercise/workout on (returns it) or off; a workout's "favorite" flag follows. */
    private JSONObject favorite(long uid, String type, long id, boolean on) {
        JSONObject f = null;
        for (JSONObject o : list("favorites")) {
            if (lng(o.get("user_id")) == uid && type.equals(o.getString("favoriteable_type")) && lng(o.get("favoriteable_id")) == id) f = o;
        }
        if (on && f == null) list("favorites").add(f = obj("id", next(), "user_id", uid, "favoriteable_id", id, "favoriteable_type", type));
        if (!on && f != null) list("favorites").remove(f);
        JSONObject w = type.equals("workout") ? find("workouts", id) : null;
        if (w != null) w.put("favorite", on);
        return f;
    }

    private JSONObject conversation(long my, String id) {
        JSONObject c = get("conversations", id, "Conversation");
        if (!has(c.getJSONArray("user_ids"), my)) throw new Fail(404, "Conversation not found.");
        return c;
    }

    private static int unread(JSONObject c, long my) {
        int n = 0;
        for (JSONObject m : objects(c.getJSONArray("messages"))) if (lng(m.get("user_id")) != my && !has(m.getJSONArray("read_by"), my)) n++;
        return n;
    }

    private JSONObject message(JSONObject m) {
        return obj("id", m.get("id"), "body", m.get("body"), "user_id", m.get("user_id"), "sender_name", name(find("users", lng(m.get("user_id")))),
                "created_at", m.get("created_at"));
    }

    /* ===================================================================================== */
    /* Web pages and files                                                                   */
    /* ===================================================================================== */

    private String page(String path) {
        Matcher m = VIDEO_PAGE.matcher(path);
        if (m.matches()) {
            JSONObject w = find(m.group(2) != null ? "workouts" : "plan_workouts", Long.parseLong(m.group(1)));
            if (w == null) throw new Fail(404, "No such workout.");
            return html(w.getString("name"), "<div style=\"background:#222;color:#fff;padding:60px 0;text-align:center\">Video workout</div><p>"
                    + (w.getString("notes") == null ? "" : w.getString("notes").replace("<", "&lt;")) + "</p>");
        }
        JSONObject p = db.getJSONObject("pages").getJSONObject(path.replaceAll("/+$", ""));
        if (p == null) throw new Fail(404, "Page not found.");
        return html(p.getString("title"), p.getString("body"));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
                + title + "</title><style>body{font-family:sans-serif;margin:16px;color:#222;background:#fff}a{color:#1a5fb4}</style></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /* ===================================================================================== */
    /* Data helpers                                                                          */
    /* ===================================================================================== */

    private List<JSONObject> list(String key) {
        return objects(db.getJSONArray(key));
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> objects(JSONArray a) {
        return a == null ? new ArrayList<>() : (List<JSONObject>) (List<?>) a;
    }

    private JSONArray where(String key, Predicate<JSONObject> test) {
        JSONArray r = new JSONArray();
        for (JSONObject o : list(key)) if (test.test(o)) r.add(o);
        return r;
    }

    private JSONObject find(String key, long id) {
        for (JSONObject o : list(key)) if (lng(o.get("id")) == id) return o;
        return null;
    }

    /** By numeric id or cached_slug; 404 otherwise. */
    private JSONObject get(String key, String idOrSlug, String what) {
        for (JSONObject o : list(key)) if (idOrSlug != null && (idOrSlug.equals(String.valueOf(o.get("id"))) || idOrSlug.equals(o.getString("cached_slug")))) return o;
        throw new Fail(404, what + " not found.");
    }

    private JSONObject owned(String key, String id, long my, String what) {
        JSONObject o = get(key, id, what);
        if (lng(o.get("user_id")) != my) throw new Fail(404, what + " not found.");
        return o;
    }

    private static boolean has(JSONArray ids, long id) {
        for (Object o : ids) if (lng(o) == id) return true;
        return false;
    }

    /** A JSON object from key/value pairs (null values are left out of responses). */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return o == null ? 0 : Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long lng(Object o) {
        return (long) num(o);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private long next() {
        return nextId++;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Epoch seconds of UTC midnight, offset days from today. */
    private long day(long offset) {
        return today + 86400 * offset;
    }

    /** Epoch seconds of UTC midnight of a "MM/dd/yyyy" date; 422 otherwise. */
    private static long date(String text) {
        try {
            return LocalDate.parse(text, DAY).toEpochDay() * 86400;
        } catch (RuntimeException e) {
            throw new Fail(422, "Dates must be MM/dd/yyyy.");
        }
    }
}
