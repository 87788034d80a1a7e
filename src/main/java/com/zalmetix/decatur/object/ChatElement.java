/*
 * A chat entry holding a member name and text, plus flags that mark it as the user's own message
 * or as one of several system notices. Ordinary messages come from the constructors, while the
 * join, leave and chat-started notices come from static factories that set one flag each.
 * createFromJson fills member and text from a JSON object. isSystemMessage treats any of the four
 * system flags as a system message.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatElement
{
	private String member;
	private String text;
	private boolean mIsYou;
	/**
	 * Set for system messages; separate from isYou()
	 */
	private boolean mIsSystemMessage;
	private boolean isJoinMessage;
	private boolean isLeaveMessage;
	private boolean isChatStartedAtMessage;
	
	/**
	 * Used by createFromJson. The assignments match Java's defaults for boolean fields.
	 */
	private ChatElement()
	{
		mIsSystemMessage = false;

		isJoinMessage = false;
		isLeaveMessage = false;
		isChatStartedAtMessage = false;
		
		mIsYou = false;
	}
	
	public ChatElement( String member, String text )
	{
		this( member, text, false );
	}
	
	public ChatElement( String member, String text, boolean isYou )
	{
		this.member = member;
		this.text = text;
		this.mIsYou = isYou;
	}

	/**
	 * member stays null here, and getMember reports it as "".
	 */
	public ChatElement( boolean isSystemMessage, String text )
	{
		mIsSystemMessage = isSystemMessage;
		this.text = text;
	}
	
	/**
	 * Declared as returning Object but always returns a ChatElement. If parsing fails, the element
	 * comes back with null fields, which the getters report as "".
	 */
	public static Object createFromJson( String json )
	{
		ChatElement chatMessage = new ChatElement();
		ChatElement.fillFromJson( json, chatMessage );
		return chatMessage;
	}
	
	public static void fillFromJson( String jsonString, ChatElement chatElement )
	{
		try
		{
			JSONObject json = new JSONObject( jsonString );

			// get throws JSONException for a missing key, so a missing "member" also leaves text
			// unset.
			chatElement.member =  json.get("member").toString();
			chatElement.text = json.get("text").toString();
		}
		catch( JSONException e )
		{
			Log.w( ChatElement.class.getSimpleName(), "Couldn't parse json: " + jsonString + " because " + e.getMessage() );
		}
	}
	
	public static ChatElement getChatStartedAtElement( String text )
	{
		ChatElement el = new ChatElement("", text );
		el.isChatStartedAtMessage = true;
		return el;
	}
	
	public static ChatElement getJoinElement( String userName )
	{
		ChatElement chatElement = new ChatElement( userName, "" );
		chatElement.isJoinMessage = true;
		
		return chatElement;
	}
	
	public static ChatElement getLeaveElement( String userName )
	{
		ChatElement chatElement = new ChatElement( userName, "" );
		chatElement.isLeaveMessage = true;
		
		return chatElement;
	}
	
	public String getMember()
	{
		return member == null ? "" : member;
	}
	
	public String getText()
	{
		return text == null ? "" : text;
	}
	
	public boolean isJoinMessage()
	{
		return isJoinMessage;
	}
	
	public boolean isLeaveMessage()
	{
		return isLeaveMessage;
	}

	/**
	 * True if this element is a system message
	 */
	public boolean isSystemMessage()
	{
		// Any one of the three notice flags or the explicit system flag is enough.
		return isChatStartedAtMessage || isLeaveMessage || isJoinMessage || mIsSystemMessage;
	}

	public boolean isSystemMessageOrYou()
	{
		return isSystemMessage() || isYou();
	}
	
	public boolean isYou()
	{
		return mIsYou;
	}
	
	@Override
	public String toString()
	{
		// Returns the raw field, which can be null, unlike getText.
		return text;
	}
}
