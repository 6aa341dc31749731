/*
 * Robolectric tests of MainActivity's shell for a signed-in user with background style 3. They
 * cover switching tabs through touches on DockNavView, the notification-permission request, a
 * one-time dialog, and the root view's background drawable. Before each test, StandIn starts, a
 * session token is saved, and the activity is launched and given one second to settle, so every
 * test begins on the same first screen.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Library;
import com.selvovel.app.view.DockNavView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIn;

/** The main shell: dock tabs, background, notification permission, battery prompt once. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    /**
     * Launched fresh by signedIn before each test.
     */
    private MainActivity main;

    @Before public void signedIn() throws Exception {
        StandIn.start();
        Account.get().saveSession("token-1", "");
        Library.get().bgStyle = 3;
        main = Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Host.settle(1000);
    }

    /**
     * Taps the centre of one of four equal-width dock slots; for tab 2 on a 400 px dock, x = 400 *
     * 2.5 / 4 = 250. A raw DOWN/UP pair goes through the dock's own touch handling, and the
     * half-second settle lets the fragment switch complete.
     */
    private void tapDock(int tab) throws Exception {
        DockNavView dock = main.findViewById(R.id.navDock);
        float x = dock.getWidth() * (tab + 0.5f) / 4, y = dock.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle(500);
    }

    /**
     * Returns the first fragment that is not hidden; the shell hides tabs instead of removing
     * them, so the visible tab is the one found.
     */
    private Fragment shown() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (!f.isHidden()) return f;
        return null;
    }

    @Test public void theDockSwitchesTabsByHidingTheOthers() throws Exception {
        assertTrue(shown() instanceof HomeFragment);
        Class<?>[] tabs = {ShelfFragment.class, DiscoverFragment.class, ProfileFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // (i + 1) % 4 taps tabs 1, 2, 3 and then 0, matching the order of the tabs array so
            // the tour ends back on Home.
            tapDock((i + 1) % 4);
            assertEquals(tabs[i], shown().getClass());
        }
        // All four tab fragments are still attached after the tour, which confirms that switching
        // hid them rather than replacing them.
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
    }

    @Test public void theShellAsksOnceForBatteryAndForNotifications() throws Exception {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(Host.texts(d.getWindow().getDecorView()).contains("允许闪猫有声后台播放"));
        d.dismiss();
        // A second launch must not prompt again; the latest recorded dialog still being the
        // dismissed one shows that no new dialog appeared.
        Host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Host.settle(1000);
        assertEquals("no second prompt", d, ShadowDialog.getLatestDialog());
    }

    @Test public void theChosenBackdropIsTheScreensBackground() {
        View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Style 3 set in signedIn is expected to map to bg_photo_3 on the content root.
        assertEquals(R.drawable.bg_photo_3, shadowOf(root.getBackground()).getCreatedFromResId());
    }
}
