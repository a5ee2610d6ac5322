/*
 * Runs the given Runnable when any network becomes available, or when its capabilities change to
 * include internet (and, from API 23, validation). One network can therefore trigger the Runnable
 * several times. AndroidMonitor.start only creates it with a non-null Runnable.
 */
package com.telrolin.report;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final Runnable runnable;

    public NetworkChangeCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        runnable.run();
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, NetworkCapabilities networkCapabilities) {
        if (networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (Build.VERSION.SDK_INT < 23 || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
            runnable.run();
        }
    }
}
