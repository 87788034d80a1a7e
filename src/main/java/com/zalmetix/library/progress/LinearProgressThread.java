package com.zalmetix.library.progress;

/**
 * Counts from one value to another in equal steps, one step every stepMs, over durationMs.
 */
public class LinearProgressThread extends ProgressThread {

    private int from;
    private int to;
    private int steps;
    private int stepMs;

    public LinearProgressThread(int from, int to, int durationMs, int stepMs) {
        this.from = from;
        this.to = to;
        this.stepMs = stepMs;
        // At least one step, so a duration shorter than stepMs still counts once. A stepMs of zero
        // throws ArithmeticException.
        this.steps = Math.max(1, durationMs / stepMs);
        currentValue = from;
    }

    @Override
    protected void count() throws InterruptedException {
        for (int i = 1; i <= steps; i++) {
            sleep(stepMs);
            // Multiplying before dividing makes the last step land exactly on to. For example, 0
            // to 100 in 3 steps gives 33, 66, 100.
            setProgress(from + (to - from) * i / steps, to);
        }
    }
}
