/*
 * The start command (README): Robolectric as the Android host. It starts the stand-in servers,
 * launches the manifest's MAIN/LAUNCHER activity the way a launcher would, runs the main looper
 * (while the app's own threads talk to the stand-ins), and then follows each activity the app
 * starts: it prints the activity's class and visible texts (and any dialog shown over it) and
 * saves a screenshot under target/start/. -Dstart.tap=idA,idB taps the views with those ids, in
 * order, when a shown screen has them, as a user would.
 * Run: mvn test -Dtest=AppStart [-Dstart.tap=btnOneTap]
 */
package com.selvovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
public class AppStart {
    private final List<String> taps = new ArrayList<>();
    private int shot;

    @Test public void start() throws Exception {
        StandIn.start();
        String t = System.getProperty("start.tap", "");
        if (!t.isEmpty()) taps.addAll(Arrays.asList(t.split(",")));
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int step = 0; next != null && step < 12; step++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity a = Host.launch(cls, next);
            Host.settle(3000);
            show(a);
            tap(a);
            next = nextOwn(a);
        }
    }

    /** The next screen of this app that was started; others (system screens) are only named. */
    private static Intent nextOwn(Activity a) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null
                || (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(a.getPackageName())) return i;
            System.out.println("  (system) " + i);
        }
        return null;
    }

    private void tap(Activity a) throws Exception {
        while (!taps.isEmpty()) {
            int id = a.getResources().getIdentifier(taps.get(0), "id", a.getPackageName());
            View v = id == 0 ? null : a.findViewById(id);
            if (v == null) return;
            taps.remove(0);
            System.out.println("  tap " + a.getResources().getResourceEntryName(id));
            v.performClick();
            // until the tap's answer opens another screen, or 10 s
            Host.until(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
            show(a);
        }
    }

    private void show(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        System.out.println("[" + a.getClass().getName() + (a.isFinishing() ? ", finishing" : "") + "] " + Host.texts(root));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("  dialog " + Host.texts(d.getWindow().getDecorView()));
        }
        if (root.getWidth() == 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/start");
        dir.mkdirs();
        File f = new File(dir, String.format("%02d-%s.png", shot++, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + f.getPath());
    }

}
