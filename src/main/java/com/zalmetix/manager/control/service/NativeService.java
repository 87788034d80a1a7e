package com.zalmetix.manager.control.service;

import android.content.Context;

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
    public static String dataDirectory;
    public static String logDirectory;

    private static CoreModImpl core;
    private DeviceStatus deviceStatus;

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
        dataDirectory = getFilesDir().getPath();
        logDirectory = new File(getFilesDir(), "logs").getPath();
        try {
            Log.init(logDirectory);
        } catch (IOException e) {
            Log.e(e);
        }
        // Id 1337 keeps clear of the PIN notification (1338) and the chat notifications (chat tokens).
        startForeground(1337, new ServiceNotification().build(this));
        core = new CoreModImpl(this, dataDirectory);
        try {
            deviceStatus = new DeviceStatus(core, this);
        } catch (CoreMissingException e) {
            Log.e(e);
        }
    }

    @Override
    public void onServiceStop() {
        if (deviceStatus != null)
            deviceStatus.destroy();
        if (core != null) {
            core.shutdown();
            core = null;
        }
    }
}
