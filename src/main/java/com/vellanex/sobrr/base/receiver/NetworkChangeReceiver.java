package com.vellanex.sobrr.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vellanex.sobrr.base.event.NetworkChangeEvent;

import de.greenrobot.event.EventBus;

/**
 * Registered by SobrrApp for connectivity changes. Each change posts a NetworkChangeEvent with the
 * network now in use, which is null when the device is offline.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        EventBus.getDefault().post(new NetworkChangeEvent(networkInfo));
    }
}
