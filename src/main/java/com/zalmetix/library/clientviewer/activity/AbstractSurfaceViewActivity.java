package com.zalmetix.library.clientviewer.activity;

import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.HciDevice;
import com.zalmetix.library.clientviewer.activity.input.CapsLockKeyboardDevice;
import com.zalmetix.library.clientviewer.activity.input.KeyboardDevice;
import com.zalmetix.library.clientviewer.gesture.CombinedTouchListener;
import com.zalmetix.library.clientviewer.view.CoreSurfaceView;
import com.zalmetix.library.clientviewer.view.CursorView;
import com.zalmetix.library.keyboard.fragment.KeyboardFragment;
import com.zalmetix.library.ontouchfeedback.view.OnLongPressIndicator;

/**
 * Adds one-finger mouse control, the optional cursor and the keyboard device to the basic viewer.
 * The subclass sets the views and the key strip; the devices are made when the view starts.
 */
public abstract class AbstractSurfaceViewActivity extends BasicSurfaceViewActivity {

    protected HciDevice mouseDevice;
    protected HciDevice keyboardDevice;
    protected CursorView cursorView;
    protected OnLongPressIndicator longPressIndicator;
    protected KeyboardFragment keyboardFragment;
    /**
     * Kept so a choice made before the devices exist is applied when they arrive.
     */
    private boolean cursorVisible = false;

    /**
     * The session token.
     */
    public int getToken() {
        return session.getToken();
    }

    /**
     * The ring shown under a long press.
     */
    public OnLongPressIndicator getLongPressIndicator() {
        return longPressIndicator;
    }

    /**
     * The mouse device; null until the view has started.
     */
    public HciDevice getMouseDevice() {
        return mouseDevice;
    }

    /**
     * The key strip, which shows the remote Caps Lock state.
     */
    public KeyboardFragment getKeyboardFragment() {
        return keyboardFragment;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /**
     * With the cursor shown, touches move it like a touchpad; otherwise the pointer goes where the
     * finger is.
     */
    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
        cursorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Before the devices exist, only the cursor view changes. attachTouchListener applies the
        // setting later.
        if (mouseDevice != null) {
            // With no cursor view, the listener points directly where the finger is.
            surfaceView.setOnTouchListener(new CombinedTouchListener(this, visible ? cursorView : null));
        }
    }

    /**
     * Called on the UI thread once the devices exist.
     */
    protected void onInputAttached() {
    }

    /**
     * Runs on the GL thread when the view starts. The devices and the gesture detectors are made
     * on the UI thread, which the detectors need.
     */
    @Override
    protected void attachTouchListener(CoreSurfaceView coreSurfaceView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may finish before this posted task runs, and then no devices are
                // made.
                if (isFinishing()) {
                    return;
                }
                try {
                    mouseDevice = new KeyboardDevice(AbstractSurfaceViewActivity.this);
                    keyboardDevice = new CapsLockKeyboardDevice(AbstractSurfaceViewActivity.this);
                } catch (CoreMissingException | CoreViewMissingException e) {
                    // The viewer can't take input without its devices, so it finishes.
                    Log.e(e);
                    finish();
                    return;
                }
                // The key strip gets the device first, then the touch listener is set, and only
                // then does onInputAttached run, so it can rely on both.
                keyboardFragment.attachDevice(AbstractSurfaceViewActivity.this, keyboardDevice);
                setCursorVisible(cursorVisible);
                onInputAttached();
            }
        });
    }

    @Override
    protected void cleanUp() {
        // Destroyed before super.cleanUp and set to null, so a second cleanUp does nothing here.
        if (mouseDevice != null) {
            mouseDevice.destroy();
            keyboardDevice.destroy();
            mouseDevice = null;
            keyboardDevice = null;
        }
        super.cleanUp();
    }
}
