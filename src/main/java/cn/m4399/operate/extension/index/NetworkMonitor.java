/*
 * Watches connectivity broadcasts through one static receiver and passes the new network type to a
 * single listener when the type changes. register stores the listener and attaches the receiver to
 * the application context. unregister detaches the receiver and drops the listener. All state is
 * static, so every caller shares one receiver, one listener and one last-known type.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.support.DeviceUtils;

public class NetworkMonitor {

    private static boolean registered;
    private static String lastNetwork;
    private static NetworkListener listener;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // lastNetwork is null until a change has been reported, so the first broadcast
                // passes through. Later broadcasts that report the same type as before are
                // dropped.
                if (lastNetwork != null && lastNetwork.equals(DeviceUtils.networkType())) {
                    return;
                }

                if (listener != null) {
                    listener.onNetworkChanged(DeviceUtils.networkType());
                    // The type is stored only after a listener was told. With no listener set,
                    // every broadcast still counts as a change.
                    lastNetwork = DeviceUtils.networkType();
                }
            }
        }
    };

    public static void register(Context context, NetworkListener networkListener) {
        listener = networkListener;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(receiver, filter);

        registered = true;
    }

    public static void unregister(Context context) {
        try {
            // The receiver is detached only after register has run. Any exception from the call is
            // swallowed, so the listener below is still cleared.
            if (registered) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            // ignore
        }
        listener = null;
    }

    public interface NetworkListener {
        void onNetworkChanged(String type);
    }
}
