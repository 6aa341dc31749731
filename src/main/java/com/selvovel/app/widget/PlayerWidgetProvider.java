/*
 * The home-screen player widget. Updates redraw every placed widget through Widgets.update; the
 * widget's play and next buttons broadcast Widgets.ACTION_TOGGLE / ACTION_NEXT here, which toggle
 * or skip the current book in PlayerManager (its change listeners then redraw the widget).
 */
package com.selvovel.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.selvovel.app.player.PlayerManager;

/** 主屏播放器小部件。 */
public class PlayerWidgetProvider extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Widgets.update(ctx);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        PlayerManager pm = PlayerManager.get();
        if (Widgets.ACTION_TOGGLE.equals(a)) {
            if (pm != null && pm.book() != null) pm.toggle();
        } else if (Widgets.ACTION_NEXT.equals(a)) {
            if (pm != null && pm.hasNext()) pm.next();
        } else {
            super.onReceive(ctx, intent);
        }
    }
}
