/*
 * Maps a free-text phrase or a structured JSON command to an app action plus a chatty Reply, or
 * returns null when nothing matches. run tries navigation and theme keywords first, and only when
 * the activity is a MainActivity; it then falls through to playback. execute dispatches on the
 * JSON "action" field and sends unknown actions to the same playback matcher, so an action name
 * such as "next" or "pause" works as a keyword. Matching is by substring and the first match wins,
 * so the order of the checks decides which command a phrase triggers. Player and library state
 * come from the PlayerManager and Library singletons, and either may be null.
 */
package com.selvovel.app.data;

import android.app.Activity;
import android.text.TextUtils;

import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.ui.MainActivity;
import com.selvovel.app.util.Theme;

import org.json.JSONObject;

/**
 * Scripted pet commands.
 * Returns a natural-language Reply (text + optional navigate) for a command, or null if it isn't one.
 */
public final class PetCommands {
    private PetCommands() {}

    /**
     * Immutable result of a command: say is used when only state changed, nav when a tab or page
     * was opened.
     */
    public static final class Reply {
        public final String text;
        /** true → the command switched a tab or opened a page. */
        public final boolean navigate;
        private Reply(String text, boolean navigate) { this.text = text; this.navigate = navigate; }
        static Reply say(String t) { return new Reply(t, false); }
        static Reply nav(String t) { return new Reply(t, true); }
    }

    /**
     * Returns null for null or empty text. If the activity is not a MainActivity, the whole
     * navigation block is skipped and only playback keywords are tried.
     */
    public static Reply run(Activity act, String text) {
        if (TextUtils.isEmpty(text)) return null;
        String t = text.trim();
        MainActivity main = act instanceof MainActivity ? (MainActivity) act : null;

        // ---- 导航 ----
        if (main != null) {
            // Settings is checked first, so any phrase containing the settings keyword opens
            // settings even if it also names another command.
            if (t.contains("设置")) { main.openSettings();
                return Reply.nav("设置页开好了，播放、配色、宠物都在这里调。"); }
            if (t.contains("浅色") || t.contains("白天模式")) { main.setLightMode(true);
                return Reply.say("换成浅色了，眼睛会舒服一点。"); }
            if (t.contains("深色") || t.contains("暗色")) { main.setLightMode(false);
                return Reply.say("切回深色了，夜里听书不刺眼。"); }
            // Palette matching runs before search, so a phrase that names a colour never reaches
            // the search branch.
            int pal = paletteOf(t);
            if (pal >= 0) { main.setPalette(pal);
                return Reply.say("配色换成「" + Theme.name(pal) + "」了。"); }
            // Search is checked before the shelf keywords, so "找书架" matches "找书" and opens search;
            // searchQuery then gives the query "书架".
            if (isSearchIntent(t)) {
                String q = searchQuery(t);
                main.openSearch(q);
                return Reply.nav(TextUtils.isEmpty(q) ? "搜索页打开了，输入书名或作者就行。"
                        : "帮你搜「" + q + "」，看看有没有想听的。");
            }
            // Favourites are checked before the profile branch because "我的收藏" also contains "我的",
            // which would otherwise open the profile tab.
            if (t.contains("收藏夹") || t.contains("我的收藏") || t.contains("打开收藏")) {
                main.openShelfTab(1);
                return Reply.nav("这是你收藏的书，慢慢挑。"); }
            if (t.contains("书架")) { main.openShelfTab(0);
                return Reply.nav("书架打开了，在听的书都在这儿。"); }
            if (t.contains("发现") || t.contains("逛一逛")) { main.switchTab(2);
                return Reply.nav("带你去发现页逛逛。"); }
            if (t.contains("首页") || t.contains("回主页") || t.contains("今日声场")) { main.switchTab(0);
                return Reply.nav("回到首页了。"); }
            // "我的" is broad: any phrase not matched above that contains it opens the profile tab.
            if (t.contains("我的") || t.contains("个人中心") || t.contains("账号")) { main.switchTab(3);
                return Reply.nav("这是你的主页。"); }
        }

        // ---- 播放控制：没在播放 / 没书时不假装执行 ----
        return playback(t);
    }

