/*
 * Half-circle countdown indicator, drawn as an underlay bitmap, a white pie wedge growing from the
 * top, and an overlay bitmap, with a number printed over them. The android:text attribute picks
 * the side: left sweeps clockwise and right counter-clockwise, each with its own bitmaps.
 * startCounting launches a LinearProgressThread. Its progress callbacks post invalidate to the UI
 * thread, and its start and finish callbacks show and hide the view; onDraw reads the thread's
 * current value as the sweep in degrees. The view's Context must be an Activity, since every
 * callback goes through runOnUiThread.
 */
package com.zalmetix.library.ontouchfeedback.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.ontouchfeedback.R;
import com.zalmetix.library.progress.LinearProgressThread;
import com.zalmetix.library.progress.ProgressThread;

public class CountUpIndicator extends View {

    private Bitmap overlayBitmap;
    private Bitmap underlayBitmap;
    private Paint circlePaint;
    private Paint textPaint;

    private float startAngle;
    private int sweepDirection;

    private int side;

    private int displayNumber = 0;

    /* Cached Objects */
    private Rect bitmapRectangle = null;
    private RectF rectangle = null;

    LinearProgressThread countUpTimer;

    FinishListener finishListener;

    public CountUpIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout's android:text value chooses the side, compared without regard to case.
        String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        if (text.equalsIgnoreCase("left")) {

            // Canvas angles run clockwise from three o'clock, so -90 is twelve o'clock; a
            // sweepDirection of 1 grows the wedge clockwise into the right half.
            startAngle = -90F;
            sweepDirection = 1;
            side = 0;

            overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_switch_overlay_left);
            underlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_switch_underlay_left);

        } else if (text.equalsIgnoreCase("right")) {

            // A sweepDirection of -1 grows the wedge counter-clockwise, into the left half of the
            // circle.
            sweepDirection = -1;
            startAngle = -90F;
            side = 1;

            overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_switch_overlay_right);
            underlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_switch_underlay_right);

        }

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.WHITE);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(22F);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        // Hidden until AnimationCallbacks.onStart makes it visible.
        setVisibility(GONE);

    }

    public void startCounting() {

        // A call while a run is still going does nothing; a fresh thread is made only when none
        // exists or the last one has finished.
        if (countUpTimer == null || countUpTimer.isFinished()) {

            final LinearProgressThread thread = new LinearProgressThread(0, 180, 750, 10);
            // The thread is also kept in a final local so its onFinish can tell whether it is
            // still the current run.
            countUpTimer = thread;

            //Add our cool animation listener that makes the indicator appear on screen
            countUpTimer.addListener(new AnimationCallbacks() {
                @Override
                public void onProgress(int position, int max) {

                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });

                }

                @Override
                public void onFinish() {

                    // Only a run that reached 180 reports completion; a run that was stopped early
                    // does not, and finishListener must be set beforehand. The field is read once,
                    // as a stop may clear it meanwhile; a newer run keeps the indicator shown.
                    LinearProgressThread current = countUpTimer;
                    if (current != null && current != thread) return;
                    if (current != null && current.getCurrentValue() == 180) {
                        finishListener.onFinish();
                    }

                    // super.onFinish hides the view, posted to the UI thread.
                    super.onFinish();
                }
            });

            countUpTimer.start();

        }
    }

    /**
     * Interrupts the run and drops the reference, so onDraw draws nothing until the next
     * startCounting.
     */
    public void stopCounting() {
        if (countUpTimer == null) {
            return;
        }
        countUpTimer.interrupt();
        countUpTimer = null;
    }

    /**
     * True only between the thread's start and finish, and false after stopCounting because the
     * field is then null.
     */
    public boolean isCounting() {
        return countUpTimer != null && countUpTimer.isStarted() && !countUpTimer.isFinished();
    }


    /**
     * Built once from the size at the first call and reused afterwards; onDraw passes this same
     * rectangle as both source and destination.
     */
    public Rect getBitmapRectangle() {
        if (bitmapRectangle == null) {
            bitmapRectangle = new Rect(0, 0, getWidth(), getHeight());
        }
        return bitmapRectangle;
    }

    /**
     * Built once and cached. The oval is twice the view's width and centred on one edge, so only
     * half of it falls inside the view. With width 100 and height 200, the left side gets (-100,
     * 5, 95, 195), centre x -2.5, and the clockwise pie from the top fills the visible right half.
     * The right side gets (5, 5, 200, 195), centre x 102.5, and the counter-clockwise sweep fills
     * the visible left half.
     */
    public RectF getRectangle() {
        if (rectangle == null) {
            if (side == 0) {
                rectangle = new RectF(-getWidth(), 5, getWidth() - 5, getHeight() - 5);
            } else {
                rectangle = new RectF(5, 5, getWidth() * 2, getHeight() - 5);
            }
        }
        return rectangle;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn before the first startCounting or after stopCounting.
        if (countUpTimer == null) {
            return;
        }

        canvas.drawBitmap(underlayBitmap, getBitmapRectangle(), getBitmapRectangle(), null);
        // The thread's value is the sweep in degrees, signed by side: a value of 90 on the right
        // side draws -90, a quarter turn counter-clockwise from the top.
        canvas.drawArc(getRectangle(), startAngle, sweepDirection * countUpTimer.getCurrentValue(), true, circlePaint);
        canvas.drawBitmap(overlayBitmap, getBitmapRectangle(), getBitmapRectangle(), null);

        // Text x is a tenth of the width on the left side and eight tenths on the right, so a
        // width of 100 gives 10 or 80. The baseline sits 8 pixels below the vertical middle.
        int padding = getWidth() / 10;
        if(side == 1){
            padding = padding*8;
        }

        canvas.drawText(String.valueOf(displayNumber), padding, (getHeight() / 2) + 8, textPaint);

    }

    /**
     * Does not invalidate; the number appears at the next redraw, such as the next progress tick.
     */
    public void setDisplayNumber(int number){
        displayNumber = number;
    }

    public void setOnFinishListener(FinishListener listener) {
        this.finishListener = listener;
    }

    public interface FinishListener {
        void onFinish();
    }

    /**
     * Shows the indicator when the animation starts and hides it when it ends.
     */
    class AnimationCallbacks extends ProgressThread.ProgressListener {

        @Override
        public void onStart() {

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("CountUpIndiator", "onAnimationStart()");
                    setVisibility(VISIBLE);
                }
            });

        }

        @Override
        public void onFinish() {

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("CountUpIndiator", "onAnimationEnd()");
                    setVisibility(GONE);
                }
            });

        }
    }
}
