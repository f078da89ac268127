// Stand-in for the GPS server: sessions of the GPS account in the data, subscriptions, and the
// messages it pushes to the client SDK stand-in (stubs/com/ceiba): cmd 7 GPS, cmd 11 online states,
// cmd 5 swipe alarms. The SDK fetches them by long-polling /gps/poll.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class GpsServer {
    static class Session {
        volatile Set<String> subs = new HashSet<>();
        volatile boolean alarms;
        volatile boolean online;
        final LinkedBlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
    }

    private final Data data;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1000);

    GpsServer(Data data) {
        this.data = data;
    }

    /** Answers the SDK's calls; null = unknown session. */
    JsonObject handle(String path, JsonObject body, Map<String, String> query) throws InterruptedException {
        if (path.equals("/gps/login")) {
            long handle = 0;
            if (str(body, "user").equals(data.gps.user) && str(body, "password").equals(data.gps.password)) {
                handle = nextHandle.incrementAndGet();
                sessions.put(handle, new Session());
            }
            return StandInServer.obj("handle", handle);
        }
        long handle = Long.parseLong(body != null ? str(body, "handle") : query.getOrDefault("handle", "0"));
        Session s = path.equals("/gps/logout") ? sessions.remove(handle) : sessions.get(handle);
        if (s == null) {
            return null;
        }
        switch (path) {
            case "/gps/alarm":
                s.alarms = true;
                break;
            case "/gps/online":
                s.online = true;
                push(s);
                break;
            case "/gps/sub":
                Set<String> subs = new HashSet<>();
                body.getAsJsonArray("terids").forEach(t -> subs.add(t.getAsString()));
                s.subs = subs;
                push(s);
                break;
            case "/gps/poll":
                JsonArray messages = new JsonArray();
                JsonObject first = s.queue.poll(10, TimeUnit.SECONDS);
                if (first != null) {
                    messages.add(first);
                    List<JsonObject> rest = new ArrayList<>();
                    s.queue.drainTo(rest);
                    rest.forEach(messages::add);
                }
                return StandInServer.obj("messages", messages);
            default:
                break;
        }
        return new JsonObject();
    }

    /** GPS (cmd 7) and, once asked for, online states (cmd 11) of the session's subscribed buses. */
    void push(Session s) {
        JsonArray gps = new JsonArray();
        JsonArray terids = new JsonArray();
        JsonArray status = new JsonArray();
        synchronized (data) {
            for (Data.Bus b : data.buses) {
                if (!s.subs.contains(b.terid)) {
                    continue;
                }
                gps.add(StandInServer.obj("d", b.terid, "p", StandInServer.obj("c", b.course * 100, "s", b.speed * 100,
                        "j", String.valueOf(b.lng), "w", String.valueOf(b.lat), "t", System.currentTimeMillis() / 1000,
                        "v", 1, "h", 0)));
                terids.add(b.terid);
                status.add(b.online);
            }
        }
        if (gps.size() > 0) {
            s.queue.add(StandInServer.obj("cmd", 7, "data", gps.toString()));
            if (s.online) {
                s.queue.add(StandInServer.obj("cmd", 11, "data", StandInServer.obj("terid", terids, "status", status).toString()));
            }
        }
    }

    void pushAll() {
        sessions.values().forEach(this::push);
    }

    /** A swipe alarm (cmd 5) to every session that asked for alarms. */
    void alarm(Data.Swipe swipe) {
        JsonObject alarm = StandInServer.obj("y", 503, "t", String.valueOf(System.currentTimeMillis() / 1000),
                "d", swipe.terid, "a", "", "s", StandInServer.obj("ic", swipe.card, "j", swipe.lng, "w", swipe.lat,
                        "type", swipe.state, "acc", 1));
        JsonArray list = new JsonArray();
        list.add(alarm);
        for (Session s : sessions.values()) {
            if (s.alarms) {
                s.queue.add(StandInServer.obj("cmd", 5, "data", list.toString()));
            }
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
