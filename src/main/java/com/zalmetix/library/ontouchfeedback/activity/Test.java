/*
 * Demo screen in which the long-press ring follows the finger. Pressing shows a ring 200 pixels
 * across, centred on the touch, that fills over one second; moving re-centres it, and lifting
 * hides it.
 */
package com.zalmetix.library.ontouchfeedback.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.zalmetix.library.ontouchfeedback.R;
import com.zalmetix.library.ontouchfeedback.view.OnLongPressIndicator;

/**
 * Description: A test class to show how the progress indicator works.
 */
public class Test extends Activity {


    private OnLongPressIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        indicator = (OnLongPressIndicator) findViewById(R.id.positionalOnTouchFeedback);

        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){

                    indicator.setBounds(event.getX(), event.getY(), 200);
                    // Each new press builds a fresh animation, so the fill restarts from empty.
                    indicator.show(1000);

                } else if(event.getAction() == MotionEvent.ACTION_MOVE){

                    indicator.setBounds(event.getX(), event.getY(), 200);

                } else if(event.getAction() == MotionEvent.ACTION_UP){

                    indicator.hide();

                }

                // Consuming every event, ACTION_DOWN included, is what keeps the MOVE and UP
                // events of the gesture arriving here.
                return true;

            }
        });

    }
}
