/*
 * Custom keyboard panel: it inflates a layout holding a platform KeyboardView and two hint
 * overlays. Once the first layout pass reports a non-zero width for this container, it builds
 * QWERTY and symbol keyboards sized to that width. Key presses come back through onKey. Code 0
 * flips between the two keyboards and their overlays, and every other code goes to keyListener as
 * a character, with upper case folded to lower. Visibility is expressed through height rather than
 * the view's visibility flag: setVisibility resizes the panel and getVisibility reads the height
 * back.
 */
package com.zalmetix.library.keyboard.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalmetix.library.keyboard.R;

public class CustomKeyboardView extends RelativeLayout implements KeyboardView.OnKeyboardActionListener {


    private KeyboardView keyboardView;
    public KeyListener keyListener;

    /**
     * toggleKeyboard flips this value, and setKeyboardLayout reads it so that a rebuilt keyboard
     * keeps the mode the user was in.
     */
    private int keyboardMode = 0; //0 = qwerty, 1 = symbol
    /**
     * Both keyboards stay null until setKeyboardLayout runs from the first layout pass with a
     * non-zero width.
     */
    private Keyboard qwertyKeyboard;
    private Keyboard symbolKeyboard;

    /**
     * toggleKeyboard shows the overlay matching the new mode and hides the other one.
     */
    private View qwertyHintOverlay;
    private View symbolHintOverlay;


    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void toggleKeyboard(){

        if(keyboardMode == 0){
            keyboardMode = 1;
            keyboardView.setKeyboard(symbolKeyboard);
            qwertyHintOverlay.setVisibility(INVISIBLE);
            symbolHintOverlay.setVisibility(VISIBLE);
        } else if(keyboardMode == 1){
            keyboardMode = 0;
            keyboardView.setKeyboard(qwertyKeyboard);
            qwertyHintOverlay.setVisibility(VISIBLE);
            symbolHintOverlay.setVisibility(INVISIBLE);
        }

    }

    public void initView() {
        // Inflated without a root, so its layout params are supplied when it is added to this view
        // at the end of initView.
        ViewGroup parentView = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.component_customkeyboardview, null, false);

        keyboardView = (KeyboardView) parentView.findViewById(R.id.customKeyboardViewKeyboardView);
        qwertyHintOverlay = parentView.findViewById(R.id.qwertyKeyHintOverlay);
        symbolHintOverlay = parentView.findViewById(R.id.symbolKeyHintOverlay);

        keyboardView.setPreviewEnabled(false);

        // getWidth here is this container's width, and the keyboards are sized to it instead of to
        // the screen width.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = getWidth();
                // A width of zero (not yet measured or collapsed) would give zero-width keys, so
                // the keyboards wait for a later layout; once built, the listener is removed so
                // they are built at most once.
                if(width != 0) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setKeyboardLayout(width);
                }
            }
        });

        // Every key event from the KeyboardView lands in onKey below.
        keyboardView.setOnKeyboardActionListener(this);

        addView(parentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }


    /**
     * Derived from height because setVisibility below only changes the height: a height of 0 reads
     * as INVISIBLE, even after GONE was set, and any other height reads as VISIBLE.
     */
    @Override
    public int getVisibility() {
        if(getHeight() == 0){
            return INVISIBLE;
        } else {
            return VISIBLE;
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Code 0 is taken as the mode switch key and never reaches keyListener.
        if(primaryCode == 0){
            toggleKeyboard();
        } else {

            // Upper case letters are passed on as lower case
            if(primaryCode >= 'A' && primaryCode <= 'Z') {
                // For example, 'A' (65) plus 32 gives 97, which is 'a'. keyListener must be set
                // before any key is pressed.
                keyListener.onCharacter(primaryCode + 32);
            } else {
                keyListener.onCharacter(primaryCode);
            }

        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    @Override
    public void onText(CharSequence text) {

    }

    public void setKeyboardLayout(int width){
        /*
         *  Use a weird sort of context wrapper to provide the Keyboard with the width of the
         *  container view as opposed to the width of the screen.
         */
        WidthContextActivity widthContextActivity = new WidthContextActivity(getContext(), width);
        qwertyKeyboard = new Keyboard(widthContextActivity, R.xml.qwerty);
        symbolKeyboard = new Keyboard(widthContextActivity, R.xml.symbol);

        // Rebuilding replaces both keyboards but keeps the current mode, showing the keyboard that
        // matches it.
        if(keyboardMode == 0){
            keyboardView.setKeyboard(qwertyKeyboard);
        } else if(keyboardMode == 1){
            keyboardView.setKeyboard(symbolKeyboard);
        } else {
            return;
        }

    }

    /**
     * super.setVisibility is never called, so the panel's visibility flag stays as it is. Only the
     * height changes: keyboard_total_height for VISIBLE, 0 for INVISIBLE and GONE, and any other
     * value is ignored.
     */
    @Override
    public void setVisibility(int visibility) {

        LinearLayout.LayoutParams params;

        switch (visibility){
            case VISIBLE:
                int height = (int) getResources().getDimension(R.dimen.keyboard_total_height);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                break;
            case INVISIBLE:
            case GONE:
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
                break;
            default:
                return;
        }

        setLayoutParams(params);

    }

    /**
     * Only onCharacter is called from this class.
     */
    public interface KeyListener {
        void onCharacter(int keycode);
        void onKeyUp(int keyCode);
        void onKeyDown(int keyCode);
    }

    /**
     * An Activity used only as a Context: attachBaseContext delegates everything to base, and only
     * getResources is changed.
     */
    public class WidthContextActivity extends Activity {

        private int width;

        public WidthContextActivity(Context base, int width){
            attachBaseContext(base);
            this.width = width;
        }

        /**
         * Returns fresh Resources on each call, built from copied display metrics whose
         * widthPixels is the container width. Keyboard reads the display width from its context's
         * resources to size keys, so on a 1080-pixel screen with a 600-pixel container, percentage
         * key widths are computed against 600.
         */
        @Override
        public Resources getResources() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setTo(super.getResources().getDisplayMetrics());
            displayMetrics.widthPixels = width;
            return new Resources(super.getResources().getAssets(), displayMetrics, super.getResources().getConfiguration());
        }
    }

}
