/*
 * Sends one user message to a language model and delivers the reply on the Android main thread. It
 * takes one of two paths: a single authenticated POST to the app backend, or a streaming request
 * to an endpoint the user configured. stream() builds the message list (system prompt, last six
 * log entries, new text) and hands the network work to one background thread. request() and post()
 * choose the endpoint, read server-sent events and push throttled accumulated text through
 * onDelta. The static fields current and cancelled are shared between that worker and cancel(), so
 * an in-flight call can be aborted while any partial text still arrives through ok.
 */
package com.selvovel.app.data;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvovel.app.player.PlayerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * 灵宝的对话客户端：默认走 App 后端，填了自定义通道时走流式接口。
 */
public final class ChatClient {

    /** 对话回调，均在主线程触发。 */
    public interface StreamCb {
        void onDelta(String accumulated);      // 流式通道中累计的回复文本
        void ok(String fullReply);             // 最终回复
        /**
         * The message may be null when no usable channel is configured, and every call in this
         * class passes an empty location.
         */
        void fail(String message, String location);
    }

    /**
     * Media type for every request body sent here.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One shared client for both paths: at most 8 s to connect and 60 s between reads, while
     * callTimeout caps a whole call, including a long stream, at 90 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build();

    /**
     * A single worker thread runs requests one at a time, so current only ever refers to the one
     * call in flight.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Posts every callback onto the main looper, which is why StreamCb methods may touch UI.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set just before execute() and cleared in finally, so cancel() can reach the live HTTP call
     * from the main thread.
     */
    private static volatile Call current;
    /**
     * Reset at the start of each stream() call and raised by cancel(); it also stops request()
     * from retrying on the second endpoint.
     */
    private static volatile boolean cancelled;
    /**
     * Written only from the worker thread inside emit(), which throttles onDelta to one post per
     * 50 ms.
     */
    private static long lastEmit;

    private ChatClient() {}

    /** 清空对话历史。 */
    public static void reset() {
        Library lib = Library.get();
        if (lib != null) {
            // The log is locked because stream() copies its tail under the same monitor.
            synchronized (lib.chatLog) { lib.chatLog.clear(); }
            lib.flush();
        }
    }

    /** 中止当次对话——已生成的部分回复仍在 ok 里回去。 */
    public static void cancel() {
        // The flag is set before cancelling the call, so the worker sees it once execute() or the
        // stream read fails.
        cancelled = true;
        Call c = current;
        if (c != null) c.cancel();
    }

