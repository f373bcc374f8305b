/*
 * Stands in for Robolectric's context implementation so app code behaves as it would on a device.
 * Any alarm-service request from a context other than the application's base context goes to the
 * application, so every context shares one alarm manager. Every registerReceiver overload passes
 * through the five-argument one. That method wraps a receiver registered from an activity context
 * so onReceive gets the activity. The shared map from original to wrapper lets unregisterReceiver
 * remove the wrapper when the app hands back its own receiver.
 */
package com.solnolix.osts200Access;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Two things Android does and Robolectric 4.18.1 does not: a receiver registered through an activity gets
 * that activity in onReceive (ConnectFragment's receiver casts it to Activity; Robolectric hands every
 * receiver the sender's context), and there is one alarm service, whichever context schedules or cancels.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ContextShadow extends ShadowContextImpl {
    /**
     * Keys are weak, so an entry can go once the app drops its receiver; every access locks the
     * map, since WeakHashMap is not thread-safe.
     */
    private static final Map<BroadcastReceiver, BroadcastReceiver> REGISTERED = new WeakHashMap<>();

    @RealObject
    private Context real;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The application's own base context must fall through to super, because
        // Application.getSystemService delegates to that base context and would otherwise come
        // back here without end.
        if (Context.ALARM_SERVICE.equals(name) && app != null && real != app.getBaseContext()) {
            return app.getSystemService(name);
        }
        return super.getSystemService(name);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(receiver, filter, null, null, 0);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter, null, null, flags);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
        return registerReceiver(receiver, filter, permission, scheduler, 0);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        // For a context created for an activity, the outer context is that activity; for any other
        // context the check below fails and the receiver is registered as given.
        final Context outer = ReflectionHelpers.callInstanceMethod(real, "getOuterContext");
        BroadcastReceiver passing = receiver;
        if (receiver != null && outer instanceof Activity) {
            final BroadcastReceiver target = receiver;
            passing = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    target.onReceive(outer, intent);
                }
            };
            synchronized (REGISTERED) {
                // Keyed by the app's own receiver, so a later unregisterReceiver call with that
                // object finds the wrapper; registering the same receiver twice keeps only the
                // newest wrapper.
                REGISTERED.put(receiver, passing);
            }
        }
        return super.registerReceiver(passing, filter, permission, scheduler, flags);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (REGISTERED) {
            BroadcastReceiver passing = REGISTERED.remove(receiver);
            // A receiver that was never wrapped has no entry and is unregistered as passed in.
            super.unregisterReceiver(passing != null ? passing : receiver);
        }
    }
}
