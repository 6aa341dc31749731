/*
 * Launches the sign-in and main screens against backend answers read from a JSON file, and checks
 * sign-in during maintenance, one-time notices, the maintenance dialog, and the automatic and
 * manual update offers. settings writes that file and points the standin.backend system property
 * at it. setUp gives every test a baseline of no maintenance, the same version and no notices, and
 * tearDown clears the property. A test can call settings again partway through to change what the
 * next request sees. shown and count search, by visible text, the dialogs ShadowDialog recorded
 * that are still showing.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

/** The app backend's jobs from the app's screens: sign-in, notices, maintenance, update checks. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The latest version equals the app's own 1.0.1, so by default the update checks find nothing
     * new.
     */
    private static final String LATEST_SAME = "{\"versionCode\":1,\"versionName\":\"1.0.1\"}";

    @Before public void setUp() throws Exception {
        StandIn.start();
        settings(false, LATEST_SAME, "[]");
    }

    @After public void tearDown() { System.clearProperty("standin.backend"); }

    /** Points the backend stand-in at a settings file with these values. */
    private static void settings(boolean maintenance, String latest, String notices) throws Exception {
        // Each call writes a new temp file, deleted when the JVM exits, and repoints the property
        // at it.
        File f = File.createTempFile("backend", ".json");
        f.deleteOnExit();
        // maintenanceMessage is fixed, while latest and notices are spliced in as raw JSON, so
        // callers must pass valid JSON fragments.
        Files.write(f.toPath(), ("{\"maintenance\":" + maintenance + ",\"maintenanceMessage\":\"停机升级到十点\","
                + "\"latest\":" + latest + ",\"notices\":" + notices + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.backend", f.getPath());
    }

    /** The showing dialog with this text among its visible texts, or null. */
    private static Dialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, and the first match in ShadowDialog's recorded
            // order is returned.
            if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    private static long count(String text) {
        // Counts matches across the dialogs of every launch, so a message shown twice is caught.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text)).count();
    }

    private static MainActivity signedInMain() throws Exception {
        // A saved session makes the launch go to the main screen, and 2500 ms gives the startup
        // requests time to return and open their dialogs.
        Account.get().saveSession("t", "");
        MainActivity main = Host.launch(MainActivity.class, null);
        Host.settle(2500);
        return main;
    }

    @Test public void oneTapSignInShowsTheServerMessageThenEnters() throws Exception {
        Account.get().logout();
        settings(true, LATEST_SAME, "[]");
        AuthActivity auth = Host.launch(AuthActivity.class, null);
        View tap = auth.findViewById(R.id.btnOneTap);
        tap.performClick();
        // The button is disabled while the request runs and comes back enabled once the
        // maintenance answer is handled, which shows the server message and a retry text.
        assertTrue(Host.until(() -> tap.isEnabled(), 15000));
        assertTrue(Host.texts(auth.getWindow().getDecorView()).containsAll(java.util.List.of("停机升级到十点", "重新尝试")));
        assertFalse(Account.get().loggedIn);

        // Turning maintenance off before the second tap is what lets the sign-in succeed.
        settings(false, LATEST_SAME, "[]");
        tap.performClick();
        // peek polls without consuming, so getNextStartedActivity can then check that MainActivity
        // was started.
        assertTrue(Host.until(() -> shadowOf(auth).peekNextStartedActivity() != null, 15000));
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Account.get().loggedIn);
        assertTrue(auth.isFinishing());
    }

    @Test public void eachNoticeShowsOnce() throws Exception {
        settings(false, LATEST_SAME, "[{\"id\":\"n0\",\"content\":\"\"},"
                + "{\"id\":\"n1\",\"title\":\"新书上架\",\"content\":\"本周更新十本\"},"
                + "{\"id\":\"n2\",\"content\":\"周末活动\"}]");
        signedInMain();
        Dialog first = shown("本周更新十本");
        // The notice's title is shown together with its content.
        assertTrue(Host.texts(first.getWindow().getDecorView()).contains("新书上架"));
        first.findViewById(R.id.dPositive).performClick();

        signedInMain();
        // Across both launches, n2's text is in only one showing dialog, and the confirmed n1 does
        // not return; a seen notice is recorded as notice_seen_ plus its id in sonora_prefs.
        assertEquals(1, count("周末活动"));
        assertNull(shown("本周更新十本"));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getSharedPreferences("sonora_prefs", 0).getBoolean("notice_seen_n2", false));
    }

    @Test public void maintenanceShowsOneDialogThatClosesTheApp() throws Exception {
        settings(true, LATEST_SAME, "[]");
        MainActivity main = signedInMain();
        // config and update both report it; one dialog
        assertEquals(1, count("闪猫有声维护中"));
        // The dialog carries the server's message and cannot be cancelled, and its positive button
        // finishes MainActivity.
        Dialog d = shown("停机升级到十点");
        assertFalse(shadowOf(d).isCancelable());
        d.findViewById(R.id.dPositive).performClick();
        assertTrue(main.isFinishing());
    }

    @Test public void aNewerVersionIsOfferedAtStart() throws Exception {
        // versionCode 2 is above the baseline 1, and the offer is forced with an https url.
        settings(false, "{\"versionCode\":2,\"versionName\":\"1.2.0\",\"force\":true,"
                + "\"url\":\"https://sonora-server.example/app.apk\",\"changelog\":\"修复播放\"}", "[]");
        MainActivity main = signedInMain();
        Dialog d = shown("发现新版本 1.2.0");
        // forced with an https link: no "later", no cancel
        assertFalse(Host.texts(d.getWindow().getDecorView()).contains("稍后"));
        assertFalse(shadowOf(d).isCancelable());
        d.findViewById(R.id.dPositive).performClick();
        Intent view;
        // Other activities may start before the download link, so the started intents are drained
        // until the first ACTION_VIEW, and a null ends the loop.
        do view = shadowOf(main).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()));
        assertEquals("https://sonora-server.example/app.apk", view.getDataString());
    }

    @Test public void manualCheckOffersOnlyAHigherNamedVersion() throws Exception {
        MainActivity main = signedInMain();
        // With the baseline settings, the manual check ends in the up-to-date toast.
        main.checkUpdateManually();
        assertTrue(Host.until(() -> "当前已是最新版本 v1.0.1".equals(ShadowToast.getTextOfLatestToast()), 15000));

        // versionCode 2 with no versionName makes no offer: the checking toast stays the latest
        // and no dialog with the later option shows.
        settings(false, "{\"versionCode\":2}", "[]");
        main.checkUpdateManually();
        Host.settle(1500);
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        assertNull(shown("稍后"));

        // force without an http(s) link stays optional
        settings(false, "{\"versionCode\":2,\"versionName\":\"1.2.0\",\"force\":true,\"url\":\"market://app\"}", "[]");
        main.checkUpdateManually();
        assertTrue(Host.until(() -> shown("发现新版本 1.2.0") != null, 15000));
        Dialog d = shown("发现新版本 1.2.0");
        assertTrue(Host.texts(d.getWindow().getDecorView()).contains("稍后"));
        // Pressing update with a link that is not http(s) shows the address-unavailable toast
        // instead of opening the link.
        d.findViewById(R.id.dPositive).performClick();
        assertEquals("更新地址暂不可用，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
