/*
 * A base fragment with two hooks that do nothing by default: one for activity results and one for
 * handler messages. The nested handler holds its target weakly and passes each received message to
 * that fragment's handleMessage. The shared imageOptions field holds display settings for
 * subclasses.
 */
package com.xd.xystudy.fragment;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xd.xystudy.base.WeakHandler;

public class BaseFragment extends Fragment{
	private int pendingRequests = 0;

	public DisplayImageOptions imageOptions;
	
	/**
	 * 处理activity回调
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	
	/**
	 * 处理handle消息，重载此方法以处理消息
	 * @param fragment
	 * @param message
	 */
	void handleMessage(BaseFragment fragment, Message message) {
	}
	
	/**
	 * 消息处理者
	 * @param <T>
	 */
	static class WeakFragmentHandler<T> extends WeakHandler<T>{

		public WeakFragmentHandler(T t) {
			super(t);
		}
		
		@Override
		protected void onMessageReceived(T ref, Message msg) {
			// The cast assumes the handler was built with a BaseFragment; any other T fails here
			// with ClassCastException.
			BaseFragment fragment = (BaseFragment)ref;
			fragment.handleMessage(fragment, msg);
		}
		
	}
}
