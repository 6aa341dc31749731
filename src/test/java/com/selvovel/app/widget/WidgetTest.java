/*
 * Checks the home-screen widget against the player. The manifest must declare PlayerWidgetProvider
 * with its info XML, and a widget is created on Robolectric's AppWidgetManager shadow. After a
 * chapter starts, the test waits for the widget texts, then clicks its play and next buttons. It
 * checks the player's playing state and chapter index after each click, ending at the last
 * chapter.
 */
package com.selvovel.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.player.Playing;
import com.selvovel.app.ui.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The home-screen widget: what it shows and what its buttons do to the player. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test public void theWidgetFollowsThePlayerAndItsButtonsToggleAndSkip() throws Exception {
        DetailActivity d = Playing.detail(Playing.startApp());
        Application app = RuntimeEnvironment.getApplication();
        // Reads the receiver's meta-data, so a missing or renamed provider entry fails here.
        assertEquals(R.xml.widget_player_info, app.getPackageManager().getReceiverInfo(new ComponentName(app,
                PlayerWidgetProvider.class), PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // The home screen hosts the widget in the app's process context, the one the player uses.
        Context process = ReflectionHelpers.getField(PlayerManager.get(), "ctx");
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(process));
        int id = home.createWidget(PlayerWidgetProvider.class, R.layout.widget_player);    // onUpdate
        // This is the view Robolectric inflated for this widget id; the later clicks go to its
        // buttons.
        View w = home.getViewFor(id);
        // Index 3 is shown as "第 4 集" on the widget.
        PlayerManager pm = Playing.play(d, 3);
        assertTrue(Host.until(() -> Host.texts(w).equals(Arrays.asList("长街灯火", "第 4 集 · " + pm.chapter().title)), 1000));

        w.findViewById(R.id.widgetPlay).performClick();
        // The first play click pauses.
        assertTrue(Host.until(() -> !pm.isPlaying(), 2000));
        w.findViewById(R.id.widgetPlay).performClick();
        // The second play click resumes at the same chapter, index 3.
        Playing.playing(3);
        // Next moves on by one, to index 4.
        w.findViewById(R.id.widgetNext).performClick();
        Playing.playing(4);
        pm.play(pm.book(), 35);
        Playing.playing(35);
        w.findViewById(R.id.widgetNext).performClick();                        // no next at the last chapter
        Host.settle(500);
        // Index 35 and an empty error show that the extra next changed neither the chapter nor the
        // error.
        assertEquals(35, pm.index());
        assertEquals("", pm.error());
    }
}
