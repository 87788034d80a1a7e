/*
 * A vertical seek bar built on ProgressView. Progress 0 is at the bottom and the maximum is at the
 * top. The constructor reads the thumb and its offset from SeekBar attributes and the disabled
 * alpha from the theme. Touch and D-pad events turn into progress through setProgressInternal. The
 * onProgressChanged override then moves the thumb vertically and tells the listener. onSizeChanged
 * sets the thumb's horizontal bounds, and later repositioning reuses them. onDraw paints the thumb
 * and a rounded percentage over the bar.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalmetix.library.R;

/**
 * Vertical seek bar with a draggable thumb that also draws the progress as a percentage.
 */

public class VerticalSeekBar extends ProgressView {

    /**
     * Listener for touch events and progress change events
     */

    public interface OnSeekChangeListener {
        /**
         * Event fired when drag starts (finger touches seek thumb)
         * @param v
         */
        void onStartTrackingTouch(VerticalSeekBar v);
        /**
         * event fired as slider is dragged
         * @param v
         * @param newProgress
         * @param IS_USER_INITIATED
         */
        void onProgressChanged(VerticalSeekBar v, int newProgress, boolean IS_USER_INITIATED);
        /**
         * Event fired when drag finishes (finger lifted from seek thumb)
         * @param v
         */
        void onStopTrackingTouch(VerticalSeekBar v);
    }

    private OnSeekChangeListener seekChangeListener;

    private Drawable thumb;
    private Paint        textPaint;
    /**
     * Added to the progress computed from a touch, but only when the touch falls within the track,
     * not when it clamps to 0 or 1.
     */
    float          progressOffset;

    /**
     * Checked with isEnabled in onTouchEvent; when false, touches are not consumed.
     */
    boolean           touchEnabled = true;

    /**
     * How far the thumb may extend past the track at top and bottom. It widens the travel in
     * positionThumb and shifts the canvas up in onDraw.
     */
    private int       thumbOffset;
    private int       keyProgressIncrement = 1;
    private float     disabledAlpha;


    public VerticalSeekBar(Context context) {
        this(context,null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs,defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SeekBar, defStyle, 0);

        Drawable thumb = a
                .getDrawable(R.styleable.SeekBar_android_thumb);
        setThumb(thumb);

        setThumbOffset(a.getDimensionPixelOffset(
                R.styleable.SeekBar_android_thumbOffset, getThumbOffset()));

        a.recycle();

        final TypedArray a2 = context.obtainStyledAttributes(attrs,
                R.styleable.Theme, 0, 0);

        disabledAlpha = a2.getFloat(R.styleable.Theme_android_disabledAlpha, 0.5f);

        a2.recycle();

        textPaint = TextPaints.createTextPaint(context);

    }

    /**
     * Scale 1 puts the thumb's top at 0 and scale 0 at the bottom of the travel. E.g. available
     * 400, thumb height 40, offset 20 gives travel 400, so scale 0.25 puts the top at 300.
     */
    private void positionThumb(int hh,Drawable thumb,float scale,int offset){
        final int available =  hh - paddingTop - paddingBottom;
        final int thumbWidth  = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight() ;


        final int thumbPos    = (int) ((1.0f- scale )* (available - thumbHeight+thumbOffset*2));

        final int lw,rw;

        // MIN_VALUE means keep the current left and right bounds and change only the vertical
        // position.
        if (offset == Integer.MIN_VALUE) {
            Rect oldBounds = thumb.getBounds();
            lw = oldBounds.left;
            rw = oldBounds.right;
        } else {
            lw = offset;
            rw = offset + thumbWidth;
        }

        thumb.setBounds(lw, thumbPos, rw, thumbPos + thumbHeight);

    }


