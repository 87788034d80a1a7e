package com.zalmetix.library.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a progress count on its own thread and reports it to listeners. An interrupt ends the
 * count early; onFinish is still called.
 */
public abstract class ProgressThread extends Thread {

    public static class ProgressListener {
        public void onStart() {
        }

        public void onProgress(int position, int max) {
        }

        public void onFinish() {
        }
    }

    /**
     * Copy-on-write, so a listener can be added from another thread while the count is iterating.
     */
    private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();
    private volatile boolean started = false;
    private volatile boolean finished = false;
    protected volatile int currentValue;

    protected abstract void count() throws InterruptedException;

    public void addListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Listeners are called on this counting thread, not the UI thread.
     */
    protected void setProgress(int position, int max) {
        currentValue = position;
        for (ProgressListener listener : listeners) {
            listener.onProgress(position, max);
        }
    }

    @Override
    public synchronized void start() {
        // Set before super.start, so isStarted is already true when start returns, before run
        // begins.
        started = true;
        super.start();
    }

    @Override
    public void run() {
        for (ProgressListener listener : listeners) {
            listener.onStart();
        }
        try {
            count();
        } catch (InterruptedException e) {
        }
        // Set before onFinish, so listeners already see isFinished as true.
        finished = true;
        for (ProgressListener listener : listeners) {
            listener.onFinish();
        }
    }
}
