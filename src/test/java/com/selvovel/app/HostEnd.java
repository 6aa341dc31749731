/*
 * The host's end of a test. Robolectric ends a test by calling Application.onTerminate and then
 * empties every looper's queue, while the app's singletons (the player among them) live on into the
 * next test: what the player's thread had posted back to the main looper would be lost, and
 * ExoPlayer would go on waiting for acknowledgements that never come. A device drops no posted
 * work, so before the queues are emptied this gives the app's threads a moment and runs what they
 * posted. Registered for every test in src/test/resources/robolectric.properties.
 */
package com.selvovel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** Application as the host ends it: the main looper runs what is due before Robolectric clears it. */
@Implements(Application.class)
public class HostEnd extends ShadowApplication {
    @Implementation protected void onTerminate() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
                Host.frame();   // a frame lifts the barrier a pending layout pass holds
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Exception afterTheTest) {
                return;   // work left over from a finished test has no verdict
            }
        }
    }
}
