/*
 * Hosts the main screen, gated on login, with four bottom-navigation tab fragments, a mini player,
 * and a draggable pet overlay with a speech bubble and quick-action bar. Tabs are kept in a fixed
 * array and switched by hide/show rather than replace, and are found again by tag after
 * recreation. Playback changes from PlayerManager feed the pet's animation and an end-of-chapter
 * bubble. Each resume re-syncs the pet and queries the server for maintenance, notices and, once
 * per instance, updates. The battery-whitelist prompt is flagged in onCreate and shown from
 * onResume.
 */
package com.selvovel.app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Book;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.ActivityMainBinding;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.util.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

/** 主页面：底部导航 + 可折叠迷你播放条 + 四个 Fragment 栏目。 */
public class MainActivity extends BaseActivity {

    /**
     * Implemented by tab fragments that want to reload their data; switchTab calls refresh both
     * when the tab is shown and when the already-current tab is tapped again.
     */
    public interface Refreshable { void refresh(); }

    private static final String KEY_TAB = "current_tab";
    private ActivityMainBinding binding;
    /**
     * Slot index is the tab position: 0 home, 1 shelf, 2 discover, 3 profile, as built by
     * createTab. Slots may stay null until switchTab first needs them.
     */
    private final Fragment[] tabs = new Fragment[4];
    private static final String TAG_PREFIX = "tab";
    /**
     * Index into tabs of the visible fragment. It is saved under KEY_TAB and clamped to the array
     * range on restore.
     */
    private int current = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.apply(this);
        // The login check runs before inflation, so when it redirects, binding stays null; that is
        // why most methods below begin with a binding null check.
        if (!Account.get().loggedIn) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        maybeAskBatteryWhitelist();

        // 屏幕 Fragment：恢复重建后按 tag 复用同一实例，避免重复创建叠加
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        // On a fresh start all four fragments are constructed, but only tab 0 is added; the rest
        // are added on first switch, each with tag "tab" plus its index.
        if (savedInstanceState == null) {
            current = 0;
            for (int i = 0; i < tabs.length; i++) tabs[i] = createTab(i);
            fm.beginTransaction()
                    .add(R.id.screenHost, tabs[0], TAG_PREFIX + "0")
                    .commit();
        } else {
            current = savedInstanceState.getInt(KEY_TAB, 0);
            for (int i = 0; i < tabs.length; i++) {
                // After recreation the FragmentManager has already restored the added fragments.
                // Reusing them by tag avoids stacking a second copy; tabs never added come back
                // null and are created lazily later.
                tabs[i] = fm.findFragmentByTag(TAG_PREFIX + i);
            }
            // If the home fragment was not restored, it is recreated and added so the host never
            // starts empty.
            if (tabs[0] == null) {
                tabs[0] = createTab(0);
                fm.beginTransaction().add(R.id.screenHost, tabs[0], TAG_PREFIX + "0").commit();
            }
            if (current < 0 || current >= tabs.length) current = 0;
            // 显示当前选项卡，隐藏其他 Fragment
            Fragment active = tabs[current];
            if (active != null) {
                androidx.fragment.app.FragmentTransaction t = fm.beginTransaction();
                for (Fragment f : tabs) if (f != null) {
                    if (f == active) t.show(f); else t.hide(f);
                }
                // Only the restored current tab stays visible and every other restored tab is
                // hidden, so fragments left shown by a previous state do not overlap.
                t.commitAllowingStateLoss();
            }
        }

        styleTabs(current);
        applyBackground();