    /**
     * y is measured up from the view's bottom. E.g. height 500, paddings 50, touch at 150 gives
     * y=350, scale (350-50)/400=0.75, and progress 75 + progressOffset for max 100 (cast
     * truncates).
     */
    private void updateProgressFromTouch(MotionEvent event) {
        final int tq = 0;
        final int bq = paddingBottom;
        final int hh = getHeight();
        final int available =  hh - paddingTop - paddingBottom;
        final int y = hh - (int) event.getY();
        float scale;
        float offset = 0;

        // Touches in the bottom padding give 0. Touches above height minus top padding give the
        // maximum.
        if (y < bq){
            scale = 0;
        }else if (y > tq + hh - paddingTop) {
            scale = 1;
        }else{
            scale = (float) (y - bq) / (float) available;
            offset = progressOffset;
        }

        int p = (int)(offset + scale*this.getMax());

        setProgressInternal(p,true);
    }

    /**
     * Called on each move so a scrolling parent does not take over the gesture mid-drag.
     */
    private void disallowParentIntercept(){
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }


    void initDefaults(){
    }

    /**
     * Called when the progress changed; repositions the thumb and notifies the listener.
     * @param scale
     * @param IS_USER_INITIATED
     */
    @Override
    void onProgressChanged(float scale,boolean IS_USER_INITIATED){
        // Local copy so the null check and the use see the same drawable.
        Drawable thumb = this.thumb;
        if (thumb != null) {
            final int hh = getHeight();
            positionThumb(hh,thumb,scale,Integer.MIN_VALUE);
            invalidate();
        }
        if (seekChangeListener!=null){
            seekChangeListener.onProgressChanged(this, getProgress(), IS_USER_INITIATED);
        }
    }

    void notifyStartTrackingTouch(){
        if (seekChangeListener!=null){
            seekChangeListener.onStartTrackingTouch(this);
        }
    }

