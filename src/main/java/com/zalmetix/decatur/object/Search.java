package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a core find handle (mToken) and relays its start and finish notifications to the
 * registered listeners.
 */
public class Search extends CoreInterfaceObject
{
  /**
   * This is a synchronized list, but iterating over it is not locked, so adding or removing
   * listeners during a notification can throw ConcurrentModificationException.
   */
  private List<SearchStateListenable> mSearchStateListeners = Collections.synchronizedList(new ArrayList<SearchStateListenable>());
  private String mPrefix = "";
  private String mSearchJSON = "";
  private boolean mRunning = false;
  
  public Search(CoreInterfaceable coreInterface, String prefix, SearchStateListenable searchStateListener) throws CoreMissingException {
    this(coreInterface, prefix, "", searchStateListener);
  }
  
  public Search(CoreInterfaceable coreInterface, String prefix, String searchJSON, SearchStateListenable searchStateListener) throws CoreMissingException
  {
    super(coreInterface);
    addSearchStateListener(searchStateListener);
    
    mPrefix = prefix;
    // getSearchJSON returns the JSON as passed in, without the added Prefix key.
    mSearchJSON = searchJSON;
    
    JSONObject tmp;
    // Add the tagged prefix to the JSON string.
    try
    {
      // A null searchJSON throws a NullPointerException here; an empty string starts a new object.
      if (searchJSON.equals("")) {
        tmp = new JSONObject();
      } else {
        tmp = new JSONObject(searchJSON);
      }
      
      tmp.put("Prefix", prefix);
      searchJSON = tmp.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    mToken = createSearch(searchJSON);
  }
  
  public void addSearchStateListener(SearchStateListenable listener)
  {
    mSearchStateListeners.add(listener);
  }
  
  public void cancel()
  {
    // closeFind runs on a separate thread, and the listeners are called on that thread rather than
    // the caller's.
    new Thread()
    {
      public void run()
      {
        try
        {
          getCoreMod().closeFind(mToken);
        } catch (Exception e) {
          Log.e("Search", "Exception stopping Search: " + Log.getStackTrace(e));
        }
      
        mRunning = false;
        Iterator it = mSearchStateListeners.iterator(); 
        while (it.hasNext())
        {
          Search.SearchStateListenable listener = (Search.SearchStateListenable)it.next();
          listener.onSearchFinished();
        }
      }
    }.start();
  }
  
  protected Search(CoreModImpl core)
  {
    super(core);
  }
  
  protected int createSearch(String searchJSON) throws CoreMissingException
  {
    return createSearch(searchJSON, 0);
  }
  
  protected int createSearch(String searchJSON, int debug) throws CoreMissingException
  {
    return getCoreMod().createFind(getUserId(),
                                   debug, 
                                   searchJSON, 
                                   new Notifiable()
                                   {
                                     public void onNotification(int code, int destination_token, int param1, int param2)
                                     {
                                       Log.logNotification("Search.createFind", code, destination_token, param1, param2);
                                       // Code 5 with param2 1 signals that the search started, and
                                       // param2 2 that it finished; other values are only logged.
                                       if (code == 5)
                                       {
                                         if (param2 == 1) {
                                           mRunning = true;
                                           Iterator it = mSearchStateListeners.iterator(); 
                                           while (it.hasNext())
                                           {
                                             Search.SearchStateListenable listener = (Search.SearchStateListenable)it.next();
                                             listener.onSearchStart();
                                           }
                                         } else if (param2 == 2) {
                                           mRunning = false;
                                           Iterator it = mSearchStateListeners.iterator(); 
                                           while (it.hasNext())
                                           {
                                             Search.SearchStateListenable listener = (Search.SearchStateListenable)it.next();
                                             listener.onSearchFinished();
                                           }
                                         }
                                       }
                                     }
                                   });
  }
  
  public void destroy()
  {
    try { if (mToken != -1) getCoreMod().closeFind(mToken);
    } catch (CoreMissingException e) { Log.e(e); }
  }
  
  public String getPrefix()
  {
    return mPrefix;
  }
  
  public String getSearchJSON()
  {
    return mSearchJSON;
  }
  
  public boolean isRunning()
  {
    return mRunning;
  }
  
  public void removeSearchStateListener(SearchStateListenable listener)
  {
    mSearchStateListeners.remove(listener);
  }
  
  public void start()
  {
    try
    {
      // This passes -1 as the second argument of find.
      getCoreMod().find(mToken, -1);
    } catch (Exception e) {
      Log.e("Search", "Exception staring Search: " + Log.getStackTrace(e));
    }
  }
  
  public static abstract interface SearchStateListenable
  {
    public abstract void onSearchStart();
    public abstract void onSearchFinished();
  }
}
