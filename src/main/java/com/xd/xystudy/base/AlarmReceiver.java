/*
 * Receives a broadcast and replies by sending a new broadcast with a fixed action, with no extras
 * attached.
 */
package com.xd.xystudy.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mIntent = new Intent("com.weier.wylx.alarm.alarm");
		context.sendBroadcast(mIntent);
	}
}
