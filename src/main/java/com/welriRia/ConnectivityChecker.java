/*
 * Tracks whether the device has a network by keeping the last connectivity broadcast in a static
 * flag, so any caller can ask without a Context.
 */
package com.welriRia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives the device's connectivity broadcasts (AudioCacheService registers it) and keeps the
 * last answer, so that isAvailable needs no Context. Until a broadcast says otherwise, the network
 * is taken as available.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile, so a read on any thread sees the last value onReceive wrote.
     */
    private static volatile boolean available = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The extra is true only when no network is left, so a broadcast that lacks it counts
            // the network as available.
            available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }

    public static boolean isAvailable() {
        return available;
    }
}
