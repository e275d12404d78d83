package com.geemee.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the geemee device SDK's network monitor (not served by a registry): it listens to
 * connectivity broadcasts and tells each listener the previous and the current network type
 * (wifi, mobile or none) whenever the type changes.
 */
public class NetworkChange {

    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_NONE = 0;

    private static NetworkChange instance;

    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;
    private int currentType = -1;

    public static synchronized NetworkChange getInstance() {
        if (instance == null) {
            instance = new NetworkChange();
        }
        return instance;
    }

    /**
     * Starts listening once, on the application context.
     */
    public synchronized void register(Context context) {
        if (receiver != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        currentType = readType(appContext);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = readType(appContext);
                if (type != currentType) {
                    int previousType = currentType;
                    currentType = type;
                    for (NetworkListener listener : listeners) {
                        listener.onNetworkChanged(TYPE_WIFI, TYPE_MOBILE, TYPE_NONE, previousType, type);
                    }
                }
            }
        };
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(NetworkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    static int readType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