    /** Execute a structured command ({action, ...}). */
    public static Reply execute(Activity act, JSONObject cmd) {
        // A missing action makes optString return "", so this returns null just as it does for a
        // null command.
        if (cmd == null) return null;
        String a = cmd.optString("action").trim().toLowerCase();
        if (TextUtils.isEmpty(a)) return null;
        MainActivity main = act instanceof MainActivity ? (MainActivity) act : null;
        switch (a) {
            case "search":
                // Navigation and theme actions need a MainActivity and return null otherwise;
                // volume and playback actions do not.
                if (main == null) return null;
                {   String q = cmd.optString("query").trim();
                    main.openSearch(q);
                    return Reply.nav(TextUtils.isEmpty(q) ? "搜索页打开了，输入书名就行。"
                            : "帮你搜「" + q + "」，看看有没有想听的。"); }
            case "settings":
                if (main == null) return null;
                main.openSettings();
                return Reply.nav("设置页开好了。");
            case "tab":
                if (main == null) return null;
                // Any unrecognised or empty tab value falls to the default branch and goes home.
                // "queue" opens the third shelf sub-tab instead of a main tab.
                String tab = cmd.optString("tab").trim().toLowerCase();
                switch (tab) {
                    case "shelf": case "书架":    main.openShelfTab(0);    return Reply.nav("书架打开了。");
                    case "fav": case "收藏":      main.openShelfTab(1);    return Reply.nav("这是你收藏的书。");
                    case "queue": case "队列":    main.openShelfTab(2);    return Reply.nav("播放队列在这儿。");
                    case "discover": case "发现": main.switchTab(2);       return Reply.nav("带你去发现页。");
                    case "profile": case "我的":  main.switchTab(3);       return Reply.nav("这是你的主页。");
                    default:                      main.switchTab(0);       return Reply.nav("回到首页了。");
                }
            case "palette":
                if (main == null) return null;
                // A numeric index takes precedence. The default of -1 means a missing index falls
                // back to the name, which paletteOf also accepts as a phrase that cycles to the
                // next palette.
                int p = cmd.optInt("index", -1);
                if (p < 0) p = paletteOf(cmd.optString("name"));
                if (p < 0) return null;
                main.setPalette(p);
                return Reply.say("配色换成「" + Theme.name(p) + "」了。");
            case "light":
                if (main == null) return null;
                // A missing "on" field defaults to true, so {"action":"light"} switches to light
                // mode.
                boolean on = cmd.optBoolean("on", true);
                main.setLightMode(on);
                return Reply.say(on ? "换成浅色了。" : "切回深色了。");
            // With "value" the volume is set absolutely, otherwise it is the current volume plus
            // delta (0.15 by default), clamped to 0.05–1. For example, 0.95 + 0.15 = 1.1 gives
            // 1.0. The reply depends only on the sign of delta.
            case "volume": {
                PlayerManager pm = PlayerManager.get();
                if (pm == null) return Reply.say("现在没有在播的声音。");
                float delta = (float) cmd.optDouble("delta", 0.15);
                float v = cmd.has("value") ? (float) cmd.optDouble("value", 0.6) : pm.volume() + delta;
                pm.setVolume(Math.max(0.05f, Math.min(1f, v)));
                return Reply.say(delta < 0 ? "音量压低了一点。" : "音量抬了一点。");
            }
            default: {
                // Unknown actions are matched as playback text, e.g. "next", "pause" or
                // "volume_down"; a null result means no command at all.
                return playback(a);
            }
        }
    }