    /**
     * 发送一句话。
     *
     * 优先级：
     *  1) 自定义通道（用户填了 URL）→ 流式请求
     *  2) 默认 → POST App 后端，Bearer token
     */
    public static void stream(String userText, StreamCb cb) {
        // Empty input returns without calling cb at all, so a caller waiting for ok or fail gets
        // neither.
        if (TextUtils.isEmpty(userText)) return;

        Library lib = Library.get();
        boolean usingAdvanced = lib != null && lib.chatReady();
        Account acc = Account.get();

        // Fails when there is no library, or when no custom channel is ready and no account token
        // exists to authenticate against the backend.
        if (lib == null || (!usingAdvanced && !(acc != null && !acc.token().isEmpty()))) {
            MAIN.post(() -> cb.fail(null, ""));
            return;
        }

        // The base URL is only read for the custom channel; on the backend path it stays empty and
        // is never used.
        final String base = usingAdvanced && lib.chatBase != null ? lib.chatBase.trim() : "";
        // 自定义通道必须有 URL
        if (usingAdvanced && base.isEmpty()) {
            MAIN.post(() -> cb.fail(null, ""));
            return;
        }

        // 系统提示 + 最近 6 条对话记录 + 本次输入
        final List<String[]> msgs = new ArrayList<>();
        msgs.add(new String[]{"system", systemPrompt()});
        synchronized (lib.chatLog) {
            // Keeps at most the last six log entries, each a {role, content} pair. For example, a
            // log of 10 gives from=4 and copies entries 4..9, while a log of 3 gives from=0 and
            // copies all three.
            int from = Math.max(0, lib.chatLog.size() - 6);
            for (int i = from; i < lib.chatLog.size(); i++) msgs.add(lib.chatLog.get(i));
        }
        msgs.add(new String[]{"user", userText});

        // A blank configured model falls back to a built-in default name.
        final String model = TextUtils.isEmpty(lib.chatModel) ? "gpt-4o-mini" : lib.chatModel.trim();
        final String key = lib.chatKey.trim();
        // Cleared here on the caller's thread, before the worker starts, so a cancel() from an
        // earlier message cannot stop this one.
        cancelled = false;

        // All network I/O runs off the main thread; any result or exception is turned into exactly
        // one ok or fail post.
        IO.execute(() -> {
            String reply = null;
            String errReason = null;
            try {
                if (usingAdvanced) {
                    // 自定义通道：流式请求
                    reply = request(base, key, model, msgs, cb);
                } else {
                    reply = serverRequest(msgs);
                }
            } catch (Exception e) {
                // Exceptions without a message get a generic text, so the fail message is non-null
                // on this path.
                errReason = e.getMessage() == null ? "对话服务暂不可用" : e.getMessage();
            }
            final String fr = reply;
            final String fe = errReason;
            // Read on the worker thread before posting, so the decision matches the state at the
            // moment the request ended.
            boolean wasCancelled = cancelled || (current != null && current.isCanceled());

            MAIN.post(() -> {
                if (wasCancelled) {
                    // After a stop, any partial text collected so far is still reported as the
                    // final reply rather than discarded.
                    if (!TextUtils.isEmpty(fr)) cb.ok(fr);
                    else cb.fail("已停止", "");
                    return;
                }
                if (!TextUtils.isEmpty(fr)) {
                    cb.ok(fr);
                } else {
                    cb.fail(fe, "");
                }
            });
        });
    }

