/*
 * Synthesizes smoothed noise in real time and streams it to its own media AudioTrack, apart from
 * the main player, through one process-wide instance. start() builds and plays a track, then a
 * producer thread fills 16-bit mono blocks and writes them until the volatile running flag drops
 * or a newer track has replaced its own.
 * stop() clears that flag, detaches the track and thread fields, and hands the old pair to a
 * short-lived thread that waits for the producer and releases the track.
 */
package com.selvovel.app.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Random;

/**
 * 白噪音：实时合成经低通平滑的噪声，持续写入流式 AudioTrack（媒体用途），
 * 独立于主播放器。
 */
public final class NoisePlayer {

    private static NoisePlayer instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized NoisePlayer get() {
        if (instance == null) instance = new NoisePlayer();
        return instance;
    }

    private NoisePlayer() {}

    private static final int SR = 22050;
    private AudioTrack track;
    private Thread thread;
    /**
     * Volatile because the producer thread polls it on every block while start() and stop() write
     * it from the caller's thread.
     */
    private volatile boolean running;
    /**
     * Kept while the player is off, so the next track created by start() begins at the last level
     * set.
     */
    private float volume = 0.35f;

    public boolean isOn() { return running; }

    public void toggle() {
        if (running) stop();
        else start();
    }

    /** 开始播放：创建 AudioTrack 并启动生产线程不断写入噪声。 */
    public void start() {
        if (running) return; // 已在播放，避免重复创建
        // getMinBufferSize returns a negative error code when the query fails. The 8192-byte floor
        // holds 4096 mono 16-bit samples, about 186 ms at 22050 Hz.
        int min = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) min = 8192; // 查询失败时的兜底值
        // 缓冲区不小于 8192 字节
        min = Math.max(min, 8192);
        // If building or playing the track fails, track stays null and running stays false, so the
        // player is simply off and a later start() can retry.
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(min)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.setVolume(volume);
            track.play();
        } catch (Exception e) {
            if (track != null) track.release();
            track = null;
            return;
        }
        running = true;
        // 生产线程只写入自己创建时的 track；running 置 false 或 track 已换成新的后即退出循环
        final AudioTrack mine = track;
        thread = new Thread(() -> {
            // 每块 2048 帧 ≈ 93ms
            short[] buf = new short[2048];
            Random rnd = new Random();
            double lp = 0; // 一阶低通状态，平滑白噪声
            while (running && track == mine) {
                for (int i = 0; i < buf.length; i++) {
                    double white = rnd.nextDouble() * 2 - 1;
                    // This is a one-pole low-pass that keeps 94% of the previous state and adds 6%
                    // of the new sample. Starting from 0, a white value of 1.0 gives 0.06, and a
                    // following 0.0 gives 0.0564. Smoothing shrinks the level, which the 3.2 gain
                    // restores.
                    lp = lp * 0.94 + white * 0.06;
                    double out = (lp * 3.2);
                    // The signal is clamped before scaling so the short cast cannot overflow. The
                    // peak is 32767 × 0.60, truncated to 19660.
                    if (out > 1) out = 1;
                    if (out < -1) out = -1;
                    buf[i] = (short) (out * Short.MAX_VALUE * 0.60);
                }
                try {
                    // The write blocks until there is room, so each 2048-sample block paces the
                    // loop at about 2048 / 22050 ≈ 93 ms. Any exception from the write ends the
                    // thread.
                    mine.write(buf, 0, buf.length); // 阻塞写，自身即节流
                } catch (Exception e) {
                    break;
                }
            }
        }, "sonora-noise");
        thread.start();
    }

    public void stop() {
        running = false; // 立刻置假：生产线程下一轮即停止写入
        // The fields are copied and cleared first, so start() can build a new track and thread at
        // once without touching the ones being torn down.
        AudioTrack t = track;
        Thread th = thread;
        track = null;
        thread = null;
        if (t == null) return;
        // 释放 AudioTrack 放到后台线程执行，不阻塞调用方
        new Thread(() -> {
            // 最多等待生产线程 600ms 退出
            if (th != null) { try { th.join(600); } catch (InterruptedException ignored) {} }
            try {
                // Queued audio is discarded before stop and release, and any exception is
                // swallowed so teardown never reaches the caller.
                t.pause();
                t.flush();
                t.stop();
                t.release();
            } catch (Exception ignored) {}
        }, "sonora-noise-stop").start();
    }

    public void setVolume(float v) {
        // The value is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. It is stored even
        // when no track exists.
        volume = Math.max(0f, Math.min(1f, v));
        if (track != null) {
            try { track.setVolume(volume); } catch (Exception ignored) {}
        }
    }
}
