/*
 * The tests' way into playback, as a user takes it: the launcher starts the app (splash, then the
 * main screen, signed in, with the stand-ins running), home's hero card opens an album's detail
 * screen, and a tap on a chapter row plays it. Robolectric drops the player thread's pending work
 * between tests while the app's singletons live on, so each start first stops the shared player
 * and puts the playback settings at the values Library declares (adaptive quality off).
 */
package com.selvovel.app.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Library;
import com.selvovel.app.ui.DetailActivity;
import com.selvovel.app.ui.MainActivity;
import com.selvovel.app.ui.SplashActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.StandIn;

/** Starting the app and playing from its screens, for the playback tests. */
public final class Playing {
    private Playing() {}

    /** The hero album of the stand-in's home feed: 长街灯火, 36 chapters, rids 301050001... */
    public static final String BOOK = "kw-30105";

    /** Launcher -> splash -> main screen with the home feed shown. */
    public static MainActivity startApp() throws Exception {
        seen = StandIn.start().seen;
        Account.get().saveSession("t", "");
        PlayerManager.get().player.stop();
        PlayerManager.get().player.clearMediaItems();
        Library lib = Library.get();
        lib.introSkip = 0; lib.playMode = 0; lib.autoNext = true; lib.quality = "320"; lib.adaptive = false;
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = Host.launch(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Host.settle(2500);
        MainActivity main = Host.launch(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(Host.until(() -> Host.texts(main.findViewById(R.id.heroCard)).contains("长街灯火"), 10000));
        return main;
    }

    /** Home's hero card -> the album's detail screen, once its chapter rows are listed. */
    public static DetailActivity detail(Activity main) throws Exception {
        main.findViewById(R.id.heroDetail).performClick();
        DetailActivity d = Host.launch(DetailActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup rows = d.findViewById(R.id.chapterList);
        assertTrue(Host.until(() -> rows.getChildCount() == 24, 10000));
        return d;
    }

    public static View row(Activity detail, int i) {
        return ((ViewGroup) detail.findViewById(R.id.chapterList)).getChildAt(i);
    }

    /** Taps chapter row i and waits until that chapter plays. */
    public static PlayerManager play(Activity detail, int i) throws Exception {
        row(detail, i).performClick();
        return playing(i);
    }

    public static PlayerManager playing(int index) throws Exception {
        PlayerManager pm = PlayerManager.get();
        assertTrue(Host.until(() -> pm.isPlaying() && pm.index() == index, 10000));
        return pm;
    }

    /** The classes of the activities a has started since last asked (a permission request has none). */
    public static List<String> started(Activity a) {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            out.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        return out;
    }

    private static List<String> seen;

    /** The stand-in's requests since mark (a size of StandIn.seen). */
    public static List<String> since(int mark) { return seen.subList(mark, seen.size()); }

    public static int mark() { return seen.size(); }
}
