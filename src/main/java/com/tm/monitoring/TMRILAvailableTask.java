package com.tm.monitoring;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Try to read the radio logs
 *
 */
public class TMRILAvailableTask extends AsyncTask implements Handler.Callback {
    /**
     * Wait time until the task is interrupted
     */
    private static final long INTERRUPT_DELAY = 10000;

    /**
     * Handler message. Interrupts the {@link AsyncTask}.
     */
    private static final int INTERRUPT_TASK = 1;

    /**
     * This Handler will be triggered if the radio logs are available
     */
    Handler mHandler;
    /**
     * The internal handler to send an interrupt message after a delay to
     * stop this asynchronous task in time.
     */
    private Handler mHandlerIntern;

    /**
     * @param handler requires a specific {@link Handler}, which will be
     *                triggered if the radio logs can be read.
     */
    public TMRILAvailableTask(Handler handler) {
        this.mHandler = handler;
        // Binds to the constructing thread's looper, so create the task on a thread that has one;
        // the interrupt runs there.
        this.mHandlerIntern = new Handler(this);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            if (mHandlerIntern != null)
                mHandlerIntern.sendEmptyMessageDelayed(INTERRUPT_TASK,
                        INTERRUPT_DELAY);

            // With -d logcat dumps the buffer and exits, so the stream ends.
            Process process = Runtime.getRuntime().exec("logcat -v time -d -b radio");

            BufferedInputStream is = new BufferedInputStream(process.getInputStream());

            byte[] data = new byte[90];
            int len = 0;
            // One non-empty read proves the logs readable; an empty dump ends with len at -1 and
            // sends nothing.
            while ((len = is.read(data)) != -1) {
                if (len > 0) {
                    break;
                }
            }
            is.close();
            process.destroy();

            if (len > 0) {
                if (mHandler != null) {
                    // signals that the radio logs are readable
                    mHandler.sendEmptyMessage(40);
                }
            }
        } catch (IOException e) {
            TMCoreMediator.onException(e);
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == INTERRUPT_TASK) {
            // Interrupts the background thread if it is still running after 10 s.
            cancel(true);
        }
        return false;
    }

}
