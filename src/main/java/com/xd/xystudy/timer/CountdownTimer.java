package com.xd.xystudy.timer;

import android.os.Handler;
import android.os.Message;

/**
 * 倒计时实现
 *
 */
public abstract class CountdownTimer {

    /**
     * Each MSG_RUN first subtracts one interval and then ticks, reschedules or finishes. With
     * 10000 ms total and 1000 ms interval, the first onTick gets 9000 and 10 percent.
     */
    private static final int MSG_RUN = 1;
    private static final int MSG_PAUSE = 2;

    private long totalMillis;//总时间

    private long remainingMillis;//剩余时间


    /**
     * The interval in millis that the user receives callbacks
     */
    private final long interval;

    public CountdownTimer(long millisInFuture, long countDownInterval) {
        this.totalMillis = millisInFuture; //总时间
        this.interval = countDownInterval;//时间间隔数
        remainingMillis = totalMillis;//剩余时间

    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished, int percent);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            synchronized (CountdownTimer.this) {

                if (msg.what == MSG_RUN) {

                    //剩余时间-间隔
                    remainingMillis = remainingMillis - interval;
                    // Finishing posts no further message, so the countdown stops here.
                    if (remainingMillis <= 0) {
                        onFinish();

                    } else if (remainingMillis < interval) {
                        // no tick, just delay until done
                        //最后剩余的小于间隔
                        sendMessageDelayed(obtainMessage(MSG_RUN), remainingMillis);

                    } else {
                        // Elapsed share as a whole percent, truncated: (10000 - 9000) * 100 /
                        // 10000 = 10.
                        int currPlayProgress = new Long(100 * (totalMillis - remainingMillis) / totalMillis).intValue();

                        onTick(remainingMillis, currPlayProgress);
                        sendMessageDelayed(obtainMessage(MSG_RUN), interval);
                        //发消息
                    }

                } else if (msg.what == MSG_PAUSE) {
                    // the Message is Paused, no rescheduling occurs
                }
            }
        }

    };

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        handler.removeMessages(MSG_RUN);
        handler.removeMessages(MSG_PAUSE);
    }

    public final void resume() {

        handler.removeMessages(MSG_PAUSE);

        // Front of queue with no delay, so one interval is subtracted at once on resume rather
        // than after waiting.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_RUN));
    }

    public final void pause() {

        // Remove msg just in case we are running
        handler.removeMessages(MSG_RUN);
        // Pending runs are dropped and remainingMillis is kept, so resume() continues from here.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_PAUSE));
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountdownTimer start() {

        //小于0
        if (remainingMillis <= 0) {
            onFinish();
        } else {
            // The first decrement happens one interval after start.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_RUN), interval);
        }

        return this;

    }

}
