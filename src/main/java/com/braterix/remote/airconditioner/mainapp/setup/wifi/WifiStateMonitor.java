package com.braterix.remote.airconditioner.mainapp.setup.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

/**
 * Passes the phone's Wi-Fi broadcasts on to a listener: whether the Wi-Fi link is connected, and
 * each new supplicant state.
 */
public class WifiStateMonitor {

    public interface Listener {
        void onConnectionChanged(boolean connected);

        void onSupplicantState(SupplicantState state);
    }

    private final Context context;
    private final Listener listener;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                listener.onConnectionChanged(networkInfo != null && networkInfo.isConnected());
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (state != null) {
                    listener.onSupplicantState(state);
                }
            }
        }
    };

    public WifiStateMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    /**
     * Safe to call more than once.
     */
    public void unregister() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(receiver);
        registered = false;
    }
}
