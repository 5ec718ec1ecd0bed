package com.tm.util.incident;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * An implementation of {@link WebViewClient} that detects when page fails to load to notify the
 * listener.
 */
public class LoadTimeoutClient extends WebViewClient {

    public interface LoadListener {

        void onLoadStarted();

        void onLoadSucceeded();

        void onLoadFailed();
    }

    private LoadListener listener;
    private final int timeoutMs = 15000;
    protected boolean timedOut = false;
    private Runnable timeoutRunnable;
    private Handler handler;

    public LoadTimeoutClient(LoadListener listener) {
        this.listener = listener;
        // Uses the main looper so the timeout runnable calls stopLoading on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * Sets a timeout of 15 seconds after which the loading is stopped and marked as timed out,
     * then notifies the listener that loading has started.
     */
    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        // Reset for every page, so a timeout on an earlier page does not fail a later one.
        this.timedOut = false;
        if(handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        timeoutRunnable = new Runnable() {

            @Override
            public void run() {
                // Makes the next onPageFinished report failure instead of success.
                timedOut = true;
                view.stopLoading();
            }
        };

        if(handler != null) {
            handler.postDelayed(timeoutRunnable, timeoutMs);
        }

        if(listener != null){
            listener.onLoadStarted();
        }
    }

    /**
     * Cancels the pending timeout and reports failure if the page timed out, success otherwise.
     */
    @Override
    public void onPageFinished(final WebView view, String url) {
        if(handler != null && timeoutRunnable != null) {
        handler.removeCallbacks(timeoutRunnable);
        }
        if(listener != null){
            if(timedOut){
                listener.onLoadFailed();
            } else {
                listener.onLoadSucceeded();
            }

        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Main-frame failure is reported here at once without setting timedOut, so a later
        // onPageFinished can still report success to the same listener.
        super.onReceivedError(view, request, error);
        if(listener != null && request.isForMainFrame()){
            listener.onLoadFailed();
        }
    }
}
