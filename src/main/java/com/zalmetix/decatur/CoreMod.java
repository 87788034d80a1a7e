package com.zalmetix.decatur;

import java.nio.ByteBuffer;

/**
 * The calls the Java objects make on the app's core.
 */
public interface CoreMod
{
	String getConfigString(String section, String key, String def);
	int getConfigInt(String section, String key, int def);
	boolean getConfigBool(String section, String key, boolean def);
	void setConfigString(String section, String key, String value);
	void setConfigInt(String section, String key, int value);
	void setConfigBool(String section, String key, boolean value);

	/**
	 * Tagged values are read by object token and tag number, and def is the fallback value.
	 * Session reads a node's name at tag 13.
	 */
	String getTaggedString(int token, int tag, String def);
	int getTaggedInt(int token, int tag, int def);
	boolean getTaggedBool(int token, int tag, boolean def);
	byte[] getTaggedBlob(int token, int tag, byte[] def);
	void setTaggedString(int token, int tag, String value);
	void setTaggedInt(int token, int tag, int value);
	void setTaggedBool(int token, int tag, boolean value);
	/**
	 * The At forms read one entry of an indexed object. Chat reads its lines this way, at tag 0.
	 */
	int getTaggedIntAt(int token, int index, int tag, int def);
	long getTaggedLongAt(int token, int index, int tag, long def);
	String getTaggedStringAt(int token, int index, int tag, String def);
	void setTaggedStringAt(int token, int index, int tag, String value);

	/**
	 * Session reads a session's name through getNodeForSession, then from tag 13 of that node.
	 */
	int addNode(int type, String json);
	void commitNode(int node);
	void removeNode(int node);
	int getSessionForNode(int node);
	int getNodeForSession(int session);

	/**
	 * Each create call takes the Notifiable that gets the new object's notifications and returns a
	 * token that the other calls take. The callers here treat -1 as no token.
	 */
	int createList(int userId, int listType, String json, Notifiable n);
	int getListSize(int list, int flags);
	int getListedNode(int list, int index);
	void closeList(int list);

	int createSession(int userId, int type, String json, Notifiable n);
	void connectSession(int session);
	void loginSession(int session);

	int createFind(int userId, int debug, String json, Notifiable n);
	void find(int find, int param);
	void closeFind(int find);

	int createView(int userId, String json, Notifiable n);
	int acceptView(int userId, String json, Notifiable n);
	void attachView(int view, int session);
	void detachView(int view);
	void closeView(int view);
	void updateView(int view);
	void refitView(int view);
	int moveViewByXDelta(int view, float dx);
	int moveViewByYDelta(int view, float dy);
	void moveViewPosition(int view, float x, float y);
	void setViewScale(int view, float scale, float x, float y);
	void invokeAction(int token, String json);

	int getAttachedObject(int token, String kind, String json);
	int createThumbnail(int userId, String json, Notifiable n);
	void attachThumbnail(int thumb, int session);
	void detachThumbnail(int thumb);
	void closeThumbnail(int thumb);
	int getThumbnailStatus(int thumb);

	int createInventory(int userId, String json, Notifiable n);
	void attachInventory(int inv, int node);
	void detachInventory(int inv);
	void refreshInventory(int inv);

	int createHciDevice(int type, String json, Notifiable n);
	void attachHciDevice(int dev, int session);
	void detachHciDevice(int dev);
	void sendChar(int dev, char c);
	void sendKey(int dev, int key, boolean down);
	void sendMouseClick(int dev, int button);
	void sendMouseMove(int view, int dev, int x, int y);
	void sendMouseWheel(int count, int send);

	int bind(String name, Notifiable n);
	void unbind(int token);
	void adviseDevice(int token, int kind, String json);

	int getIndexedCount(int token);
	int getIndexForPos(int token, int position);
	void eraseIndexed(int token, int index);
	void refreshDropBox(int token);

	void injectScreen(int width, int height, int pixelFormat, int orientation, ByteBuffer pixels);

	String convertPassword(String json);

	/**
	 * 2 is connected, and 1 or 7 count as connecting. Session reports -1 when there is no core.
	 */
	int getSessionStatus(int session);
	void disconnectSession(int session);
	void closeSession(int session);
	void sendMessage(int session, String json);

	int createChat(int userId, String json, Notifiable n);
	void joinChat(int chat, int session);
	void ejectChat(int chat, int session);
	void sendChat(int chat, String text);
	void closeChat(int chat);

	/**
	 * The result comes as notification 40. PinAbstractQuery reads the tags, then closes the query.
	 */
	int createPinQuery(int userId, String json, Notifiable n);
	void closePinQuery(int query);
}
