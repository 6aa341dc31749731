/*
 * The profile tab. refresh() reads every figure and setting from Library, Account and Downloads
 * into the binding: the header (avatar, name, title and level pendant, both derived from the total
 * listening time), the stats, the week chart, the daily goal, each setting row's value and each
 * switch. A switch or a choice writes its Library field, flushes it and calls whatever reads it
 * (MainActivity.refreshPet for the pet and the dock, applyBackground, setPalette, setLightMode,
 * PlayerManager.refreshLoudness), then refresh() paints the new state. Choices go through a
 * single-choice list, typed values through an input dialog, and destructive actions through a
 * SonoraDialog notice. Pictures for the avatar and the custom background are copied into the
 * app's files, where Account.avatar and BaseActivity's custom backdrop read them.
 */
package com.selvovel.app.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Downloads;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.FragmentProfileBinding;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.util.Fmt;
import com.selvovel.app.util.Img;
import com.selvovel.app.util.Theme;
import com.selvovel.app.view.DockNavView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** 我的：头像 / 称号 / 收听统计 / 每日目标 / 全部设置 / 离线缓存 / 关于与退出。 */
public class ProfileFragment extends Fragment implements MainActivity.Refreshable {
    private FragmentProfileBinding b;

    // Level n is reached at LEVEL_HOURS[n - 1] hours of total listening; TITLES[n] names level n.
    static final int[] LEVEL_HOURS = {1, 5, 20, 50, 100, 200, 500};
    static final String[] TITLES = {"初来乍到", "入门听友", "常驻听友", "资深听友", "听书达人", "故事收藏家", "声海旅人", "传说听众"};

    // 选项表：下标与显示名一一对应
    private static final int[] GOALS = {10, 15, 20, 30, 45, 60, 90, 120};
    // Also the player screen's choices.
    static final float[] SPEEDS = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /** Quality codes the resolver takes. */
    static final String[] QUALITIES = {"128", "320", "flac"};
    private static final String[] QUALITY_NAMES = {"标准 128k", "高品 320k", "无损 FLAC"};
    private static final int[] INTRO_SEC = {0, 5, 10, 15, 30, 60};
    private static final int[] BOOST_MB = {0, 200, 400, 600, 800, 1000};
    // Named in PetView's style order 0..6.
    private static final String[] PET_STYLES = {"机器人", "幽灵", "果冻", "星球", "小猫", "云朵", "火箭"};

