/*
 * Stand-in for BaseRequestListener, a helper of the old Facebook SDK's sample code that the SDK
 * (com.facebook.android:facebook-android-sdk, used for its other classes) does not ship: written
 * from its one caller, which overrides onComplete and onFacebookError.
 */
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/** A request listener that logs the failures its subclass does not handle. */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    private static final String TAG = "Facebook";

    @Override
    public void onFacebookError(FacebookError e, Object state) {
        Log.e(TAG, e.getMessage(), e);
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Log.e(TAG, e.getMessage(), e);
    }

    @Override
    public void onIOException(IOException e, Object state) {
        Log.e(TAG, e.getMessage(), e);
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        Log.e(TAG, e.getMessage(), e);
    }
}
