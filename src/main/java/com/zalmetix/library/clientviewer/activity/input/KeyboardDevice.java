package com.zalmetix.library.clientviewer.activity.input;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.object.HciDevice;
import com.zalmetix.library.clientviewer.activity.AbstractSurfaceViewActivity;

/**
 * Plain keyboard device with type 1 and no caps-lock notification.
 */
public class KeyboardDevice extends HciDevice {

  public KeyboardDevice(AbstractSurfaceViewActivity activity)
      throws CoreMissingException, CoreViewMissingException {
    super(activity.getCoreView(), activity.getCoreView().getToken(), 1,
        activity.getToken());
  }

}
