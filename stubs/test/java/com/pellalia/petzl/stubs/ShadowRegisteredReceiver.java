package com.pellalia.petzl.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the host (Robolectric) as Android behaves: Android drops a broadcast queued for a
 * receiver that is unregistered before it runs; Robolectric still delivers it. With this shadow
 * (named in robolectric.properties, so every run has it) it doesn't either, so a fragment
 * destroyed on a connection change (the profile lists rebuild their pages then) no longer gets
 * the broadcast it was queued for.
 */
@Implements(BroadcastReceiver.class)
public class ShadowRegisteredReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == realReceiver) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
