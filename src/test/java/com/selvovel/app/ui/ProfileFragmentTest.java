/*
 * Drives the profile tab inside a launched MainActivity under Robolectric and checks that each
 * row, dialog and switch changes Library or Account state and redraws the tab. signedIn runs
 * before every test, and openProfile must run before main or b is used, except in the scroll test,
 * which launches on its own. The helpers act on whatever dialog ShadowDialog reports as latest, so
 * a row is clicked first and pick, confirm or save follows. Host.settle after each step lets
 * posted UI work run before the assertions. goalPercentAndLevelRules calls the static rules
 * directly, with no screen.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Library;
import com.selvovel.app.databinding.FragmentProfileBinding;
import com.selvovel.app.util.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIn;

/** The profile tab's jobs, from the main screen: header, stats and goal, every setting row, sign out, scroll. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Library is a process-wide singleton, so the resetAll in setup is what keeps one test's
     * listening, favourites and settings out of the next.
     */
    private final Library lib = Library.get();
    /**
     * main and b are set by openProfile, or directly in the scroll test, and main is replaced
     * after a palette change recreates the activity.
     */
    private MainActivity main;
    private FragmentProfileBinding b;

    /**
     * Runs before each test: the saved session lets MainActivity open signed in, and the tests
     * seed Library values only after this reset.
     */
    @Before public void signedIn() throws Exception {
        StandIn.start();
        // Saves a session so that MainActivity, rather than the sign-in screen, is what the tests
        // reach.
        Account.get().saveSession("token-profile", "");
        // The battery prompt would otherwise open over the tab once per fresh preferences.
        app.getSharedPreferences("sonora_prefs", 0).edit().putBoolean("battery_prompt_done", true).commit();
        lib.resetAll();
    }

    private void openProfile() throws Exception {
        main = Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
        // Tab index 3 is the profile tab, which profile() finds under the fragment tag "tab3"; the
        // 300 ms settle lets the transaction and first bind finish before getView is read.
        main.switchTab(3);
        Host.settle(300);
        b = FragmentProfileBinding.bind(profile().getView());
    }

    private ProfileFragment profile() {
        // Returns null if the tab was never opened; the cast assumes the tag holds a
        // ProfileFragment.
        return (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("tab3");
    }

    private static String text(android.widget.TextView tv) { return tv.getText().toString(); }

    /** Taps row i of the list dialog on top. */
    private static void pick(int i) throws Exception {
        // Assumes the latest dialog is an AlertDialog with a list; calling it while a different
        // dialog is on top would throw or pick the wrong list.
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The adapter row is built fresh and passed as the clicked view, with position and id both
        // i, which fires the dialog's item listener as a tap would.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        Host.settle(100);
    }

    /** Confirms the SonoraDialog notice on top. */
    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dPositive).performClick();
        Host.settle(100);
    }

    private static List<EditText> fields(Dialog d) {
        List<EditText> out = new ArrayList<>();
        // Walks the whole window tree depth-first, so the fields come out in layout order and
        // get(0) is the first text field in the layout.
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Presses the positive button, which for the name and chat dialogs saves the typed fields;
     * this assumes the dialog is an AlertDialog.
     */
    private static void save(Dialog d) throws Exception {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
    }

    /** Library's own preferences file (it keeps the first test's context). */
    private SharedPreferences store() { return ReflectionHelpers.getField(lib, "sp"); }

    @Test public void headerShowsAvatarNameTitleLevelAndFavourites() throws Exception {
        // Six hours of listening maps to level 2 and the title asserted below, and a single
        // favourite makes the count read "1".
        lib.addListen(6 * 3600);
        lib.toggleFav("b1");
        Account.get().setAvatar("");
        openProfile();
        assertEquals("常驻听友", text(b.tvTitle));
        // The pendant's level lives in a private field, so it is read by reflection.
        assertEquals(2, (int) ReflectionHelpers.getField(b.pendant, "level"));
        assertEquals("1", text(b.tvFav));
        assertEquals(View.VISIBLE, b.avatar.getVisibility());

        b.tvUserName.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The name is typed with spaces on both sides, and the assertions show it is trimmed both
        // when it is saved and when it is shown.
        fields(d).get(0).setText(" 沈听澜 ");
        save(d);
        assertEquals("沈听澜", Account.get().name);
        assertEquals("沈听澜", text(b.tvUserName));
        // A chosen picture whose file is gone leaves the letter.
        Account.get().setAvatar("/gone/avatar.jpg");
        // refresh re-reads Account without reopening the tab; because the file is missing, the
        // image hides and avatarLetter shows the name's first character.
        profile().refresh();
        assertEquals(View.GONE, b.avatar.getVisibility());
        assertEquals("沈", text(b.avatarLetter));
    }

    @Test public void statsAndDailyGoal() throws Exception {
        // 900 seconds today is 15 minutes, which is shown as the total and as the week's time and
        // counts as one listening day in the streak.
        lib.addListen(900);
        openProfile();
        assertEquals("15 分钟", text(b.tvTotal));
        assertEquals("1 天", text(b.tvStreak));
        assertEquals("15 分钟 · 听了 1 天", text(b.tvWeek));
        // The chart holds one value per day in seconds, with today in the last slot, index 6.
        assertEquals(900L, ((long[]) ReflectionHelpers.getField(b.weekChart, "values"))[6]);

        b.btnGoal.performClick();
        pick(3);   // 30 分钟
        assertEquals(30, lib.goalMin);
        // With a 30 minute goal, 900 s is 15 of 30 minutes, so both the bar and the percentage
        // read 50.
        assertEquals(50, b.goalBar.getProgress());
        assertEquals("50%", text(b.tvGoalPct));
        assertEquals("今日 15 / 30 分钟", text(b.tvGoal));
        b.btnGoal.performClick();
        pick(0);   // 10 分钟
        // With a 10 minute goal, 15 minutes exceeds it, so the percentage is capped at 100 and the
        // goal text switches to the reached wording.
        assertEquals("100%", text(b.tvGoalPct));
        assertEquals("今日已达成 10 分钟目标", text(b.tvGoal));
    }

    @Test public void switchesWriteTheirSettingsAndTakeEffect() throws Exception {
        // Every switch starts on, so each row click below turns its setting off.
        lib.pet = true; lib.motion = true; lib.autoNext = true; lib.noisyPause = true; lib.adaptive = true;
        openProfile();
        View pet = main.findViewById(R.id.pet);
        // Clicking the row rather than the switch flips both swPet and lib.pet, and it hides
        // MainActivity's pet view at once.
        b.rowPet.performClick();
        assertFalse(b.swPet.isChecked());
        assertFalse(lib.pet);
        assertEquals(View.GONE, pet.getVisibility());
        b.rowMotion.performClick();
        // The motion setting reaches the pet view as well, where it is read from a private field.
        assertFalse(ReflectionHelpers.getField(pet, "motion"));
        b.rowAuto.performClick();
        b.rowNoisy.performClick();
        b.rowAdaptive.performClick();
        assertFalse(lib.autoNext || lib.noisyPause || lib.adaptive);
        // The value is read back from Library's preferences with a default of true, so false shows
        // the change was written and not only held in memory.
        assertFalse(store().getBoolean("adaptive", true));
        // Light mode: the app stays dark, so the switch falls back.
        b.rowTheme.performClick();
        assertFalse(b.swLight.isChecked());
        assertFalse(lib.light);
        assertEquals("目前只提供深色模式", ShadowToast.getTextOfLatestToast());
    }

    @Test public void appearanceRows() throws Exception {
        // Each style starts at 0 so that every pick below is a real change.
        lib.navStyle = 0; lib.petStyle = 0; lib.bgStyle = 0;
        openProfile();
        b.rowNavStyle.performClick();
        pick(2);
        assertEquals(2, lib.navStyle);
        // The nav style is applied straight away to the navDock view in MainActivity.
        assertEquals(2, (int) ReflectionHelpers.getField(main.findViewById(R.id.navDock), "style"));
        assertEquals("极简", text(b.tvNavStyle));
        b.rowBgStyle.performClick();
        // The background list has BG_CUSTOM + 1 rows, indices 0 through BG_CUSTOM, and the last
        // one is the custom picture row.
        assertEquals(BaseActivity.BG_CUSTOM + 1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        pick(3);
        assertEquals(3, lib.bgStyle);
        View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Row 3 puts bg_photo_3 on the content root, while the row label below counts from 1,
        // giving 4.
        assertEquals(R.drawable.bg_photo_3, shadowOf(root.getBackground()).getCreatedFromResId());
        assertEquals("背景 4", text(b.tvBgStyle));
        // 自定义图片: the picker's result is copied in and shown behind the screen.
        File pic = new File(app.getCacheDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A real JPEG is written to the cache so that the picker result points at decodable
            // image data.
            Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        b.rowBgStyle.performClick();
        pick(BaseActivity.BG_CUSTOM);
        // The custom row starts an activity for result, and the test answers that same intent with
        // RESULT_OK and the file's Uri.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pic)));
        Host.settle(100);
        // getCreatedFromResId gives -1 for a drawable not built from a resource, which shows the
        // background now comes from the picked file.
        assertEquals(-1, shadowOf(root.getBackground()).getCreatedFromResId());
        assertEquals("自定义图片", text(b.tvBgStyle));
        b.rowTitle.performClick();
        // The title row's dialog text includes the current listening title; it is dismissed so the
        // palette list becomes the latest dialog.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.dTitle)).contains("初来乍到"));
        ShadowDialog.getLatestDialog().dismiss();
        // setPalette recreates the main screen in the new palette, on the same tab.
        b.rowPalette.performClick();
        pick(1);
        assertEquals(1, lib.palette);
        assertEquals("海蓝", Theme.name(Theme.current()));
        assertEquals(1, store().getInt("palette", 0));
        // Recreation replaces the activity, so the new instance is taken from the shadow's
        // controller; the old main would point at the destroyed one.
        main = ReflectionHelpers.<ActivityController<MainActivity>>getField(shadowOf(main), "controller").get();
        // The accent attribute now resolves to the ocean colour under the recreated theme.
        assertEquals(ContextCompat.getColor(main, R.color.accent_ocean), Theme.color(main, R.attr.sonoraAccent));
        assertTrue(profile().isVisible());
    }

    @Test public void petAndPlaybackRows() throws Exception {
        openProfile();
        b.rowPetStyle.performClick();
        // Pet style 4 is applied straight to the pet view and labelled on its row.
        pick(4);
        assertEquals(4, (int) ReflectionHelpers.getField(main.findViewById(R.id.pet), "style"));
        assertEquals("小猫", text(b.tvPetStyle));
        b.rowVoice.performClick();
        pick(2);
        assertEquals(2, lib.chatVoiceStyle);
        assertEquals("低沉", text(b.tvVoice));
        b.rowChat.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        List<EditText> f = fields(d);
        // The fields are in layout order: address, key and model.
        f.get(0).setText("https://api.openai.com/v1");
        f.get(1).setText(" sk-1 ");
        f.get(2).setText("gpt-x");
        save(d);
        // Once all three values are saved, chatReady becomes true, and the key is stored trimmed.
        assertTrue(lib.chatReady());
        assertEquals("sk-1", lib.chatKey);
        assertEquals("自定义 · gpt-x", text(b.tvChatState));

        b.rowSpeed.performClick();
        pick(3);
        b.rowQuality.performClick();
        pick(2);
        b.rowIntro.performClick();
        pick(3);
        b.rowVolume.performClick();
        pick(5);
        // Each pick is a list index: speed row 3 is 1.5x, quality row 2 is flac, intro row 3 is 15
        // s and volume row 5 is 1000.
        assertEquals(1.5f, lib.speed, 0f);
        assertEquals("flac", lib.quality);
        assertEquals(15, lib.introSkip);
        // volume_boost is stored in hundredths of a decibel, so 1000 is shown as +10 dB.
        assertEquals(1000, store().getInt("volume_boost", 0));
        assertEquals("1.5x", text(b.tvSpeed));
        assertEquals("无损 FLAC", text(b.tvQuality));
        assertEquals("15 秒", text(b.tvIntroSkip));
        assertEquals("+10 dB", text(b.tvVolumeBoost));
    }

    @Test public void storageAndAboutRows() throws Exception {
        // setProgress puts b1 among the books being listened to and toggleFav makes it a
        // favourite, so each clear option has one item to remove.
        lib.setProgress("b1", 2, 5000);
        lib.toggleFav("b1");
        openProfile();
        b.rowClear.performClick();
        // Option 0 clears the listening history only, and each choice must pass a confirm notice
        // before anything is removed.
        pick(0);
        confirm();
        assertEquals(0, lib.listeningCount());
        assertEquals(1, lib.favCount());
        b.rowClear.performClick();
        // Option 1 clears the favourites, and the header count refreshes to 0.
        pick(1);
        confirm();
        assertEquals(0, lib.favCount());
        assertEquals("0", text(b.tvFav));

        assertEquals("闪猫有声 v1.0.1", text(b.tvVersion));
        b.rowUpdate.performClick();
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        // The check runs asynchronously, so Host.until polls for up to 5 s for the result toast,
        // which names the same version as tvVersion.
        assertTrue(Host.until(() -> "当前已是最新版本 v1.0.1".equals(ShadowToast.getTextOfLatestToast()), 5000));

        b.btnReport.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The report is wrapped in a chooser, so the send intent is taken from EXTRA_INTENT, and
        // its text carries the device string from Account.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(Account.get().device()));
    }

    @Test public void signOutOpensTheSignInScreen() throws Exception {
        openProfile();
        b.btnLogout.performClick();
        // Sign-out waits for the confirm notice, then drops the session, finishes MainActivity and
        // starts AuthActivity.
        confirm();
        assertFalse(Account.get().loggedIn);
        assertTrue(main.isFinishing());
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void openSettingsScrollsToTheSettingRows() throws Exception {
        // There is no switchTab here, so openSettings alone has to select the profile tab.
        main = Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
        main.openSettings();
        // This settle is longer than openProfile's to give the tab switch and the scroll time to
        // finish.
        Host.settle(1500);
        b = FragmentProfileBinding.bind(profile().getView());
        // rowPalette sits inside a card, so its offset in the scroll view is the card's top plus
        // the row's top; card.getTop() > 0 keeps the check from passing at zero.
        View card = (View) b.rowPalette.getParent();
        assertTrue(card.getTop() > 0);
        assertEquals(card.getTop() + b.rowPalette.getTop(), b.getRoot().getScrollY());
    }

    @Test public void goalPercentAndLevelRules() {
        // goalPct takes seconds and a goal in minutes: 899 s of 1800 s is 49.9%, truncated to 49,
        // and 5000 s is capped at 100.
        assertEquals(0, ProfileFragment.goalPct(0, 30));
        assertEquals(49, ProfileFragment.goalPct(899, 30));
        assertEquals(100, ProfileFragment.goalPct(5000, 30));
        // The level turns 1 at exactly 3600 s, and a very large total is capped at the last index
        // of TITLES.
        assertEquals(0, ProfileFragment.level(3599));
        assertEquals(1, ProfileFragment.level(3600));
        assertEquals(ProfileFragment.TITLES.length - 1, ProfileFragment.level(10_000 * 3600L));
    }
}