    /**
     * Keyword groups are tested in a fixed order, so "暂停播放" pauses, because pause is checked
     * before the "播放" play group. b is null when there is no player or no current book, and null
     * is returned only when no group matches.
     */
    private static Reply playback(String t) {
        PlayerManager pm = PlayerManager.get();
        Library lib = Library.get();
        Book b = pm == null ? null : pm.book();
        if (has(t, "下一集", "换一集", "下一章", "下集", "next")) {
            if (b == null) return Reply.say("还没开始播呢，先去首页挑一本吧。");
            if (!pm.hasNext()) return Reply.say("这本已经是最后一集了。");
            pm.next();
            return Reply.say("好，跳到你手里的下一集了。");
        }
        if (has(t, "上一集", "上一章", "回上一集", "prev")) {
            if (b == null) return Reply.say("现在还没有在播的书。");
            pm.prev();
            return Reply.say("回到上一集了。");
        }
        if (has(t, "暂停", "停一下", "先别放", "别放了", "pause")) {
            // Pauses only while playing; with no book, or when already paused, it just says so.
            if (b != null && pm.isPlaying()) { pm.pause(); return Reply.say("好，先停下来歇一会儿。"); }
            return Reply.say("现在本来就是停着的。");
        }
        if (has(t, "继续播", "接着听", "继续听", "播放", "play")) {
            if (b == null) return Reply.say("还没有选书，去首页挑一本，我陪你听。");
            // toggle is called only when not playing, so repeating "play" never pauses playback.
            if (!pm.isPlaying()) pm.toggle();
            return Reply.say("接着放了，声音交给我。");
        }
        if (has(t, "收藏", "喜欢这本", "存起来", "fav")) {
            if (b == null || lib == null) return Reply.say("先播一本，我才能帮你收藏。");
            // toggleFav returns the new state, which chooses between the added and removed
            // replies.
            boolean now = lib.toggleFav(b.id);
            return Reply.say(now ? "已放进收藏，下次在书架里就能找到。" : "已经从收藏里拿掉了。");
        }
        if (has(t, "听到哪", "进度", "到哪了", "听到第几")) {
            // With no current book, the reply names the library's continueBook instead of a
            // chapter.
            Library.Prog pg = b == null || lib == null ? null : lib.progress(b.id);
            if (b == null) {
                Book cont = lib == null ? null : lib.continueBook();
                return cont == null ? Reply.say("你还没有收听记录，挑一本我陪你从第一集开始。")
                        : Reply.say("上次在听《" + cont.title + "》，点「继续」就能接上。");
            }
            // pg.ch is zero-based, so a stored chapter of 4 is reported as episode 5.
            int n = pg == null ? 0 : pg.ch + 1;
            return Reply.say("你在《" + b.title + "》第 " + n + " 集，"
                    + ((pm != null && pm.isPlaying()) ? "正播着。" : "暂时停着。"));
        }
        if (has(t, "大点声", "声音大", "调大", "volume_up")) {
            if (pm == null) return Reply.say("现在没有在播的声音。");
            // Steps are 0.15 in both directions, capped at 1 and floored at 0.05; for example 0.1
            // − 0.15 is held at 0.05.
            pm.setVolume(Math.min(1f, pm.volume() + 0.15f)); return Reply.say("音量抬了一点。");
        }
        if (has(t, "小点声", "声音小", "调小", "volume_down")) {
            if (pm == null) return Reply.say("现在没有在播的声音。");
            pm.setVolume(Math.max(0.05f, pm.volume() - 0.15f)); return Reply.say("音量压低了一点。");
        }
        return null;   // 不是播放指令
    }

    private static boolean isSearchIntent(String t) {
        // Any phrase starting with "搜" counts, as does any phrase containing the search or
        // find-book keywords.
        return t.contains("搜索") || t.contains("搜书") || t.startsWith("搜") || t.contains("帮我搜") || t.contains("找一本") || t.contains("找书");
    }

    /** Pull the book name out of phrases like "搜一下XX" / "搜 XX" / "帮我搜XX". */
    private static String searchQuery(String t) {
        // Takes the text after the first "搜", or failing that the first "找", without the rest of
        // a keyword ("搜索", "搜书", "找书"). Trace for
        // "帮我搜一下《三体》吧": "一下《三体》吧" → "《三体》吧" after dropping "一下" → "三体》吧" after dropping "《" → "三体"
        // after trailing "》吧" are removed.
        int i = t.indexOf("搜");
        if (i < 0) i = t.indexOf("找");
        if (i < 0) return "";
        String q = t.substring(i + 1)
                .replaceFirst("^(索|书|一下|一搜|一本书|一本|本书|个|本|\\s)+", "")
                .replaceFirst("^[《\\s]+", "")
                .replaceFirst("(》|吧|呢|啊|呀|谢谢|好吗|可以吗|[\\s，。！？,.!?])+$", "");
        return q.trim();
    }

    private static int paletteOf(String t) {
        if (TextUtils.isEmpty(t)) return -1;
        // Lowercasing makes the English names case-insensitive. Named colours map to fixed indices
        // 0–4, while generic phrases cycle: with count 5 and current 4, the result is 0.
        String s = t.toLowerCase();
        if (s.contains("青柠") || s.contains("绿色") || s.contains("lime")) return 0;
        if (s.contains("海蓝") || s.contains("蓝色") || s.contains("ocean")) return 1;
        if (s.contains("樱雾") || s.contains("樱花") || s.contains("粉色") || s.contains("sakura")) return 2;
        if (s.contains("暮紫") || s.contains("紫色") || s.contains("violet")) return 3;
        if (s.contains("暖橙") || s.contains("橙色") || s.contains("amber")) return 4;
        if (s.contains("换配色") || s.contains("配色主题")) return (Theme.current() + 1) % Theme.count();
        return -1;
    }

    private static boolean has(String t, String... kws) {
        // True if any keyword is a substring of t; an empty keyword list gives false.
        for (String k : kws) if (t.contains(k)) return true;
        return false;
    }
}
