/*
 * Robolectric tests of the pet overlay on MainActivity and its PetChatDialog. They cover dragging,
 * tapping to open the chat, long-pressing to hide the pet, local commands that navigate or change
 * settings, playback commands with and without a book, and replies from the backend or from a
 * custom chat endpoint. Each test resets Library, turns the pet on, saves a session and launches
 * the main screen. The helpers open the chat, type and send, read the newest chat row, and detect
 * the end of a reply when the send button returns to its idle label. Setting Library.chatKey to
 * KEY sends chat to the custom endpoint answered from StandIn's chat data; without it, the
 * signed-in backend path is used.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.BookSource;
import com.selvovel.app.data.ChatClient;
import com.selvovel.app.data.KuwoClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.data.ServerApi;
import com.selvovel.app.player.PlayerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Chat;
import stubs.StandIn;

/** The pet overlay and the pet chat, from the main screen of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class PetTest {
    static final String KEY = "sk-standin-pet-0001";   // stubs/data/chat.json
    /** Long enough for its reply to stream for a second or more. */
    static final String LONG = "今天加班到很晚，周末想去海边走走，吹吹风，看看日落，再慢慢散步回家";
    /**
     * The full reply the custom endpoint gives for LONG; the streaming tests compare partial
     * bubbles against its length to prove text arrived in pieces.
     */
    static final String LONG_REPLY = "收到「" + LONG + "」。我是对话替身，没有真的模型，先陪你说说话。";
    /**
     * Launched fresh in start for every test.
     */
    private MainActivity main;

    @Before public void start() throws Exception {
        StandIn.start();
        // resetAll runs first so that the pet, voice and session settings below are not wiped by
        // it.
        Library.get().resetAll();
        Library.get().pet = true;
        Library.get().chatVoice = false;
        Account.get().saveSession("t", "");
        // the player singleton outlives tests: start each one with no book loaded
        PlayerManager.get().pause();
        ReflectionHelpers.setField(PlayerManager.get(), "book", null);
        // ChatClient throttles deltas by uptime, which Robolectric starts afresh in each test
        ReflectionHelpers.setStaticField(ChatClient.class, "lastEmit", 0L);
        main = Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Taps the pet and returns the newest dialog after asserting that it is a showing
     * PetChatDialog; each call opens a new dialog.
     */
    private Dialog open() {
        main.findViewById(R.id.pet).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof PetChatDialog && d.isShowing());
        return d;
    }

    /**
     * Fills the input and taps send; the same button also stops a reply that is still streaming,
     * as stopKeepsWhatArrived uses.
     */
    private static void say(Dialog d, String text) {
        ((EditText) d.findViewById(R.id.input)).setText(text);
        d.findViewById(R.id.btnSend).performClick();
    }

    /**
     * The last child of the chat list is the newest bubble and is read as a TextView; on an empty
     * list this would ask for index -1.
     */
    private static String last(Dialog d) {
        LinearLayout list = d.findViewById(R.id.chatList);
        return ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString();
    }

    /**
     * The send button showing its idle label again means no reply is in progress; the tests poll
     * this to know a reply is final.
     */
    private static boolean done(Dialog d) {
        return "发送".contentEquals(((TextView) d.findViewById(R.id.btnSend)).getText());
    }

    /** Says text in a freshly opened chat and returns the pet's answer once it is final. */
    private String command(String text) throws Exception {
        Dialog d = open();
        say(d, text);
        // The result of until is not checked, so a reply that never finishes still returns the
        // latest bubble, and the caller's equality assertion is what fails.
        Host.until(() -> done(d), 8000);
        String reply = last(d);
        // Waiting past the sheet's close delay means that any navigation a reply triggers has
        // already happened when the caller checks which tab is shown.
        Host.settle(800);   // a navigating reply closes the sheet after 600 / 700 ms
        return reply;
    }

    /**
     * Tabs are tagged "tab0" to "tab3"; a fragment that is hidden or not yet added counts as not
     * shown.
     */
    private boolean shown(int tab) {
        androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("tab" + tab);
        return f != null && f.isVisible();
    }

    /**
     * Looks up a view inside the tab1 fragment; requireView throws if that fragment has no view
     * yet, so callers only use it after the shelf has been shown.
     */
    private View shelf(int id) {
        return main.getSupportFragmentManager().findFragmentByTag("tab1").requireView().findViewById(id);
    }

    @Test public void dragMovesThePetWithinTheScreenWithoutOpeningTheChat() throws Exception {
        View pet = main.findViewById(R.id.pet);
        long t = SystemClock.uptimeMillis();
        // The drag starts at (300, 1200) and ends at (-5000, 900); the x far past the left edge
        // tests clamping, and the UP after movement must not count as a tap.
        pet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 1200, 0));
        pet.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 1000, 0));
        pet.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, -5000, 900, 0));
        pet.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, -5000, 900, 0));
        Host.settle(300);
        // The vertical move is 900 - 1200 = -300, applied as translation; horizontally the pet is
        // clamped so that its left edge stops at the screen's left, giving a translation of
        // -getLeft().
        assertEquals(-300f, pet.getTranslationY(), 0.5f);
        assertEquals(-pet.getLeft(), pet.getTranslationX(), 0.5f);
        assertFalse(ShadowDialog.getLatestDialog() instanceof PetChatDialog);
    }

    @Test public void tapOpensTheChatWithAGreeting() throws Exception {
        Dialog d = open();
        assertEquals("我是灵宝。去挑一本喜欢的书吧，我们可以边听边聊。", last(d));
        assertEquals("闪猫 AI · 在线", ((TextView) d.findViewById(R.id.tvState)).getText().toString());
    }

    @Test public void longPressHidesThePet() throws Exception {
        main.findViewById(R.id.pet).performLongClick();
        assertFalse(Library.get().pet);
        assertEquals(View.GONE, main.findViewById(R.id.pet).getVisibility());
        assertEquals("已收起宠物，可在「我的」里重新开启", ShadowToast.getTextOfLatestToast());
    }

    @Test public void localCommandsNavigateAndChangeTheLook() throws Exception {
        // Each command runs in a new dialog and waits for the final reply plus the close delay, so
        // the tab can be checked right away.
        assertEquals("设置页开好了，播放、配色、宠物都在这里调。", command("打开设置"));
        assertTrue(shown(3));
        assertEquals("这是你收藏的书，慢慢挑。", command("打开收藏夹"));
        // Favourites and the plain shelf both land on tab 1; the group row being visible or gone
        // is what tells them apart.
        assertTrue(shown(1) && shelf(R.id.groupRow).getVisibility() == View.VISIBLE);
        command("打开书架");
        assertTrue(shelf(R.id.groupRow).getVisibility() == View.GONE);
        command("去发现逛一逛");
        assertTrue(shown(2));
        command("回首页");
        assertTrue(shown(0));
        command("个人中心");
        assertTrue(shown(3));
        // The book-title brackets and the polite padding are stripped, leaving 三体, which is passed
        // to SearchActivity as the "query" extra.
        assertEquals("帮你搜「三体」，看看有没有想听的。", command("帮我搜一下《三体》吧"));
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("三体", search.getStringExtra("query"));
        // With no title, the command opens search with a different reply.
        assertEquals("搜索页打开了，输入书名或作者就行。", command("搜书"));
        assertEquals("帮你搜「三体」，看看有没有想听的。", command("搜索三体"));
        // light is set true first so the check after the command shows it was put back to false,
        // with night mode forced on.
        Library.get().light = true;
        assertEquals("换成浅色了，眼睛会舒服一点。", command("换成浅色"));
        assertFalse("the app stays dark", Library.get().light);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The palette recreates the screen (its accent is checked in ProfileFragmentTest).
        Dialog d = open();
        // Sent without waiting, the palette reply is already the last bubble, and palette index 3
        // is stored for 暮紫.
        say(d, "换成暮紫");
        assertEquals("配色换成「暮紫」了。", last(d));
        assertEquals(3, Library.get().palette);
    }

    @Test public void playbackCommandsWithoutABookSaySo() throws Exception {
        Dialog d = open();
        // Pairs of command and expected reply; the assertion message is the command, so a failure
        // names which command answered wrongly.
        String[][] said = {
                {"下一集", "还没开始播呢，先去首页挑一本吧。"}, {"上一集", "现在还没有在播的书。"},
                {"暂停", "现在本来就是停着的。"}, {"继续播", "还没有选书，去首页挑一本，我陪你听。"},
                {"收藏这本", "先播一本，我才能帮你收藏。"}, {"我听到哪了", "你还没有收听记录，挑一本我陪你从第一集开始。"}};
        for (String[] s : said) {
            say(d, s[0]);
            assertEquals(s[0], s[1], last(d));
        }
        // From 0.5, one "louder" gives 0.65, a step of 0.15, and one "quieter" brings it back to
        // 0.5.
        PlayerManager.get().setVolume(0.5f);
        say(d, "大点声");
        assertEquals(0.65f, PlayerManager.get().volume(), 0.001f);
        say(d, "小点声");
        assertEquals(0.5f, PlayerManager.get().volume(), 0.001f);
    }

    /** Finds a book in the catalogue stand-in and plays its first chapter, as the shelf's play does. */
    private Book play() throws Exception {
        // the system's part, binding the playback service the player's media controller asks
        // for, is Host's (one service per JVM, as the player's one media session)
        Book[] found = {null};
        // fail is left empty, so a failed search shows up as the 8 s poll timing out.
        BookSource.search("星河剑冢", new KuwoClient.Cb<List<Book>>() {
            @Override public void ok(List<Book> books) { found[0] = books.get(0); }
            @Override public void fail(String msg) {}
        });
        assertTrue(Host.until(() -> found[0] != null, 8000));
        // With false as the last argument, PlayHelper starts no player screen; the chapter only
        // plays, as PlayHelperTest checks.
        PlayHelper.play(main, found[0], 0, false);
        return found[0];
    }

    /** Auto-next off, the player stops at the chapter's end (with it on, the next chapter plays on). */
    @Test public void theEndOfAChapterShowsTheBubble() throws Exception {
        // With automatic next off, the chapter's end stops playback, which is what brings up the
        // bubble.
        Library.get().autoNext = false;
        play();
        TextView bubble = main.findViewById(R.id.petBubble);
        assertTrue(Host.until(() -> bubble.getVisibility() == View.VISIBLE, 8000));
        assertEquals("这本听完啦，去书架挑下一本吧", bubble.getText().toString());
    }

    @Test public void playbackCommandsActOnThePlayingBook() throws Exception {
        Book book = play();
        PlayerManager pm = PlayerManager.get();
        // The commands answer differently when nothing is playing, so this waits for playback
        // before opening the chat.
        assertTrue(Host.until(pm::isPlaying, 8000));
        Dialog d = open();
        say(d, "暂停");
        assertEquals("好，先停下来歇一会儿。", last(d));
        assertFalse(pm.isPlaying());
        say(d, "继续播");
        assertEquals("接着放了，声音交给我。", last(d));
        assertTrue(pm.isPlaying());
        say(d, "下一集");
        assertEquals("好，跳到你手里的下一集了。", last(d));
        // Next moves from chapter index 0 to 1, and previous then returns to 0.
        assertEquals(1, pm.index());
        say(d, "上一集");
        assertEquals(0, pm.index());
        say(d, "收藏这本");
        assertEquals("已放进收藏，下次在书架里就能找到。", last(d));
        assertTrue(Library.get().isFav(book.id));
        say(d, "我听到哪了");
        // Only the prefix is checked because the rest of the reply carries the chapter and
        // position, which vary with timing.
        assertTrue(last(d), last(d).startsWith("你在《星河剑冢》第 "));
    }

    /** Signs in through the backend stand-in, as the one-tap sign-in does. */
    private static void signIn() throws Exception {
        // A one-element array lets the callback hand back the token; the callback receives (ok,
        // data, msg) and only data is used.
        String[] token = {null};
        ServerApi.post("/api/app/auth/device", new JSONObject().put("device", Account.get().device()), null,
                (ok, data, msg) -> token[0] = data.optString("token"));
        // The poll result is not checked, so a sign-in that never answers leaves token[0] null for
        // saveSession.
        Host.until(() -> token[0] != null, 5000);
        Account.get().saveSession(token[0], "");
    }

    @Test public void backendAnswersASignedInUser() throws Exception {
        signIn();
        Dialog d = open();
        say(d, "今天有点无聊");
        assertTrue(Host.until(() -> done(d), 8000));
        assertEquals("收到「今天有点无聊」。我是对话替身，没有真的模型，先陪你说说话。", last(d));
        // The request log confirms that the reply came from the backend's chat path rather than a
        // local answer.
        assertTrue(StandIn.start().seen.contains("POST https://app.example/api/app/chat"));
    }

    @Test public void aFailureFallsBackToTheLocalReplyWithAToast() throws Exception {
        Dialog d = open();   // signed in with a token the backend never issued
        say(d, "今天有点烦");
        assertTrue(Host.until(() -> done(d), 8000));
        assertEquals(ChatClient.localReply("今天有点烦"), last(d));
        // The backend rejects the unissued token "t", and the toast reports it while the bubble
        // falls back to ChatClient.localReply.
        assertEquals("模型暂时没连上：登录已失效，请重新进入闪猫有声", ShadowToast.getTextOfLatestToast());
    }

    @Test public void customEndpointStreamsIntoTheBubble() throws Exception {
        Library.get().chatKey = KEY;
        Dialog d = open();
        // With a key set, the state line names the custom mode and its model; the settle lets the
        // dialog finish opening before sending.
        assertEquals("自定义 · gpt-4o-mini", ((TextView) d.findViewById(R.id.tvState)).getText().toString());
        Host.settle(1000);
        say(d, LONG);
        List<String> seen = new ArrayList<>();
        // Records every newest bubble seen while polling; at least one snapshot that starts with
        // the echo prefix but is shorter than LONG_REPLY proves the reply streamed in pieces.
        assertTrue(Host.until(() -> { seen.add(last(d)); return done(d); }, 8000));
        assertEquals(LONG_REPLY, last(d));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("收到") && s.length() < LONG_REPLY.length()));
    }

    @Test public void stopKeepsWhatArrived() throws Exception {
        Library.get().chatKey = KEY;
        Dialog d = open();
        Host.settle(1000);
        say(d, LONG);
        Host.until(() -> last(d).startsWith("收到"), 8000);
        // Tapping send during streaming stops the reply, so done holds at once without waiting.
        d.findViewById(R.id.btnSend).performClick();
        assertTrue(done(d));
        // Waiting 1.5 s shows that no more text arrives after the stop, and the kept partial text
        // is also what was stored as the last chatLog entry's text at index 1.
        Host.settle(1500);
        String kept = last(d);
        assertTrue(kept, kept.startsWith("收到") && kept.length() < LONG_REPLY.length());
        List<String[]> log = Library.get().chatLog;
        assertEquals(kept, log.get(log.size() - 1)[1]);
    }

    @Test public void theModelGetsTheMessageOnce() throws Exception {
        Library.get().chatKey = KEY;
        // Two earlier turns in the log give four sent messages, with the history at indexes 1 and
        // 2 and the new message at 3, sent once; index 0 is not checked. The log then holds 2 + 2
        // = 4 entries.
        Library.get().chatLog.add(new String[]{"user", "在吗"});
        Library.get().chatLog.add(new String[]{"assistant", "我在呀"});
        Dialog d = open();
        say(d, "讲个故事");
        assertTrue(Host.until(() -> done(d), 8000));
        JSONArray sent = Chat.lastRequest.getJSONArray("messages");
        assertEquals(4, sent.length());
        assertEquals("在吗", sent.getJSONObject(1).getString("content"));
        assertEquals("我在呀", sent.getJSONObject(2).getString("content"));
        assertEquals("讲个故事", sent.getJSONObject(3).getString("content"));
        assertEquals(4, Library.get().chatLog.size());
    }

    @Test public void aCommandInTheReplyRuns() throws Exception {
        Library.get().chatKey = KEY;
        Dialog d = open();
        say(d, "看看待听队列");
        // A reply that carries a command closes the sheet, and the dismissed dialog's bubble is
        // still readable afterwards.
        assertTrue(Host.until(() -> !d.isShowing(), 8000));   // a navigating command closes the sheet
        assertEquals("收到「看看待听队列」，这就帮你办。", last(d));
        assertTrue(shown(1) && shelf(R.id.queueTip).getVisibility() == View.VISIBLE);
    }

    @Test public void repliesAreReadAloud() throws Exception {
        Library.get().chatKey = KEY;
        Dialog d = open();
        // chatVoice starts false in start, so this tap turns reading aloud on, and the final
        // bubble must match the last spoken text.
        d.findViewById(R.id.btnVoice).performClick();
        assertEquals("灵宝会念出回复", ShadowToast.getTextOfLatestToast());
        say(d, "讲个故事");
        assertTrue(Host.until(() -> done(d), 8000));
        assertEquals(last(d), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test public void clearForgetsTheHistory() throws Exception {
        Library.get().chatLog.add(new String[]{"user", "在吗"});
        Library.get().chatLog.add(new String[]{"assistant", "我在呀"});
        Dialog d = open();
        assertEquals("我在呀", last(d));
        d.findViewById(R.id.btnClear).performClick();
        // dPositive confirms the clear in the newest dialog; afterwards one row remains in the
        // chat list.
        ShadowDialog.getLatestDialog().findViewById(R.id.dPositive).performClick();
        assertTrue(Library.get().chatLog.isEmpty());
        assertEquals(1, ((LinearLayout) d.findViewById(R.id.chatList)).getChildCount());
    }
}
