package com.zalmetix.decatur.object;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.resources.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Status object for advising Manager to take note of our current battery
 * status, location and device info.
 *
 */
public class DeviceStatus extends CoreInterfaceObject {

    /**
     * Advise Manager of changes to device battery
     *
     * @param level
     *            The battery level percentage
     * @param hasAcPower
     *            Does the device have AC power
     * @throws CoreMissingException
     */
    public void adviseBattery(int level, boolean hasAcPower)
	    throws CoreMissingException {
	// A JSON failure is only printed, so a partial or empty object may still be sent as kind 3.
	JSONObject info = new JSONObject();
	try {
	    info.put("BatteryLevel", level);
	    info.put("HasACPower", hasAcPower);
	}
	catch (JSONException e1) {
	    e1.printStackTrace();
	}
	String data = info.toString();
	getCoreMod()
		.adviseDevice(mToken, 3, data);
    }

    /**
     * Advise Manager of changes to the devices location
     *
     * @param latatude
     *            The latatude of where we are
     * @param longitude
     *            The longitude of where we are
     * @throws CoreMissingException
     */
    public void adviseGeoLocation(float latatude, float longitude)
	    throws CoreMissingException {
	JSONObject info = new JSONObject();
	try {
	    // Latitude and longitude are sent as a single "lat,long" string under kind 4, for example
	    // "51.5,-0.12".
	    info.put("LatLong", latatude + "," + longitude);
	}
	catch (JSONException e1) {
	    e1.printStackTrace();
	}
	String data = info.toString();
	getCoreMod()
		.adviseDevice(mToken, 4, data);
    }

    /**
     * Advise Manager that the network is now connected
     *
     * @throws CoreMissingException
     */
    public void adviseNetworkConnected() throws CoreMissingException {
	// Network events use kinds 0 and 1 with an empty payload. Wlan details use kind 2 and battery
	// uses kind 3.
	getCoreMod()
		.adviseDevice(mToken, 0, "");
    }

    /**
     * Advise Manager that the network is now disconnected
     *
     * @throws CoreMissingException
     */
    public void adviseNetworkDisconnected() throws CoreMissingException {
	getCoreMod()
		.adviseDevice(mToken, 1, "");
    }

    /**
     * Advise Manager of changes of wireless band details
     *
     * @param level
     *            The wireless signal level
     * @param wlanName
     *            The name of the wireless network
     * @throws CoreMissingException
     */
    public void adviseWlan(int level, String wlanName)
	    throws CoreMissingException {
	JSONObject info = new JSONObject();
	try {
	    info.put("WlanLevel", level);
	    info.put("WlanName", wlanName);
	}
	catch (JSONException e1) {
	    e1.printStackTrace();
	}
	String data = info.toString();
	getCoreMod()
		.adviseDevice(mToken, 2, data);
    }

    /**
     * The unbind is skipped when the token is still -1. A missing core is logged rather than
     * thrown.
     */
    @Override
    public void destroy() {
	try {
	    if (mToken != -1) {
		unbind();
	    }
	}
	catch (CoreMissingException ex) {
	    Log.e(ex);
	}
    }

    public void setRotationAdjustment(int rotation)
	    throws CoreMissingException {
	getCoreMod().setTaggedInt(mToken,
		0x0170,
		rotation);
    }

    /**
     * Remove binding
     *
     * @throws CoreMissingException
     */
    public void unbind() throws CoreMissingException {
	getCoreMod().unbind(mToken);
    }

    /**
     * The constructor binds a "Device" object to the core with a notifier that ignores every
     * notification. It then publishes manufacturer, model, serial, Android ID and device type as
     * tags.
     */
    public DeviceStatus(CoreInterfaceable core, Context context)
	    throws CoreMissingException {
	super(core);
	Notifiable no = new Notifiable() {

	    @Override
	    public void onNotification(int type, int token, int index, int event) {
	    }

	};
	mToken = getCoreMod().bind("Device", no);

	String AndroidID = Settings.Secure.getString(context.getApplicationContext()
		.getContentResolver(), Settings.Secure.ANDROID_ID);

	boolean isTabletDevice = context.getResources().getBoolean(
		ResourceIds.BoolIds.isTablet);

	int DeviceType;
	// Tablets report device type 11 and other devices report 1001, based on the isTablet resource.
	if (isTabletDevice) {
	    DeviceType = 11;
	}
	else {
	    DeviceType = 1001;
	}
	getCoreMod().setTaggedString(mToken, 0x0194, Build.MANUFACTURER);
	getCoreMod().setTaggedString(mToken, 0x0195, Build.MODEL);
	getCoreMod().setTaggedString(mToken, 0x005F, Build.SERIAL);
	getCoreMod().setTaggedString(mToken, 0x0034, AndroidID);
	getCoreMod().setTaggedInt(mToken, 0x01C4, DeviceType);

	// The JSON built here is never sent, so only exceptions from building it are logged.
	try {
	    JSONObject buildInfo = new JSONObject();
	    buildInfo.put("BOARD", Build.BOARD);
	    buildInfo.put("BOOTLOADER", Build.BOOTLOADER);
	    buildInfo.put("BRAND", Build.BRAND);
	    buildInfo.put("CPU_ABI", Build.CPU_ABI);
	    buildInfo.put("CPU_ABI2", Build.CPU_ABI2);
	    buildInfo.put("DEVICE", Build.DEVICE);
	    buildInfo.put("DISPLAY", Build.DISPLAY);
	    buildInfo.put("FINGERPRINT", Build.FINGERPRINT);
	    buildInfo.put("HARDWARE", Build.HARDWARE);
	    buildInfo.put("HOST", Build.HOST);
	    buildInfo.put("ID", Build.ID);
	    buildInfo.put("MANUFACTURER", Build.MANUFACTURER);
	    buildInfo.put("MODEL", Build.MODEL);
	    buildInfo.put("PRODUCT", Build.PRODUCT);
	    buildInfo.put("RADIO", Build.RADIO);
	    buildInfo.put("SERIAL", Build.SERIAL);
	    buildInfo.put("TAGS", Build.TAGS);
	    buildInfo.put("TIME", Build.TIME);
	    buildInfo.put("TYPE", Build.TYPE);
	    buildInfo.put("UNKNOWN", Build.UNKNOWN);
	    buildInfo.put("USER", Build.USER);
	}
	catch (Exception ex) {
	    Log.e(ex);
	}
    }
}
