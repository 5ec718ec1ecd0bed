/*
 * Collects response listeners and delivers one outcome to all of them, then empties the list, so
 * each registered listener hears at most once. Every add and dispatch is synchronized on the
 * instance, so listeners added from another thread are not lost during a dispatch.
 */
package com.tm.monitoring.feedback;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CallbackList {

    List<QualityRequester.ResponseListener> callbacks = new ArrayList<>();

    public void addCallback(@NonNull QualityRequester.ResponseListener callback) {
        synchronized (this) {
            callbacks.add(callback);
        }
    }

    public void dispatchResult(@Nullable QualityStore qualityStore) {
        synchronized (this) {
            for (QualityRequester.ResponseListener callback : callbacks) {
                // Listeners that are not typed get no call on a result, yet they are still cleared
                // below.
                if (callback instanceof QualityRequester.TypedResponseListener) {
                    ((QualityRequester.TypedResponseListener) callback).onTypedResponse(qualityStore);
                }
            }
            clearCallbacks();
        }
    }

    public void dispatchError() {
        synchronized (this) {
            for (QualityRequester.ResponseListener callback : callbacks) {
                callback.onError();
            }
            clearCallbacks();
        }
    }

    public void dispatchFailure() {
        synchronized (this) {
            for (QualityRequester.ResponseListener callback : callbacks) {
                callback.onFailure();
            }
            clearCallbacks();
        }
    }

    private void clearCallbacks() {
        callbacks.clear();
    }
}