    /**
     * The picker launchers are registered as field initializers because AndroidX requires
     * registerForActivityResult to run before the fragment is created. A null uri (for example,
     * when the picker is backed out of) makes copyIn return null, so nothing changes.
     */
    private final ActivityResultLauncher<String> pickAvatar =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // The picture always lands in the same file, avatar.jpg, so Account stores a fixed
                // path that each new pick overwrites.
                File f = copyIn(uri, "avatar.jpg");
                if (f == null) return;
                Account.get().setAvatar(f.getAbsolutePath());
                refresh();
            });
    // BaseActivity reads the custom backdrop from this file name when bgStyle is BG_CUSTOM.
    private final ActivityResultLauncher<String> pickBackground =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // bgStyle switches to BG_CUSTOM only after the copy succeeds. A failed or
                // cancelled pick keeps the previous background.
                if (copyIn(uri, "bg_custom.jpg") == null) return;
                setBg(BaseActivity.BG_CUSTOM);
            });

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        // The view is not attached to the container here, because the fragment manager adds the
        // returned root itself.
        b = FragmentProfileBinding.inflate(inflater, container, false);
        return b.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle state) {
        super.onViewCreated(v, state);
        // Every listener below captures this one lib and writes its fields directly. Each one then
        // flushes, either itself or through petChanged.
        Library lib = Library.get();
        // 头部
        b.avatarBox.setOnClickListener(x -> chooseAvatar());
        b.tvUserName.setOnClickListener(x -> editName());
        b.rowTitle.setOnClickListener(x -> showTitles());
        // If the stored goalMin is not one of GOALS, indexOf gives -1 and the list opens with no
        // item checked.
        b.btnGoal.setOnClickListener(x -> choose("每日目标", labels(GOALS, "%d 分钟"), indexOf(GOALS, lib.goalMin),
                i -> lib.setGoal(GOALS[i])));

        // 外观
        b.rowPalette.setOnClickListener(x -> {
            String[] names = new String[Theme.count()];
            for (int i = 0; i < names.length; i++) names[i] = Theme.name(i);
            // setPalette stores, flushes and recreates the activity, which rebuilds this tab.
            choose("主题配色", names, Theme.current(), i -> { MainActivity m = main(); if (m != null) m.setPalette(i); });
        });
        b.rowBgStyle.setOnClickListener(x -> chooseBackground());
        // The dock style goes through petChanged, which flushes and then asks
        // MainActivity.refreshPet to redraw the pet and the dock.
        b.rowNavStyle.setOnClickListener(x -> choose("导航栏样式", DockNavView.STYLES, lib.navStyle, i -> {
            lib.navStyle = i;
            petChanged();
        }));

        // 灵宝
        b.rowPetStyle.setOnClickListener(x -> choose("灵宝形象", PET_STYLES, lib.petStyle, i -> {
            lib.petStyle = i;
            petChanged();
        }));
        b.rowChat.setOnClickListener(x -> editChat());
        // The voice is only stored and flushed, because nothing else on screen depends on it.
        b.rowVoice.setOnClickListener(x -> choose("朗读音色", PetChatDialog.VOICE_NAMES, lib.chatVoiceStyle, i -> {
            lib.chatVoiceStyle = i;
            lib.flush();
        }));

        // 播放
        b.rowSpeed.setOnClickListener(x -> {
            String[] names = new String[SPEEDS.length];
            int cur = -1;
            // Labels come from float concatenation, so 0.75f becomes "0.75x" and 1.0f becomes
            // "1.0x". The match is an exact float comparison, so a stored speed outside SPEEDS
            // leaves cur at -1 and no item checked.
            for (int i = 0; i < SPEEDS.length; i++) { names[i] = SPEEDS[i] + "x"; if (SPEEDS[i] == lib.speed) cur = i; }
            // The global speed; a book with its own remembered speed keeps that one.
            choose("默认倍速", names, cur, i -> { lib.speed = SPEEDS[i]; lib.flush(); });
        });
        b.rowQuality.setOnClickListener(x -> choose("音质", QUALITY_NAMES, indexOf(QUALITIES, lib.quality), i -> {
            // Read when the next chapter is resolved or downloaded.
            lib.quality = QUALITIES[i];
            lib.flush();
        }));
        b.rowIntro.setOnClickListener(x -> choose("跳过片头", introNames(), indexOf(INTRO_SEC, lib.introSkip), i -> {
            lib.introSkip = INTRO_SEC[i];
            lib.flush();
        }));
        b.rowVolume.setOnClickListener(x -> choose("音量增强", boostNames(), indexOf(BOOST_MB, lib.volumeBoost), i -> {
            lib.volumeBoost = BOOST_MB[i];
            lib.flush();
            // The enhancer on the playing session is rebuilt with the new gain at once.
            PlayerManager pm = PlayerManager.get();
            // PlayerManager.get() can return null, and in that case the rebuild is simply skipped.
            if (pm != null) pm.refreshLoudness();
        }));

        // 存储与关于
        b.rowCache.setOnClickListener(x -> startActivity(new Intent(getActivity(), DownloadsActivity.class)));
        b.rowClear.setOnClickListener(x -> chooseClear());
        // Update checks are only reachable while the host is MainActivity; under any other host
        // the click does nothing.
        b.rowUpdate.setOnClickListener(x -> { MainActivity m = main(); if (m != null) m.checkUpdateManually(); });
        b.btnReport.setOnClickListener(x -> report());
        b.btnLogout.setOnClickListener(x -> logout());

        // This first refresh fills every value and attaches the switch listeners, which are not
        // set anywhere else.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Downloads deleted on the downloads screen, or listening done meanwhile, show on return.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is released with the view, so late dialog or picker callbacks hit the null
        // guards in refresh and scrollToSettings instead of stale views.
        b = null;
    }

    /** 重读全部数据与设置。 */
    @Override
    public void refresh() {
        // refresh is also called from dialog callbacks, picker results and MainActivity through
        // Refreshable. Any of these can arrive after the view or the context is gone.
        if (b == null || getContext() == null) return;
        Library lib = Library.get();
        Account acc = Account.get();
        // The accent is resolved from the current theme on every pass, so the pendant follows a
        // palette change once the tab is rebuilt.
        int accent = Theme.color(requireContext(), R.attr.sonoraAccent);

        // 头部：自选图片 > 默认头像；图片文件丢失时显示首字
        b.avatarLetter.setText(acc.letter());
        // There are three cases. An empty path uses the default resource. A path whose file has
        // vanished hides the image so the letter set above shows through. Otherwise the file path
        // is loaded through Img.
        boolean custom = !acc.avatar.isEmpty();
        boolean lost = custom && !new File(acc.avatar).isFile();
        b.avatar.setVisibility(lost ? View.GONE : View.VISIBLE);
        if (!custom) b.avatar.setImageResource(acc.defaultAvatarRes());
        else if (!lost) Img.load(b.avatar, acc.avatar);
        b.tvUserName.setText(acc.name);
        // A total of 18000 s (5 hours) passes the 1-hour and 5-hour thresholds, which gives level
        // 2 and title TITLES[2].
        int level = level(lib.totalSec());
        b.tvTitle.setText(TITLES[level]);
        b.tvTitleName.setText(TITLES[level]);
        b.pendant.setAccent(accent);
        b.pendant.setLevel(level);
        b.sub.setText("Lv." + level + " · 在听 " + lib.listeningCount() + " 本");

        // 统计
        b.tvTotal.setText(hours(lib.totalSec()));
        b.tvStreak.setText(lib.streak() + " 天");
        b.tvFav.setText(String.valueOf(lib.favCount()));
        b.tvWeek.setText(hours(lib.weekSumSec()) + " · 听了 " + lib.weekActiveDays() + " 天");
        b.weekChart.setValues(lib.week());

        // 每日目标
        lib.checkDay();
        // For example, 900 s listened against a 20-minute goal gives 900 * 100 / 1200 = 75
        // percent.
        int pct = goalPct(lib.dailySec(), lib.goalMin);
        b.goalBar.setProgress(pct);
        b.tvGoalPct.setText(pct + "%");
        // The minute count is floored, so 899 s shows as 14 minutes.
        b.tvGoal.setText(lib.dailyDone() ? "今日已达成 " + lib.goalMin + " 分钟目标"
                : "今日 " + lib.dailySec() / 60 + " / " + lib.goalMin + " 分钟");

        // 设置项的当前值
        b.tvPalette.setText(Theme.name(Theme.current()));
        b.tvBgStyle.setText(bgName(lib.bgStyle));
        // A stored index outside the style table falls back to entry 0 instead of throwing. The
        // same guard is used for the pet style on the next line.
        b.tvNavStyle.setText(DockNavView.STYLES[lib.navStyle < 0 || lib.navStyle >= DockNavView.STYLES.length ? 0 : lib.navStyle]);
        b.tvPetStyle.setText(PET_STYLES[lib.petStyle < 0 || lib.petStyle >= PET_STYLES.length ? 0 : lib.petStyle]);
        b.tvChatState.setText(lib.chatReady() ? "自定义 · " + lib.chatModel : "闪猫 AI");
        // The voice index is clamped at both ends, so a negative or oversized value shows the
        // first or last voice name.
        b.tvVoice.setText(PetChatDialog.VOICE_NAMES[Math.max(0, Math.min(PetChatDialog.VOICE_NAMES.length - 1, lib.chatVoiceStyle))]);
        b.tvSpeed.setText(lib.speed + "x");
        int q = indexOf(QUALITIES, lib.quality);
        // A quality code not found in QUALITIES is shown as the raw stored string.
        b.tvQuality.setText(q < 0 ? lib.quality : QUALITY_NAMES[q]);
        b.tvIntroSkip.setText(lib.introSkip > 0 ? lib.introSkip + " 秒" : "关闭");
        b.tvVolumeBoost.setText(boostName(lib.volumeBoost));
        Downloads dl = Downloads.get();
        // Downloads.get() may be null; a zero byte count is then formatted as "0 KB".
        b.tvCache.setText(Fmt.size(dl == null ? 0 : dl.totalBytes()));
        // version() returns an empty string on failure, so both labels then show a bare "v".
        String version = version();
        b.tvCheckUpdate.setText("当前 v" + version);
        b.tvVersion.setText("闪猫有声 v" + version);
        b.tvReportHint.setText("反馈会附上版本号与设备标识 " + acc.device());

        // 开关：先摘掉监听再同步状态，免得回写
        bindSwitch(b.swAuto, b.rowAuto, lib.autoNext, on -> { lib.autoNext = on; lib.flush(); });
        bindSwitch(b.swNoisy, b.rowNoisy, lib.noisyPause, on -> { lib.noisyPause = on; lib.flush(); });
        bindSwitch(b.swAdaptive, b.rowAdaptive, lib.adaptive, on -> { lib.adaptive = on; lib.flush(); });
        // Motion and pet visibility are flushed through petChanged so that MainActivity rereads
        // them. The other switches only flush.
        bindSwitch(b.swMotion, b.rowMotion, lib.motion, on -> { lib.motion = on; petChanged(); });
        bindSwitch(b.swPet, b.rowPet, lib.pet, on -> { lib.pet = on; petChanged(); });
        bindSwitch(b.swLight, b.rowTheme, lib.light, on -> {
            // setLightMode keeps the app dark and clears the stored flag, so the switch falls
            // back to off.
            MainActivity m = main();
            if (m != null) m.setLightMode(on);
            if (on) Toast.makeText(getContext(), "目前只提供深色模式", Toast.LENGTH_SHORT).show();
        });
    }

    /** 滚动到设置区：设置行在卡片里，行的 top 要加上卡片自身的偏移。 */
    public void scrollToSettings() {
        // This is a no-op when the view is gone. The scroll target is the row's offset within its
        // card plus the card's offset within the root.
        if (b == null) return;
        View card = (View) b.rowPalette.getParent();
        b.getRoot().scrollTo(0, card.getTop() + b.rowPalette.getTop());
    }

    /** 等级：累计收听每跨过一档时长升一级（0 .. LEVEL_HOURS.length）。 */
    static int level(long totalSec) {
        // Each threshold is compared in seconds as a long, with hours * 3600L. 3600 s reaches
        // level 1 exactly, and 1,800,000 s (500 hours) reaches the cap of 7, which equals
        // LEVEL_HOURS.length and is the last index of TITLES.
        int lv = 0;
        while (lv < LEVEL_HOURS.length && totalSec >= LEVEL_HOURS[lv] * 3600L) lv++;
        return lv;
    }

    /** 今日目标完成度，0..100。 */
    static int goalPct(long dailySec, int goalMin) {
        // A goal of zero or less counts as fully met, which also avoids a division by zero.
        if (goalMin <= 0) return 100;
        // The result is capped at 100, so 3000 s against a 20-minute goal computes 250 and reports
        // 100.
        return (int) Math.min(100, dailySec * 100 / (goalMin * 60L));
    }

    /** 不足一小时记分钟，否则记一位小数的小时。 */
    private static String hours(long sec) {
        // Below an hour the value is floored minutes, so 3599 s gives "59 分钟". Above that,
        // Locale.US keeps the decimal point a dot whatever the device language is.
        if (sec < 3600) return sec / 60 + " 分钟";
        return String.format(Locale.US, "%.1f 小时", sec / 3600.0);
    }

    private void bindSwitch(MaterialSwitch sw, View row, boolean on, Consumer<Boolean> set) {
        // The listener is detached before the state is set, so syncing the state cannot fire
        // set.accept and write the value back.
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(on);
        // After a toggle the value is stored first, then refresh repaints everything, rebinding
        // this same switch with the new state.
        sw.setOnCheckedChangeListener((v, checked) -> { set.accept(checked); refresh(); });
        // Tapping anywhere on the row toggles the switch, which goes through the same
        // checked-change listener.
        row.setOnClickListener(v -> sw.toggle());
    }

    /** 单选列表：选中即写入并刷新。 */
    private void choose(String title, String[] items, int checked, IntConsumer pick) {
        // With checked -1 the list opens with nothing selected.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    // The dialog is dismissed before pick runs. A pick may recreate the activity
                    // (the palette does), and refresh then returns early if the view is already
                    // gone.
                    d.dismiss();
                    pick.accept(which);
                    refresh();
                })
                .setNegativeButton("取消", null).show();
    }

    @Nullable private MainActivity main() {
        // This returns null under any other host, and every caller skips its MainActivity call in
        // that case.
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    /** 灵宝与导航坞的设置：落盘后让主界面重新读取。 */
    private void petChanged() {
        // The flush comes before refreshPet, so MainActivity reads the values just written.
        Library.get().flush();
        MainActivity m = main();
        if (m != null) m.refreshPet();
    }

    // ===== 头像 / 昵称 / 称号 =====
    private void chooseAvatar() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("头像")
                .setItems(new String[]{"从相册选择", "使用默认头像"}, (d, which) -> {
                    // Index 0 opens the image picker. The other option stores an empty path, which
                    // refresh treats as the default avatar.
                    if (which == 0) pickAvatar.launch("image/*");
                    else { Account.get().setAvatar(""); refresh(); }
                })
                .setNegativeButton("取消", null).show();
    }

    private void editName() {
        LinearLayout box = box();
        // The field is prefilled with the current name.
        EditText et = field(box, "昵称", Account.get().name);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("修改昵称")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    String n = et.getText().toString().trim();
                    // A blank or whitespace-only name is ignored. The dialog still closes because
                    // the positive button dismisses it.
                    if (n.isEmpty()) return;
                    Account.get().setName(n);
                    refresh();
                })
                .setNegativeButton("取消", null).show();
    }

    private void showTitles() {
        // Each line of the title table pairs a level with its threshold, LEVEL_HOURS[i - 1]. Level
        // 0 has no threshold, and the current level is marked with an arrow.
        int level = level(Library.get().totalSec());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < TITLES.length; i++) {
            if (i > 0) s.append('\n');
            s.append("Lv.").append(i).append("  ").append(TITLES[i])
                    .append(i == 0 ? "  起步" : "  累计 " + LEVEL_HOURS[i - 1] + " 小时");
            if (i == level) s.append("  ← 当前");
        }
        SonoraDialog.show(requireActivity(), "SHANMAO · 称号", "当前称号「" + TITLES[level] + "」",
                "称号随累计收听时长升级，头像挂件也会一起变化。\n\n" + s, "知道了", null, null, true);
    }

    // ===== 背景 =====
    private void chooseBackground() {
        // The list covers styles 0 through BG_CUSTOM, with the custom picture as the last entry.
        String[] names = new String[BaseActivity.BG_CUSTOM + 1];
        for (int i = 0; i < names.length; i++) names[i] = bgName(i);
        int cur = Library.get().bgStyle;
        // A stored style outside the list pre-checks entry 0.
        choose("背景风格", names, cur >= 0 && cur < names.length ? cur : 0, i -> {
            // The custom entry first asks for a picture; the style is set once it is copied.
            if (i == BaseActivity.BG_CUSTOM) pickBackground.launch("image/*");
            else setBg(i);
        });
    }

    /**
     * The order is to store, flush, let MainActivity apply the backdrop, and then repaint the
     * style label.
     */
    private void setBg(int style) {
        Library.get().bgStyle = style;
        Library.get().flush();
        MainActivity m = main();
        if (m != null) m.applyBackground();
        refresh();
    }

    private static String bgName(int style) {
        if (style == BaseActivity.BG_CUSTOM) return "自定义图片";
        // Plain styles are numbered from 1, so style 2 shows as "背景 3". Out-of-range values show
        // as style 1.
        return "背景 " + (style < 0 || style >= BaseActivity.BG_CUSTOM ? 1 : style + 1);
    }

    /** 把选中的图片复制进应用私有目录；失败返回 null。 */
    @Nullable private File copyIn(@Nullable Uri uri, String name) {
        // A null uri, such as from a cancelled pick, and a detached fragment both return null
        // without showing a toast.
        if (uri == null || getContext() == null) return null;
        // The target name is fixed, so each copy overwrites the previous picture in the app's
        // files directory.
        File out = new File(requireContext().getFilesDir(), name);
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {
            // A null stream from the resolver is turned into an exception so it goes through the
            // same failure path.
            if (in == null) throw new Exception();
            // The file is copied in 64 KB chunks until read returns -1.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            return out;
        } catch (Exception e) {
            // Any open, read or write failure shows one toast and returns null, so the callers
            // leave their settings unchanged.
            Toast.makeText(getContext(), "读取图片失败", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    // ===== 聊天模型 =====
    private void editChat() {
        Library lib = Library.get();
        LinearLayout box = box();
        EditText base = field(box, "接口地址（OpenAI 兼容）", lib.chatBase);
        EditText key = field(box, "API Key（留空则用闪猫 AI）", lib.chatKey);
        EditText model = field(box, "模型名，如 gpt-4o-mini", lib.chatModel);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("聊天模型")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    // All three values are trimmed before they are stored. The toast afterwards
                    // reports whatever chatReady() decides about the saved values.
                    lib.chatBase = base.getText().toString().trim();
                    lib.chatKey = key.getText().toString().trim();
                    lib.chatModel = model.getText().toString().trim();
                    lib.flush();
                    refresh();
                    Toast.makeText(getContext(), lib.chatReady() ? "已接入自定义模型" : "已使用闪猫 AI", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * This is a vertical container for the input dialogs, with 20 dp side padding.
     */
    private LinearLayout box() {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(4), dp(20), 0);
        return box;
    }

    /**
     * The field is single-line and prefilled with text, and it is added to box at full width. The
     * EditText is returned so the save callback can read it.
     */
    private EditText field(LinearLayout box, String hint, String text) {
        EditText et = new EditText(requireContext());
        et.setHint(hint);
        et.setText(text);
        et.setSingleLine(true);
        et.setTextSize(13f);
        box.addView(et, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return et;
    }

    // ===== 清理 / 反馈 / 退出 =====
    private void chooseClear() {
        // Both clearing actions take two steps: choose the action here, then confirm it in a
        // notice before any data is touched.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("清理")
                .setItems(new String[]{"清除收听进度", "重置全部数据"}, (d, which) -> {
                    if (which == 0) {
                        SonoraDialog.show(requireActivity(), "SHANMAO · 清理", "清除收听进度",
                                "在听列表与续播位置会清空，收藏、时长与设置保留。", "清除", () -> {
                                    Library.get().clearProgress();
                                    refresh();
                                    Toast.makeText(getContext(), "收听进度已清除", Toast.LENGTH_SHORT).show();
                                }, "取消", true);
                    } else {
                        SonoraDialog.show(requireActivity(), "SHANMAO · 清理", "重置全部数据",
                                "听书历史、时长、收藏、书籍数据与对话设置一并清空；外观与播放偏好保留。", "重置", () -> {
                                    Library.get().resetAll();
                                    refresh();
                                    Toast.makeText(getContext(), "已重置", Toast.LENGTH_SHORT).show();
                                }, "取消", true);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    private void report() {
        // This is a plain-text share intent, offered through the system chooser.
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_SUBJECT, "闪猫有声问题反馈");
        it.putExtra(Intent.EXTRA_TEXT, "问题描述：\n\n版本 v" + version() + " · 设备 " + Account.get().device()
                + " · Android " + Build.VERSION.RELEASE);
        startActivity(Intent.createChooser(it, "问题反馈"));
    }

    private void logout() {
        SonoraDialog.show(requireActivity(), "SHANMAO · 账号", "退出登录",
                "退出后需要重新一键登录；本机的收听记录与设置会保留。", "退出", () -> {
                    Account.get().logout();
                    Intent i = new Intent(requireContext(), AuthActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the task, so Back from the sign-in screen
                    // cannot return to the signed-in screens.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    requireActivity().finish();
                }, "取消", true);
    }

    private String version() {
        try {
            PackageInfo pi = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            // versionName can be null, and any lookup failure also yields an empty string.
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) { return ""; }
    }

    // ===== 选项名 =====
    private static String[] labels(int[] values, String fmt) {
        String[] out = new String[values.length];
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        for (int i = 0; i < values.length; i++) out[i] = String.format(Locale.US, fmt, values[i]);
        return out;
    }

    private static String[] introNames() {
        String[] out = labels(INTRO_SEC, "%d 秒");
        // INTRO_SEC[0] is 0 seconds, so its label is replaced with the "off" text.
        out[0] = "关闭";
        return out;
    }

    private static String[] boostNames() {
        String[] out = new String[BOOST_MB.length];
        for (int i = 0; i < out.length; i++) out[i] = boostName(BOOST_MB[i]);
        return out;
    }

    /** 增益以毫贝存储：400 即 +4 dB。 */
    private static String boostName(int mb) {
        // The division is integer, so 1000 gives "+10 dB". Zero or a negative value is labelled as
        // off.
        return mb <= 0 ? "关闭" : "+" + mb / 100 + " dB";
    }

    private static int indexOf(int[] values, int v) {
        // The method returns -1 when the value is absent; callers pass that as "nothing checked"
        // or guard against it.
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return -1;
    }

    private static int indexOf(String[] values, String v) {
        // A null v never equals an entry, so it returns -1.
        for (int i = 0; i < values.length; i++) if (values[i].equals(v)) return i;
        return -1;
    }

    /**
     * The result is rounded to whole pixels; at density 2.75, 20 dp becomes 55 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
