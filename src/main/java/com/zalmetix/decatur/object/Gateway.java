/*
 * Registers every Gateway in a static map keyed by its token, so getGateway returns the instance
 * already built for a token instead of creating another. Each constructor, after the Server
 * constructor has set mToken, also builds a ManagerList of attached clients from a JSON
 * configuration naming transport 3, this gateway's token as the node and an empty prefix.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Gateway extends Server {

	private static HashMap<Integer, Gateway> mGatewayLists = new HashMap<Integer, Gateway>();
	private ManagerList mAttachedClientList;
	
	private Gateway(CoreInterfaceable mod, int token) throws CoreMissingException {
		super(mod, token);
		mGatewayLists.put(mToken, this);
		populateClientList();
	}

	public Gateway(CoreInterfaceable mod, String name, String address, String key, String operator, String password) throws CoreMissingException {
		super(mod, name, address, key, operator, password);
		mGatewayLists.put(mToken, this);
		populateClientList();
	}
	
	/**
	 * On a miss the private constructor runs, and that constructor puts the new instance into
	 * mGatewayLists itself.
	 */
	public static Gateway getGateway(CoreInterfaceable mod, int token) throws CoreMissingException {
		if (!mGatewayLists.containsKey(token)) {
			return new Gateway(mod, token);
		} else {
			return mGatewayLists.get(token);
		}
	}
	
	public ManagerList getList() {
		return mAttachedClientList;
	}
	
	/**
	 * Each call replaces mAttachedClientList with a new list.
	 */
	protected void populateClientList() throws CoreMissingException {
		JSONObject attachedConfiguration = new JSONObject();
		try {
			attachedConfiguration.put("Transport", 3); // Gateway
			attachedConfiguration.put("Node", mToken);
			attachedConfiguration.put("Prefix", "");
		} catch (JSONException e) {}
		
		mAttachedClientList = new ManagerList(this, 7, attachedConfiguration.toString());
	}
}
