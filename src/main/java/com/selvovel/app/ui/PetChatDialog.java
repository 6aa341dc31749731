/*
 * Shows a full-window chat sheet over the current activity, rendering the tail of the shared chat
 * log held by Library and sending new input either to PetCommands for an instant local answer or
 * to ChatClient for a streamed reply. A streamed reply fills one placeholder bubble through
 * onDelta, and then ok or fail funnels into finishReply, which strips embedded <cmd> JSON, runs
 * those commands, logs the visible text and may read it aloud. The sending flag lets the send
 * button double as a stop button, and stoppedByUser tells the fail path that the cancel came from
 * the user. Text-to-speech is set up asynchronously and released in dismiss.
 */
package com.selvovel.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.ChatClient;
import com.selvovel.app.data.Library;
import com.selvovel.app.data.PetCommands;
import com.selvovel.app.databinding.PetChatDialogBinding;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.util.Img;
import com.selvovel.app.util.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * In-page chat with Lingbao (pet AI). Shown as a full-window sheet over whatever
 * page you're on — an actual Dialog, so chatting here never leaves the current page.
 */
public class PetChatDialog extends Dialog {

    /**
     * Each quick prompt becomes a chip in buildQuick; tapping one puts its text in the input and
     * sends it, so it passes through the same local-command check as typed text.
     */
    private static final String[] QUICK = {"推荐一本", "帮我搜本书", "打开设置",
            "我听到哪了", "有点困了", "今天有点烦"};
    /**
     * Non-greedy with DOTALL so each <cmd>…</cmd> pair matches separately even when its JSON spans
     * lines: "a<cmd>{x}</cmd>b<cmd>{y}</cmd>" yields two groups, not one.
     */
    private static final Pattern CMD = Pattern.compile("<cmd>(.*?)</cmd>", Pattern.DOTALL);

    // Voice styles: pitch and speech rate per entry, indexed like VOICE_NAMES.
    public static final String[] VOICE_NAMES = {"温柔", "元气", "低沉", "清亮", "童声"};
    /**
     * applyVoice clamps the stored style into 0..VOICE_NAMES.length-1 before indexing, so these
     * arrays must keep the same length as VOICE_NAMES; index 0 is used when no Library exists.
     */
    private static final float[] VOICE_PITCH = {1.00f, 1.08f, 0.90f, 1.03f, 1.18f};
    private static final float[] VOICE_RATE  = {0.92f, 1.00f, 0.88f, 0.96f, 0.98f};

    /**
     * Hosting activity, used as the context for views, toasts and commands, and for starting the
     * player.
     */
    private final Activity act;
    private final PetChatDialogBinding b;

    private boolean warned;        // upstream-failure warning, once per sheet
    private TextView streamBubble; // the bubble currently being streamed into
    /**
     * sending is true from the start of a stream in onSend until finishReply or a stop tap;
     * stoppedByUser is set only by a stop tap and is consumed and cleared in the fail callback.
     */
    private boolean sending, stoppedByUser;

    /**
     * Created in initTts and set to null in dismiss, so every use checks for null.
     */
    private TextToSpeech tts;
    /**
     * Starts true, so the voice toggle works before the engine's init callback has reported
     * anything.
     */
    private boolean ttsOk = true;  // false when the device has no usable Chinese TTS engine

    public PetChatDialog(Activity a) {
        super(a, Theme.dialogStyle());
        act = a;
        b = PetChatDialogBinding.inflate(LayoutInflater.from(a));
        setContentView(b.getRoot());

        // A full-size transparent window anchored at the bottom lets the layout draw its own scrim
        // and sheet; adjust-resize shrinks the window when the keyboard opens so the input stays
        // visible.
        Window w = getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.setGravity(Gravity.BOTTOM);
        }

