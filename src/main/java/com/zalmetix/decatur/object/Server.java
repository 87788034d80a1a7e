package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches one Server per node token in a static map, so that getServer returns the same instance
 * for the same node.
 */
public class Server extends CoreInterfaceObject
{
  /**
   * This map is a plain HashMap with no locking; remove() takes the node's entry out.
   */
  private static HashMap<Integer, Server> mServerList = new HashMap();
  
  public Server(CoreInterfaceable coreInterface, int nodeId)
  {
    super(coreInterface);
    mToken = nodeId;
    // The constructor registers itself in the map, which is how getServer finds the new instance.
    mServerList.put(Integer.valueOf(mToken), this);
  }
  
  public Server(CoreInterfaceable coreInterface, String name, String address, String key, String operator, String password) throws CoreMissingException
  {
    super(coreInterface);
    JSONObject data = new JSONObject();
    try
    {
      data.put("Name", name);
      data.put("Address", address);
      data.put("Key", key);
      data.put("OperatorName", operator);
      data.put("Password", password);
    }
    catch (JSONException e) {}
    mToken = getCoreMod().addNode(2, data.toString());
    
    // The node is committed right after it is added so that the values are stored at once.
    getCoreMod().commitNode(mToken);
    
    mServerList.put(Integer.valueOf(mToken), this);
  }
  
  public static Server getServer(CoreModImpl core, int nodeId)
  {
    Integer key = Integer.valueOf(nodeId);
    if (!mServerList.containsKey(key)) {
      new Server(core, nodeId);
    }
    return mServerList.get(key);
  }
  
  private String getStringTag(int destId, int tag, String defaultvalue)
    throws CoreMissingException
  {
    String tagStr = getCoreMod().getTaggedString(destId, tag, defaultvalue);
    // A null from the core becomes an empty string, so callers never get null.
    if (tagStr == null) {
      return "";
    }
    return tagStr;
  }
  
  private void setValue(int destId, int tag, String value)
    throws CoreMissingException
  {
    getCoreMod().setTaggedString(destId, tag, value);
  }
  
  public void destroy()
  {
    remove();
  }
  
  public String getAddress()
    throws CoreMissingException
  {
    if (mToken == -1) {
      return "";
    }
    return getStringTag(mToken, 15, "");
  }
  
  public String getHostname()
    throws CoreMissingException
  {
    if (mToken == -1) {
      return "";
    }
    return getStringTag(mToken, 14, "");
  }
  
  public String getKey()
    throws CoreMissingException
  {
    if (mToken == -1) {
      return "";
    }
    return getStringTag(mToken, 11, "");
  }
  
  public String getName()
    throws CoreMissingException
  {
    if (mToken == -1) {
      return "";
    }
    return getStringTag(mToken, 13, "");
  }
  
  public String getOperator()
    throws CoreMissingException
  {
    if (mToken == -1) {
      return "";
    }
    return getStringTag(mToken, 189, "");
  }
  
  public String getPassword()
    throws CoreMissingException
  {
    if (mToken == -1) {
      return "";
    }
    return getStringTag(mToken, 20, "");
  }
  
  public void remove()
  {
    try
    {
      getCoreMod().removeNode(mToken);
      mServerList.remove(Integer.valueOf(mToken));
    }
    catch (Exception e)
    {
      Log.e("Gateway", "Exception when removing Node");
    }
  }
  
  public void updateValues(String name, String address, String key, String operator, String password)
    throws CoreMissingException
  {
    try
    {
      // Each setter writes the same tag number that its getter reads; commitNode then stores them
      // all together.
      setValue(mToken, 13, name);
      setValue(mToken, 15, address);
      setValue(mToken, 11, key);
      setValue(mToken, 189, operator);
      setValue(mToken, 20, password);
      
      getCoreMod().commitNode(mToken);
    }
    catch (Exception e)
    {
      Log.e("Gateway", "Exception updating values: " + Log.getStackTrace(e));
      // The exception is rethrown after logging, so callers still see the failure.
      throw e;
    }
  }
}
