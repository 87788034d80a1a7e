package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the PIN server for the client registered under a PIN. Outbound (a PIN this device
 * generated) waits for the client to register it.
 */
public class PinResolvingQuery extends PinAbstractQuery
{
  /**
   * Set only by onResult, so they stay null until a result arrives.
   */
  private String mName, mAddress, mHash, mVersion;
  private boolean mSecure;
  
  public PinResolvingQuery(CoreInterfaceable coreInterface, String pin, boolean outbound, PinListener listener) throws CoreMissingException
  {
    super(coreInterface, pin, listener);
    // A failed put is only logged, and the query is still sent with the fields set so far.
    JSONObject tmp = new JSONObject();
    try
    {
      tmp.put("Mode", "resolve");
      tmp.put("PIN", pin);
      tmp.put("Outbound", outbound);
    } catch (JSONException e) {
      Log.e(e);
    }
    createPinQuery(tmp.toString());
  }
  
  protected void onResult(CoreMod core, int token)
  {
    // The defaults here are empty strings and false.
    mName = core.getTaggedString(token, 13, "");
    mAddress = core.getTaggedString(token, 15, "");
    mSecure = core.getTaggedBool(token, 300, false);
    mHash = core.getTaggedString(token, 301, "");
    mVersion = core.getTaggedString(token, 302, "");
  }
  
  protected void onSuccess(PinListener listener)
  {
    listener.onResolved(mName, mAddress, mSecure, mHash, mVersion);
  }
}