    void notifyStopTrackingTouch(){
        if (seekChangeListener!=null){
            seekChangeListener.onStopTrackingTouch(this);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {

            // E.g. disabledAlpha 0.5 gives alpha 127 when disabled.
            progressDrawable.setAlpha(isEnabled() ? 0xff : (int)(255*disabledAlpha));
        }

        if (thumb != null && thumb.isStateful()) {
            int[] state = getDrawableState();
            thumb.setState(state);
        }
    }


    /**
     * Return the increment for the progress when using the keyboard.
     *
     * @return The progress increment value.
     *
     * @see #setKeyProgressIncrement(int)
     */
    public int getKeyProgressIncrement() {
        return keyProgressIncrement;
    }

    public int getThumbOffset() {
        return thumbOffset;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable thumb = this.thumb;
        if (thumb != null) {
            // save/restore keeps the translation from affecting later drawing.
            canvas.save();
            // Translate by the padding, shifted up by the thumb offset
            canvas.translate(paddingLeft, paddingTop - thumbOffset);
            thumb.draw(canvas);
            float percent = 0;
            // Avoids dividing by zero; with max 0 the text reads 0%.
            if (max > 0){
                percent = ((float)progress/(float)max)*100f;
            }
            // E.g. progress 33 of max 200 is 16.5 percent, shown as "17%".
            canvas.drawText(Integer.toString(Math.round(percent))+"%", getWidth()/2, (getHeight()/2), textPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // At the top the key is not consumed and goes to the superclass.
                if (getProgress() >= getMax()) {
                    break;
                }
                setProgressInternal(getProgress() + keyProgressIncrement,true);
                initDefaults();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (getProgress() <= 0) {
                    break;
                }
                setProgressInternal(getProgress() - keyProgressIncrement,true);
                initDefaults();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The width comes from the thumb and the height from the drawable clamped to the min/max
     * height. Each adds its padding, then resolveSize fits it to the parent's spec.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updatePadding();
        Drawable d = getCurrentDrawable();

        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        int dw = 0;
        int dh = 0;
        if (d != null) {
            dw = Math.max(minWidth, Math.min(maxWidth, d.getIntrinsicWidth()));
            dw = Math.max(thumbWidth, 0);
            dh = Math.max(minHeight, Math.min(maxHeight, d.getIntrinsicHeight()));
        }

        dw += paddingLeft + paddingRight;
        dh += paddingTop + paddingBottom;

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }

    /**
     * Centres the thumb horizontally within min(maxWidth, inner width). E.g. available 60 and
     * thumb 40 give gap 10. A 40 thumb with available 20 gets gap 10 and left -10, so it overhangs
     * evenly on both sides.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Drawable  d            = getCurrentDrawable();
        Drawable  thumb        = this.thumb;
        int       thumbWidth   = thumb == null ? 0 : thumb.getIntrinsicWidth();
        int       available = Math.min( maxWidth, w - paddingRight - paddingLeft);

        final int allowedThumbRange = thumbWidth;
        int max = getMax();
        float scale = 0;
        if (max > 0){
            scale = getProgress()/(float) max;
        }

        if (thumbWidth > available) {
            // smaller than the thumb
            final int gapForThumb = (thumbWidth - available) / 2;
            if (thumb != null){
                positionThumb(h,thumb,scale,gapForThumb*-1);
            }
            if (d != null) {
                    // Canvas will be translated by the padding, so 0,0 is where we start drawing
                d.setBounds(gapForThumb,
                            0,
                            w - paddingRight - paddingLeft - gapForThumb,
                            h - paddingBottom - paddingTop);
            }
        } else {

            // Canvas will be translated by the padding, so 0,0 is where we start drawing
            if (d != null) {
                d.setBounds(0, 0, w - paddingRight - paddingLeft, h - paddingBottom - paddingTop);
            }
            int gap = (available - allowedThumbRange) / 2;
            if (thumb != null){
                positionThumb(h,thumb,scale,gap);
            }

        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false lets a disabled bar's touches reach other views.
        if (!touchEnabled || !isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                notifyStartTrackingTouch();
                updateProgressFromTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                updateProgressFromTouch(event);
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_UP:
                // Applies the final position before the stop notification, then falls through to
                // share the cancel handling.
                updateProgressFromTouch(event);
                // fall through

            case MotionEvent.ACTION_CANCEL:
                notifyStopTrackingTouch();

                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    public void setKeyProgressIncrement(int increment) {
        // Stores the magnitude, so a negative increment acts like the positive one.
        keyProgressIncrement = increment < 0 ? -increment : increment;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // Keeps D-pad presses to about 20 steps over the range. E.g. max 1000 with increment 1
        // gives 1000 steps, so the increment becomes 50.
        if (keyProgressIncrement == 0 || getMax() / keyProgressIncrement > 20) {
            // Keep the number of key steps at about 20
            setKeyProgressIncrement(Math.max(1, Math.round((float) getMax() / 20)));
        }
    }


    /**
     * Sets a listener to receive notifications of changes to the SeekBar's
     * progress level. Also provides notifications of when the user
     * starts and stops a touch gesture within the SeekBar.
     *
     * @param l The seek bar notification listener
     */
    public void setOnSeekBarChangeListener(OnSeekChangeListener l) {
        seekChangeListener = l;
    }

    /**
     * Define the drawable used for the thumb.
     *
     * @param thumb Drawable representing the thumb
     */
    public void setThumb(Drawable thumb) {
        if (thumb != null) {
            // The callback lets the thumb request redraws; verifyDrawable accepts it for this
            // reason.
            thumb.setCallback(this);
            // Default offset is half the thumb height. The constructor then replaces it with the
            // thumbOffset attribute, which defaults to this value.
            thumbOffset = thumb.getIntrinsicHeight() / 2;
        }
        this.thumb = thumb;
        invalidate();
    }

    /**
     * Sets the thumb offset that allows the thumb to extend out of the range of
     * the track.
     *
     * @param thumbOffset The offset amount in pixels.
     */
    public void setThumbOffset(int thumbOffset) {
        this.thumbOffset = thumbOffset;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == thumb || super.verifyDrawable(who);
    }
}
