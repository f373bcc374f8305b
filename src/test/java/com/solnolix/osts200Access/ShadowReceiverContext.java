package com.solnolix.osts200Access;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for receivers registered at run time: as on a device, onReceive gets the context the
 * receiver was registered on (an activity's receiver hears its activity), where Robolectric passes the
 * sender's ContextImpl. Use with {@code @Config(shadows = ShadowReceiverContext.class)} and the system
 * property robolectric.createActivityContexts=true (each activity its own context; MatHost sets it).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowReceiverContext extends ShadowContextImpl {
    private static final Map<BroadcastReceiver, BroadcastReceiver> FORWARDS = new HashMap<>();

    @RealObject
    private Context contextImpl;

    private BroadcastReceiver forward(final BroadcastReceiver receiver) {
        final Context outer = ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
        BroadcastReceiver forward = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        };
        synchronized (FORWARDS) {
            FORWARDS.put(receiver, forward);
        }
        return forward;
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(receiver == null ? null : forward(receiver), filter);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return super.registerReceiver(receiver == null ? null : forward(receiver), filter, flags);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        return super.registerReceiver(receiver == null ? null : forward(receiver), filter, permission, handler);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler,
            int flags) {
        return super.registerReceiver(receiver == null ? null : forward(receiver), filter, permission, handler, flags);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver forward;
        synchronized (FORWARDS) {
            forward = FORWARDS.remove(receiver);
        }
        super.unregisterReceiver(forward == null ? receiver : forward);
    }
}
