package com.zalmetix.decatur.object;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ClientThumbnail per client token in a static map, resuming thumbnails as clients
 * connect and pausing them as they disconnect.
 */
public class ThumbnailUtils
{
  private static Map<Integer, ClientThumbnail> mThumbnails = Collections.synchronizedMap(new HashMap());
  private static CoreList mList;
  /**
   * This flag is set while a list is being detached, so that connect events arriving then do not
   * resume thumbnails that are being paused.
   */
  private static boolean deattachingList = false;
  private static int mWidth = 64;
  private static int mHeight = 40;
  
  protected static ClientThumbnail addThumbnail(int clientId, ClientThumbnail thumbnail)
  {
    mThumbnails.put(Integer.valueOf(clientId), thumbnail);
    return getThumbnail(clientId);
  }
  
  /**
   * Any list already attached is replaced without its listeners being removed, so call
   * deattatchList first.
   */
  public static void attatchList(CoreList list, int width, int height)
  {
    mList = list;
    mList.addListener(mListListener);
    mWidth = width;
    mHeight = height;
    int i = 0;
    while (i < mList.getCount())
    {
      Client client = new Client(mList, mList.getTokenAtIndex(i));
      client.addListener(mClientListenable);
      // Clients that are already in the list get thumbnails at once, since no add event will come
      // for them.
      onClientConnected(client.getSession());
      i++;
    }
  }
  
  public static void closeThumbnailsInList(CoreList list)
    throws CoreMissingException
  {
    int i = 0;
    while (i < list.getCount())
    {
      ClientThumbnail thumbnail = getThumbnail(list.getTokenAtIndex(i));
      if (thumbnail != null) {
        thumbnail.close();
      }
      i++;
    }
  }
  
  public static void deattatchList()
  {
    if (mList == null) {
      return;
    }
    deattachingList = true;
    int i = 0;
    while (i < mList.getCount())
    {
      Client client = new Client(mList, mList.getTokenAtIndex(i));
      onClientDisconnected(client.getSession());
      client.removeListener(mClientListenable);
      i++;
    }
    mList.removeListener(mListListener);
    mList = null;
    deattachingList = false;
  }
  
  public static ClientThumbnail getThumbnail(int clientId)
  {
    return mThumbnails.get(Integer.valueOf(clientId));
  }
  
  private static void onClientConnected(Session session)
  {
    if (session == null) {
      return;
    }
    try
    {
      ClientThumbnail cT = getThumbnail(session.getToken());
      if (cT == null) {
        // A thumbnail is created only once per token and is reused on later reconnects.
        cT = addThumbnail(session.getToken(), new ClientThumbnail((ClientSession)session));
      }
      // The current width and height are applied on every resume, so a later attach with a new
      // size takes effect.
      cT.resume(session.getToken(), mWidth, mHeight);
    }
    catch (CoreMissingException e)
    {
      e.printStackTrace();
    }
  }
  
  private static void onClientDisconnected(Session session)
  {
    try
    {
      // A token of -1 marks a session with no core handle, so there is nothing to pause.
      if ((session != null) && (session.getToken() != -1)) {
        if (getThumbnail(session.getToken()) != null) {
          getThumbnail(session.getToken()).pause();
        }
      }
    }
    catch (CoreMissingException e)
    {
      e.printStackTrace();
    }
  }
  
  private static Session.ConnectStatusListenable mClientListenable = new Session.ConnectStatusListenable()
  {
    public void onConnected(Session session, int destination_token)
    {
      if (!ThumbnailUtils.deattachingList) {
        ThumbnailUtils.onClientConnected(session);
      } else {
        Log.e("ClientThumbnail", "List de-attaching when Client connected");
      }
    }
    
    public void onDisconnected(Session session, int reason)
    {
      ThumbnailUtils.onClientDisconnected(session);
    }
  };
  private static CoreList.ListListenable mListListener = new CoreList.ListListenable()
  {
    public void listItemAdded(int token, int index)
    {
      if (!ThumbnailUtils.deattachingList) {
        Client.addListener(token, ThumbnailUtils.mClientListenable);
      }
    }
    
    public void listItemRemoved(int token, int index){
      // Removal detaches the listener but leaves the thumbnail in the map.
      Client.removeListener(token, ThumbnailUtils.mClientListenable);
    }
  };
}
