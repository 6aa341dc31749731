/*
 * The host's side of a run under Robolectric, shared by the start command and the tests: start an
 * activity as the system does, and run the main looper while the app's own threads (network,
 * downloads) work in real time against the stand-ins.
 */
package com.selvovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import com.selvovel.app.player.PlaybackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayEventReceiver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    private Host() {}

    /** Creates, shows and lays out the activity, as the system does on a start. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws InterruptedException {
        // Frames wait for the clock: the app's views animate without end, so a main looper that
        // drew every frame at once would never be idle.
        ShadowChoreographer.setPaused(true);
        catchUp();
        bindServices();
        frameRecreated();
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle(100);
        return a;
    }

    /**
     * Robolectric sets the clock back for each test while the app's singletons (the player among
     * them) keep the times they saw; Host moves it on to the latest time a test reached, as a
     * device's clock does not run back while the process lives.
     */
    private static long clock;

    private static void catchUp() {
        long behind = clock - SystemClock.elapsedRealtime();
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
    }

    /**
     * Android creates the app's own service when the app binds it; Robolectric binds nothing unless
     * told. The media controller's bind (MediaSessionService.SERVICE_INTERFACE) gets a binder that
     * creates the playback service on the first connection, once per JVM as the app's singletons.
     */
    public static PlaybackService playback;

    private static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) {
                if (playback == null) playback = Robolectric.setupService(PlaybackService.class);
                return playback.onBind(bind).queryLocalInterface(descriptor);
            }
        });
    }

    private static Application watched;

    /**
     * An activity's window gets its view root on its first frame. While frames wait for the clock,
     * Robolectric's recreate (Activity.recreate) asks the new window for focus before any frame and
     * finds none, so a resumed activity whose window is added gets that frame from the main looper.
     */
    private static void frameRecreated() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == watched) return;
        watched = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostResumed(Activity a) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if ((boolean) ReflectionHelpers.getField(a, "mWindowAdded") && a.getWindow().getDecorView().getViewRootImpl() == null) frame();
                });
            }
            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * Runs the main looper for ms of app time, drawing a frame every 17 ms; each 100 ms step also
     * gives the app's background threads 100 ms of real time.
     */
    public static void settle(long ms) throws InterruptedException {
        until(() -> false, ms);
    }

    /** Settles until done holds (true) or ms of app time have passed (false). */
    public static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        catchUp();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 100) {
            for (int f = 0; f < 6; f++) {
                main.idleFor(Duration.ofMillis(17));
                frame();
                main.idle();
            }
            clock = Math.max(clock, SystemClock.elapsedRealtime());
            if (done.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Delivers a vsync to the main thread's Choreographer when it waits for one. Robolectric's
     * paused frames are handed to the first clock listener that asks, which need not be the main
     * Choreographer's, so without this the main screen may never draw.
     */
    public static void frame() {
        Choreographer ch = Choreographer.getInstance();
        if (!(boolean) ReflectionHelpers.getField(ch, "mFrameScheduled")) return;
        Object receiver = ReflectionHelpers.getField(ch, "mDisplayEventReceiver");
        long ptr = ReflectionHelpers.getField(receiver, "mReceiverPtr");
        Object registry = ReflectionHelpers.getStaticField(ShadowDisplayEventReceiver.class, "nativeObjRegistry");
        Object nativeReceiver = ReflectionHelpers.callInstanceMethod(registry, "getNativeObject",
                ReflectionHelpers.ClassParameter.from(long.class, ptr));
        ReflectionHelpers.callInstanceMethod(nativeReceiver, "doVsync");
    }

    /** The visible texts under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
