/*
 * Handler base class that passes each message to a subclass hook only while its target object is
 * still reachable. Only a weak reference is held, so queued messages do not keep the target alive.
 */
package com.xd.xystudy.base;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its target through a weak reference.
 */
public abstract class WeakHandler<T> extends Handler {

	protected WeakReference<T> targetRef;

	public WeakHandler(T target) {
		this.targetRef = new WeakReference<T>(target);
	}

	protected abstract void onMessageReceived(T target, Message message);

	@Override
	public void handleMessage(Message msg) {
		T target = targetRef.get();
		// If the target has been garbage-collected, the message is dropped without calling the
		// hook.
		if (target != null) {
			onMessageReceived(target, msg);
		}
	}
}