        // Scrim tap, close button and back (onBackPressed) all go through dismiss, which also
        // cancels streaming and shuts down TTS.
        b.scrim.setOnClickListener(v -> dismiss());
        b.btnClose.setOnClickListener(v -> dismiss());
        b.btnClear.setOnClickListener(v -> confirmClear());
        b.btnVoice.setOnClickListener(v -> toggleVoice());
        b.btnSend.setOnClickListener(v -> onSend());
        // the keyboard action sends; a hardware Enter key event is left to default handling
        b.input.setOnEditorActionListener((v, actionId, e) -> {
            if (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER) return false;
            onSend();
            return true;
        });
        // keep the log pinned to the latest line when it grows (replies, typing)
        b.chatScroll.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
            // Scrolls only when the content is taller than the viewport, so a short log stays
            // top-aligned.
            if (b.chatList.getHeight() > b.chatScroll.getHeight()) scrollBottom();
        });

        // TTS is started last; its setup finishes later in the listener inside initTts, and speak
        // checks ttsOk and tts before using it.
        b.tvState.setText(stateLabel());
        paintVoice();
        buildQuick();
        renderHistory();
        bindNowPlaying();
        initTts();
    }

    // ─── header state ───────────────────────────────────────────────────────

    private String stateLabel() {
        // Header label: no Library gives local mode; a ready custom model shows its name cut to 20
        // chars (a 25-char name becomes its first 20 plus "…"), or 在线 when the name is empty;
        // otherwise a logged-in account; otherwise local mode with a setup hint.
        Library lib = Library.get();
        if (lib == null) return "本地陪伴";
        if (lib.chatReady()) {
            String m = TextUtils.isEmpty(lib.chatModel) ? "在线" : lib.chatModel;
            if (m.length() > 20) m = m.substring(0, 20) + "…";
            return "自定义 · " + m;
        }
        if (Account.get() != null && Account.get().loggedIn) return "闪猫 AI · 在线";
        return "本地陪伴 · 去「我的」接入模型";
    }

    private void paintVoice() {
        Library lib = Library.get();
        // Voice counts as on only when a Library exists and chatVoice is set; off dims the icon to
        // 55% and tints it text_dim.
        boolean on = lib != null && lib.chatVoice;
        b.btnVoice.setAlpha(on ? 1f : 0.55f);
        b.btnVoice.setColorFilter(on ? Theme.color(act, R.attr.sonoraAccent) : act.getColor(R.color.text_dim));
    }

    private void toggleVoice() {
        Library lib = Library.get();
        if (lib == null) return;
        // Without a usable engine the preference cannot be flipped either way; speak still skips
        // reading because ttsOk is false.
        if (!ttsOk) {
            Toast.makeText(act, "当前设备没有可用的中文语音引擎", Toast.LENGTH_SHORT).show();
            return;
        }
        lib.chatVoice = !lib.chatVoice;
        // The toggle is persisted at once, and turning it off also stops any utterance in
        // progress.
        lib.flush();
        paintVoice();
        if (!lib.chatVoice && tts != null) tts.stop();
        Toast.makeText(act, lib.chatVoice ? "灵宝会念出回复" : "已关闭朗读", Toast.LENGTH_SHORT).show();
    }

    private void buildQuick() {
        for (String q : QUICK) {
            TextView chip = new TextView(act);
            chip.setText(q);
            chip.setTextSize(11f);
            chip.setTextColor(act.getColor(R.color.text_dim));
            chip.setBackgroundResource(R.drawable.chip);
            // dp() scales by screen density, so at density 3 the 12dp horizontal padding is 36px.
            int px = dp(12);
            chip.setPadding(px, dp(7), px, dp(7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(7));
            chip.setLayoutParams(lp);
            chip.setOnClickListener(v -> {
                b.input.setText(q);
                onSend();
            });
            b.quickRow.addView(chip);
        }
    }

    private void bindNowPlaying() {
        PlayerManager pm = PlayerManager.get();
        // The card appears only when the player holds a book; index() is zero-based, so index 0
        // shows "第 1 集". The text is set once here and is not refreshed while the sheet stays
        // open.
        if (pm != null && pm.book() != null) {
            Book book = pm.book();
            b.nowPlaying.setVisibility(View.VISIBLE);
            Img.load(b.npCover, book.cover);
            b.npTitle.setText(book.title);
            b.npMeta.setText("第 " + (pm.index() + 1) + " 集 · " + (pm.isPlaying() ? "正在播放" : "已暂停"));
            // Closes the sheet before opening PlayerActivity.
            b.nowPlaying.setOnClickListener(v -> {
                dismiss();
                act.startActivity(new Intent(act, PlayerActivity.class));
            });
        } else {
            b.nowPlaying.setVisibility(View.GONE);
        }
    }

    // ─── transcript ─────────────────────────────────────────────────────────

    private void renderHistory() {
        // Rebuilds from scratch, which is why confirmClear can reuse it after a reset.
        b.chatList.removeAllViews();
        Library lib = Library.get();
        if (lib == null) return;
        List<String[]> log;
        // Copies under the same lock pushLog uses, so the list is not modified while it is being
        // iterated.
        synchronized (lib.chatLog) { log = new ArrayList<>(lib.chatLog); }
        // An empty log shows a context greeting that is not itself written to the log.
        if (log.isEmpty()) {
            addBubble(greeting(), false);
            return;
        }
        // With 24 stored entries (pushLog's cap), i runs 12..23; each entry is {role, content},
        // and any role other than "user" renders as a pet bubble.
        int from = Math.max(0, log.size() - 12); // only the tail of the log is shown
        for (int i = from; i < log.size(); i++) {
            String[] m = log.get(i);
            addBubble(m[1], "user".equals(m[0]));
        }
    }

    private String greeting() {
        // The greeting prefers the book currently loaded in the player, then
        // Library.continueBook(), then a generic intro.
        PlayerManager pm = PlayerManager.get();
        if (pm != null && pm.book() != null) {
            return "我在呢。刚刚在听《" + pm.book().title + "》，想聊点什么？";
        }
        Library lib = Library.get();
        Book cont = lib == null ? null : lib.continueBook();
        if (cont != null) {
            return "我在。上次在听《" + cont.title + "》，要接着听，还是先聊会儿？";
        }
        return "我是灵宝。去挑一本喜欢的书吧，我们可以边听边聊。";
    }

    /** Adds a chat-style bubble and returns it (so streaming can update it in place). */
    private TextView addBubble(String text, boolean mine) {
        // Own messages align to the end with a 40dp left margin, pet messages to the start with a
        // 40dp right margin; width is capped at 272dp.
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextSize(12.5f);
        tv.setMaxWidth(dp(272));
        int pad = dp(12);
        tv.setPadding(pad, dp(9), pad, dp(9));
        if (mine) {
            tv.setBackgroundResource(R.drawable.chip_mint);
            tv.setTextColor(act.getColor(R.color.ink));
        } else {
            tv.setBackgroundResource(R.drawable.card_float);
            tv.setTextColor(act.getColor(R.color.text));
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        lp.gravity = mine ? Gravity.END : Gravity.START;
        if (mine) lp.leftMargin = dp(40); else lp.rightMargin = dp(40);
        b.chatList.addView(tv, lp);
        scrollBottom();
        return tv;
    }

    private void scrollBottom() {
        // Posted so the scroll runs after the new child has been laid out; scrolling at once would
        // stop short of the bubble just added.
        b.chatScroll.post(() -> b.chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    // ─── send ───────────────────────────────────────────────────────────────

    private void onSend() {
        if (sending) { // tapped again while streaming → stop it; keep what's a reply so far
            stoppedByUser = true;
            // A cancellation that reaches the fail callback finds stoppedByUser set and keeps the
            // partial text without a toast; sending is cleared here so the next tap starts a fresh
            // send.
            ChatClient.cancel();
            b.btnSend.setText("发送");
            sending = false;
            return;
        }
        // Null-safe read; whitespace-only input is ignored and leaves the field unchanged.
        String text = b.input.getText() == null ? "" : b.input.getText().toString().trim();
        if (text.isEmpty()) return;
        b.input.setText("");

        // Local commands first; they are answered without the model.
        PetCommands.Reply instant = PetCommands.run(act, text);
        // A non-null Reply means the text was handled locally: both sides are logged and shown
        // without a model call, and a navigating reply closes the sheet after 600 ms so it stays
        // briefly visible.
        if (instant != null) {
            addBubble(text, true);
            pushLog("user", text);
            pushLog("assistant", instant.text);
            addBubble(instant.text, false);
            speak(instant.text);
            if (instant.navigate) getWindow().getDecorView().postDelayed(this::dismiss, 600L);
            return;
        }

        addBubble(text, true);
        // Placeholder dimmed to 60% until the first delta; streamBubble keeps the reference so
        // deltas and finishReply update this same view.
        streamBubble = addBubble("正在想…", false);
        streamBubble.setAlpha(0.6f);
        sending = true;
        b.btnSend.setText("停止");

        final String asked = text;
        ChatClient.stream(text, new ChatClient.StreamCb() {
            @Override public void onDelta(String partial) {
                // Deltas arriving after finishReply has cleared streamBubble are ignored. Each
                // delta replaces the whole bubble text, and stripCmd hides finished and
                // half-received command tags so raw JSON never appears in the bubble.
                if (streamBubble == null) return;
                streamBubble.setText(stripCmd(partial));
                streamBubble.setAlpha(1f);
                scrollBottom();
            }

            @Override public void ok(String full) {
                finishReply(full, asked);
            }

            @Override public void fail(String msg, String partial) {
                if (stoppedByUser) { // user tapped stop — keep what arrived, no error toast
                    finishReply(partial, asked);
                    stoppedByUser = false;
                    return;
                }
                Library lib = Library.get();
                // Warns once per sheet, and only when a remote model was expected (custom model
                // ready or logged in); in plain local mode a failure is silent. The detail,
                // including its leading "：", is cut to 56 chars plus "…".
                if (!warned && ((lib != null && lib.chatReady()) || (Account.get() != null && Account.get().loggedIn))) {
                    warned = true;
                    String detail = TextUtils.isEmpty(msg) ? "" : "：" + msg;
                    if (detail.length() > 56) detail = detail.substring(0, 56) + "…";
                    Toast.makeText(act, "模型暂时没连上" + detail, Toast.LENGTH_LONG).show();
                }
                // Fallback order: keep any partial text, else use ChatClient.localReply(asked), so
                // a reply is always shown.
                if (!TextUtils.isEmpty(partial)) finishReply(partial, asked);
                else finishReply(ChatClient.localReply(asked), asked);
            }
        });
        // Logged only after stream() has copied the log, which adds this text itself.
        pushLog("user", text);
    }

    private void finishReply(String text, String asked) {
        // sending is cleared first; if the dialog is no longer showing, nothing else runs, so
        // nothing is logged, spoken or executed.
        sending = false;
        if (!isShowing()) return;
        b.btnSend.setText("发送");
        // Visible text has the command tags removed, while the commands run from the raw text; a
        // reply made only of "<cmd>{...}</cmd>" leaves visible empty, so the last command's own
        // reply text is shown instead.
        String visible = stripCmd(text);
        PetCommands.Reply cmd = applyCmds(text);
        if (TextUtils.isEmpty(visible) && cmd != null) visible = cmd.text;
        if (streamBubble != null) {
            // An empty final reply removes the placeholder instead of leaving 正在想… behind, and
            // nothing is logged.
            if (TextUtils.isEmpty(visible)) {
                b.chatList.removeView(streamBubble);
            } else {
                streamBubble.setText(visible);
                streamBubble.setAlpha(1f);
                pushLog("assistant", visible);
                speak(visible);
            }
            streamBubble = null;
        }
        scrollBottom();
        // Navigation commands close the sheet after 700 ms.
        if (cmd != null && cmd.navigate) getWindow().getDecorView().postDelayed(this::dismiss, 700L);
    }

    private PetCommands.Reply applyCmds(String raw) {
        // Runs every <cmd> block in order; malformed JSON or a command that throws is skipped
        // without stopping the rest, and the last non-null Reply wins.
        if (TextUtils.isEmpty(raw)) return null;
        PetCommands.Reply last = null;
        Matcher m = CMD.matcher(raw);
        while (m.find()) {
            String json = m.group(1) == null ? "" : m.group(1).trim();
            try {
                PetCommands.Reply r = PetCommands.execute(act, new JSONObject(json));
                if (r != null) last = r;
            } catch (Exception ignore) {}
        }
        return last;
    }

    private String stripCmd(String raw) {
        if (raw == null) return "";
        // Removes closed blocks, then cuts at any still-open "<cmd>": "hi<cmd>{\"a\":" becomes
        // "hi".
        String s = CMD.matcher(raw).replaceAll("");
        int i = s.indexOf("<cmd>");
        if (i >= 0) s = s.substring(0, i);
        return s.trim();
    }

    private void pushLog(String role, String content) {
        Library lib = Library.get();
        // Empty content is never logged; the log keeps the newest 24 entries by dropping from the
        // front, under the lock renderHistory also uses, and it is persisted after the lock is
        // released.
        if (lib == null || TextUtils.isEmpty(content)) return;
        synchronized (lib.chatLog) {
            lib.chatLog.add(new String[]{role, content});
            while (lib.chatLog.size() > 24) lib.chatLog.remove(0);
        }
        lib.flush();
    }

    private void confirmClear() {
        // On confirm, ChatClient.reset() runs first and the list is then rebuilt from whatever the
        // log holds afterwards.
        SonoraDialog.show(act, "SHANMAO · 灵宝", "清空对话",
                "灵宝会忘记之前的聊天，但会继续陪你听书。", "清空", () -> {
                    ChatClient.reset();
                    renderHistory();
                }, "取消", true);
    }

    // ─── voice ──────────────────────────────────────────────────────────────

    private void initTts() {
        tts = new TextToSpeech(act, status -> {
            // The listener can run after dismiss has nulled tts, hence the null check; missing
            // data or an unsupported language marks TTS unusable, which blocks the voice toggle
            // and speaking.
            if (status != TextToSpeech.SUCCESS || tts == null) { ttsOk = false; return; }
            int r = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
            ttsOk = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
            pickNaturalVoice();
            applyVoice();
        });
    }

    /** Picks the best-scoring Chinese voice the engine offers. */
    private void pickNaturalVoice() {
        // Only voices whose locale language is "zh" are considered; the highest score wins, ties
        // keep the earlier one, and any engine exception leaves the default voice.
        if (tts == null) return;
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null || voices.isEmpty()) return;
            Voice best = null;
            for (Voice v : voices) {
                Locale lc = v.getLocale();
                if (lc == null || !"zh".equals(lc.getLanguage())) continue;
                if (best == null || scoreVoice(v) > scoreVoice(best)) best = v;
            }
            if (best != null) tts.setVoice(best);
        } catch (Exception ignore) {}
    }

    private int scoreVoice(Voice v) {
        // The score starts from the engine's quality value; a network voice whose name contains
        // "neural" and "female" scores quality + 6 + 2 − 1.
        int score = v.getQuality();
        String n = v.getName() == null ? "" : v.getName().toLowerCase(Locale.ROOT);
        if (n.contains("natural") || n.contains("neural")) score += 6;
        if (n.contains("female")) score += 2;
        if (v.isNetworkConnectionRequired()) score -= 1; // prefer offline voices
        return score;
    }

    private void applyVoice() {
        if (tts == null) return;
        Library lib = Library.get();
        // Applied again before each utterance, so a changed chatVoiceStyle takes effect without
        // reinitializing; out-of-range styles clamp, 7 to 4 and −1 to 0.
        int s = lib == null ? 0 : lib.chatVoiceStyle;
        s = Math.max(0, Math.min(VOICE_NAMES.length - 1, s));
        tts.setPitch(VOICE_PITCH[s]);
        tts.setSpeechRate(VOICE_RATE[s]);
    }

    private void speak(String text) {
        Library lib = Library.get();
        if (lib == null || !lib.chatVoice || !ttsOk || tts == null || TextUtils.isEmpty(text)) return;
        applyVoice();
        // QUEUE_FLUSH drops anything still being spoken, so a new reply interrupts the previous
        // one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "xiaoyu");
    }

    // ─── lifecycle ──────────────────────────────────────────────────────────

    private int dp(float v) {
        return Math.round(v * act.getResources().getDisplayMetrics().density);
    }

    @Override public void dismiss() {
        // The stream is cancelled first; any callback that reaches finishReply afterwards stops at
        // its isShowing check. Once tts is null, this instance no longer speaks.
        ChatClient.cancel();
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        super.dismiss();
    }

    @Override public void onBackPressed() {
        dismiss(); // system back closes, like the scrim tap
    }
}
