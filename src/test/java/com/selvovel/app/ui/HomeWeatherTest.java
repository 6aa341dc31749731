/*
 * Robolectric test that drives the home screen's weather chip end to end against StandIn. It
 * starts from a signed-in session with automatic location on and an empty snapshot. It then waits
 * for the chip to show the located city, opens the seven-day dialog, refreshes it, switches to a
 * manually entered province and city, and restarts the activity. The helpers find a showing
 * AlertDialog by a text in its views, collect EditTexts in layout order, and count the weather
 * GETs that StandIn logged, so a rising count proves a request was made. The Library singleton
 * holds the weather settings between the steps and across the restart.
 */
package com.selvovel.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvovel.app.Host;
import com.selvovel.app.R;
import com.selvovel.app.data.Account;
import com.selvovel.app.data.Library;
import com.selvovel.app.data.WeatherClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIn;

/** The home weather chip: located city, the days dialog, refresh, change city, restart. */
@RunWith(RobolectricTestRunner.class)
public class HomeWeatherTest {

    /**
     * Scans the dialogs Robolectric recorded as shown, in recording order, and returns the first
     * AlertDialog that is still showing and contains the exact title text anywhere in its window;
     * it returns null when none match, which is what the until-polls below wait on.
     */
    private static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && Host.texts(d.getWindow().getDecorView()).contains(title)) return (AlertDialog) d;
        }
        return null;
    }

    /**
     * Depth-first walk that appends EditTexts in layout order; the test relies on that order to
     * take index 0 as the province field and index 1 as the city field.
     */
    private static void editTexts(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Counts the logged GET requests to the weather service's host, so a count taken before an
     * action and compared after it shows that the action went to the network.
     */
    private static long weatherRequests(StandIn s) {
        return s.seen.stream().filter(r -> r.startsWith("GET https://cn.apihz.cn/")).count();
    }

    @Test public void chipShowsTheCityWeatherAndTheDialogChangesCity() throws Exception {
        StandIn standIn = StandIn.start();
        Account.get().saveSession("t", "");
        Library lib = Library.get();
        // Automatic location plus an empty stored snapshot mean the first launch must locate and
        // fetch rather than show saved weather.
        lib.weatherAuto = true;
        lib.weatherCache = "";
        WeatherClient.invalidate();

        MainActivity main = Host.launch(MainActivity.class, null);
        TextView chip = main.findViewById(R.id.weatherChip);
        // located by IP: the stand-in places this machine in 杭州
        assertTrue(Host.until(() -> chip.getText().toString().contains("杭州"), 15000));
        assertTrue(chip.getText().toString().contains("多云  9°~18°"));
        assertEquals("杭州", lib.weatherCity);

        chip.performClick();
        assertTrue(Host.until(() -> dialogTitled("杭州 · 7 天") != null, 15000));
        AlertDialog days = dialogTitled("杭州 · 7 天");
        List<String> rows = Host.texts(days.getWindow().getDecorView());
        assertTrue(rows.containsAll(List.of("今天", "🌧 小雨", "9° ~ 18°")));

        // Baseline for the refresh; the poll below needs both a new request and the positive
        // button enabled again, which shows the refresh finished rather than only started.
        long before = weatherRequests(standIn);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> weatherRequests(standIn) > before
                && days.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 15000));

        // The neutral button swaps the days dialog for the city editor; the short settle lets that
        // swap happen before the dialog lookups.
        days.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle(300);
        assertFalse(days.isShowing());
        AlertDialog edit = dialogTitled("天气城市");
        List<EditText> fields = new ArrayList<>();
        editTexts(edit.getWindow().getDecorView(), fields);
        fields.get(0).setText("四川");
        fields.get(1).setText("成都");
        // Saving a manual city turns automatic location off and reopens the days dialog, now
        // titled with the new city.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> dialogTitled("成都 · 7 天") != null, 15000));
        assertFalse(lib.weatherAuto);
        assertEquals("四川|成都", lib.weatherProvince + "|" + lib.weatherCity);
        assertTrue(chip.getText().toString().contains("成都  阴  7°~12°"));

        // a restart shows the stored snapshot at once and reloads behind it
        main.finish();
        WeatherClient.invalidate();
        // Request count before relaunch, so the poll at the end can prove the new activity fetched
        // again.
        long atRestart = weatherRequests(standIn);
        MainActivity again = Host.launch(MainActivity.class, null);
        TextView chip2 = again.findViewById(R.id.weatherChip);
        // Checked at once, without polling, so the text must come from the snapshot stored before
        // the restart and not from a new fetch.
        assertTrue(chip2.getText().toString().contains("成都  阴"));
        assertTrue(Host.until(() -> weatherRequests(standIn) > atRestart, 15000));
    }
}