    /**
     * 后端直连（默认路径），一次 POST。
     */
    private static String serverRequest(List<String[]> msgs) throws Exception {
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        for (String[] m : msgs) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m[0]);
            o.addProperty("content", m[1]);
            arr.add(o);
        }
        root.add("messages", arr);
        // The backend payload carries no model field and caps the reply at 220 tokens.
        root.addProperty("max_tokens", 220);

        Account acc = Account.get();
        // The token is checked again here because the account is looked up afresh on the worker
        // thread.
        if (acc == null || acc.token().isEmpty()) throw new Exception("请重新进入闪猫有声");
        String url = "https://app.example/api/app/chat";
        Request.Builder b = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + acc.token())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(root.toString(), JSON));
        Call call = CLIENT.newCall(b.build());
        // Published so cancel() can abort this blocking call.
        current = call;
        try (Response res = call.execute()) {
            // The whole body is read first, because an error response may still carry a JSON error
            // message.
            String raw = res.body() == null ? "" : res.body().string();
            if (!res.isSuccessful()) {
                JsonObject err = parse(raw);
                throw new Exception(errorMessage(err, "宠物服务返回 " + res.code()));
            }
            String reply = parseReply(raw, false);
            if (TextUtils.isEmpty(reply)) throw new Exception("宠物没有回复内容");
            return reply;
        } finally {
            // Cleared even on failure, so cancel() never targets a finished call.
            current = null;
        }
    }

    // ====== 自定义流式通道 ======

    /**
     * Pick the endpoint from the pasted URL:
     *   /responses          -> that endpoint only
     *   /chat/completions   -> that endpoint only
     *   Ark URL             -> Responses first, Chat Completions as fallback
     *   generic base URL    -> Chat Completions first, Responses as fallback
     */
    private static String request(String base, String key, String model,
                                  List<String[]> msgs, StreamCb cb) throws Exception {
        String root = base.trim();
        if (root.regionMatches(true, 0, "https;", 0, 6)) root = "https:" + root.substring(6);
        else if (root.regionMatches(true, 0, "http;", 0, 5)) root = "http:" + root.substring(5);

        // A URL that already names an endpoint is stripped to its root, so the path suffix is
        // appended exactly once below.
        final boolean exactResponses = root.endsWith("/responses");
        final boolean exactChatCompletions = root.endsWith("/chat/completions");
        if (exactResponses) {
            root = root.substring(0, root.length() - "/responses".length());
        } else if (exactChatCompletions) {
            root = root.substring(0, root.length() - "/chat/completions".length());
        }
        while (root.endsWith("/")) root = root.substring(0, root.length() - 1);

        // An explicit endpoint is tried alone with no fallback, so its errors reach the caller
        // directly.
        if (exactResponses) return post(true, root + "/responses", key, model, msgs, cb);
        if (exactChatCompletions) return post(false, root + "/chat/completions", key, model, msgs, cb);

        // Hosts matching this domain use the opposite order to generic hosts: the Responses
        // endpoint first, then Chat Completions.
        final boolean looksLikeArk = root.contains("volces.com");
        if (looksLikeArk) {
            try {
                return post(true, root + "/responses", key, model, msgs, cb);
            } catch (Exception first) {
                // After a user stop the first error is rethrown instead of starting a second
                // request.
                if (cancelled) throw first;
                return post(false, root + "/chat/completions", key, model, msgs, cb);
            }
        }

        // A generic base tries Chat Completions first, and any failure there, HTTP error or empty
        // reply, triggers one attempt at /responses.
        try {
            return post(false, root + "/chat/completions", key, model, msgs, cb);
        } catch (Exception first) {
            if (cancelled) throw first;
            return post(true, root + "/responses", key, model, msgs, cb);
        }
    }

    private static String post(boolean responses, String url, String key, String model,
                               List<String[]> msgs, StreamCb cb) throws Exception {
        JsonObject root = responses ? responsesPayload(model, msgs) : chatPayload(model, msgs);
        // Both payload shapes ask for server-sent events; a server that ignores this is handled by
        // the whole-JSON fallback further down.
        root.addProperty("stream", true);

        // The explicit identity encoding asks for an uncompressed stream, and setting it by hand
        // turns off OkHttp's transparent gzip, so lines can be read as they arrive.
        Request.Builder b = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + key)
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .header("Accept-Encoding", "identity")
                .post(RequestBody.create(root.toString(), JSON));
        Call call = CLIENT.newCall(b.build());
        current = call;
        // The body is read line by line while the call stays open; current lets cancel() break the
        // blocking read.
        try (Response res = call.execute()) {
            if (!res.isSuccessful()) {
                String err = res.body() == null ? "" : res.body().string();
                throw new Exception(errorMessage(parse(err), "对话服务返回 " + res.code()));
            }
            if (res.body() == null) throw new Exception("对话没有返回内容");

            BufferedSource source = res.body().source();
            StringBuilder full = new StringBuilder();
            StringBuilder diagnostic = new StringBuilder();
            String line;
            try {
                // Each "data:" line is one event, and its JSON text delta is appended to the
                // running reply. For example, the deltas "Hi" and " there" emit "Hi" and then "Hi
                // there".
                while ((line = source.readUtf8Line()) != null) {
                    if (line.startsWith("data:")) {
                        String data = line.substring(5).trim();
                        // Blank keep-alive data and the terminating "[DONE]" marker carry no text
                        // and are skipped.
                        if (data.isEmpty() || "[DONE]".equals(data)) continue;
                        JsonObject event = parse(data);
                        if (event == null) continue;
                        String delta = responses ? responsesDelta(event) : chatDelta(event);
                        if (TextUtils.isEmpty(delta)) continue;
                        full.append(delta);
                        emit(cb, full.toString());
                    } else if (!line.isEmpty() && diagnostic.length() < 300_000) {
                        diagnostic.append(line).append('\n');
                    }
                }
            } catch (Exception e) {
                // 流中断时，已收到的内容照常返回
                if (full.length() == 0) throw e;
                // A read failure after some text, such as a cancel or timeout mid-stream, returns
                // the text received so far; with no text at all the error is thrown.
                return full.toString();
            }
            String result = full.toString();
            if (!TextUtils.isEmpty(result)) return result;

            // 非 SSE 响应：按整段 JSON 解析
            result = parseReply(diagnostic.toString(), responses);
            // The kept lines are rejoined with newlines, so a pretty-printed JSON body still
            // parses as one object.
            if (TextUtils.isEmpty(result)) throw new Exception("对话没有返回内容");
            return result;
        } finally {
            current = null;
        }
    }

    /**
     * Returns choices[0].delta.content from a Chat Completions chunk, or "" when any part is
     * missing or not an object.
     */
    private static String chatDelta(JsonObject event) {
        JsonArray choices = event.getAsJsonArray("choices");
        if (choices == null || choices.size() == 0) return "";
        JsonElement c0 = choices.get(0);
        if (c0 == null || !c0.isJsonObject()) return "";
        JsonObject obj = c0.getAsJsonObject();
        return obj.has("delta") && obj.get("delta").isJsonObject()
                ? textOf(obj.getAsJsonObject("delta").get("content")) : "";
    }

    /**
     * Only output_text delta events carry text; every other Responses event type yields "".
     */
    private static String responsesDelta(JsonObject event) {
        String type = str(event, "type");
        if ("response.output_text.delta".equals(type)) return str(event, "delta");
        return "";
    }

    /** 最多每 50ms 向主线程推送一次累计文本。 */
    private static void emit(StreamCb cb, String text) {
        // uptimeMillis is monotonic, so clock changes cannot stall or flood updates. Dropped
        // updates are harmless because each one carries the full accumulated text, and ok delivers
        // the final reply.
        long now = SystemClock.uptimeMillis();
        if (now - lastEmit < 50) return;
        lastEmit = now;
        MAIN.post(() -> cb.onDelta(text));
    }

    /**
     * Chat Completions body: messages pass through in order, with a 260-token cap and temperature
     * 0.8.
     */
    private static JsonObject chatPayload(String model, List<String[]> msgs) {
        JsonArray arr = new JsonArray();
        for (String[] m : msgs) {
            JsonObject o = new JsonObject();
            o.addProperty("role", m[0]);
            o.addProperty("content", m[1]);
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("model", model);
        root.add("messages", arr);
        root.addProperty("max_tokens", 260);
        root.addProperty("temperature", 0.8);
        return root;
    }

    /**
     * Responses body: all system messages are joined with newlines into instructions, while user
     * and assistant turns keep their order in input.
     */
    private static JsonObject responsesPayload(String model, List<String[]> msgs) {
        JsonArray input = new JsonArray();
        StringBuilder instructions = new StringBuilder();
        for (String[] m : msgs) {
            if ("system".equals(m[0])) {
                if (instructions.length() > 0) instructions.append('\n');
                instructions.append(m[1]);
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("role", m[0]);
                o.addProperty("content", m[1]);
                input.add(o);
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("model", model);
        if (instructions.length() > 0) root.addProperty("instructions", instructions.toString());
        root.add("input", input);
        root.addProperty("max_output_tokens", 512);
        return root;
    }

    /**
     * Parses a complete, non-streamed body. The Responses shape prefers output_text, then joins
     * the text of each output item with newlines; the chat shape reads choices[0].message.
     */
    private static String parseReply(String raw, boolean responses) {
        JsonObject root = parse(raw);
        if (root == null) return "";
        if (responses) {
            String direct = str(root, "output_text");
            if (!TextUtils.isEmpty(direct)) return direct.trim();

            StringBuilder joined = new StringBuilder();
            JsonArray output = root.getAsJsonArray("output");
            if (output != null) {
                for (JsonElement part : output) {
                    if (!part.isJsonObject()) continue;
                    JsonObject p = part.getAsJsonObject();
                    String text = textOf(p.get("content"));
                    if (TextUtils.isEmpty(text)) text = str(p, "text");
                    if (TextUtils.isEmpty(text)) continue;
                    if (joined.length() > 0) joined.append('\n');
                    joined.append(text);
                }
            }
            return joined.toString().trim();
        }

        JsonArray choices = root.getAsJsonArray("choices");
        if (choices == null || choices.size() == 0) return "";
        JsonElement c0 = choices.get(0);
        if (c0 == null || !c0.isJsonObject()) return "";
        JsonObject choice = c0.getAsJsonObject();
        JsonObject message = choice.has("message") && choice.get("message").isJsonObject()
                ? choice.getAsJsonObject("message") : null;
        if (message == null) return "";
        String content = textOf(message.get("content"));
        // When content is empty, reasoning_content is used so a reply made only of reasoning is
        // still shown.
        if (TextUtils.isEmpty(content)) content = textOf(message.get("reasoning_content"));
        return content.trim();
    }

    /**
     * Returns null for empty input, invalid JSON or a non-object top level, so callers need only a
     * null check.
     */
    private static JsonObject parse(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        try {
            JsonElement el = JsonParser.parseString(raw);
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers error.message, then a plain string error, then a top-level message. For example,
     * {"error":{"message":"bad key"}} yields "bad key", and a body with none of these yields the
     * fallback.
     */
    private static String errorMessage(JsonObject root, String fallback) {
        if (root == null) return fallback;
        if (root.has("error")) {
            JsonElement err = root.get("error");
            if (err.isJsonObject()) {
                String msg = str(err.getAsJsonObject(), "message");
                if (!TextUtils.isEmpty(msg)) return msg;
            } else if (err.isJsonPrimitive()) {
                String msg = err.getAsString();
                if (!TextUtils.isEmpty(msg)) return msg;
            }
        }
        String msg = str(root, "message");
        return TextUtils.isEmpty(msg) ? fallback : msg;
    }

    /**
     * Flattens text that may be a string, an array of parts or an object. Array parts are joined
     * with newlines, skipping empties, so ["a", {"type":"image"}, {"text":"b"}] gives "a\nb". An
     * object prefers text over content.
     */
    private static String textOf(JsonElement el) {
        if (el == null || el.isJsonNull()) return "";
        if (el.isJsonPrimitive()) return el.getAsString();
        if (el.isJsonArray()) {
            StringBuilder out = new StringBuilder();
            for (JsonElement part : el.getAsJsonArray()) {
                String t = textOf(part);
                if (TextUtils.isEmpty(t)) continue;
                if (out.length() > 0) out.append('\n');
                out.append(t);
            }
            return out.toString();
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            if (o.has("text")) return str(o, "text");
            if (o.has("content")) return textOf(o.get("content"));
        }
        return "";
    }

    /**
     * Numbers and booleans come back as strings; arrays and objects make getAsString throw and map
     * to "".
     */
    private static String str(JsonObject o, String k) {
        if (o != null && o.has(k) && !o.get(k).isJsonNull()) {
            try {
                return o.get(k).getAsString();
            } catch (Exception ignored) {
                return "";
            }
        }
        return "";
    }

    /* ---------------- 灵宝人格 ---------------- */

    public static String systemPrompt() {
        // The persona text also defines the <cmd>{...}</cmd> action protocol that the model is
        // asked to append to its replies.
        StringBuilder s = new StringBuilder();
        s.append("你是「灵宝」，一只住在有声书 App「闪猫有声」里的夜行小宠物，");
        s.append("性格温柔、安静、有点俏皮，说话简短自然，像陪伴听众的朋友。");
        s.append("回答控制在 60 字以内，可以用一句轻轻的关心或提问，");
        s.append("不要自称 AI 模型，不要输出列表和 Markdown。");
        s.append("你能直接帮听众操作 App：搜书、打开搜索页、打开设置、切页、换配色、播放控制。");
        s.append("需要操作时，在回复最后追加一条指令，格式：<cmd>{\"action\":\"search\",\"query\":\"书名\"}</cmd>。");
        s.append("可用 action：search（配 query）、settings、tab（tab=home/shelf/fav/queue/discover/profile）、");
        s.append("palette（name=青柠/海蓝/樱雾/暮紫/暖橙 或 index）、light（on=true/false）、");
        s.append("play、pause、next、prev、fav、volume（delta 正负小数）。");
        s.append("指令标签听众看不到，正文照常简短自然，不要提到指令本身。");
        // Live playback state wins over the library's last book, so the prompt names either what
        // is playing now or what was played last.
        PlayerManager pm = PlayerManager.get();
        if (pm != null && pm.book() != null) {
            // The player index is zero-based and is shown one-based, so index 0 is reported as
            // episode 1.
            s.append("听众正在听《").append(pm.book().title).append("》第 ").append(pm.index() + 1).append(" 集，");
            s.append(pm.isPlaying() ? "正在播放" : "暂时暂停").append("。");
        } else {
            Library lib = Library.get();
            Book cont = lib == null ? null : lib.continueBook();
            if (cont != null) s.append("听众上次在听《").append(cont.title).append("》。");
        }
        return s.toString();
    }

    /** Local canned reply by keyword (no model). */
    public static String localReply(String userText) {
        // Keyword groups are checked in a fixed order and the first match wins; for example, text
        // containing both a recommendation keyword and a goodnight keyword gets the recommendation
        // reply.
        String q = userText == null ? "" : userText.trim();
        Library lib = Library.get();
        PlayerManager pm = PlayerManager.get();
        Book cur = pm != null && pm.book() != null ? pm.book() : (lib == null ? null : lib.continueBook());
        // Zero means nothing is loaded in the player, and the progress branch then falls back to
        // the "last listened" wording.
        int episode = pm != null && pm.book() != null ? pm.index() + 1 : 0;

        // Contains-based matching ignores word boundaries, so any message containing a keyword
        // takes that branch.
        if (q.contains("推荐") || q.contains("听什么") || q.contains("听点")) {
            if (cur != null) return "今晚就接着听《" + cur.title + "》吧，熟悉的声线更容易安心。";
            return "去首页的「今日声场」看看，挑一张封面顺眼的，通常不会错。";
        }
        if (q.contains("进度") || q.contains("听到") || q.contains("到哪")) {
            if (cur == null) return "你还没有收听记录，随便点开一本，我陪你从第一集开始。";
            if (episode > 0) return "你在《" + cur.title + "》第 " + episode + " 集，要不要我陪你继续？";
            return "上次在听《" + cur.title + "》，点「继续」就能接上。";
        }
        if (q.contains("晚安") || q.contains("睡") || q.contains("困")) {
            return "晚安，记得开定时关闭，让声音慢慢退到梦里去。";
        }
        if (q.contains("累") || q.contains("烦") || q.contains("难受") || q.contains("焦虑")) {
            return "先别急着解决什么，戴上耳机听十分钟，我在这儿陪你。";
        }
        if (q.contains("你好") || q.contains("在吗") || q.contains("名字") || q.contains("谁")) {
            return "我在呀，我是灵宝。想聊书、聊心情，或者只是想说说话都可以。";
        }
        if (q.contains("谢谢") || q.contains("感谢")) {
            return "不用客气，能陪着你听书就很好。";
        }
        if (q.contains("收藏") || q.contains("喜欢")) {
            return "喜欢的话就收藏起来吧，下次在书架里一找就到。";
        }
        if (q.contains("再见") || q.contains("拜拜")) {
            return "去吧，声音我帮你留着，随时回来。";
        }
        // When no keyword matches, the reply mentions the current or last book if there is one.
        if (cur != null) {
            return "我在听你说。要不要聊聊《" + cur.title + "》，或者今天过得怎么样？";
        }
        return "我在听。去挑一本喜欢的书，我们边听边聊。";
    }
}
