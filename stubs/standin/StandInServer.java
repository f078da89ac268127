// Stand-in for the school's server (balance lookup and the /api/v1/schoolbus/... calls), the GPS
// server (GpsServer), the photo files, and Google's and Baidu's reverse geocoders, all on 127.0.0.1,
// working on a JSON data file (see Data and sample.json). Run: java standin.StandInServer DATA [PORT].
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    private static final String API = "/api/v1/schoolbus/";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StandInServer running;

    private final Data data;
    private final Path photoDir;
    private final HttpServer http;
    private final GpsServer gps;
    private final ExecutorService workers = Executors.newCachedThreadPool(StandInServer::daemon);
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(StandInServer::daemon);
    /** Login key -> parent. */
    private final Map<String, Data.Parent> keys = new HashMap<>();
    /** "ccode phone" -> the last auth code sent. */
    private final Map<String, String> authCodes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 7264);
        System.out.println("stand-in server on http://127.0.0.1:" + running.http.getAddress().getPort());
    }

    /** Starts (or restarts) the server on a data file; photos are read beside it. */
    public static synchronized void start(String dataFile, int port) throws IOException {
        Path file = Paths.get(dataFile).toAbsolutePath();
        startJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), file.getParent().toString(), port);
    }

    /** Starts (or restarts) the server on data given as JSON text; photoDir may be null. */
    public static synchronized void startJson(String json, String photoDir, int port) throws IOException {
        stop();
        running = new StandInServer(GSON.fromJson(json, Data.class), photoDir, port);
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.workers.shutdownNow();
            running.ticker.shutdownNow();
            running = null;
        }
    }

    private StandInServer(Data data, String photoDir, int port) throws IOException {
        this.data = data;
        this.photoDir = photoDir == null ? null : Paths.get(photoDir).toAbsolutePath().normalize();
        gps = new GpsServer(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(workers);
        http.createContext("/", this::serve);
        http.start();
        ticker.scheduleAtFixedRate(gps::pushAll, 5, 5, TimeUnit.SECONDS);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "StandInServer");
        t.setDaemon(true);
        return t;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.trim().isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
            if (path.startsWith(API)) {
                JsonObject answer;
                synchronized (data) {
                    answer = api(path.substring(API.length()), ex.getRequestMethod(), query, body);
                }
                send(ex, 200, "application/json; charset=utf-8", answer.toString());
            } else if (path.startsWith("/gps/")) {
                JsonObject answer = gps.handle(path, body, query);
                send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8", String.valueOf(answer));
            } else if (path.equals("/test/swipe")) {
                Data.Swipe swipe = GSON.fromJson(body, Data.Swipe.class);
                send(ex, 200, "application/json; charset=utf-8", addSwipe(swipe).toString());
            } else if (path.equals("/test/bus")) {
                send(ex, 200, "application/json; charset=utf-8", changeBus(body).toString());
            } else if (path.equals("/test/authcode")) {
                String code;
                synchronized (data) {
                    code = authCodes.get(ccode(query.get("ccode")) + " " + query.getOrDefault("phone", "").trim());
                }
                send(ex, 200, "application/json; charset=utf-8", (code == null ? error(404) : ok(obj("authcode", code))).toString());
            } else if (path.equals("/serversforclient/BalanceServer.ashx")) {
                send(ex, 200, "application/json; charset=utf-8",
                        obj("webclient", obj("ip", "0.0.0.0", "port", http.getAddress().getPort())).toString());
            } else if (path.equals("/maps/api/geocode/json")) {
                // This stub takes the nearest place in the data however far away it lies and
                // ignores any key parameter, so an answer holds one result with only a country
                // component; Google's geocoder also sends formatted addresses and more components,
                // and answers REQUEST_DENIED when no API key is given.
                Data.Place p = nearest(query.get("latlng"));
                JsonArray results = new JsonArray();
                if (p != null) {
                    JsonArray components = new JsonArray();
                    components.add(obj("long_name", p.name, "short_name", p.country, "types", new String[]{"country", "political"}));
                    results.add(obj("address_components", components));
                }
                send(ex, 200, "application/json; charset=utf-8", obj("results", results, "status", p == null ? "ZERO_RESULTS" : "OK").toString());
            } else if (path.startsWith("/geocoder/v2")) {
                Data.Place p = nearest(query.get("location"));
                String json = obj("status", p == null ? 1 : 0, "result", obj("addressComponent", obj("country", p == null ? "" : p.countryCn))).toString();
                String callback = query.get("callback");
                send(ex, 200, "text/javascript; charset=utf-8", callback == null ? json : callback + "&&" + callback + "(" + json + ")");
            } else {
                photo(ex, path);
            }
        } catch (RuntimeException | InterruptedException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    /** The school's API: {"errorcode":..,"data":..}. */
    private JsonObject api(String call, String method, Map<String, String> q, JsonObject body) {
        if (body != null) {
            body.entrySet().forEach(e -> q.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        }
        String ccode = q.getOrDefault("ccode", "");
        String phone = q.getOrDefault("phone", "").trim();
        Data.Parent parent = call.startsWith("parent/") && q.containsKey("key") ? keys.get(q.get("key")) : data.parent(ccode, phone);
        String codeKey = ccode(ccode) + " " + phone;
        boolean codeOk = !q.getOrDefault("authcode", "").isEmpty() && q.get("authcode").trim().equals(authCodes.get(codeKey));
        switch (call) {
            case "parent/login":
                if (parent == null || parent.password == null) {
                    return error(404);
                }
                if (!parent.password.equals(q.get("password"))) {
                    return error(206);
                }
                String key = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
                keys.put(key, parent);
                return ok(obj("key", key));
            case "authcode":
                if (parent == null) {
                    return error(404);
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                authCodes.put(codeKey, code);
                return ok(obj("authcode", code));
            case "verifycode":
                return ok(obj("result", parent != null && codeOk));
            case "parent/confirm":
                return ok(obj("phone", parent == null ? 3 : parent.password == null ? 1 : 2));
            case "parent/reg":
                int reg = parent == null ? 2 : parent.password != null ? 3 : !codeOk ? 1 : 0;
                if (reg == 0) {
                    parent.password = q.get("password");
                    authCodes.remove(codeKey);
                }
                return ok(obj("result", reg));
            case "parent/resetpassword":
                int reset = parent == null || parent.password == null ? 2 : !codeOk ? 1 : 0;
                if (reset == 0) {
                    parent.password = q.get("password");
                    authCodes.remove(codeKey);
                }
                return ok(obj("result", reset));
            default:
                break;
        }
        if (parent == null) {
            return error(403);
        }
        switch (call) {
            case "parent/modifypassword":
                boolean same = parent.password.equals(q.get("oldpassword"));
                if (same) {
                    parent.password = q.get("newpassword");
                }
                return ok(obj("result", same));
            case "parent/config":
                if (method.equals("POST")) {
                    parent.push = Integer.parseInt(q.get("push"));
                    return ok(obj("result", true));
                }
                return ok(obj("push", parent.push, "email", parent.email, "sms", parent.sms));
            case "parent/childbind":
                JsonArray children = new JsonArray();
                for (String cardid : parent.children) {
                    Data.Child c = data.child(cardid);
                    JsonArray bind = new JsonArray();
                    for (String terid : c.buses) {
                        Data.Bus b = data.bus(terid);
                        bind.add(obj("terid", b.terid, "carlicense", b.carlicense, "vid", b.vid));
                    }
                    children.add(obj("name", c.name, "cardid", c.cardid, "code", c.code, "image", c.image, "bind", bind));
                }
                return ok(children);
            case "parent/bindline":
                Set<Integer> vids = new HashSet<>();
                JsonParser.parseString(q.getOrDefault("vid", "[]")).getAsJsonArray().forEach(v -> vids.add(v.getAsInt()));
                JsonArray bind = new JsonArray();
                JsonArray lines = new JsonArray();
                for (Data.Line line : data.lines) {
                    int before = bind.size();
                    line.vids.stream().filter(vids::contains).forEach(v -> bind.add(obj("lineid", line.lineid, "vid", v)));
                    if (bind.size() > before) {
                        lines.add(obj("lineid", line.lineid, "points", line.points));
                    }
                }
                return ok(obj("bind", bind, "line", lines));
            case "parent/swipelog/last":
                JsonArray last = new JsonArray();
                for (String cardid : parent.children) {
                    Data.Child c = data.child(cardid);
                    int found = -1;
                    for (int i = 0; i < data.swipes.size(); i++) {
                        if (data.swipes.get(i).card.equals(cardid)) {
                            found = i;
                        }
                    }
                    if (found >= 0) {
                        Data.Swipe s = data.swipes.get(found);
                        last.add(obj("cardid", c.cardid, "carlicense", data.bus(s.terid).carlicense, "code", c.code,
                                "id", found + 1, "lat", s.lat, "lng", s.lng, "name", c.name, "pic", s.pic,
                                "head_pic", s.head_pic == null ? c.image : s.head_pic, "state", s.state,
                                "staticmap", "", "time", s.fullTime()));
                    }
                }
                return ok(last);
            default:
                return error(404);
        }
    }

    /** A swipe the tester makes: it becomes the child's last swipe and goes out as an alarm. */
    private JsonObject addSwipe(Data.Swipe swipe) {
        synchronized (data) {
            Data.Bus bus = data.bus(swipe.terid);
            if (bus == null || data.child(swipe.card) == null) {
                return error(404);
            }
            swipe.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            swipe.lat = swipe.lat == null ? String.valueOf(bus.lat) : swipe.lat;
            swipe.lng = swipe.lng == null ? String.valueOf(bus.lng) : swipe.lng;
            data.swipes.add(swipe);
        }
        gps.alarm(swipe);
        return ok(GSON.toJsonTree(swipe));
    }

    /** A tester's change of a bus (any of lat, lng, course, speed, online); the next GPS push carries it. */
    private JsonObject changeBus(JsonObject change) {
        synchronized (data) {
            Data.Bus bus = data.bus(change.get("terid").getAsString());
            if (bus == null) {
                return error(404);
            }
            bus.lat = change.has("lat") ? change.get("lat").getAsDouble() : bus.lat;
            bus.lng = change.has("lng") ? change.get("lng").getAsDouble() : bus.lng;
            bus.course = change.has("course") ? change.get("course").getAsInt() : bus.course;
            bus.speed = change.has("speed") ? change.get("speed").getAsInt() : bus.speed;
            bus.online = change.has("online") ? change.get("online").getAsInt() : bus.online;
            return ok(GSON.toJsonTree(bus));
        }
    }

    private Data.Place nearest(String latlng) {
        String[] parts = latlng.split(",");
        double lat = Double.parseDouble(parts[0].trim());
        double lng = Double.parseDouble(parts[1].trim());
        Data.Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Data.Place p : data.places) {
            double dLng = (p.lng - lng) * Math.cos(Math.toRadians(lat));
            double distance = (p.lat - lat) * (p.lat - lat) + dLng * dLng;
            if (distance < bestDistance) {
                best = p;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Serves the photo files the data names (children's images, swipes' pictures) from photoDir. */
    private void photo(HttpExchange ex, String path) throws IOException {
        String name = path.substring(1);
        boolean named;
        synchronized (data) {
            named = data.children.stream().anyMatch(c -> name.equals(c.image))
                    || data.swipes.stream().anyMatch(s -> name.equals(s.head_pic) || s.pic.contains(name));
        }
        Path file = photoDir == null ? null : photoDir.resolve(name);
        if (!named || file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.toString());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** Country codes match without "+" and blanks ("+86", " 86" and "86" are one). */
    static String ccode(String ccode) {
        return ccode == null ? "" : ccode.replaceAll("[+\\s]", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String value = eq < 0 ? "" : part.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
                } catch (IllegalArgumentException | IOException e) {
                    // a raw value that is no valid encoding is taken as it is
                }
                map.put(eq < 0 ? part : part.substring(0, eq), value);
            }
        }
        return map;
    }

    /** A JSON object of key, value pairs. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return obj("errorcode", 200, "data", data);
    }

    private static JsonObject error(int code) {
        return obj("errorcode", code);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
