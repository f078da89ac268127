// Stand-in for the GPS vendor's client SDK: signs in to the GPS server (here the stand-in server in
// stubs/standin, over HTTP on the server's port), asks it for alarms, online states and GPS of chosen
// devices, and hands each message it sends to the listener on a background thread.
package com.ceiba.apis;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CeibaClient {
    private static final String TAG = "CeibaClient";
    private final IRegisterIOTCListener listener;
    /** Signed-in sessions: handle -> "http://ip:port" of their server. */
    private final Map<Long, String> sessions = new ConcurrentHashMap<>();

    public CeibaClient(IRegisterIOTCListener listener) {
        this.listener = listener;
    }

    /** Returns the session handle, or 0 when the server refuses the account or can't be reached. */
    public long LoginServer(String ip, int port, int p3, String user, String password, int p6, String[] info) {
        String base = "http://" + ip + ":" + port;
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("password", password);
        long answer = 0;
        try {
            answer = request(base + "/gps/login", body).getAsJsonObject().get("handle").getAsLong();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "LoginServer " + base + ": " + e);
        }
        long handle = answer;
        Log.i(TAG, "LoginServer " + base + " user " + user + " -> handle " + handle);
        if (handle != 0) {
            sessions.put(handle, base);
            Thread poller = new Thread(() -> poll(handle, base), TAG + "-" + handle);
            poller.setDaemon(true);
            poller.start();
        }
        return handle;
    }

    public int LogoutServer(long handle) {
        String base = sessions.remove(handle);
        Log.i(TAG, "LogoutServer " + handle);
        return base == null ? -1 : send(base, "/gps/logout", handle, null);
    }

    public int StartRecvAlarm(long handle, int type, int flag) {
        Log.i(TAG, "StartRecvAlarm " + handle + " " + type + " " + flag);
        return send(sessions.get(handle), "/gps/alarm", handle, null);
    }

    public int StartRecvDevOnline(long handle) {
        Log.i(TAG, "StartRecvDevOnline " + handle);
        return send(sessions.get(handle), "/gps/online", handle, null);
    }

    public int DynamicGpsSub(long handle, Object[] terids) {
        String[] ids = new String[terids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(terids[i]);
        }
        Log.i(TAG, "DynamicGpsSub " + handle + " " + String.join(",", ids));
        return send(sessions.get(handle), "/gps/sub", handle, new Gson().toJsonTree(ids));
    }

    private int send(String base, String path, long handle, JsonElement terids) {
        if (base == null) {
            return -1;
        }
        JsonObject body = new JsonObject();
        body.addProperty("handle", handle);
        body.add("terids", terids);
        try {
            request(base + path, body);
            return 0;
        } catch (IOException e) {
            Log.w(TAG, path + ": " + e);
            return -1;
        }
    }

    /** Long-polls the server for messages while the session lasts; a lost connection ends it. */
    private void poll(long handle, String base) {
        while (sessions.containsKey(handle)) {
            JsonArray messages;
            try {
                messages = request(base + "/gps/poll?handle=" + handle, null).getAsJsonObject().getAsJsonArray("messages");
            } catch (IOException | RuntimeException e) {
                if (sessions.remove(handle) != null) {
                    Log.w(TAG, "session " + handle + " lost: " + e);
                }
                return;
            }
            for (JsonElement m : messages) {
                if (!sessions.containsKey(handle)) {
                    return;
                }
                byte[] bytes = m.getAsJsonObject().get("data").getAsString().getBytes(StandardCharsets.UTF_8);
                listener.receviceSessionInfo(m.getAsJsonObject().get("cmd").getAsInt(), bytes, bytes.length);
            }
        }
    }

    /** A POST of body, or a GET when body is null; returns the parsed JSON answer. */
    private static JsonElement request(String url, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
