/*
 * Stand-in for Baidu's video view (com.baidu.cyberplayer.core.BVideoView), which no registry serves.
 * It decodes no picture: on start() it fetches the MP4 at the video path on a background thread, reads
 * its length from the moov/mvhd box, and then plays by the clock. Listeners are called on the main thread.
 * Positions and lengths are in seconds.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class BVideoView extends View {

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    public interface OnPlayingBufferCacheListener {
        void onPlayingBufferCache(int percent);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    private String path;
    private int loads;
    private boolean loading;
    private boolean cacheInfo;
    private boolean prepared;
    private long durationMs;
    private long positionMs;
    /** uptimeMillis when play last began, -1 while not playing */
    private long startedAt = -1;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            synchronized (BVideoView.this) {
                positionMs = durationMs;
                startedAt = -1;
            }
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    };

    public BVideoView(Context context) {
        this(context, null);
    }

    public BVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
    }

    /** The keys are taken and not checked. */
    public static void setAKSK(String ak, String sk) {
    }

    /** There is no decoder to choose. */
    public void setDecodeMode(int mode) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /** There is no buffering to report, so nothing is sent through it. */
    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void showCacheInfo(boolean show) {
        cacheInfo = show;
        postInvalidate();
    }

    public synchronized void setVideoPath(String videoPath) {
        stopPlayback();
        path = videoPath;
    }

    public synchronized void start() {
        final String url = path;
        final int load = ++loads;
        loading = true;
        postInvalidate();
        new Thread("BVideoView load") {
            @Override
            public void run() {
                try {
                    final long length = readDurationMs(url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(load, length);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFailed(load);
                        }
                    });
                }
            }
        }.start();
    }

    private void onLoaded(int load, long length) {
        synchronized (this) {
            if (load != loads) {
                return;
            }
            loading = false;
            prepared = true;
            durationMs = length;
            positionMs = Math.min(positionMs, durationMs);
            play();
        }
        invalidate();
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    private void onLoadFailed(int load) {
        synchronized (this) {
            if (load != loads) {
                return;
            }
            loading = false;
        }
        invalidate();
        if (errorListener != null) {
            // 1: unknown error, -1004: input/output (the platform's media error codes)
            errorListener.onError(1, -1004);
        }
    }

    private void play() {
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, durationMs - positionMs);
    }

    public synchronized void pause() {
        if (isPlaying()) {
            positionMs = position();
            startedAt = -1;
            handler.removeCallbacks(completion);
        }
    }

    public synchronized void resume() {
        if (prepared && !isPlaying()) {
            play();
        }
    }

    public synchronized void seekTo(int seconds) {
        positionMs = Math.max(0, seconds * 1000L);
        if (prepared) {
            positionMs = Math.min(positionMs, durationMs);
        }
        if (isPlaying()) {
            play();
        }
    }

    public synchronized void stopPlayback() {
        loads++;
        loading = false;
        prepared = false;
        durationMs = 0;
        positionMs = 0;
        startedAt = -1;
        handler.removeCallbacks(completion);
        postInvalidate();
    }

    public synchronized boolean isPlaying() {
        return startedAt >= 0;
    }

    public synchronized int getCurrentPosition() {
        return (int) (position() / 1000);
    }

    public synchronized int getDuration() {
        return (int) (durationMs / 1000);
    }

    private long position() {
        if (startedAt < 0) {
            return positionMs;
        }
        return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cacheInfo && loading) {
            canvas.drawText("缓冲中...", 20, getHeight() / 2, paint);
        }
    }

    /** Reads the top-level boxes up to moov, then its children up to mvhd: timescale and duration. */
    private static long readDurationMs(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            DataInputStream in = new DataInputStream(conn.getInputStream());
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type == 0x6d6f6f76) { // moov: go into it
                    continue;
                }
                if (type == 0x6d766864) { // mvhd
                    int version = in.readInt() >>> 24;
                    skip(in, version == 1 ? 16 : 8);
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    if (timescale == 0) {
                        throw new IOException("mvhd timescale 0");
                    }
                    return duration * 1000 / timescale;
                }
                if (size < header) {
                    throw new IOException("bad box size " + size);
                }
                skip(in, size - header);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes((int) Math.min(count, 8192));
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
