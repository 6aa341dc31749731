/*
 * Stand-in for the two chat services the pet talks to (ChatClient): the app backend's chat
 * endpoint (https://app.example/api/app/chat, Bearer token: only a token the Backend stand-in
 * issued is accepted) and a custom OpenAI-compatible endpoint (https://api.openai.com/v1, the
 * default Library.chatBase: /chat/completions and /responses, Bearer key: only the key in
 * data/chat.json, or the file -Dstandin.chat names, is accepted). A model is not rebuilt: the reply
 * is a plain stand-in built from the request's last user message, naming what was asked, plus a
 * <cmd>{...}</cmd> when the message holds a word of the settings file's action table. A request
 * with "stream": true gets server-sent events (chat.completion.chunk or response.output_text.delta
 * events, paced paceMs apart) unless the settings say "stream": false, as servers that ignore
 * the flag do; otherwise the whole reply comes as one JSON body of the same API's shape.
 */
package stubs;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/** 灵宝对话的替身：App 后端的对话接口与自定义的 OpenAI 兼容接口。 */
public final class Chat {
    /** The body of the last chat request (the tests read what the app sent). */
    public static volatile JSONObject lastRequest;

    private Chat() {}

    static void register(StandIn s) {
        s.route(Chat::backend, "app.example");
        s.route(Chat::custom, "api.openai.com");
    }

    static MockResponse backend(RecordedRequest r, String path) throws Exception {
        if (!path.equals("/api/app/chat") || !"POST".equals(r.getMethod())) return null;
        if (!Backend.issued(bearer(r))) {
            return StandIn.json(new JSONObject().put("ok", false).put("error", "登录已失效，请重新进入闪猫有声"))
                    .setResponseCode(401);
        }
        return answer(r, false);
    }

    static MockResponse custom(RecordedRequest r, String path) throws Exception {
        boolean responses = path.equals("/v1/responses");
        if (!responses && !path.equals("/v1/chat/completions") || !"POST".equals(r.getMethod())) return null;
        if (!settings().optString("key").equals(bearer(r))) {
            return StandIn.json(new JSONObject().put("error", new JSONObject()
                    .put("message", "Incorrect API key provided.")
                    .put("type", "invalid_request_error").put("code", "invalid_api_key")))
                    .setResponseCode(401);
        }
        return answer(r, responses);
    }

    private static MockResponse answer(RecordedRequest r, boolean responses) throws Exception {
        JSONObject req = new JSONObject(r.getBody().readUtf8());
        lastRequest = req;
        JSONObject set = settings();
        String model = req.optString("model", "sonora-pet");
        String reply = reply(lastUser(req.optJSONArray(responses ? "input" : "messages")), set);
        String id = "standin-" + System.nanoTime();
        JSONObject whole = responses
                ? new JSONObject().put("id", id).put("object", "response").put("model", model)
                        .put("status", "completed").put("output", new JSONArray().put(new JSONObject()
                                .put("type", "message").put("role", "assistant")
                                .put("content", new JSONArray().put(new JSONObject()
                                        .put("type", "output_text").put("text", reply)))))
                : new JSONObject().put("id", id).put("object", "chat.completion").put("model", model)
                        .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                                .put("message", new JSONObject().put("role", "assistant").put("content", reply))
                                .put("finish_reason", "stop")));
        if (!req.optBoolean("stream") || !set.optBoolean("stream", true)) return StandIn.json(whole);

        // 流式：每 4 个字一条事件
        StringBuilder sse = new StringBuilder();
        int events = 0;
        for (int i = 0; i < reply.length(); i += 4, events++) {
            String piece = reply.substring(i, Math.min(reply.length(), i + 4));
            if (responses) {
                sse.append("event: response.output_text.delta\ndata: ").append(new JSONObject()
                        .put("type", "response.output_text.delta").put("item_id", id)
                        .put("output_index", 0).put("content_index", 0).put("delta", piece)).append("\n\n");
            } else {
                sse.append("data: ").append(new JSONObject().put("id", id)
                        .put("object", "chat.completion.chunk").put("model", model)
                        .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                                .put("delta", new JSONObject().put("content", piece))))).append("\n\n");
            }
        }
        sse.append(responses ? "event: response.completed\ndata: " + new JSONObject()
                .put("type", "response.completed").put("response", whole) + "\n\n" : "data: [DONE]\n\n");
        return new MockResponse().setHeader("Content-Type", "text/event-stream; charset=utf-8")
                .setBody(sse.toString())
                .throttleBody(Math.max(1, sse.toString().getBytes("UTF-8").length / events),
                        set.optLong("paceMs", 80), TimeUnit.MILLISECONDS);
    }

    /** Names what was asked; adds the first action whose word the message holds. */
    static String reply(String asked, JSONObject set) throws Exception {
        JSONArray actions = set.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject a = actions.getJSONObject(i);
            JSONArray words = a.getJSONArray("words");
            for (int w = 0; w < words.length(); w++) {
                int at = asked.indexOf(words.getString(w));
                if (at < 0) continue;
                JSONObject cmd = new JSONObject(a.getJSONObject("cmd").toString());
                if (a.optBoolean("query")) cmd.put("query", query(asked.substring(at + words.getString(w).length())));
                return "收到「" + asked + "」，这就帮你办。<cmd>" + cmd + "</cmd>";
            }
        }
        return "收到「" + asked + "」。我是对话替身，没有真的模型，先陪你说说话。";
    }

    /** The book name: inside 《》 when given, else the rest of the sentence without punctuation. */
    private static String query(String rest) {
        int a = rest.indexOf('《'), b = rest.indexOf('》');
        if (a >= 0 && b > a) return rest.substring(a + 1, b);
        return rest.replaceAll("[\\p{P}\\s吧呢吗啊呀]", "");
    }

    private static String lastUser(JSONArray msgs) {
        for (int i = msgs == null ? -1 : msgs.length() - 1; i >= 0; i--) {
            JSONObject m = msgs.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) return m.optString("content");
        }
        return "";
    }

    private static String bearer(RecordedRequest r) {
        String h = r.getHeader("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private static JSONObject settings() throws Exception {
        String custom = System.getProperty("standin.chat");
        File f = custom != null ? new File(custom) : StandIn.data("chat.json");
        return new JSONObject(StandIn.read(f));
    }
}
