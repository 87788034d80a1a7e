/*
 * Wraps a node in the core, identified by the integer mToken. One constructor adopts an existing
 * token; the others build a JSON node description, add it through addNode and commit it when
 * authorized. Most getters read tagged values by number, from the node token or from its session's
 * token. getSession asks the core for the node's session on every call and wraps the result in a
 * new ClientSession. Static maps hold connect-status and battery listener lists keyed by token,
 * shared by every Client instance with that token.
 */
package com.zalmetix.decatur.object;

import android.util.SparseArray;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Client extends CoreInterfaceObject
{
	private static final String TAG = "Client";
	
	/**
	 * A synchronized map whose lists are also synchronized, keyed by client token.
	 */
	private static Map<Integer, List<Session.ConnectStatusListenable>> sListeners = Collections.synchronizedMap(new HashMap<Integer, List<Session.ConnectStatusListenable>>());
	/**
	 * The instance methods key this by the client's own token.
	 */
	private static SparseArray<List<ClientSession.BatteryInfoListenable>> sBatteryListeners = new SparseArray<>();
	
	protected Client( int token ) throws CoreMissingException
	{
		this( NativeService.getCore(), token );
	}
	
	public Client( CoreInterfaceable coreInterfaceable, int token )
	{
		super( coreInterfaceable );
		
		mToken = token;
		
		// The list is created only when absent, so listeners registered through an earlier
		// instance for this token are kept.
		if( !sListeners.containsKey( mToken ) )
		{
			sListeners.put( mToken, Collections.synchronizedList( new ArrayList<Session.ConnectStatusListenable>() ) );
		}
	}
	
	public Client( CoreInterfaceable coreInterfaceable, String name, String address ) throws CoreMissingException
	{
		this( coreInterfaceable, name, address, false );
	}
	
	public Client( CoreInterfaceable coreInterfaceable, String name, String address, boolean isGateway ) throws CoreMissingException
	{
		this( coreInterfaceable, name, address, isGateway, null, null, true );
	}
	
	public Client( CoreInterfaceable coreInterfaceable, String name, String address, boolean isGateway, String macAddress, String macAddressFromGateway ) throws CoreMissingException
	{
		this( coreInterfaceable, name, address, isGateway, macAddress, macAddressFromGateway, true );
	}
		
	/**
	 * The sixth argument is stored under "MacAddress" and the seventh under
	 * "MacAddressFromGateway".
	 */
	public Client( CoreInterfaceable coreInterfaceable, String name, String address, boolean isGateway, String macAddress, String macAddressFromGateway, boolean authorized ) throws CoreMissingException
	{
		super( coreInterfaceable );
		
		// MAC keys are left out when their arguments are null. A JSONException is logged and the
		// partly filled object is still sent.
		JSONObject nodeDataJson = new JSONObject();			
		
		try
		{
			nodeDataJson.put( "Name", name );
			nodeDataJson.put( "Address", address );
			
			if( isGateway )
			{
				nodeDataJson.put( "Transport", 3 );
			}
			
			if( macAddress != null )
			{
				nodeDataJson.put( "MacAddress", macAddress );
			}
			
			if( macAddressFromGateway != null )
			{
				nodeDataJson.put( "MacAddressFromGateway", macAddressFromGateway );
			}
			
		}
		
		catch( JSONException e )
		{
			Log.e( e );
		}
		
		try
		{
			// The token returned by addNode identifies the new node. A missing core is logged and
			// rethrown, so construction fails.
			mToken = getCoreMod().addNode( 0, nodeDataJson.toString() );
		}
		
		catch( CoreMissingException e )
		{
			Log.e( TAG, "Exception creating Client: " + Log.getStackTrace( e ) );
			throw e;
		}
		
		// Without authorization the node is added but not committed. Either way, the listener list
		// for the new token is then replaced outright, unlike the token constructor.
		if( authorized )
		{
			save(); 
		}
		
		// Do this in either case
		sListeners.put( mToken, Collections.synchronizedList( new ArrayList<Session.ConnectStatusListenable>() ) );
	}
	
	public Client( CoreInterfaceable coreInterfaceable, String name, String address, boolean isGateway, boolean authorized ) throws CoreMissingException
	{
		this( coreInterfaceable, name, address, isGateway, null, null, authorized );
	}
	
	private static void addBatteryListener( int sessionToken, ClientSession.BatteryInfoListenable listener )
	{
		// The list is created lazily, and a listener that is already present (by equals) is not
		// added again.
		if( sBatteryListeners.get( sessionToken ) == null )
		{
			sBatteryListeners.put( sessionToken, new ArrayList<ClientSession.BatteryInfoListenable>() );
		}
		
		if( !sBatteryListeners.get( sessionToken ).contains( listener ) )
		{
			sBatteryListeners.get( sessionToken ).add( listener );
		}
	}

	public static void addListener( int clientToken, Session.ConnectStatusListenable listener )
	{
		// The list is created lazily, and duplicate listeners are ignored, just as for battery
		// listeners.
		if( !sListeners.containsKey( clientToken ) )
		{
			sListeners.put( clientToken, Collections.synchronizedList( new ArrayList<Session.ConnectStatusListenable>() ) );
		}
		
		if( !sListeners.get( clientToken ).contains( listener ) )
		{
			sListeners.get( clientToken ).add( listener );
		}
	}
	
	private int getOS() throws CoreMissingException
	{
		return getTaggedInt( 86 );
	}
	
	private int getOSArch() throws CoreMissingException
	{
		return getTaggedInt( 88 );
	}
	
	private int getOSVariant() throws CoreMissingException
	{
		return getTaggedInt( 87 );
	}

	private boolean getTaggedBoolean( int tag ) throws CoreMissingException
	{
		// A token of -1 counts as no node: each tagged getter returns its default (false, -1 or
		// "") without calling the core.
		if( mToken == -1 )
		{
			return false;
		}

		return getCoreMod().getTaggedBool( mToken, tag, false );
	}

	private int getTaggedInt( int tag ) throws CoreMissingException
	{
		if( mToken == -1 )
		{
			return -1;
		}

		return getCoreMod().getTaggedInt( mToken, tag, -1 );
	}
	
	private String getTaggedString( int tag ) throws CoreMissingException
	{
		if( mToken == -1 )
		{
			return "";
		}

		String result = getCoreMod().getTaggedString( mToken, tag, "" );
		
		// A null from the core is mapped to "", so callers of getTaggedString never receive null.
		if( result == null )
		{
			result = "";
		}
		
		return result;
	}

	private boolean isWindows() throws CoreMissingException
	{
		int osType = getOS();

		// OS values 1 through 5 inclusive count as Windows; -1 for a missing token does not.
		return osType >= 1 && osType <= 5;
	}

	public static void removeBatteryListener( int sessionToken, ClientSession.BatteryInfoListenable listener )
	{
		if( sBatteryListeners.get( sessionToken ) != null )
		{
			sBatteryListeners.get( sessionToken ).remove( listener );
		}
	}
	
	public static void removeListener( int clientToken, Session.ConnectStatusListenable listener )
	{
		if( sListeners.get( clientToken ) != null )
		{
			sListeners.get( clientToken ).remove( listener );
		}
	}

	public void addBatteryListener( ClientSession.BatteryInfoListenable batteryListener )
	{
		addBatteryListener( getToken(), batteryListener );
	}

	public void addListener( Session.ConnectStatusListenable listener )
	{
		addListener( getToken(), listener );
	}
	
	public boolean canDoChat() throws CoreMissingException 
	{
		// Reads from the session token, not the node. It needs an existing session, because
		// getSessionid calls getToken on getSession's result, which is null when the core reports
		// none.
		return getCoreMod().getTaggedBool(getSessionid(), 109, true);
	}

	public void connect() throws CoreMissingException
	{
		connect( true );
	}

	public void connect( boolean autoLogin ) throws CoreMissingException
	{
		// With no session, a new ClientSession is created and connected. A token of -1 or status
		// 11 recreates the session before connecting. A connected session only gets
		// callOnConnected(0), and a connecting one is left alone. Any other state reconnects the
		// existing token.
		ClientSession session = getSession();

		if( session == null )
		{
			session = new ClientSession( this );
			session.createSession( this, autoLogin );
			session.setClient( this );
		}

		else if( session.getToken() == -1 || session.getSessionStatus() == 11 )
		{
			session.createSession( this, autoLogin );
		}

		else if( session.isSessionConnected() )
		{
			// passing through status just for callback
			session.callOnConnected( 0 );
			return;
		}

		else if( session.isSessionConnecting() )
		{
			// wait, we're already connecting!
			return;
		}

		getCoreMod().connectSession( session.getToken() );
	}
	
	@Override
	public void destroy()
	{
		try
		{
			// Removes the node from the core; a missing core is only logged.
			getCoreMod().removeNode( mToken );

		} catch (CoreMissingException e)
		{
			Log.e(e);
		}
	}
	
	public void disconnect()
	{
		if( getSession() != null )
		{
			getSession().disconnect();
		}
	}
	
	/**
	 * Marks this client so it is not listed in recents, and commits the node.
	 * @throws CoreMissingException
	 */
	public void excludeFromRecent() throws CoreMissingException
	{
		getCoreMod().setTaggedBool( mToken, 282, true );
		getCoreMod().commitNode( mToken );
	}
	
	public String getAddress() throws CoreMissingException 
	{
		String address = getTaggedString( 15 );
		
		try
		{
			// strip a leading '>' from the address
			if( address.indexOf( ">" ) == 0 )
			{
				address = address.substring( 1, address.length() );
			}
		}
		catch( NullPointerException e )
		{
			Log.e( TAG, "Core returned null address");
		}
		return address == null ? "" : address;
	}

	public int getBatteryLevel() throws CoreMissingException
	{
		return getCoreMod().getTaggedInt( getSessionid(), 283, -1 );
	}

	public List<ClientSession.BatteryInfoListenable> getBatteryListeners()
	{
		// Null until a battery listener has been added for this token.
		return sBatteryListeners.get( mToken );
	}

	public String getHostname() throws CoreMissingException
	{
		return getTaggedString( 14 );
	}

	public Inventory getInventory() throws CoreMissingException
	{
		return Inventory.getInventory( this );
	}

	public List<Session.ConnectStatusListenable> getListeners()
	{
		return sListeners.get( mToken );
	}
	
	public String getName() throws CoreMissingException
	{
		return getTaggedString( 13 );
	}

	public int getOSVariantIconId() throws CoreMissingException
	{
		// Variant checks come before isWindows, so variants 10 to 17 get their own icons before
		// the generic Windows fallback. Arch 2 picks the 64-bit drawable. Example: variant 14 with
		// arch 2 returns ic_osarch_win864; an unmatched variant and OS return -1.
		int osVariant = getOSVariant();

		if( osVariant == 12 ) // Windows 7
		{
			return getOSArch() == 2 ? R.drawable.ic_osarch_win764 : R.drawable.ic_osarch_win7;
		}

		else if( osVariant >= 13 && osVariant <= 17 ) // Windows 8 variants
		{
			return getOSArch() == 2 ? R.drawable.ic_osarch_win864: R.drawable.ic_osarch_win8;
		}

		else if( osVariant >= 10 && osVariant <= 11 ) // Windows Vista
		{
			return R.drawable.ic_osarch_vista;
		}

		else if( isWindows() )
		{
			return getOSArch() == 2 ? R.drawable.ic_osarch_xp64: R.drawable.ic_osarch_xp;
		}
		
		else if( isMac() )
		{
			return R.drawable.ic_osarch_mac;
		}
		
		else if( osVariant == 19 ) // Ubuntu
		{
			return R.drawable.ic_osarch_ubuntu;
		}
		
		else if( osVariant == 23 ) // Debian
		{
			return R.drawable.ic_osarch_debian;
		}

		else if( osVariant == 22 ) // Fedora
		{
			return R.drawable.ic_osarch_fedora;
		}
		
		else if( osVariant == 6 ) // Linux
		{
			return R.drawable.ic_osarch_linux;
		}
		
		else if( osVariant == 20 ) // Suse
		{
			return R.drawable.ic_osarch_suse;
		}

		else // unknown OS
		{
			return -1;
		}
	}
	
	public ClientSession getSession()
	{
		try
		{
			// A fresh wrapper is made on each call. A token of -1, or any exception including a
			// missing core, gives null.
			int sessionToken = getCoreMod().getSessionForNode( mToken );
			
			if( sessionToken != -1 )
			{
				return new ClientSession( this, sessionToken );
			}
		}
		
		catch( Exception e )
		{
			// No session
		}
		
		return null;		
	}
	
	public int getSessionToken()
	{
		// Calls getSession twice, so the core is queried twice and the two answers could differ.
		if( getSession() == null )
		{
			return -1;
		}
		
		else
		{
			return getSession().getToken();
		}
	}

	public int getSessionid()
	{
		return getSession().getToken();
	}

	public int getWifiStrength() throws CoreMissingException
	{
		return getCoreMod().getTaggedInt( getSessionid(), 286, -1 );
	}

	public boolean isCharging() throws CoreMissingException
	{
		return getCoreMod().getTaggedBool( getSessionid(), 284, true );
	}

	public boolean isMac() throws CoreMissingException
	{
		// Only OS values 8 and 9 count as Mac.
		int osType = getOS();

		return osType == 8 || osType == 9;
	}

	public boolean isNSM11OrLater() throws CoreMissingException 
	{
		return getTaggedBoolean(131);
	}

	public boolean isRegisteredThroughGateway() throws CoreMissingException 
	{
		return getTaggedInt(17) == 3;
	}

	public boolean isSessionConnected()
	{
		ClientSession session = getSession();

		return session != null && session.isSessionConnected();
	}

	public boolean isSessionConnecting()
	{
		ClientSession session = getSession();

		return session != null && session.isSessionConnecting();
	}

	public boolean isUpdateRequired() throws CoreMissingException
	{
		return this.getTaggedBoolean( 43 );
	}

	public void login() throws CoreMissingException
	{
		ClientSession session = getSession();
		
		// Logs in only when a session exists with a valid token and status 6; otherwise nothing
		// happens.
		if( session != null && session.getToken() != -1 && session.getSessionStatus() == 6 )
		{
			getCoreMod().loginSession( session.getToken() );
		}
	}

	public void remove()
	{
		try
		{	
			// Like destroy, but catches any exception and logs its stack trace.
			getCoreMod().removeNode( mToken );
		}
		
		catch( Exception e )
		{
			Log.e( TAG, "Exception when removing Node: " + Log.getStackTrace( e ) );
		}
	}
	
	public void removeBatteryListener( ClientSession.BatteryInfoListenable batteryListener )
	{	
		removeBatteryListener( getToken(), batteryListener );
	}
	
	public void removeListener( Session.ConnectStatusListenable listener )
	{
		removeListener( getToken(), listener );
	}
	
	/**
	 * Commits the current state of the client node.
	 */
	public void save()
	{	
		try
		{
			// Failures are swallowed and logged without detail, so callers cannot tell that a
			// commit failed.
			getCoreMod().commitNode( mToken );
		}
		
		catch( Exception e )
		{
			Log.e( TAG, "Exception when saving Client" );
		}
	}

	public void sendMessage( String message, int timeout )
	{
		// Does nothing without a session; getSession is called twice, so the core is asked twice.
		if( getSession() != null )
		{
			getSession().sendMessage( message, timeout );
		}
	}

	public void setMacAddress(String macAddress)
			throws CoreMissingException 
	{
		// Unlike excludeFromRecent, this does not call commitNode; save commits the node.
		getCoreMod()
				.setTaggedString(mToken, 26, macAddress);		
	}
}
