/*
 * Registers a keyboard-type input device for the activity's current CoreView. Whenever its key
 * state changes, it updates the caps-lock toggle in the activity's keyboard fragment on the UI
 * thread.
 */
package com.zalmetix.library.clientviewer.activity.input;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.HciDevice;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivity;

public class CapsLockKeyboardDevice extends HciDevice {

    public CapsLockKeyboardDevice(AbstractSurfaceViewActivity activity)
            throws CoreMissingException, CoreViewMissingException {
        // Each getCoreView call throws CoreViewMissingException if the activity has no CoreView
        // yet.
        super(activity.getCoreView(), activity.getCoreView().getToken(), HCI_DEVICE_KEYBOARD, activity.getToken());
        setKeyChangeNotifiable(new CapsChangeListener(activity));
    }

    private class CapsChangeListener implements KeyChangeNotifiable {

        AbstractSurfaceViewActivity activity;

        public CapsChangeListener(AbstractSurfaceViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onKeyChange() {
            // Key-change notices may arrive off the UI thread, so the fragment is updated through
            // runOnUiThread. If the core is missing, the activity finishes.
            activity.runOnUiThread(new  Runnable() {
                @Override
                public void run() {
                    try {
                        activity.getKeyboardFragment().setCapsLockChecked(getCapsState());
                    } catch (CoreMissingException e) {
                        Log.e("SurfaceViewActivity", "Exception on keydown, finishing Activity", e.getStackTrace());
                        activity.finish();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
