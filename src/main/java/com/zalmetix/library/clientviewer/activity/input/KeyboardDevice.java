/*
 * Built from the activity's CoreView token and the activity's own token, and adds nothing to
 * HciDevice.
 */
package com.zalmetix.library.clientviewer.activity.input;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.object.HciDevice;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivity;

/**
 * Plain device of type HCI_DEVICE_MOUSE, with no caps-lock notification; the viewer's mouse.
 */
public class KeyboardDevice extends HciDevice {

  public KeyboardDevice(AbstractSurfaceViewActivity activity)
      throws CoreMissingException, CoreViewMissingException {
    super(activity.getCoreView(), activity.getCoreView().getToken(), HCI_DEVICE_MOUSE,
        activity.getToken());
  }

}
