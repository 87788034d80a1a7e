/*
 * Wraps an input device that the core creates, identified by the token it returns. The constructor
 * registers a notification callback and throws CoreMissingException when the token is -1;
 * otherwise it attaches the device to the given session. Key, character, click and wheel calls
 * forward to the core, and mouse moves also pass the view token. destroy detaches the device,
 * logging rather than throwing if the core is missing.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import org.json.JSONObject;

public class HciDevice extends CoreInterfaceObject {
	
	public interface KeyChangeNotifiable {
		public void onKeyChange();
	}
	
	public static final int HCI_DEVICE_MOUSE = 1;
	public static final int HCI_DEVICE_KEYBOARD = 2;

	public static final int MOUSE_UP = 0;
	public static final int MOUSE_LEFT = 1;
	public static final int MOUSE_RIGHT = 2;

	/**
	 * Null until setKeyChangeNotifiable is called; the callback checks for null before each use.
	 */
	private KeyChangeNotifiable mKeyChangeNotifiable;
	private int mCoreViewToken;
	
	public HciDevice(CoreInterfaceable mod, int viewToken, int type, int sessionToken) throws CoreMissingException {
		super(mod);
		this.mCoreViewToken = viewToken;		
		// The callback can fire for as long as the device exists. Event 15 goes to the key-change
		// listener if one is set, and every other event is only logged.
		mToken = getCoreMod().createHciDevice(type, new JSONObject().toString(), new Notifiable() {
			
			@Override
			public void onNotification(int event, int d1, int d2, int d3) {
				switch (event) {
				case 15: // keyboard state changed
					if (mKeyChangeNotifiable != null) {
						mKeyChangeNotifiable.onKeyChange();
					}
					break;
					default:
					Log.logNotification("createHciDevice", event, d1, d2, d3);
					break;
				}
				
			}
		});
		
		// A token of -1 means creation failed, so the device is never attached.
		if (mToken == -1) {
			// Something went wrong creating the HCI device
			throw new CoreMissingException();
		}
		
		getCoreMod().attachHciDevice(mToken, sessionToken);
	}

	@Override
	public void destroy() {
		try {
			getCoreMod().detachHciDevice(mToken);
		} catch (CoreMissingException e1) {
			Log.e(e1);
		}
	}
	
	/**
	 * Determines whether Caps Lock is enable on the client
	 */
	public boolean getCapsState() throws CoreMissingException {
		return getCoreMod().getTaggedBool(mToken, 203, false);
	}

	public void sendChar(char key) throws CoreMissingException {
		Log.d("Hci", "sendChar(" + key + ")");
		getCoreMod().sendChar(mToken, key);
	}
	
	public void sendKey(int key, boolean down) throws CoreMissingException {
		Log.d("Hci", "sendKey(" + key + ")");
		getCoreMod().sendKey(mToken,key,down);
	}
	
	/**
	 * A left click is a press followed by a MOUSE_UP release at the pointer's current position; it
	 * sends no move.
	 */
	public void sendLeftClick() throws CoreMissingException {
		sendMouseEvent(HciDevice.MOUSE_LEFT);
		sendMouseEvent(HciDevice.MOUSE_UP);
	}

	/**
	 * The cast truncates toward zero, so x = 12.9 becomes 12. The move is sent before the button,
	 * so the button event lands at the new position.
	 */
	public void sendMouseEvent(float x, float y, int nButton) throws CoreMissingException {
		sendMouseMove((int) x, (int) y);
		sendMouseEvent(nButton);
	}
	
	public void sendMouseEvent(int nButton) throws CoreMissingException {
		getCoreMod().sendMouseClick(mToken, nButton);
	}
	
	public void sendMouseMove(int x, int y) throws CoreMissingException {
		getCoreMod().sendMouseMove(mCoreViewToken, mToken, x, y);
	}
	
	public void sendMouseWheel(int nCount, int nBoolSend) throws CoreMissingException {
		getCoreMod().sendMouseWheel(nCount, nBoolSend);
	}
	
	/**
	 * Sends a release before the right press and another after it, three core calls in all.
	 */
	public void sendRightClick() throws CoreMissingException {
		sendMouseEvent(HciDevice.MOUSE_UP);
		sendMouseEvent(HciDevice.MOUSE_RIGHT);
		sendMouseEvent(HciDevice.MOUSE_UP);
	}
	
	public void setKeyChangeNotifiable(KeyChangeNotifiable keyChangeNotifiable) {
		this.mKeyChangeNotifiable = keyChangeNotifiable;
	}

}
