/*
 * Ring-shaped progress indicator, drawn as an arc inside a square set by setBounds. show makes the
 * view visible and starts a SweepAnimation, whose applyTransformation grows currentSweep linearly
 * from 0 to a full circle over the given duration and invalidates each frame. onDraw strokes the
 * arc twice, black and then thinner white, to give it an outline. hide makes the view gone and
 * cancels and resets the animation.
 */
package com.zalmetix.library.ontouchfeedback.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class OnLongPressIndicator extends View {

    /**
     * Written by SweepAnimation's constructor, and read by onDraw and applyTransformation.
     */
    float startAngle;
    float maxSweep;

    float currentSweep;


    /**
     * Multiplier on the sweep; show resets it to 1.
     */
    private int progressScale = 1;


    SweepAnimation animation;



    private float left;
    private float top;
    private float diameter;


    public OnLongPressIndicator(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    private RectF getRectangle() {
        return new RectF(left, top, left + diameter, top + diameter);
    }

    public void hide(){
        setVisibility(GONE);
        if(animation != null) {
            animation.cancel();
            animation.reset();
        }
    }

    /**
     * x and y are the centre: x 300, y 400 and diameter 200 give a square from 200 to 400 across
     * and from 300 to 500 down.
     */
    public void setBounds(float x, float y, float diameter){
        float radius = diameter/2;
        this.left = x - radius;
        this.top = y - radius;
        this.diameter = diameter;
    }

    public void show(int duration){
        progressScale = 1;
        setVisibility(VISIBLE);
        // A new animation on each call, starting at the top (-90 degrees) and sweeping up to a
        // full 360 degrees.
        animation = new SweepAnimation((-90), 360, duration);
        startAnimation(animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(18);
        paint.setColor(Color.BLACK);

        // The 15-pixel white stroke drawn over the 18-pixel black one leaves a 1.5-pixel black
        // border on each side.
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeCap(Paint.Cap.ROUND);
        paint1.setStrokeWidth(15);
        paint1.setColor(Color.WHITE);

        RectF rectF = getRectangle();
        canvas.drawArc(rectF, startAngle, currentSweep, false, paint);
        canvas.drawArc(rectF, startAngle, currentSweep, false, paint1);
    }

    public class SweepAnimation extends Animation {

        /**
         * Constructs the progress animation.
         *
         * @param start The start angle.
         * @param end   The sweep reached at the end.
         */
        public SweepAnimation(int start, int end, long duration) {

            startAngle = start;
            maxSweep = end;

            setDuration(duration); // in ms
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {

            // With linear timing the sweep is proportional to elapsed time: 250 ms into a 1000 ms
            // run gives 0.25 times 360, or 90 degrees.
            currentSweep = maxSweep * interpolatedTime * progressScale;

            invalidate();

        }

    }


}
