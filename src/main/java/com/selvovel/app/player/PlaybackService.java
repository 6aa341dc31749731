/*
 * Hosts the background MediaSession. onCreate initializes Library and PlayerManager, wraps
 * PlayerManager's sessionPlayer in a session whose tap opens MainActivity, and ensures the
 * playback notification channel has public lockscreen visibility. Every controller gets the same
 * session, which is released in onDestroy.
 */
package com.selvovel.app.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.selvovel.app.data.Library;
import com.selvovel.app.ui.MainActivity;

/** 后台播放服务：MediaSessionService 持有 MediaSession。 */
public class PlaybackService extends MediaSessionService {

    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both inits must run before the session is built, because
        // PlayerManager.get().sessionPlayer is read right after.
        Library.init(this);
        PlayerManager.init(this);
        Intent open = new Intent(this, MainActivity.class);
        // Recent Android versions require PendingIntents to state mutability explicitly, hence
        // FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession.Builder(this, PlayerManager.get().sessionPlayer)
                .setSessionActivity(content)
                .build();
        setupChannel();
    }

    /** 每次创建服务检查通道，确保锁屏可见性为公开。 */
    private void setupChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // 通道已存在且已是公开，无需改动
        NotificationChannel existing = nm.getNotificationChannel("default_channel_id");
        if (existing != null && existing.getLockscreenVisibility() == Notification.VISIBILITY_PUBLIC) {
            return;
        }

        // 通道不存在，或锁屏可见性不是公开 → 删除后重建为公开
        if (existing != null) nm.deleteNotificationChannel("default_channel_id");

        NotificationChannel ch = new NotificationChannel(
                "default_channel_id", "正在播放", NotificationManager.IMPORTANCE_LOW);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller receives this single session. It is null after onDestroy.
        return session;
    }

    /** 用户从最近任务滑走：若在播放就继续，否则停掉服务。 */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PlayerManager pm = PlayerManager.get();
        // The service stops only when nothing is playing or PlayerManager is absent.
        // super.onTaskRemoved still runs in both cases.
        if (pm == null || !pm.isPlaying()) {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (session != null) {
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
