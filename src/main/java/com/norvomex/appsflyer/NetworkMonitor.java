package com.norvomex.appsflyer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.norvomex.base.App;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks one system network snapshot and publishes its reachability state.
 */
public class NetworkMonitor {
    /**
     * The network has internet capability but is not validated yet, or the state could not be determined.
     */
    public static final String STATE_UNKNOWN = "unknown";

    /**
     * The default active network has validated internet capability, or AppsFlyer was reached
     * within the current generation.
     */
    public static final String STATE_ONLINE = "online";

    /**
     * No usable default active network with internet capability is present.
     */
    public static final String STATE_OFFLINE = "offline";

    /**
     * Used by {@link #checkNetworkChange(ConnectivityManager, AtomicReference, OnNetworkAvailableListener)}
     * to notify when the connectivity state changes from "offline" to any other state, or from
     * any non-online state to ONLINE.
     */
    public interface OnNetworkAvailableListener {
        /**
         * Called if the connectivity state changes from "offline" to non-offline,
         * or from non-online to online.
         */
        void onNetworkAvailable();
    }

    /**
     * Guards every write of the four state fields so network, states and generation change
     * together.
     */
    private static final Object STATE_LOCK = new Object();

    /**
     * Volatile so getters can read these without taking STATE_LOCK.
     */
    private static volatile String networkState = STATE_UNKNOWN;
    private static volatile long networkGeneration = 0L;

    /**
     * Read and written only under STATE_LOCK.
     */
    private static String systemNetworkState = STATE_UNKNOWN;
    private static Network currentNetwork = null;

    /**
     * Checks connectivity manager snapshot and notifies listener on state change.
     * Handles state transitions: "offline" → "unknown", "offline" → ONLINE,
     * "unknown" → ONLINE.
     *
     * @param connectivityManager The connectivity manager to query
     * @param previousState       The previously stored state
     * @param listener            The listener to notify when state changes from offline→non-offline or non-online→online
     */
    public static void checkNetworkChange(
            @NonNull ConnectivityManager connectivityManager,
            @NonNull AtomicReference<String> previousState,
            OnNetworkAvailableListener listener
    ) {
        refreshAndNotify(connectivityManager, previousState, listener);
    }

    /**
     * Checks if a connection attempt should be allowed.
     * Allows attempts in "unknown" mode (might have internet with validation delay).
     * Blocks only if explicitly "offline".
     *
     * @return true if a connection attempt should proceed
     */
    public static boolean canAttemptConnection() {
        // UNKNOWN still allows attempts; only an explicit OFFLINE blocks them.
        return !STATE_OFFLINE.equals(getNetworkState());
    }

    /**
     * @return internet connectivity generation
     */
    public static long getNetworkGeneration() {
        return networkGeneration;
    }

    /**
     * @return current internet state for the latest system network snapshot.
     */
    public static String getNetworkState() {
        return networkState;
    }

    /**
     * @return true only if the current state is online.
     */
    public static boolean isNetworkAvailable() {
        return STATE_ONLINE.equals(getNetworkState());
    }

    /**
     * Promotes a successful AppsFlyer reachability signal to the current network generation.
     */
    public static void markAppsFlyerReachable(long generation) {
        synchronized (STATE_LOCK) {
            // A success measured on an older generation is ignored. For example, an attempt starts
            // at generation 3, the network switches to generation 4, and its late success cannot
            // mark the new network online.
            if (generation == networkGeneration && !STATE_OFFLINE.equals(systemNetworkState)) {
                networkState = STATE_ONLINE;
            }
        }
    }

    private static void refreshActiveNetwork(@NonNull ConnectivityManager connectivityManager) {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            updateSystemState(null, STATE_OFFLINE);
            return;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // Missing capabilities are treated like a network without internet.
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            updateSystemState(network, STATE_OFFLINE);
            return;
        }

        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            updateSystemState(network, STATE_ONLINE);
            return;
        }

        // Internet without validation stays UNKNOWN, which still permits connection attempts.
        updateSystemState(network, STATE_UNKNOWN);
    }

    private static void refreshAndNotify(
            @NonNull ConnectivityManager connectivityManager,
            @NonNull AtomicReference<String> previousState,
            OnNetworkAvailableListener listener
    ) {
        refreshActiveNetwork(connectivityManager);

        String currentState = getNetworkState();
        // getAndSet makes each callback compare against the state the previous callback stored.
        String previous = previousState.getAndSet(currentState);

        boolean shouldNotify = false;
        // Notify on offline→non-offline (recovery from offline state)
        if (STATE_OFFLINE.equals(previous) && !STATE_OFFLINE.equals(currentState)) {
            shouldNotify = true;
        }
        // Notify on non-online→online
        if (!STATE_ONLINE.equals(previous) && STATE_ONLINE.equals(currentState)) {
            shouldNotify = true;
        }

        // An OFFLINE to ONLINE change meets both conditions but notifies only once.
        if (shouldNotify && listener != null) {
            listener.onNetworkAvailable();
        }
    }

    /**
     * Registers a listener to track network connectivity changes and keep the network state current.
     * The listener is notified when the network becomes available again.
     */
    public static void registerNetworkListener(OnNetworkAvailableListener listener) {
        Context context = App.getInstance().getApplicationContext();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            // No callback is registered in this case, so the state stays UNKNOWN and attempts
            // remain allowed.
            updateSystemState(null, STATE_UNKNOWN);
            return;
        }

        // Refreshing before seeding previousState makes the first callback compare against the
        // live state.
        refreshActiveNetwork(connectivityManager);

        // Store the listener state for the callback to use
        AtomicReference<String> previousState = new AtomicReference<>(getNetworkState());

        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                // The handler re-queries the active default network instead of using the network
                // passed in.
                checkNetworkChange(connectivityManager, previousState, listener);
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                checkNetworkChange(connectivityManager, previousState, listener);
            }
        });
    }

    private static void updateSystemState(Network network, @NonNull String state) {
        synchronized (STATE_LOCK) {
            // Null-safe comparison; two null networks count as unchanged.
            boolean networkChanged = currentNetwork == null
                    ? network != null
                    : !currentNetwork.equals(network);
            // A repeated report for the same network and state keeps the generation and any
            // AppsFlyer promotion to ONLINE.
            if (!networkChanged && state.equals(systemNetworkState)) {
                return;
            }

            currentNetwork = network;
            systemNetworkState = state;
            // A real change overwrites any AppsFlyer promotion with the system state.
            networkState = state;
            // Bumping the generation invalidates reachability signals from before this change.
            networkGeneration++;
        }
    }
}
