/*
 * Keeps one Inventory per client token and turns the HTML that the core builds for it into
 * localised text. getHTML serves the cached result, parses HTML the core already holds, or, when
 * the core has none, asks it to refresh. The core then raises event 34 in onNotification, which
 * reads tag 290 on a new thread, parses it and passes it to the current listener. parseHTML swaps
 * each "${id,n,...}" marker for a string resource found through the static id table, and fills any
 * extra numbers into that string.
 */
package com.zalmetix.decatur.object;

import android.content.Context;

import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.manager.oem.avitice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Inventory  extends CoreInterfaceObject implements Notifiable {
	
	public interface OnRefreshInventory {
		void onReceivedParsedHtml(String html);
		Context getContext();
	}
	
	/**
	 * Keyed by client token; getInventory adds an entry the first time a token is seen and returns
	 * that same object afterwards.
	 */
	private static final HashMap<Integer, Inventory> mInventorys = new HashMap<Integer, Inventory>();
	/**
	 * Matches markers such as "${5}" or "${24,3,7}": group 1 is the string id, and group 2 holds
	 * all the ",n" parts.
	 */
	private static final Pattern mMatchPattern = Pattern.compile("\\$\\{(\\d+)((?:,\\d+)*)\\}");
	/**
	 * Applied to group 2 of mMatchPattern; each find yields one ",n" part, with the number alone
	 * in group 1.
	 */
	private static final Pattern mDigitPattern = Pattern.compile(",(\\d+)");
	/**
	 * Marker id text to string resource id. An id that is absent leaves its marker in the HTML
	 * unchanged, and an id mapped to -1 is replaced with an empty string.
	 */
	private static HashMap<String, Integer> map = new HashMap<String, Integer>();

	/**
	 * An empty string means "not parsed yet", so getHTML fetches again whenever the parsed result
	 * is empty.
	 */
	private String mParsedHtml = "";	
	/**
	 * Only one listener is held; it is read by the thread that onNotification starts.
	 */
	private OnRefreshInventory mRefreshListener;

	static {
		// hardware
		map.put("1", R.string.IDS_HW_HEADING);
		map.put("2", R.string.IDS_HW_COPYRIGHT);
		map.put("3", R.string.IDS_HW_SYSTEMOVERVIEW);
		map.put("4", R.string.IDS_HW_NAME);
		map.put("5", R.string.IDS_HW_DOMAIN);
		map.put("6", R.string.IDS_HW_MANUFACTURER);
		map.put("7", R.string.IDS_HW_MODEL);
		map.put("8", R.string.IDS_HW_OPERATINGSYSTEM);
		map.put("9", R.string.IDS_HW_SERVICEPACK);
		map.put("10", R.string.IDS_HW_VERSION);
		map.put("11", R.string.IDS_HW_SERIALNUMBER);
		map.put("12", R.string.IDS_HW_REGISTEREDUSER);
		map.put("13", R.string.IDS_HW_ORGANIZATION);
		map.put("14", R.string.IDS_HW_PHYSICALMEMORY);
		map.put("15", R.string.IDS_HW_TIMEZONE);
		map.put("16", R.string.IDS_HW_SYSTEMLANGUAGE);
		map.put("17", R.string.IDS_HW_LASTUPDATE);
		map.put("18", R.string.IDS_HW_PROCESSOR);
		map.put("19", R.string.IDS_HW_CLOCKSPEED);
		map.put("20", R.string.IDS_HW_BIOSASSETTAG);
		map.put("21", R.string.IDS_HW_BIOSMANUFACTURER);
		map.put("22", R.string.IDS_HW_BIOSVERSION);
		map.put("23", R.string.IDS_HW_INSTALLDATE);
		map.put("24", R.string.IDS_HW_NETWORKADAPTER);
		map.put("25", R.string.IDS_HW_IPADDRESS);
		map.put("26", R.string.IDS_HW_SUBNET);
		map.put("27", R.string.IDS_HW_DEFAULTGATEWAY);
		map.put("28", R.string.IDS_HW_WINSPRIMARYSERVER);
		map.put("29", R.string.IDS_HW_DNSSERVER);
		map.put("30", R.string.IDS_HW_DHCPSERVER);
		map.put("31", R.string.IDS_HW_ADAPTERTYPE);
		map.put("32", R.string.IDS_HW_MACADDRESS);
		map.put("33", R.string.IDS_HW_VIDEOADAPTER);
		map.put("34", R.string.IDS_HW_ADAPTERMEMORY);
		map.put("35", R.string.IDS_HW_DACTYPE);
		map.put("36", R.string.IDS_HW_DESKTOPMONITOR);
		map.put("37", R.string.IDS_HW_VIDEORESOLUTION);
		map.put("38", R.string.IDS_HW_REFRESHRATE);
		map.put("39", R.string.IDS_HW_PHYSICALDISK);
		map.put("40", R.string.IDS_HW_CAPACITY);
		map.put("41", R.string.IDS_HW_LOGICALDRIVE);
		map.put("42", R.string.IDS_HW_FILESYSTEM);
		map.put("43", R.string.IDS_HW_SIZE);
		map.put("44", R.string.IDS_HW_FREESPACE);
		map.put("45", R.string.IDS_HW_CDDVD);
		map.put("46", R.string.IDS_HW_DRIVELETTER);
		map.put("47", R.string.IDS_HW_FLOPPY);
		map.put("48", R.string.IDS_HW_PRINTER);
		map.put("49", R.string.IDS_HW_LOCATION);
		map.put("50", R.string.IDS_HW_KEYBOARD);
		map.put("51", R.string.IDS_HW_SOUNDCARD);
		map.put("52", R.string.IDS_HW_POINTINGDEVICE);
		map.put("53", R.string.IDS_HW_MODEM);
		map.put("54", R.string.IDS_HW_USBINTERFACE);
		map.put("55", R.string.IDS_HW_NOINFO);
		map.put("56", R.string.IDS_HW_TITLE_DO_NOT_TRANSLATE);
		map.put("57", R.string.IDS_HW_NOTAVAILABLE);
		map.put("58", R.string.IDS_HW_MEGABYTE);
		map.put("59", R.string.IDS_HW_MEGAHERTZ);
		map.put("60", R.string.IDS_HW_BITCOLOURDEPTH);
		map.put("61", R.string.IDS_HW_HERTZ);
		map.put("62", R.string.IDS_HW_GIGABYTE);
		map.put("63", R.string.IDS_HW_LOGGEDONUSER);
		map.put("64", R.string.IDS_HW_LICENSEDTO);
		map.put("65", R.string.IDS_HW_SERIALNO);
		map.put("66", R.string.IDS_HW_EXPIRYDATE);
		map.put("67", R.string.IDS_HW_MAXCLIENTS);
		map.put("68", R.string.IDS_HW_LICENSEDETAILS);
		map.put("69", R.string.IDS_HW_FREETEXT);
		map.put("70", R.string.IDS_FILTER_CPU);
		map.put("71", R.string.IDS_FILTER_NETWORKADAPTER);
		map.put("72", R.string.IDS_FILTER_MEMORY);
		map.put("73", R.string.IDS_FILTER_BIOS);
		map.put("74", R.string.IDS_FILTER_VIDEO);
		map.put("75", R.string.IDS_FILTER_USB);
		map.put("76", R.string.IDS_FILTER_SOUNDCARD);
		map.put("77", R.string.IDS_FILTER_PRINTER);
		map.put("78", R.string.IDS_FILTER_POINTER);
		map.put("79", R.string.IDS_FILTER_MONITOR);
		map.put("80", R.string.IDS_FILTER_KEYBOARD);
		map.put("81", R.string.IDS_FILTER_FLOPPY);
		map.put("82", R.string.IDS_FILTER_CDROM);
		map.put("83", R.string.IDS_FILTER_OS);
		map.put("84", R.string.IDS_FILTER_CASE);
		// Ids 85 and 86 are known but map to -1, so their markers are removed and replaced with
		// nothing.
		map.put("85", -1);
		map.put("86", -1);
		map.put("87", R.string.IDS_TRANS_YES_SHORT);
		map.put("88", R.string.IDS_TRANS_YES_LONG);
		map.put("89", R.string.IDS_TRANS_NO_SHORT);
		map.put("90", R.string.IDS_TRANS_NO_LONG);
		map.put("91", R.string.IDS_TRANS_SECS);
		map.put("92", R.string.IDS_TRANS_MINS);
		map.put("93", R.string.IDS_TRANS_HRS);
		map.put("94", R.string.IDS_TRANS_DAYS);
		map.put("95", R.string.IDS_TRANS_SEC);
		map.put("96", R.string.IDS_HW_BIOSSERIALNUMBER);
		map.put("97", R.string.IDS_HW_MOTHERBOARD);
		map.put("98", R.string.IDS_HW_STORAGE);
		map.put("99", R.string.IDS_LOGICLADISK);

		// software
		map.put("100", R.string.IDS_SW_DESCRIPTION);
		map.put("101", R.string.IDS_HOTFIXVERIFIED);
		map.put("102", R.string.IDS_SW_TITLE_DO_NOT_TRANSLATE);
		map.put("103", R.string.IDS_SW_LASTMODIFIED);
		map.put("104", R.string.IDS_SW_COMPANY);
		map.put("105", R.string.IDS_SW_VERSION);
		map.put("106", R.string.IDS_SW_FILENAME);
		map.put("107", R.string.IDS_SW_COPYRIGHT);
		map.put("108", R.string.IDS_SW_HOTFIX);
		map.put("109", R.string.IDS_SW_NOINFO);
		map.put("110", R.string.IDS_HOTFIXFAIL);
		map.put("111", R.string.IDS_HOTFIXUNKNOWN);
		map.put("112", R.string.IDS_SW_LOCATION);
		map.put("113", R.string.IDS_SW_HEADER);
		// Ids 114 and 115 likewise map to -1 and are removed as empty text.
		map.put("114", -1);
		map.put("115", -1);		
		map.put("116", R.string.IDS_SW_TRANS_YES_SHORT);
		map.put("117", R.string.IDS_SW_TRANS_YES_LONG);
		map.put("118", R.string.IDS_SW_TRANS_NO_SHORT);
		map.put("119", R.string.IDS_SW_TRANS_NO_LONG);
		map.put("120", R.string.IDS_SW_TRANS_SECS);
		map.put("121", R.string.IDS_SW_TRANS_MINS);
		map.put("122", R.string.IDS_SW_TRANS_HRS);
		map.put("123", R.string.IDS_SW_TRANS_DAYS);
		map.put("124", R.string.IDS_SW_TRANS_SEC);
		map.put("125", R.string.IDS_TRANS_MIN);
		map.put("126", R.string.IDS_TRANS_HR);
		map.put("127", R.string.IDS_TRANS_DAY);

		// NSM tags
		map.put("128", R.string.IDS_PCNAME);
		map.put("129", R.string.IDS_USER_NAME);
		map.put("130", R.string.IDS_DEPARTMENT);
		map.put("131", R.string.IDS_DESCRIPTION);
		map.put("132", R.string.IDS_COMPANY);
		map.put("133", R.string.IDS_FOLDER);
		map.put("134", R.string.IDS_VERSION);
		map.put("135", R.string.IDS_LICENSE);
		map.put("136", R.string.IDS_QUANTITY);
		map.put("137", R.string.IDS_SOFTWARE_INVENTORY);
		map.put("138", R.string.IDS_APPCOUNT);
		map.put("139", R.string.IDS_SOFTWARE_REPORTS);
		map.put("140", R.string.IDS_MERGEINTO);
		map.put("141", R.string.IDS_LASTUPDATE);
		map.put("142", R.string.IDS_NAME);
		map.put("143", R.string.IDS_HW_PRINTERS);
		map.put("144", R.string.IDS_HW_MISC);
		map.put("145", R.string.IDS_HW_PROCMANUFACTURER);

		// This second range starting at 5000 needs no special handling, because the marker pattern
		// accepts any run of digits.
		map.put("5000", R.string.IDS_NSM_HW_HEADING);
		map.put("5001", R.string.IDS_LASTUPDATED);
		map.put("5002", R.string.IDS_HF_TITLE);
		map.put("5003", R.string.IDS_NSM_SW_HEADING);
		map.put("5004", R.string.IDS_NSM_CLICKTOSORT);
		map.put("5005", R.string.IDS_FULLVERSION);
		map.put("5006", R.string.IDS_NOTLOGGEDON);
		map.put("5007", R.string.IDS_SW_NOHOTFIXES);
		map.put("5008", R.string.IDS_HW_DIRECTX_VERSION);
		map.put("5009", R.string.IDS_HW_SYSTEM_ENC);
		map.put("5010", R.string.IDS_HW_MOTHERBOARDS);
		map.put("5011", R.string.IDS_HW_MOTHERB_MODEL);
		map.put("5012", R.string.IDS_HW_MOTHERB_VERSION);
		map.put("5013", R.string.IDS_HW_MEMSLOT);
		map.put("5014", R.string.IDS_HW_SYSTEMSLOT);
		map.put("5015", R.string.IDS_HW_AVAILABILITY);
	}
	
	/**
	 * Reuses an inventory the core already has attached to this client. Only when that lookup
	 * returns -1 does it create a new one, with this object as its notification target, and attach
	 * it to the client.
	 */
	private Inventory(Client client) throws CoreMissingException {
		super(client);
		mToken = getCoreMod().getAttachedObject(client.getToken(), "Inventory", "");
		
		if (mToken == -1) {
			mToken = getCoreMod().createInventory(getUserId(),"",this);
			getCoreMod().attachInventory(mToken,client.getToken());
		}
	}

	/**
	 * A client token of -1 throws before the cache is touched, so no entry is ever stored under
	 * -1.
	 */
	protected static Inventory getInventory(Client client) throws CoreMissingException {
		if (client.getToken() == -1) {
			throw new CoreMissingException(); // We do not yet have a valid client
		}
		
		if (!mInventorys.containsKey(client.getToken())) {
			mInventorys.put(client.getToken(), new Inventory(client));
		}
		
		return mInventorys.get(client.getToken());
	}
	
	/**
	 * Replaces the markers in the inventory HTML with their localised strings.
	 * @param html The inventory html
	 * @param context Context used to look up the strings
	 * @return html An html document with the markers replaced with the associated translations
	 */
	public static String parseHTML(String html, Context context) {
		Matcher matcherToken;
		Matcher matcherDigits;
		matcherToken = mMatchPattern.matcher(html);

		// The matcher scans the original string while html is rewritten, and replaceFirst removes
		// the first remaining identical text. For "${4} ${4}", the first find replaces the first
		// marker and the second find replaces the one that remains, so repeated markers are each
		// replaced once, in order.
		while (matcherToken.find()) {
			String strLabel = null;

	        String strToken = matcherToken.group(1);
	        String strDigits = matcherToken.group(2);
	        
			ArrayList<Integer> digits = new ArrayList<Integer>();
			if (strDigits != null) {
				matcherDigits = mDigitPattern.matcher(strDigits);
				// "${24,3,7}" yields [3, 7].
				while (matcherDigits.find()) {
					// mDigitPattern has one group, so this adds one number per find. A digit run
					// too large for an int makes parseInt throw NumberFormatException out of
					// parseHTML.
					for (int i = 1; i <= matcherDigits.groupCount(); i++) {
						digits.add(Integer.parseInt(matcherDigits.group(i)));
					}
				}
			}
			
	        if (map.containsKey(strToken)) {
	        	strLabel = "";
	        	// Checked before the lookup, so a -1 entry is never passed to getString.
	        	if (map.get(strToken)!=-1){
	 	        	// Ids 2 and 107 map to real resources but still get an empty label, so their
	 	        	// markers are removed without text.
	 	        	if (!strToken.equals("2")&&!strToken.equals("107")){
	 		        	strLabel = context.getResources().getString(map.get(strToken));
	 	        	}
	        	}
	        	
	        	if (digits.size() > 0) {
		    		// The digits fill format specifiers in the localised text, for example "%1$d"
		    		// with [3, 7] gives "3"; an empty label stays empty.
		    		strLabel = String.format(strLabel, digits.toArray());
		    	}
	        	
	            // Replaces the first identical text rather than this match's position; the label
	            // is quoted, so a "$" or "\" in a translation is kept as it is.
	            html = html.replaceFirst(Pattern.quote(matcherToken.group(0)), Matcher.quoteReplacement(strLabel));
	        }
	    }

		return html;
	}
	
	/**
	 * Replaces any existing listener rather than adding a second one.
	 */
	public void addListener(OnRefreshInventory listener) {
		this.mRefreshListener = listener;
	}
	
	/**
	 * Detaches on the core side; a missing core is logged and not thrown.
	 */
	@Override
	public void destroy() {
		try {
			getCoreMod().detachInventory(mToken);
		} catch (CoreMissingException e) {
			Log.e(e);
		}
	}
	
	/**
	 * The listener must be non-null because its context is used for parsing. A cached result is
	 * delivered at once on the caller's thread. HTML already held by the core is parsed, cached
	 * and delivered. Empty HTML only stores the listener and requests a refresh, and the result
	 * arrives later from onNotification on another thread.
	 */
	public void getHTML(OnRefreshInventory listener) throws CoreMissingException {
		if (mParsedHtml.equals("")) {
			String html = getCoreMod().getTaggedString(mToken, 290, "");
			if (html.equals("")) {
				refreshInventory(listener);
				return;
			}
			mParsedHtml = parseHTML(html, listener.getContext());
		}
		listener.onReceivedParsedHtml(mParsedHtml);
	}
	
	@Override
	public void onNotification(int event, int param1, int param2, int param3) {
		Log.d("Inventory", "onNotification");
		// Only event 34 does anything; every other event just produces the debug log above.
		switch (event) {
			case 34: // inventory data ready
				// Fetch and parse the HTML off the notifying thread
				new Thread() {
					public void run() {
						try {
							// Copied to a local so the null check and the use see the same
							// listener even if removeListener runs in between.
							OnRefreshInventory listener = mRefreshListener;
							if (listener != null) {
								String html = getCoreMod().getTaggedString(mToken, 290, "");
								// This overwrites the cache, so later getHTML calls return this
								// version without asking the core. Empty HTML leaves the cache
								// empty, so the next getHTML requests a refresh again.
								mParsedHtml = parseHTML(html, listener.getContext());
								// The listener is read again, so removeListener during parsing
								// suppresses the call.
								listener = mRefreshListener;
								if (listener != null) {
									listener.onReceivedParsedHtml(mParsedHtml);
								}
							} else {
								Log.w("Inventory", "No listener for Inventory");
							}
						} catch (CoreMissingException e) {
							Log.e(e);
						}
					}
				}.start();
				break;
		}
		
	}

	/**
	 * Stores the listener before asking the core to refresh, so the event 34 that follows has
	 * someone to deliver to; an earlier listener is dropped.
	 */
	public void refreshInventory(OnRefreshInventory listener)
		throws CoreMissingException {
		this.mRefreshListener = listener;
		getCoreMod().refreshInventory(mToken);
	}
	
	/**
	 * A refresh already underway still fetches and caches the HTML, but it no longer delivers the
	 * result to anyone.
	 */
	public void removeListener() {
		this.mRefreshListener = null;
	}
}
