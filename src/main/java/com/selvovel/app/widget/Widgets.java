/*
 * Refreshes every placed player home-screen widget from the PlayerManager singleton's current
 * book, chapter and play state. update reads that state, builds one RemoteViews and wires three
 * taps to it: opening MainActivity, and broadcasting toggle or next actions to
 * PlayerWidgetProvider. The same views are then pushed to every widget id. It returns early when
 * no widgets exist.
 */
package com.selvovel.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.selvovel.app.R;
import com.selvovel.app.data.Book;
import com.selvovel.app.player.PlayerManager;
import com.selvovel.app.ui.MainActivity;

/**
 * 主屏小部件工具：按当前播放状态刷新所有播放器小部件。
 */
public final class Widgets {
    private Widgets() {}

    /**
     * PlayerWidgetProvider must compare incoming actions against these exact strings, since the
     * widget's buttons broadcast them to it.
     */
    public static final String ACTION_TOGGLE = "com.selvovel.app.widget.TOGGLE";
    public static final String ACTION_NEXT = "com.selvovel.app.widget.NEXT";

    public static void update(Context ctx) {
        // Any failure is swallowed, so callers never see it and widgets keep whatever they last
        // showed.
        try {
            if (ctx == null) return;
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr == null) return;
            ComponentName cn = new ComponentName(ctx, PlayerWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // With no widgets placed, no views or intents are built.
            if (ids == null || ids.length == 0) return;

            PlayerManager pm = PlayerManager.get();
            Book b = pm != null ? pm.book() : null;
            String title = (b != null && b.title != null && !b.title.isEmpty())
                    ? b.title : "闪猫有声";
            // index() is zero-based, so index 0 is shown as episode 1.
            String chap = pm != null && pm.chapter() != null
                    ? "第 " + (pm.index() + 1) + " 集 · " + pm.chapter().title
                    : "还没有正在播放的专辑";
            boolean playing = pm != null && pm.isPlaying();

            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_player);
            rv.setTextViewText(R.id.widgetTitle, title);
            rv.setTextViewText(R.id.widgetChapter, chap);
            rv.setImageViewResource(R.id.widgetPlay,
                    playing ? R.drawable.ic_pause : R.drawable.ic_play);

            // 点击卡片：打开 MainActivity
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent openPi = PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // FLAG_IMMUTABLE satisfies the mutability-flag requirement on Android 12 and later.
            PendingIntent toggle = PendingIntent.getBroadcast(ctx, 1,
                    new Intent(ctx, PlayerWidgetProvider.class).setAction(ACTION_TOGGLE),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent next = PendingIntent.getBroadcast(ctx, 2,
                    new Intent(ctx, PlayerWidgetProvider.class).setAction(ACTION_NEXT),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            rv.setOnClickPendingIntent(R.id.widgetRoot, openPi);
            rv.setOnClickPendingIntent(R.id.widgetPlay, toggle);
            rv.setOnClickPendingIntent(R.id.widgetNext, next);

            // Every widget receives the same views, so all instances show identical content.
            for (int id : ids) mgr.updateAppWidget(id, rv);
        } catch (Exception ignored) {
            // 异常不向上传播。
        }
    }
}
