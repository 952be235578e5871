/*
 * Receives com.velsaza.thakerni.STOP_ADHAN from the adhan notification's «إيقاف الأذان» button
 * (Notifier.stopIntent) and removes that notification.
 */
package com.velsaza.thakerni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// زرار «إيقاف الأذان» في الإشعار بيوصل هنا.
public class StopAdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Notifier.cancelAdhan(context);
    }
}
