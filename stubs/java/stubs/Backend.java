/*
 * Stand-in for the app backend (ServerApi.BASE, https://sonora-server.example). Sign-in is a plain
 * stand-in: any device gets a token, remembered with a name, and the same device gets the same
 * token again; while maintenance is on it refuses with ok:false and the maintenance message, as a
 * server down for work would. Config, update and notices are computed from the settings file
 * data/backend.json (or the file -Dstandin.backend names), read on every request, so a run can
 * switch maintenance on, offer a newer version or post notices by editing it.
 */
package stubs;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class Backend {
    public static final String HOST = "sonora-server.example";
    /** device -> token, token -> user name */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();

    private Backend() {}

    static void register(StandIn s) { s.route(Backend::serve, HOST); }

    /** Whether this stand-in issued the token (the chat stand-in checks it). */
    public static boolean issued(String token) { return token != null && USERS.containsKey(token); }

    static MockResponse serve(RecordedRequest r, String path) throws Exception {
        String p = path.replaceFirst("\\?.*", "");
        JSONObject set = settings();
        if (p.equals("/api/app/auth/device") && "POST".equals(r.getMethod())) return signIn(r, set);
        if (p.equals("/api/app/config")) {
            return ok().put("maintenance", set.optBoolean("maintenance"))
                    .put("maintenanceMessage", set.optString("maintenanceMessage"))
                    .json();
        }
        if (p.equals("/api/app/update")) {
            int vc = Integer.parseInt(query(path, "vc", "0"));
            JSONObject latest = set.optJSONObject("latest");
            boolean newer = latest != null && latest.optInt("versionCode") > vc;
            Reply rep = ok().put("maintenance", set.optBoolean("maintenance"))
                    .put("maintenanceMessage", set.optString("maintenanceMessage"))
                    .put("hasUpdate", newer);
            if (latest != null) rep.put("latest", latest);
            return rep.json();
        }
        if (p.equals("/api/app/notice")) {
            return ok().put("notices", set.optJSONArray("notices")).json();
        }
        return null;
    }

    private static MockResponse signIn(RecordedRequest r, JSONObject set) throws Exception {
        String raw = r.getBody().readUtf8();
        if (set.optBoolean("maintenance")) {
            return StandIn.json(new JSONObject().put("ok", false).put("error", set.optString("maintenanceMessage")))
                    .setResponseCode(503);
        }
        String device = new JSONObject(raw.isEmpty() ? "{}" : raw).optString("device").trim();
        if (device.isEmpty()) {
            return StandIn.json(new JSONObject().put("ok", false).put("error", "缺少设备标识，无法登录"))
                    .setResponseCode(400);
        }
        String token = TOKENS.computeIfAbsent(device, d -> UUID.randomUUID().toString().replace("-", ""));
        String name = USERS.computeIfAbsent(token, t -> "听友" + device.substring(0, Math.min(4, device.length())));
        return ok().put("token", token).put("user", new JSONObject().put("name", name)).json();
    }

    private static JSONObject settings() throws Exception {
        String custom = System.getProperty("standin.backend");
        File f = custom != null ? new File(custom) : StandIn.data("backend.json");
        return new JSONObject(StandIn.read(f));
    }

    static String query(String path, String key, String def) {
        int q = path.indexOf('?');
        if (q < 0) return def;
        for (String kv : path.substring(q + 1).split("&")) {
            int e = kv.indexOf('=');
            if (e > 0 && kv.substring(0, e).equals(key)) {
                return java.net.URLDecoder.decode(kv.substring(e + 1), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return def;
    }

    private static Reply ok() throws Exception { return new Reply(); }

    /** {"ok":true,...} */
    private static final class Reply {
        final JSONObject o = new JSONObject();
        Reply() throws Exception { o.put("ok", true); }
        Reply put(String k, Object v) throws Exception { o.put(k, v); return this; }
        MockResponse json() { return StandIn.json(o); }
    }
}
