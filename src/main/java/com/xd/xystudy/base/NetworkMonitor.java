/*
 * Registered as a broadcast receiver, but onReceive is empty, so every broadcast is ignored.
 */
package com.xd.xystudy.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkMonitor extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
