/*
 * Base for observers driven by Android broadcasts. One BroadcastReceiver per instance forwards
 * every intent to the subclass's onReceive2. The register and unregister helpers both become
 * no-ops when the context is null.
 */
package com.tm.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

abstract class BroadcastObserver<T> extends Observable<T> {

    @Nullable
    protected Context context;
    /**
     * A single receiver object is kept so the unregister call passes the same instance that was
     * registered.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceive2(context, intent);
        }
    };

    BroadcastObserver(@Nullable Context context) {
        this.context = context;
    }

    public abstract void onReceive2(Context context, Intent intent);

    void registerReceiver2(IntentFilter intentFilter) {
        // A null filter or null context makes registration silently do nothing.
        if ((intentFilter != null) && (context != null)) {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    void unregisterReceiver2() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException. It
        // is ignored, so stopListening may run after a start that registered nothing.
        try {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

}
