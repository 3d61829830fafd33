package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import android.os.AsyncTask;

/**
 * One-shot timer: execute(ms) waits that many milliseconds off the UI thread, then calls onTimer()
 * on the UI thread.
 */
public class BackgroundTimer extends AsyncTask<Integer, Void, Void> {

    public interface onTimerListener {
        void onTimer();
    }

    private onTimerListener listener;

    public void setonTimerListener(onTimerListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Integer... ms) {
        try {
            Thread.sleep(ms[0]);
        } catch (InterruptedException e) {
            // 中断されたら直ちに通知
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onTimer();
        }
    }
}
