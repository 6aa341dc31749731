/*
 * Robolectric tests of the launch path. startApp launches the manifest's launcher activity through
 * Host, runs enough app time for the splash to hand over, and launches whatever it started. Each
 * test first sets the account state, logged out or with a saved session. It then checks whether
 * the main screen passes on to the sign-in screen or stays and shows its content.
 */
package com.selvovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.selvovel.app.data.Account;
import com.selvovel.app.ui.AuthActivity;
import com.selvovel.app.ui.MainActivity;
import com.selvovel.app.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start job: launcher -> splash -> main screen, or the sign-in screen without a token. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the manifest's launcher activity and follows the screens it opens. */
    private Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Host.launch(SplashActivity.class, launch);
        // 2500 ms of app time is longer than SplashView's 1.6 s intro, so the splash has finished
        // and started its next screen by the time the assertion runs.
        Host.settle(2500);
        assertTrue("the splash hands over once its intro ends", splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Host.launch(MainActivity.class, main);
    }

    @Test public void withoutTokenTheSignInScreenOpens() throws Exception {
        // Logging out first leaves no token, so the result does not depend on what an earlier test
        // in the same JVM saved.
        Account.get().logout();
        Activity main = startApp();
        // With no token, MainActivity is expected to finish at once and start AuthActivity in its
        // place.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void withTokenTheMainScreenShows() throws Exception {
        // Any non-empty token counts as signed in here; the main screen must stay open and show
        // its 为你推荐 heading.
        Account.get().saveSession("token-1", "");
        Activity main = startApp();
        assertFalse(main.isFinishing());
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains("为你推荐"));
    }
}
