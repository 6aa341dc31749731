package com.selvovel.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvovel.app.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIn;

/** ChatClient's endpoint choice and its reading of streamed and whole replies. */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {
    static final String KEY = "sk-standin-pet-0001";   // stubs/data/chat.json
    static final String HELLO = "收到「你好」。我是对话替身，没有真的模型，先陪你说说话。";

    /** What one stream() call delivered, and the requests it made. */
    static final class Answer {
        final List<String> deltas = new ArrayList<>(), posts = new ArrayList<>();
        /**
         * Either callback sets done, so ask's wait ends on a success or a failure alike.
         */
        String ok, fail;
        boolean done;
    }

    @Before public void start() throws Exception {
        StandIn.start();
        Library.get().resetAll();
        Account.get().logout();
        // ChatClient throttles deltas by uptime, which Robolectric starts afresh in each test
        ReflectionHelpers.setStaticField(ChatClient.class, "lastEmit", 0L);
    }

    private static Answer ask(String base, String key) throws Exception {
        Library.get().chatBase = base;
        Library.get().chatKey = key;
        Answer a = new Answer();
        List<String> seen = StandIn.start().seen;
        // from is the size of the request log before the call, so the subList below keeps only
        // this call's requests.
        int from = seen.size();
        ChatClient.stream("你好", new ChatClient.StreamCb() {
            @Override public void onDelta(String s) { a.deltas.add(s); }
            @Override public void ok(String full) { a.ok = full; a.done = true; }
            @Override public void fail(String msg, String where) { a.fail = msg; a.done = true; }
        });
        // Host.until returns false after 10 s of app time; the assertion then fails if neither
        // callback fired.
        assertTrue(Host.until(() -> a.done, 10000));
        a.posts.addAll(seen.subList(from, seen.size()).stream()
                .filter(s -> s.startsWith("POST")).collect(Collectors.toList()));
        return a;
    }

    @Test public void theEndpointFollowsTheSettings() throws Exception {
        Answer a = ask("https://api.openai.com/v1", "");
        // Neither a key nor a sign-in: the call must end without a failure message and without
        // sending any request.
        assertNull("no key and no sign-in: no channel", a.fail);
        assertTrue(a.posts.isEmpty());

        // Signed in but with no key, the request goes to the app's own chat endpoint, which
        // answers the token "t" with the expired-login message.
        Account.get().saveSession("t", "");
        a = ask("https://api.openai.com/v1", "");
        assertEquals(List.of("POST https://app.example/api/app/chat"), a.posts);
        assertEquals("登录已失效，请重新进入闪猫有声", a.fail);

        a = ask("https://api.openai.com/v1", KEY);
        assertEquals(List.of("POST https://api.openai.com/v1/chat/completions"), a.posts);
        assertEquals(HELLO, a.ok);

        // This base, with ';' after https and ending in /responses, is still expected to post
        // straight to the responses endpoint.
        a = ask("https;//api.openai.com/v1/responses", KEY);
        assertEquals(List.of("POST https://api.openai.com/v1/responses"), a.posts);
        assertEquals(HELLO, a.ok);

        // With a trailing slash and a rejected key, chat/completions is tried first and then
        // responses; the server's error message is passed to fail.
        a = ask("https://api.openai.com/v1/", "sk-other");
        assertEquals(List.of("POST https://api.openai.com/v1/chat/completions",
                "POST https://api.openai.com/v1/responses"), a.posts);
        assertEquals("Incorrect API key provided.", a.fail);

        // A base that already names chat/completions gets no second try on the responses endpoint.
        a = ask("https://api.openai.com/v1/chat/completions", "sk-other");
        assertEquals(List.of("POST https://api.openai.com/v1/chat/completions"), a.posts);
    }

    @Test public void streamedAndWholeRepliesAreRead() throws Exception {
        for (String base : new String[]{"https://api.openai.com/v1", "https://api.openai.com/v1/responses"}) {
            Answer a = ask(base, KEY);
            assertEquals(HELLO, a.ok);
            // Every delta must be a prefix of the full reply, and at least one must arrive.
            assertTrue(base, !a.deltas.isEmpty() && a.deltas.stream().allMatch(HELLO::startsWith));
        }
        // a server that ignores "stream": one JSON body of either shape
        File set = File.createTempFile("chat", ".json");
        Files.writeString(set.toPath(), StandIn.read(StandIn.data("chat.json")).replace("\"stream\": true", "\"stream\": false"));
        System.setProperty("standin.chat", set.getPath());
        try {
            for (String base : new String[]{"https://api.openai.com/v1", "https://api.openai.com/v1/responses"}) {
                Answer a = ask(base, KEY);
                assertEquals(HELLO, a.ok);
                assertTrue(a.deltas.isEmpty());
            }
        } finally {
            // Cleared in finally so later tests see the streaming data again, even if an assertion
            // failed.
            System.clearProperty("standin.chat");
        }
    }
}
