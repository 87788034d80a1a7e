package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreMod;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

/**
 * Wraps a core PIN query handle (mToken) and relays its result (notification 40) to the listener.
 */
public abstract class PinAbstractQuery extends CoreInterfaceObject
{
  /**
   * setListener may swap or clear it while the query runs. A null listener just drops the result.
   */
  private PinListener mListener;
  protected String mPin;
  
  protected PinAbstractQuery(CoreInterfaceable coreInterface, String pin, PinListener listener)
  {
    super(coreInterface);
    mPin = pin;
    mListener = listener;
  }
  
  protected void createPinQuery(String queryJSON) throws CoreMissingException
  {
    // The core passes the query's token as destination_token. The query is closed in the handler
    // whatever the result.
    mToken = getCoreMod().createPinQuery(getUserId(), queryJSON, new Notifiable()
    {
      public void onNotification(int code, int destination_token, int param1, int param2)
      {
        Log.logNotification("PinAbstractQuery.createPinQuery", code, destination_token, param1, param2);
        // Code 40 carries the result: param1 1 found or generated, 0 failed.
        if (code != 40)
          return;
        try
        {
          CoreMod core = getCoreMod();
          // Tags are read only on success, and before closePinQuery, while the handle is still
          // open.
          if (param1 == 1)
            onResult(core, destination_token);
          core.closePinQuery(destination_token);
        } catch (CoreMissingException e) {
          Log.e(e);
        }
        // Read once into a local so a concurrent setListener can't clear it between the check and
        // the call.
        PinListener listener = mListener;
        if (listener == null)
          return;
        if (param1 == 1)
          onSuccess(listener);
        else
          listener.onPinFailed();
      }
    });
  }
  
  /** Reads the result tags of the query before it is closed. */
  protected abstract void onResult(CoreMod core, int token);
  
  protected abstract void onSuccess(PinListener listener);
  
  public String getPin()
  {
    return mPin;
  }
  
  public void setListener(PinListener listener)
  {
    mListener = listener;
  }
  
  /**
   * Same as destroy.
   */
  public void cancel()
  {
    destroy();
  }
  
  public void destroy()
  {
    try { if (mToken != -1) getCoreMod().closePinQuery(mToken);
    } catch (CoreMissingException e) { Log.e(e); }
  }
  
  /**
   * Every callback is an empty default. onGenerated serves PinGeneratingQuery and onResolved
   * serves PinResolvingQuery, and either kind may end in onPinFailed.
   */
  public static class PinListener
  {
    public void onGenerated(String pin) {}
    public void onPinFailed() {}
    public void onResolved(String name, String address, boolean secure, String hash, String version) {}
  }
}
