/*
 * Tells report code whether the device has usable internet and can notify it when connectivity
 * returns. The Android implementation fetches ConnectivityManager lazily and keeps one
 * NetworkChangeCallback at a time. isOnline reports online whenever it cannot decide, so a missing
 * manager or a failure never blocks sending. start and close are synchronized around that one
 * callback: repeat start calls are ignored until close unregisters it, and then start can register
 * again.
 */
package com.telrolin.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

public interface SdkV2NetworkMonitor {

    boolean isOnline();

    void close();

    final class AndroidMonitor implements SdkV2NetworkMonitor {

        /**
         * Application context, so the monitor holds no reference to the caller's Activity; it is
         * null when constructed with a null context.
         */
        public final Context appContext;

        public ConnectivityManager connectivityManager;
        public NetworkChangeCallback networkCallback;

        public AndroidMonitor(Context context) {
            appContext = context == null ? null : context.getApplicationContext();
        }

        @Override
        public boolean isOnline() {
            try {
                if (connectivityManager == null && appContext != null) {
                    connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                ConnectivityManager cm = connectivityManager;
                if (cm == null) {
                    return true;
                }
                // On API 23 and above, the active network must have both the INTERNET and
                // VALIDATED capabilities; older devices only check that the active network is
                // connected.
                if (Build.VERSION.SDK_INT >= 23) {
                    Network network = cm.getActiveNetwork();
                    NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
                    return capabilities != null
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
                NetworkInfo active = cm.getActiveNetworkInfo();
                return active != null && active.isConnected();
            } catch (Throwable ignored) {
                // Failures count as online.
                return true;
            }
        }

        /**
         * A null runnable or an already registered callback makes this a no-op.
         */
        public synchronized void start(Runnable runnable) {
            if (networkCallback != null || runnable == null) {
                return;
            }
            try {
                if (connectivityManager == null && appContext != null) {
                    connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                ConnectivityManager cm = connectivityManager;
                if (cm == null) {
                    return;
                }
                networkCallback = new NetworkChangeCallback(runnable);
                // API 24 and above follows the system default network; earlier versions listen to
                // any network that offers the INTERNET capability.
                if (Build.VERSION.SDK_INT >= 24) {
                    cm.registerDefaultNetworkCallback(networkCallback);
                } else {
                    cm.registerNetworkCallback(
                            new NetworkRequest.Builder()
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .build(),
                            networkCallback
                    );
                }
            } catch (Throwable ignored) {
                // Cleared on failure so a later start call can try to register again.
                networkCallback = null;
            }
        }

        @Override
        public synchronized void close() {
            if (networkCallback == null) {
                return;
            }
            try {
                if (connectivityManager == null && appContext != null) {
                    connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                ConnectivityManager cm = connectivityManager;
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
            } catch (Throwable ignored) {
            } finally {
                // Cleared in finally so start can register anew even if unregistering threw.
                networkCallback = null;
            }
        }
    }
}
