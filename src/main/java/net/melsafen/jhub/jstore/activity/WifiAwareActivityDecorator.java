/*
 * Calls back a WifiAwareActivity when the device reports an active, connected network, using a
 * broadcast receiver for connectivity changes registered on a given Activity. register records the
 * current time and attaches the receiver, and unregister detaches it, so the two calls should be
 * paired on the same Activity. The receiver ignores broadcasts that arrive within 1.5 seconds of
 * register. It also skips the network check entirely when ACCESS_NETWORK_STATE is not granted.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.melsafen.jhub.CharkhoneSdkApp;

public class WifiAwareActivityDecorator {

    private static final String TAG = "WifiAwareActivityDecorator";

    /**
     * Time of the last register call in milliseconds; the receiver compares against it to drop
     * early broadcasts.
     */
    private long timestamp;

    private WifiAwareActivity wifiAwareActivity;

    public WifiAwareActivityDecorator(WifiAwareActivity wifiAwareActivity) {
        this.wifiAwareActivity = wifiAwareActivity;
    }

    public void register(Activity activity) {
        try {
            timestamp = System.currentTimeMillis();
            // Any failure to register is printed and swallowed, which leaves the callback inactive
            // without telling the caller.
            activity.registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void unregister(Activity activity) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught here, so a repeated unregister does not crash.
            activity.unregisterReceiver(wifiReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!CharkhoneSdkApp.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
                    Log.e(CharkhoneSdkApp.TAG,
                            TAG + "#" + android.Manifest.permission.ACCESS_NETWORK_STATE
                                    + " not granted in manifest. Retry on reconnect will not be available.");
                } else {
                    try {
                        ConnectivityManager connManager = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

                        // Any connected network passes this test, not only Wi-Fi. Example:
                        // register at 10000 ms, then a broadcast at 10800 gives 800 ms and is
                        // ignored, while one at 12000 gives 2000 ms and triggers onWifiConnected.
                        if (activeNetwork != null && activeNetwork.isConnected()
                                && Math.abs(System.currentTimeMillis() - timestamp) > 1500
                                && wifiAwareActivity != null) {
                            wifiAwareActivity.onWifiConnected();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    };
}
