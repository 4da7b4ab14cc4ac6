package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Watches the network and package changes while the paid check page is open, so its steps are
 * checked again; also opens the system's network settings for the network step.
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment fragment;

    NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    static void openNetworkSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast this receiver gets, whatever its action, makes the page check all its
        // steps again.
        fragment.refreshStatus();
    }
}
