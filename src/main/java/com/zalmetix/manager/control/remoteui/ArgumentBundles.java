/*
 * Static helpers that write and read the named keys of Android Bundles and Intent extras passed
 * between the remote UI screens. They cover client, gateway and chat tokens, subnet details, list
 * type, and the edit, auto-browse, Mac and start-action flags. Each getter reads the same key
 * string its put method writes and chooses the default for a missing key. Clients and gateways
 * travel only as integer tokens and are rebuilt from the core on read.
 */
package com.zalmetix.manager.control.remoteui;

import android.content.Intent;
import android.os.Bundle;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.library.clientviewer.session.SessionArgs;

public class ArgumentBundles extends SessionArgs
{

	/**
	 * Null-tolerant: with both arguments null a fresh empty Bundle comes back; with only client
	 * null the given bundle is returned unchanged; with only bundle null a new one is made.
	 * Callers must use the returned Bundle, since it may not be the one passed in.
	 */
	public static Bundle putClientToken(Bundle bundle, Client client)
	{
		if (client == null && bundle == null)
			return new Bundle();
		if (client == null)
			return bundle;
		if (bundle == null)
			bundle = new Bundle();
		bundle.putInt("clientToken", client.getToken());
		return bundle;
	}

	public static Bundle clientArguments(Client client)
	{
		return putClientToken(new Bundle(), client);
	}

	public static Bundle gatewayArguments(Gateway gateway)
	{
		return putGatewayToken(new Bundle(), gateway);
	}

	public static Bundle putGatewayToken(Bundle bundle, Gateway gateway)
	{
		bundle.putInt("gatewayToken", gateway.getToken());
		return bundle;
	}

	/**
	 * Returns null when the bundle is absent or has no client token; -1 is the default for a
	 * missing key, so a stored -1 reads the same as no token.
	 */
	public static Client clientFromBundle(CoreInterfaceable core, Bundle bundle)
	{
		if (bundle == null)
			return null;
		int token = bundle.getInt("clientToken", -1);
		if (token == -1)
			return null;
		return new Client(core, token);
	}

	public static void putSubnetAction(Bundle bundle, int subnetAction)
	{
		bundle.putInt("subnetAction", subnetAction);
	}

	public static void putAutoBrowse(Bundle bundle, boolean autoBrowse)
	{
		bundle.putBoolean("autoBrowse", autoBrowse);
	}

	public static Bundle listArguments(int type)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("listType", type);
		return bundle;
	}

	public static Bundle putIsEdit(Bundle bundle, boolean isEdit)
	{
		bundle.putBoolean("isEdit", isEdit);
		return bundle;
	}

	/**
	 * Defaults to 4 when no subnet action was stored.
	 */
	public static int getSubnetAction(Bundle bundle)
	{
		return bundle.getInt("subnetAction", 4);
	}

	public static void putSubnet(Bundle bundle, String subnet)
	{
		bundle.putString("subnet", subnet);
	}

	public static void putSubnetIndex(Bundle bundle, int subnetIndex)
	{
		bundle.putInt("subnetIndex", subnetIndex);
	}

	/**
	 * Bundle.getInt yields 0 for a missing key, so 0 means no gateway and gives null; otherwise
	 * the gateway is looked up by its token through the core.
	 */
	public static Gateway gatewayFromBundle(CoreInterfaceable core, Bundle bundle) throws CoreMissingException
	{
		if (bundle.getInt("gatewayToken") == 0)
			return null;
		return Gateway.getGateway(core, bundle.getInt("gatewayToken"));
	}

	public static boolean isAutoBrowse(Bundle bundle)
	{
		// containsKey is checked first, so a bundle without the flag reads as false.
		return bundle.containsKey("autoBrowse") && bundle.getBoolean("autoBrowse");
	}

	public static void putSubnetBundle(Intent intent, Bundle sessionBundle)
	{
		// A null bundle is skipped, so the intent gains no subnetBundle extra.
		if (sessionBundle != null)
			intent.putExtra("subnetBundle", sessionBundle);
	}

	public static Bundle getSubnetBundle(Intent intent)
	{
		return intent.getBundleExtra("subnetBundle");
	}

	public static boolean isEdit(Bundle bundle)
	{
		// A null bundle counts as not editing.
		if (bundle == null)
			return false;
		return bundle.getBoolean("isEdit");
	}

	public static String getSubnet(Bundle subnetBundle)
	{
		// Returns the empty string when no subnet was stored.
		return subnetBundle.getString("subnet", "");
	}

	public static int getSubnetIndex(Bundle bundle)
	{
		// -1 marks a missing index.
		return bundle.getInt("subnetIndex", -1);
	}

	public static void putChatToken(Bundle bundle, int chatToken)
	{
		bundle.putInt("chatToken", chatToken);
	}

	public static int getChatToken(Bundle bundle)
	{
		// Returns 0 when the key is absent; hasChatToken tells a missing token apart from one
		// stored as 0.
		return bundle.getInt("chatToken");
	}

	public static boolean hasChatToken(Bundle bundle)
	{
		return bundle.containsKey("chatToken");
	}

	public static Bundle chatArguments(int chatToken)
	{
		Bundle bundle = new Bundle();
		putChatToken(bundle, chatToken);
		return bundle;
	}

	public static void putIsMac(Bundle bundle, boolean isMac)
	{
		bundle.putBoolean("isMac", isMac);
	}

	public static void putStartAction(Bundle bundle, int startAction)
	{
		bundle.putInt("startAction", startAction);
	}
}
