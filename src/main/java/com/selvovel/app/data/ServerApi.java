/*
 * Sends JSON HTTP requests to a fixed base URL, starting a new background thread per call, and
 * delivers the outcome on the main thread through Callback. post and get both go through request,
 * which shares one OkHttpClient with a 12 s connect timeout and 20 s read and write timeouts. A
 * result counts as ok only when the HTTP status is successful and the body holds "ok": true.
 */
package com.selvovel.app.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ServerApi {
    public static final String BASE = "https://sonora-server.example";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Bound to the main looper, so every Callback runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).build();

    /**
     * data is null when the connection or JSON parsing failed; error is "" on success unless the
     * server sent an "error" field.
     */
    public interface Callback { void onResult(boolean ok, JSONObject data, String error); }

    private ServerApi() {}

    public static void post(String path, JSONObject body, String token, Callback cb) {
        request("POST", path, body, token, cb);
    }

    public static void get(String path, String token, Callback cb) {
        request("GET", path, null, token, cb);
    }

    private static void request(String method, String path, JSONObject body, String token, Callback cb) {
        new Thread(() -> {
            boolean ok = false;
            JSONObject data = null;
            String msg = "无法连接服务器，请检查网络";
            try {
                Request.Builder b = new Request.Builder().url(BASE + path);
                // The Bearer header is added only for a non-empty token.
                if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
                if ("POST".equals(method)) {
                    // A null body is sent as "{}".
                    b.post(RequestBody.create(body == null ? "{}" : body.toString(), JSON));
                } else {
                    b.get();
                }
                try (Response res = CLIENT.newCall(b.build()).execute()) {
                    String raw = res.body() == null ? "" : res.body().string();
                    // An empty body becomes an empty object. A non-JSON body throws here, so data
                    // stays null and ok stays false.
                    data = new JSONObject(raw.isEmpty() ? "{}" : raw);
                    ok = res.isSuccessful() && data.optBoolean("ok", false);
                    // Prefers the server's "error" text; otherwise it is "" on success and "请求失败"
                    // on failure.
                    msg = data.optString("error", ok ? "" : "请求失败");
                }
            } catch (Exception e) {
                // Any failure, including timeouts and unparsable bodies, reports the same
                // connection message.
                msg = "无法连接服务器，请检查网络";
            }
            // Copies the results into effectively final locals so the lambda posted to the main
            // thread can capture them.
            JSONObject finalData = data;
            boolean finalOk = ok;
            String finalMsg = msg;
            MAIN.post(() -> cb.onResult(finalOk, finalData, finalMsg));
        }, "sonora-api").start();
    }
}
