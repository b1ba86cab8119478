/*
 * A main-looper Handler that keeps only a weak reference to its target, so pending messages don't
 * keep the target alive. handleMessage passes each message, with the live target, to the
 * subclass's onHandleMessage.
 */
package com.ixreno.support.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly; messages reach onHandleMessage only while the target lives.
 */
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> reference;

    public WeakHandler(T target) {
        // Always the main looper, whatever thread constructs the handler.
        super(Looper.getMainLooper());
        reference = new WeakReference<>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = reference.get();
        if (target != null) onHandleMessage(target, msg);
    }

    protected abstract void onHandleMessage(T target, Message msg);
}
