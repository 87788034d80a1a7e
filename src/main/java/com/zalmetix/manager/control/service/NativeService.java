package com.zalmetix.manager.control.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.DeviceStatus;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.manager.control.notification.ServiceNotification;

import java.io.File;
import java.io.IOException;

/**
 * The app's service: brings the core up in the foreground on start and shuts it down on stop.
 */
public class NativeService extends NativeWrappingService {
    /**
     * Both directory fields are set on each service start and stay null before the first one.
     */
    public static String dataDirectory;
    public static String logDirectory;

    private static CoreModImpl core;
    private DeviceStatus deviceStatus;

    /** Tells the core this device's battery and network state as they change. */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // Level scaled to a percentage. For example, level 45 of scale 50 gives 90; a
                    // zero or negative scale counts as 100.
                    deviceStatus.adviseBattery(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100),
                            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
                    return;
                }
                // Any other action is a connectivity change; the active network is read directly
                // rather than from the intent.
                NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network != null && network.isConnected())
                    deviceStatus.adviseNetworkConnected();
                else
                    deviceStatus.adviseNetworkDisconnected();
            } catch (CoreMissingException e) {
                Log.e(e);
            }
        }
    };

    /**
     * The core handle, for use as CoreMod and CoreInterfaceable; throws while the service is not
     * running.
     */
    public static CoreModImpl getCore() throws CoreMissingException {
        if (core == null)
            throw new CoreMissingException();
        return core;
    }

    /**
     * The running service's own context; null before the first start.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onServiceStart() {
        // Both paths are set before Log.init and the core, which use them.
        dataDirectory = getFilesDir().getPath();
        logDirectory = new File(getFilesDir(), "logs").getPath();
        try {
            // A failed log setup is only logged; the service still starts.
            Log.init(logDirectory);
        } catch (IOException e) {
            Log.e(e);
        }
        // Id 1337 keeps clear of the PIN notification (1338) and the chat notifications (chat tokens).
        startForeground(1337, new ServiceNotification().build(this));
        core = new CoreModImpl(this, dataDirectory);
        try {
            // Assigned before the receiver is registered, since the receiver uses it on every
            // broadcast.
            deviceStatus = new DeviceStatus(core, this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The battery broadcast is sticky, so the current level arrives right after
            // registering.
            registerReceiver(deviceReceiver, filter);
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }

    @Override
    public void onServiceStop() {
        // The receiver is registered only when DeviceStatus was created, so this null check also
        // guards the unregister.
        if (deviceStatus != null) {
            unregisterReceiver(deviceReceiver);
            deviceStatus.destroy();
        }
        if (core != null) {
            core.shutdown();
            // Cleared so getCore throws once the service has stopped.
            core = null;
        }
    }
}
