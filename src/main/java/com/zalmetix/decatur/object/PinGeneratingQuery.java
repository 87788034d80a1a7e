package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * Asks the PIN server for a fresh PIN; getPin() is null until it arrives.
 */
public class PinGeneratingQuery extends PinAbstractQuery
{
  public PinGeneratingQuery(CoreInterfaceable coreInterface, PinListener listener) throws CoreMissingException
  {
    super(coreInterface, null, listener);
    // No PIN is sent. onResult fills mPin from tag 21.
    createPinQuery("{\"Mode\":\"generate\"}");
  }
  
  protected void onResult(CoreMod core, int token)
  {
    // The default is null, so onGenerated may get null.
    mPin = core.getTaggedString(token, 21, null);
  }
  
  protected void onSuccess(PinListener listener)
  {
    listener.onGenerated(mPin);
  }
}
