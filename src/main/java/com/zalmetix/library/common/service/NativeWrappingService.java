/*
 * Base Android service that lets callers start, restart and stop a subclass, and coordinates their
 * callbacks through static state. A start request runs its callback at once if the single live
 * instance is running. Otherwise it queues the callback and starts the service. onCreate then runs
 * the subclass start hook and, under the same lock, marks the service running and drains the
 * queue. onDestroy runs the subclass stop hook, clears the queue and fires the one stored stop
 * callback, which restartService uses to start the service again.
 */
package com.zalmetix.library.common.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.zalmetix.decatur.log.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NativeWrappingService extends Service {
    /**
     * Only one stop callback is held, and each assignment replaces the previous one; onDestroy
     * clears it after firing it.
     */
    private static StopCallback stopCallback;
    private static final List<StartCallback> pendingStartCallbacks = Collections.synchronizedList(new ArrayList<StartCallback>());

    public interface StartCallback {
        void onReady();
    }

    public interface StopCallback {
        void onStopped();
    }

    /**
     * Set in onServiceReady and read by isServiceRunning. It is not cleared in onDestroy, so the
     * running flag is what marks a live service.
     */
    protected static NativeWrappingService instance;

    protected Handler mainHandler;

    private IBinder binder = new LocalBinder();

    private class LocalBinder extends Binder {
    }

    private WifiManager.WifiLock wifiLock;

    private boolean running = false;

    public abstract void onServiceStart();

    public abstract void onServiceStop();

    public static void finishAndRelaunch(Activity a) {
        a.finish();
        launchMainActivity(a);
    }

    /**
     * Starts the launcher activity in a new task, finishes the calling activity if there is one,
     * then ends the whole process with System.exit. The relaunched app therefore begins with fresh
     * static state.
     */
    public static void relaunchApp(Context context) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        if (context instanceof Activity) {
            ((Activity)context).finish();
        }
        System.exit(0);
    }

    public void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    public static void startService(Context context, StartCallback initialCallback,  StopCallback stopCallback, Class<? extends NativeWrappingService> nativeWrappingServiceClass) {
        // This lock is also taken in onServiceReady, so a callback is either run now or queued
        // before the drain; it cannot be lost between the running check and the add.
        synchronized (pendingStartCallbacks) {
            if (isServiceRunning()) {
                Log.d("NativeWrappingServ","Service Started - continuing...");
                initialCallback.onReady();
            } else {
                Log.d("NativeWrappingServ","Starting Service...");
                pendingStartCallbacks.add(initialCallback);
                NativeWrappingService.stopCallback = stopCallback;
                Intent i = new Intent(context, nativeWrappingServiceClass);
                context.startService(i);
            }
        }
    }

    /**
     * When the service is running, the restart is chained through the stop callback: stopService
     * leads to onDestroy, which calls it and starts the service again with the new start callback.
     */
    public static void restartService(final Context context, final StartCallback callback, final Class<? extends NativeWrappingService> nativeWrappingServiceClass) {
        if (isServiceRunning()) {
            Log.d("NativeWrappingServ","Restarting...");
            setStopCallback(() -> {
                Log.d("NativeWrappingServ","Service stopped - starting again...");
                startServiceNow(context, callback, nativeWrappingServiceClass);
            });
            Intent i = new Intent(context, nativeWrappingServiceClass);
            context.stopService(i);
        } else {
            startServiceNow(context, callback, nativeWrappingServiceClass);
        }
    }

    public static void setStopCallback(StopCallback stopCallback) {
        NativeWrappingService.stopCallback = stopCallback;
    }

    public static void launchMainActivity(Context context) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(i);
    }

    public static void startServiceNow(Context context, StartCallback initialCallback, Class<? extends NativeWrappingService> nativeWrappingServiceClass) {
        startService(context, initialCallback, null, nativeWrappingServiceClass);
    }

    public static boolean isServiceRunning() {
        return (instance != null) && instance.running;
    }

    protected void onServiceReady() {
        mainHandler = new Handler();
        instance = this;
        onServiceStart();
        Log.appInfo(this);

        // Setting running inside the lock means no startService call can queue a callback after
        // this loop has finished.
        synchronized (pendingStartCallbacks) {
            running = true;
            for (StartCallback callback : pendingStartCallbacks) {
                callback.onReady();
            }
            pendingStartCallbacks.clear();
        }

    }

    protected String getDeviceIdentifier() {
        // Builds a 12-character id from ANDROID_ID, or from a random non-negative 64-bit value in
        // base 12 if there is none. Shorter values are right-padded with '0', so "abc" becomes
        // "abc000000000". The second character is then always set to '2'.
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (deviceId == null) {
            final SecureRandom random = new SecureRandom();
            deviceId = new BigInteger(64, random).toString(12);
        }

        if (deviceId.length() < 12) {
            deviceId = String.format("%-12s", deviceId).replace(' ', '0');
        }
        final StringBuilder sb = new StringBuilder(deviceId.substring(0, 12));
        sb.setCharAt(1, '2');

        return sb.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("NativeWrappingServ","onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NativeWrappingServ","onCreate()");
        onServiceReady();
    }

    @Override
    public void onDestroy() {
        Log.d("NativeWrappingServ","onDestroy()");
        super.onDestroy();
        onServiceStop();
        try {
            releaseWifiLock();
        } catch (Exception e) {
            Log.e(e);
        }
        running = false;
        // Queued start callbacks are dropped without being called. The stop callback is nulled
        // after it runs, so it fires only once.
        pendingStartCallbacks.clear();
        if (stopCallback != null) {
            stopCallback.onStopped();
            stopCallback = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NativeWrappingServ","onStartCommand()");
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        Log.d("NativeWrappingServ","stopService()");
        return super.stopService(name);
    }
}