        binding.navDock.setListener(this::switchTab);
        binding.miniPlayer.attachFab(binding.miniFab);
        // 折叠/展开后重新定位宠物，避免卡在迷你播放器上
        binding.miniPlayer.setOnCollapsedChanged(this::layoutPet);
        requestNotify();
        // 底部条高度变化后，重新定位宠物，避免被遮挡
        binding.miniPlayer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> layoutPet());

        // petPlayback is registered here and removed in onDestroy. It is the same field instance
        // both times, so removal matches.
        PlayerManager pmPet = PlayerManager.get();
        if (pmPet != null) pmPet.addListener(petPlayback);
        syncPetPlaying();
        binding.pet.setOnClickListener(v -> onPetTap());
        // 拖拽挪动宠物，位置限制在父布局内
        binding.pet.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: raw start point, translation at touch down, and whether the drag
            // threshold was crossed.
            float sx, sy, bx, by; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY();
                        bx = v.getTranslationX(); by = v.getTranslationY();
                        // Returning false on down lets the view's own click and long-click
                        // detection run, so a tap without movement still opens the chat.
                        moved = false; return false;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
                        // Movement under 6 dp still counts as a tap. For example, at density 2.75
                        // the threshold is 17 px. Once it is crossed, the pending long press is
                        // cancelled so a drag does not hide the pet.
                        if (!moved && Math.hypot(dx, dy) > dp(6)) {
                            moved = true; v.cancelLongPress();
                        }
                        if (!moved) return false;
                        View pr = (View) v.getParent();
                        // The bounds keep the view inside its parent. With parent width 1080, left
                        // 900 and right 1000, translationX is clamped to the range from -900 to
                        // 80. The bottom bound keeps an 8 dp gap.
                        float minX = -v.getLeft(),
                              maxX = pr.getWidth() - v.getRight(),
                              minY = -v.getTop(),
                              maxY = pr.getHeight() - v.getBottom() - dp(8);
                        v.setTranslationX(Math.max(minX, Math.min(maxX, bx + dx)));
                        v.setTranslationY(Math.max(minY, Math.min(maxY, by + dy)));
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        // After a drag, the up event is consumed and the pressed state is cleared,
                        // so no click fires.
                        if (moved) { v.setPressed(false); v.cancelLongPress(); return true; }
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled drag is still consumed so that partial movement does not
                        // turn into a click.
                        return moved;
                }
                return false;
            }
        });
        binding.pet.setOnLongClickListener(v -> { hidePet(); return true; });
        binding.actChat.setOnClickListener(v -> { hideBubbleNow(); new PetChatDialog(this).show(); });
        binding.actContinue.setOnClickListener(v -> petContinue());
        binding.actNext.setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null) pm.next();
            hideBubbleNow();
        });
        binding.actFav.setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm != null && pm.book() != null) {
                // toggleFav returns the new favourite state, which picks the toast text.
                boolean on = Library.get().toggleFav(pm.book().id);
                Toast.makeText(this, on ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
            }
            hideBubbleNow();
        });

        updatePet();
    }

    /* ===== 版本更新 ===== */
    private int promptedUpdateCode;
    /** 自动检查：每个版本只提示一次。 */
    private void checkAppUpdate() { checkAppUpdate(false); }
    /** 手动检查：先提示「正在检查」再弹结果或「已是最新版本」。 */
    public void checkUpdateManually() {
        Toast.makeText(this, "正在检查更新…",
                Toast.LENGTH_SHORT).show();
        checkAppUpdate(true);
    }
    private void checkAppUpdate(boolean manual) {
        // The installed version code and name come from the package manager. If that lookup fails,
        // the code stays 0 and the name keeps the built-in default.
        int vc = 0; String vn = "1.0.1";
        try {
            android.content.pm.PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            vc = pi.versionCode; vn = pi.versionName == null ? vn : pi.versionName;
        } catch (Exception ignored) {}
        final int cur = vc; final String curName = vn;
        com.selvovel.app.data.ServerApi.get("/api/app/update?vc=" + cur, null, (ok, data, msg) -> {
            // The callback can arrive after the activity is gone, so it bails out before touching
            // any UI.
            if (isFinishing() || isDestroyed()) return;
            if (!ok || data == null) { // 检查失败：手动模式给出提示
                if (manual) Toast.makeText(this,
                        "检查更新失败，请稍后再试",
                        Toast.LENGTH_SHORT).show(); return; }
            // A maintenance flag in the update response takes priority over any update and shows
            // the maintenance dialog instead.
            if (data.optBoolean("maintenance")) {
                showMaintenance(data.optString("maintenanceMessage", "闪猫有声正在升级，请稍后再来。"));
                return;
            }
            JSONObject lt = data.optBoolean("hasUpdate") ? data.optJSONObject("latest") : null;
            // No update is offered unless the server both reports hasUpdate and sends a latest
            // entry whose versionCode is above the installed one. Only a manual check reports that
            // nothing newer exists.
            if (lt == null || lt.optInt("versionCode", 0) <= cur) { // 已最新
                if (manual) Toast.makeText(this,
                        "当前已是最新版本 v" + curName,
                        Toast.LENGTH_SHORT).show(); return; }
            final int vcode = lt.optInt("versionCode", 0);
            // In automatic mode a version already prompted in this activity instance is skipped.
            // For example, if promptedUpdateCode is 12 and the server offers 12, nothing is shown.
            if (!manual && vcode <= promptedUpdateCode) return; // 自动模式：已提示过
            String linkUrl = lt.optString("url", "").trim();
            // The link is read from url first and falls back to downloadUrl.
            if (linkUrl.isEmpty()) linkUrl = lt.optString("downloadUrl", "").trim();
            final String url = linkUrl;
            final boolean hasLink = url.startsWith("http://") || url.startsWith("https://");
            // A forced update needs an http or https link; otherwise it is shown as optional, so
            // the user is never stuck on a dialog that cannot open anything.
            final boolean force = lt.optBoolean("force") && hasLink; // 地址无效时不强制更新
            final String vname = lt.optString("versionName", "");
            // An entry without versionName is dropped silently and is not recorded as prompted, so
            // a later automatic check can still show it.
            if (vname.isEmpty()) return;
            final String note = lt.optString("changelog", "有新版本可用，建议更新后体验。");
            // The version is recorded before the dialog is posted, so a second callback cannot
            // queue a duplicate prompt.
            promptedUpdateCode = vcode;
            runOnUiThread(() -> {
                // This is checked again on the UI thread because the activity may finish between
                // the network callback and this runnable.
                if (isFinishing() || isDestroyed() || binding == null) return;
                SonoraDialog.show(this, "SHANMAO · 版本更新", "发现新版本 " + vname, note,
                        "去更新",
                        () -> {
                            if (!hasLink) {
                                Toast.makeText(this, "更新地址暂不可用，请稍后再试", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            openUrl(url);
                        }, force ? null : "稍后", !force);
            });
        });
    }
    private void openUrl(String url) {
        // An exception from startActivity (for example, no app handles the link) is turned into a
        // toast instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, "没有可打开链接的应用", Toast.LENGTH_SHORT).show(); }
    }

    /* ===== 远程维护：进入/回前台时拉取，关闭后退出应用 ===== */
    private boolean maintenanceShown;
    private void showMaintenance(String message) {
        // At most one maintenance dialog is shown per activity instance, because both the config
        // check and the update check can trigger it. Confirming calls finishAffinity.
        if (maintenanceShown || isFinishing()) return; maintenanceShown = true;
        SonoraDialog.show(this, "SHANMAO · 系统维护", "闪猫有声维护中", message,
                "知道了", () -> finishAffinity(), null, false);
    }
    private void checkRemoteState() {
        com.selvovel.app.data.ServerApi.get("/api/app/config", null, (ok, data, msg) -> {
            // Network failure or a missing flag leaves the app running; only an explicit true
            // shows maintenance.
            if (ok && data != null && data.optBoolean("maintenance")) {
                showMaintenance(data.optString("maintenanceMessage",
                        "闪猫有声正在升级，请稍后再来。"));
            }
        });
    }

    /* ===== 后台推送的站内公告（未读一次）===== */
    private String noticeShownId = "";
    private void checkNotice() {
        com.selvovel.app.data.ServerApi.get("/api/app/notice", null, (ok, data, msg) -> {
            if (!ok || data == null) return;
            JSONArray arr = data.optJSONArray("notices");
            if (arr == null) return;
            // Seen notices are remembered per id in the preferences as notice_seen_ plus the id,
            // so each notice appears at most once across launches.
            android.content.SharedPreferences sp = getSharedPreferences("sonora_prefs", MODE_PRIVATE);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject n = arr.optJSONObject(i); if (n == null) continue;
                String id = n.optString("id");
                String content = n.optString("content");
                if (id.isEmpty() || content.isEmpty()) continue;
                // Seen or malformed entries are skipped, so the first unseen valid notice in
                // server order is the one shown.
                if (sp.getBoolean("notice_seen_" + id, false)) continue;
                if (id.equals(noticeShownId)) return;
                // The notice is marked seen before the dialog appears, so dismissing or ignoring
                // it still counts as seen. noticeShownId also guards against showing it again in
                // the same instance.
                sp.edit().putBoolean("notice_seen_" + id, true).apply();
                noticeShownId = id;
                String title = n.optString("title", "闪猫有声公告");
                String link = n.optString("link", "").trim();
                String linkText = n.optString("linkText", "查看详情").trim();
                boolean hasLink = link.startsWith("http://") || link.startsWith("https://");
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || binding == null) return;
                    if (hasLink) SonoraDialog.show(this, "SHANMAO · 公告", title, content,
                            linkText.isEmpty() ? "查看详情" : linkText, () -> openUrl(link), "知道了", true);
                    else SonoraDialog.show(this, "SHANMAO · 公告", title, content, "知道了", null, null, true);
                });
                // Only one notice is shown per call; any others wait for a later resume.
                return;
            }
        });
    }

    /* ===== 后台播放：引导用户加入电池白名单（尽量不被系统杀）===== */
    private boolean pendingBatteryPrompt;
    private void maybeAskBatteryWhitelist() {
        android.content.SharedPreferences sp = getSharedPreferences("sonora_prefs", MODE_PRIVATE);
        // The prompt is offered at most once per install. The flag is written whether or not the
        // app is already whitelisted.
        if (sp.getBoolean("battery_prompt_done", false)) return;
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) {
            sp.edit().putBoolean("battery_prompt_done", true).apply(); return; }
        sp.edit().putBoolean("battery_prompt_done", true).apply();
        // The prompt is not shown here but deferred to onResume, after the view is attached.
        pendingBatteryPrompt = true; // 在 onResume 中显示
    }
    private void showBatteryPrompt() {
        if (isFinishing() || isDestroyed()) return;
        SonoraDialog.show(this, "SHANMAO · 后台播放", "允许闪猫有声后台播放",
                "锁屏或切到其他应用时，系统可能为了省电中断播放。\n\n"
                + "请点击「去开启」，在弹出的页面选择允许后台活动 / 不限制电量，让有声书持续播放。",
                "去开启", this::openBatterySettings, "暂不", true);
    }
    private void openBatterySettings() {
        try {
            // The first try is the per-app request screen. If no activity handles it, the code
            // falls back to the general optimization list, and then to a toast.
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try { startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ex) { Toast.makeText(this, "请在系统设置中允许闪猫有声后台运行", Toast.LENGTH_LONG).show(); }
        }
    }

    /* ===== 宠物 ===== */
    private static final long PET_BUBBLE_MS = 6500;
    /**
     * The same Runnable instance is posted and removed on the pet view, so removeCallbacks cancels
     * the pending auto-hide.
     */
    private final Runnable hideBubble = () -> { if (binding != null) { binding.petBubble.setVisibility(View.GONE); binding.petActions.setVisibility(View.GONE); } };
    private boolean petWasPlaying;
    /**
     * This bridges player callbacks into syncPetPlaying.
     */
    private final PlayerManager.Listener petPlayback = this::syncPetPlaying;
    /**
     * Holds the book id plus chapter index for which the end bubble was last shown, to prevent
     * repeats.
     */
    private String lastEndBubbleKey = "";

    /**
     * Converts dp to pixels, rounded to the nearest pixel; at density 2.0, dp(94) returns 188.
     */
    private int dp(float v) { return Math.round(getResources().getDisplayMetrics().density * v); }

    private Fragment createTab(int i) {
        switch (i) {
            case 1: return new ShelfFragment();
            case 2: return new DiscoverFragment();
            case 3: return new ProfileFragment();
            default: return new HomeFragment();
        }
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // current is saved so onCreate can reselect the same tab after recreation.
        outState.putInt(KEY_TAB, current);
    }

    /** 刷新宠物显示/动画/样式。 */
    public void refreshPet() { updatePet(); }

    /** 刷新宠物显示、动画与样式，以及底部导航样式。 */
    private void updatePet() {
        if (binding == null) return;
        Library lib = Library.get();
        // When Library is unavailable, the pet is shown with motion and default styles.
        boolean show = lib == null || lib.pet;
        binding.pet.setVisibility(show ? View.VISIBLE : View.GONE);
        binding.pet.setMotion(lib == null || lib.motion);
        binding.pet.setStyle(lib == null ? 0 : lib.petStyle);
        binding.navDock.setStyle(lib == null ? 0 : lib.navStyle);
        if (!show) hideBubbleNow();
        layoutPet();
    }

    /** 按迷你播放器占用高度设置宠物、气泡与操作条的底部边距。 */
    private void layoutPet() {
        if (binding == null) return;
        // The bubble and action bar sit above the pet by fixed offsets. At density 2.0 with the
        // mini player occupying 120 px, the pet margin is 308, the bubble 440 and the actions 324.
        int base = dp(82 + 12);               // 导航栏上方基础偏移
        int extra = binding.miniPlayer.occupiedHeight(); // 迷你播放器占用高度
        ViewGroup.LayoutParams lp = binding.pet.getLayoutParams();
        if (lp instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) lp).bottomMargin = base + extra;
            binding.pet.setLayoutParams(lp);
        }
        ViewGroup.LayoutParams bl = binding.petBubble.getLayoutParams();
        if (bl instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) bl).bottomMargin = base + extra + dp(66);
            binding.petBubble.setLayoutParams(bl);
        }
        ViewGroup.LayoutParams al = binding.petActions.getLayoutParams();
        if (al instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams) al).bottomMargin = base + extra + dp(8);
            binding.petActions.setLayoutParams(al);
        }
    }

    private void hideBubbleNow() {
        if (binding == null) return;
        // The pending auto-hide is cancelled too, so an old timer cannot hide a bubble shown
        // later.
        binding.pet.removeCallbacks(hideBubble);
        binding.petBubble.setVisibility(View.GONE);
        binding.petActions.setVisibility(View.GONE);
    }

    /** 宠物气泡说一句，约 6.5 秒后隐藏。 */
    public void showPetBubble(String text) {
        // Nothing is shown while the pet is hidden, which also covers the case where the user
        // turned it off.
        if (binding == null || binding.pet.getVisibility() != View.VISIBLE) return;
        binding.petBubble.setText(text);
        binding.petBubble.setVisibility(View.VISIBLE);
        binding.petActions.setVisibility(View.GONE);
        binding.pet.lookUp();
        // Each new message restarts the timer, so it gets the full 6.5 seconds.
        binding.pet.removeCallbacks(hideBubble);
        binding.pet.postDelayed(hideBubble, PET_BUBBLE_MS);
    }

    /** 播放状态变化：同步宠物的播放状态；若刚播完当前章节则说一句提醒。 */
    private void syncPetPlaying() {
        if (binding == null) return;
        PlayerManager pm = PlayerManager.get();
        boolean playing = pm != null && pm.isPlaying();
        binding.pet.setPlaying(playing);
        // The bubble only fires on the transition from playing to not playing, not on every pause
        // callback.
        if (petWasPlaying && !playing && pm != null && pm.book() != null) {
            long dur = pm.duration(), pos = pm.position();
            String key = pm.book().id + "#" + pm.index();
            // A stop within 2 seconds of the end counts as finished. For example, with duration
            // 600000 and position 598500, the threshold is 598000, so the bubble is shown once for
            // that book and chapter.
            if (dur > 0 && pos >= dur - 2000 && !key.equals(lastEndBubbleKey)) {
                lastEndBubbleKey = key;
                showPetBubble("这本听完啦，去书架挑下一本吧");
            }
        }
        petWasPlaying = playing;
    }

    @Override protected void onDestroy() {
        PlayerManager pm = PlayerManager.get();
        if (pm != null) pm.removeListener(petPlayback);
        super.onDestroy();
    }

    /** 继续听：有可续播的书则直接续播，否则回到首页。 */
    private void petContinue() {
        // Without a book to resume, the pet sends the user to the home tab instead.
        Book cont = Library.get().continueBook();
        hideBubbleNow();
        if (cont == null) { switchTab(0); return; }
        PlayHelper.resume(this, cont);
    }

    /* ===== 宠物陪聊 ===== */

    /** 点击宠物打开聊天。 */
    private void onPetTap() {
        if (binding == null) return;
        hideBubbleNow();
        new PetChatDialog(this).show();
    }

    /** 长按收起宠物（可在「我的」里重新开启）。 */
    private void hidePet() {
        Library lib = Library.get();
        // The choice is persisted immediately, so the pet stays hidden after restart until
        // re-enabled elsewhere.
        if (lib != null) { lib.pet = false; lib.flush(); }
        hideBubbleNow();
        updatePet();
        Toast.makeText(this, "已收起宠物，可在「我的」里重新开启", Toast.LENGTH_SHORT).show();
    }

    /** 按背景风格设置页面底图，并调淡光晕与星空层。 */
    public void applyBackground() {
        if (binding == null) return;
        // Style 0 is used when Library is missing.
        int s = Library.get() == null ? 0 : Library.get().bgStyle;
        Drawable photo = backdropFor(this, s);
        // A null drawable leaves the existing root background in place.
        if (photo != null) binding.getRoot().setBackground(photo);
        binding.bgGlowA.setAlpha(0.18f);
        binding.bgGlowB.setAlpha(0.18f);
        binding.starField.setAlpha(0.35f);
    }

    @Override protected void onResume() {
        super.onResume();
        updatePet();
        // The pet animates only while in the foreground; onPause turns it off.
        if (binding != null) binding.pet.setActive(true);
        syncPetPlaying(); // 与播放器状态同步
        if (binding != null) {
            checkRemoteState(); // 远程维护开关（开启则退出应用）
            checkNotice();      // 后台推送的站内公告（未读弹一次）
            // updateChecked is per instance, so recreate (for example, from setPalette) allows
            // another automatic check. The delay keeps it off the first frame.
            if (!updateChecked) { // 只静默检查一次更新
                updateChecked = true;
                binding.getRoot().postDelayed(this::checkAppUpdate, 1200);
            }
            // This consumes the flag set by maybeAskBatteryWhitelist in onCreate, so the prompt
            // appears once.
            if (pendingBatteryPrompt) {
                pendingBatteryPrompt = false;
                binding.getRoot().postDelayed(this::showBatteryPrompt, 700);
            }
        }
    }

    private boolean updateChecked;

    @Override protected void onPause() {
        super.onPause();
        if (binding != null) binding.pet.setActive(false); // 切后台停止宠物动画
        Library lib = Library.get();
        // Pending Library changes are flushed when leaving the foreground.
        if (lib != null) lib.flush();
    }

    private void requestNotify() {
        // The runtime notification permission exists only from API 33. Below that, nothing is
        // requested. The request code is not handled separately.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** 底部导航切换，懒创建的 Fragment 切换（不销毁），避免重复拉取数据。 */
    public void switchTab(int i) {
        // Out-of-range indices are ignored, so callbacks from the dock cannot overrun the array.
        if (i < 0 || i >= tabs.length) return;
        if (tabs[i] == null) tabs[i] = createTab(i);
        // Re-selecting the current tab refreshes it instead of running a transaction.
        if (i == current) {
            Fragment f = tabs[i];
            if (f instanceof Refreshable) ((Refreshable) f).refresh();
            return;
        }
        Fragment from = tabs[current];
        androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // Fragments are hidden, not removed, so their views and loaded data survive switching.
        if (from != null && from.isAdded()) t.hide(from);
        // A lazily created tab is added with its index tag on first visit so that onCreate can
        // find it after recreation; later visits just show it.
        if (!tabs[i].isAdded()) t.add(R.id.screenHost, tabs[i], TAG_PREFIX + i);
        else t.show(tabs[i]);
        // State loss is allowed so that a switch triggered after state is saved does not throw.
        t.commitAllowingStateLoss();
        current = i;
        styleTabs(i);
        Fragment f = tabs[i];
        if (f instanceof Refreshable) ((Refreshable) f).refresh();
    }

    private void styleTabs(int active) {
        if (binding != null) binding.navDock.setSelected(active, true);
    }

    /* ===== 给 Fragment 的导航回调 ===== */
    public void openDiscover(String genreId) { switchTab(2); if (tabs[2] instanceof DiscoverFragment) ((DiscoverFragment) tabs[2]).showGenre(genreId); }
    /** 打开书架并直接定位到对应子栏。 */
    public void openShelfTab(int idx) { switchTab(1); if (tabs[1] instanceof ShelfFragment) ((ShelfFragment) tabs[1]).setTab(idx); }
    /** 打开“我的”并滚动到设置区。 */
    public void openSettings() {
        switchTab(3);
        if (binding == null) return;
        // The delay gives the just-committed transaction time to create the profile view; the view
        // null check covers the case where it is still missing.
        binding.getRoot().postDelayed(() -> {
            Fragment f = tabs[3]; // 取“懒创建的 Fragment 实例”，勿用 getFragments() 列表下标
            if (f instanceof ProfileFragment && f.getView() != null)
                ((ProfileFragment) f).scrollToSettings();
        }, 280);
    }

    public void openSearch(String q) {
        Intent it = new Intent(this, SearchActivity.class);
        // The query is trimmed and passed only when non-blank; otherwise search opens empty.
        if (q != null && !q.trim().isEmpty()) it.putExtra("query", q.trim());
        startActivity(it);
    }

    /** 主题调色板切换。 */
    public void setPalette(int idx) {
        Library lib = Library.get();
        if (lib == null) return;
        // The index is clamped to the valid palette range. With 6 palettes, 9 becomes 5 and -1
        // becomes 0. recreate then rebuilds the activity, and onCreate reapplies the theme.
        lib.palette = Math.max(0, Math.min(Theme.count() - 1, idx));
        lib.flush();
        recreate();
    }

    public void setLightMode(boolean light) {
        // 始终使用深色模式；已保存的浅色设置会被复位
        Library lib = Library.get();
        // A stored light flag is cleared and flushed, so every launch stays dark regardless of the
        // argument.
        if (lib != null && lib.light) { lib.light = false; lib.flush(); }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
}
