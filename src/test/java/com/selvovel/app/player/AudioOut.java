/*
 * The device's audio output for tests that play: Robolectric's ShadowAudioTrack takes every byte at
 * once and reports it as played, so a chapter would "finish" as soon as it is decoded. This shadow
 * keeps the real AudioTrack's pace: once started, the play head moves with the (Robolectric) clock
 * unless paused (a stopped track drains), never past what was written, and a write takes no more
 * than the track's buffer has room for. Registered for every test in robolectric.properties: the
 * app's one player, and its AudioTrack, outlive a test, so a track must keep one shadow class; the
 * app's code is untouched.
 */
package com.selvovel.app.player;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/** An AudioTrack that plays in real (clock) time. */
@Implements(AudioTrack.class)
public class AudioOut extends ShadowAudioTrack {
    @RealObject private AudioTrack real;
    private double head;
    private long last = -1;
    private boolean started;

    /** Frames played so far: the clock's advance at the track's rate, capped by the frames written. */
    @Implementation @Override protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (started && last >= 0 && real.getPlayState() != AudioTrack.PLAYSTATE_PAUSED)
            head = Math.min(super.getPlaybackHeadPosition(), head + (now - last) * real.getSampleRate() / 1000.0);
        last = now;
        return (int) head;
    }

    @Implementation @Override protected void play() { getPlaybackHeadPosition(); started = true; super.play(); }

    @Implementation protected void pause() {
        getPlaybackHeadPosition();
        Shadow.directlyOn(real, AudioTrack.class, "pause");
    }

    @Implementation @Override protected void flush() { super.flush(); head = 0; }

    @Implementation @Override
    protected int native_write_native_bytes(ByteBuffer buf, int offset, int size, int format, boolean blocking) {
        int frame = real.getChannelCount() * (real.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
        long room = (long) native_get_buffer_size_frames() * frame
                - ((long) super.getPlaybackHeadPosition() - getPlaybackHeadPosition()) * frame;
        return super.native_write_native_bytes(buf, offset, (int) Math.max(0, Math.min(size, room)), format, blocking);
    }
}
