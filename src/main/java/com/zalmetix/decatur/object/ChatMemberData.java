/*
 * A chat member's name and integer session, built directly or parsed from JSON with the keys
 * "ChatMember" and "Session".
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMemberData
{
	private String name;
	private int session;
	
	private ChatMemberData(){}
	
	public ChatMemberData( String name, int session )
	{
		this.name = name;
		this.session = session;
	}

	public static Object createFromJson( String json )
	{
		ChatMemberData chatMemberData = new ChatMemberData();
		ChatMemberData.fillFromJson( json, chatMemberData );
		return chatMemberData;
	}
	
	public static void fillFromJson( String jsonString, ChatMemberData chatMemberData )
	{
		try
		{
			JSONObject json = new JSONObject( jsonString );

			chatMemberData.name = json.get( "ChatMember" ).toString();
			// parseInt throws NumberFormatException for a non-integer value, and the JSONException
			// catch does not handle it. If "ChatMember" is missing, session stays 0.
			chatMemberData.session = Integer.parseInt( json.get( "Session" ).toString() );
		}
		catch( JSONException e )
		{
			Log.e( "ChatMemberData", "Couldn't parse json: " + jsonString + " because " + e.getMessage() );
		}
	}

	public String getName()
	{
		return name == null ? "" : name;
	}
	
	public int getSession()
	{
		return session;
	}
	
	@Override
	public String toString()
	{
		// Can return null, unlike getName.
		return name;
	}
	
}
