/*
 * Holds one set of device settings mirrored from the CoreMod configuration store, grouped by the
 * sections General, Connectivity, Security, Keyboard and View. getInstance lazily builds one
 * shared object by reading every key once through the private constructor. Callers can take a copy
 * with the public copy constructor, change it with the setters, and call save, which writes every
 * field back under the same section and key names and then makes that copy the shared instance.
 * equals compares every setting, so a copy can be checked against the shared instance to see
 * whether anything was changed.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.log.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class represents a 1-1 Master Configuration for the the CoreMOD.
 */
public class Configuration extends CoreInterfaceObject {
    /**
     * Fallbacks passed to the CoreMod getters when a key is absent from the store.
     */
    private static final boolean DEFAULT_COMPRESSION = true;
    private static final int DEFAULT_DEFAULT_PORT = 5405;
    private static final int DEFAULT_TICKLE_PERIOD = 18;

    /**
     * Remote keyboard layout identifiers; KEYBOARD_GB is the fallback used when the
     * Keyboard/RemoteLayout key is missing.
     */
    public static final String KEYBOARD_DE = "de-DE";
    public static final String KEYBOARD_ES = "es-ES";
    public static final String KEYBOARD_FR = "fr-FR";
    public static final String KEYBOARD_GB = "en-GB";
    public static final String KEYBOARD_IT = "it-IT";
    public static final String KEYBOARD_OTHER = "generic";
    public static final String KEYBOARD_US = "en-US";

    /**
     * Shared object returned by getInstance; it is replaced by whichever Configuration last
     * completed save.
     */
    private static Configuration mInstance;

    private String mControlName = "";

    private String mUserName = "";
    private String mMessageCaption = "";
    private String mSubnetsForBrowse = "";
    private String mSecurityKey = null;
    private String mRemoteKeyboard = "";
    private String mPinServer;

    private String mSerialNumber;

    /**
     * -1 marks a mode that was never loaded; a successful load stores the store value or 0 when
     * the key is absent.
     */
    private int mViewMode = -1;
    private int mControlMode = -1;
    private int mColorDepth = -1;
    private boolean mUseCompression;
    private int mDefaultPort;
    private int mTicklePeriod;

    private Configuration(CoreInterfaceable coreInterface) {
        super(coreInterface);
        try {
            // Each read passes its own fallback. If any call throws, for example
            // CoreMissingException when no core interface was given, every later field keeps its
            // initializer: a failure on this first read leaves mViewMode at -1, mDefaultPort and
            // mTicklePeriod at 0, mUseCompression false, and mPinServer and mSerialNumber null.
            mControlName = getCoreMod().getConfigString("General", "DeviceName", "");

            mUserName = getCoreMod().getConfigString("General", "UserName", "");
            mMessageCaption = getCoreMod().getConfigString("General", "MessageCaption", "");
            mUseCompression = getCoreMod().getConfigBool("General", "UseCompression", DEFAULT_COMPRESSION);
            mDefaultPort = getCoreMod().getConfigInt("Connectivity", "DefaultPort", DEFAULT_DEFAULT_PORT);
            mTicklePeriod = getCoreMod().getConfigInt("Connectivity", "TicklePeriod", DEFAULT_TICKLE_PERIOD);
            mSubnetsForBrowse = getCoreMod().getConfigString("Connectivity", "SubnetsForBrowse", "");
            mPinServer = getCoreMod().getConfigString("Connectivity", "PINServer", "");
            mSerialNumber = getCoreMod().getConfigString("Security", "SerialNumber", "");
            mSecurityKey = getCoreMod().getConfigString("Security", "SecurityKey", "");
            mRemoteKeyboard = getCoreMod().getConfigString("Keyboard", "RemoteLayout", KEYBOARD_GB);
            mViewMode = getCoreMod().getConfigInt("View", "DefaultFormat", 0);
            mControlMode = getCoreMod().getConfigInt("View", "DefaultMode", 0);
            mColorDepth = getCoreMod().getConfigInt("View", "MaxColorDepth", 0);
        } catch (Exception e) {
            Log.e("Configuration", "Exception occured while creating Configuration: " + Log.getStackTrace(e));
        }
    }

    public Configuration(Configuration oSource) {
        // Shares the source's core interface, so save on the copy writes to the same store as the
        // source.
        super(oSource);

        // create a Configuration object from a current instance.
        try {
            // Values are read through the getters, so a null string in the source arrives here as
            // "". The exception is mPinServer, whose getter returns null unchanged.
            mControlName = oSource.getControlName();
            mUserName = oSource.getUserName();
            mMessageCaption = oSource.getMessageCaption();
            mUseCompression = oSource.isUseCompression();
            mSubnetsForBrowse = oSource.getSubnetsForBrowse();
            mTicklePeriod = oSource.getTicklePeriod();
            mDefaultPort = oSource.getDefaultPort();
            mSerialNumber = oSource.getSerialNumber();
            mSecurityKey = oSource.getSecurityKey();
            mRemoteKeyboard = oSource.getKeyboard();
            mViewMode = oSource.getViewMode();
            mControlMode = oSource.getControlMode();
            mColorDepth = oSource.getColorDepth();
            mPinServer = oSource.getPinServer();
        } catch (Exception e) {
            Log.e("Configuration", "Exception occured when cloning: " + Log.getStackTrace(e));
        }
    }

    /**
     * The object is created only on the first call with a non-null interface, and later arguments
     * are ignored. A null interface before that point logs an error and returns null, and a later
     * call can still create the instance.
     */
    public static Configuration getInstance(CoreInterfaceable coreInterface) {
        if (mInstance == null) {
            if (coreInterface != null) {
                mInstance = new Configuration(coreInterface);
            } else {
                Log.e("Configuration", "CoreModImpl is null on getInstance()");
            }
        }

        return mInstance;
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean equals(Object obj) {
        boolean bResult = false;

        // Settings are compared in a fixed order and the first mismatch returns false. The string
        // getters turn null into "", so calling equals on them cannot hit a null. getPinServer can
        // return null, which is why Objects.equals is used for it.
        if (obj == null) {
            return false;
        }

        try {
            if (obj instanceof Configuration) {
                Configuration device = (Configuration) obj;

                if (!getControlName().equals(device.getControlName())) {
                    return bResult;
                }

                if (!getUserName().equals(device.getUserName())) {
                    return bResult;
                }

                if (!getMessageCaption().equals(device.getMessageCaption())) {
                    return bResult;
                }

                if (isUseCompression() != device.isUseCompression()) {
                    return bResult;
                }

                if (getDefaultPort() != device.getDefaultPort()) {
                    return bResult;
                }

                if (getTicklePeriod() != device.getTicklePeriod()) {
                    return bResult;
                }

                if (!getSubnetsForBrowse().equals(device.getSubnetsForBrowse())) {
                    return bResult;
                }

                if (!getSerialNumber().equals(device.getSerialNumber())) {
                    return bResult;
                }

                if (!getSecurityKey().equals(device.getSecurityKey())) {
                    return bResult;
                }

                if (!getKeyboard().equals(device.getKeyboard())) {
                    return bResult;
                }

                if (getColorDepth() != device.getColorDepth()) {
                    return bResult;
                }

                if (getControlMode() != device.getControlMode()) {
                    return bResult;
                }

                if (getViewMode() != device.getViewMode()) {
                    return bResult;
                }

                if (!Objects.equals(getPinServer(), device.getPinServer())) {
                    return bResult;
                }

                bResult = true;
            } else {
                // CoreInterfaceObject does not override equals, so this is Object identity.
                // Because obj is not a Configuration it cannot be this, and the result is false.
                bResult = super.equals(obj);
            }
        } catch (Exception e) {
            Log.e("Configuration", "Exception occured while comparing: " + Log.getStackTrace(e));
        }

        return bResult;
    }

    public int getColorDepth() {
        return mColorDepth;
    }

    public int getControlMode() {
        return mControlMode;
    }

    public String getControlName() {
        if (mControlName == null) {
            return "";
        }

        return mControlName;
    }

    public int getDefaultPort() {
        return mDefaultPort;
    }

    /**
     * Sends the core a JSON object with Mode 0 and Password set to key, and returns whatever
     * string convertPassword produces. For example, key "abc" sends an object whose Password is
     * "abc". A null or empty key, an exception, or a null result all give "".
     */
    public String getKeyFromPassword(String key) {
        String value = "";
        if ((key != null) && !key.equals("")) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("Mode", 0);
                obj.put("Password", key);
            } catch (JSONException e) {
            };

            try {
                value = getCoreMod().convertPassword(obj.toString());
            } catch (Exception e) {
                Log.e("Configuration", "Exception getting key for password: " + Log.getStackTrace(e));
                value = "";
            }
        }

        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * @return a String for the selected Keyboard or an empty String if none is set.
     */
    public String getKeyboard() {
        if (mRemoteKeyboard == null) {
            return "";
        }

        return mRemoteKeyboard;
    }

    public String getMessageCaption() {
        if (mMessageCaption == null) {
            return "";
        }

        return mMessageCaption;
    }

    /**
     * Unlike the other string getters, this one can return null, for example when the constructor
     * failed before reading PINServer.
     */
    public String getPinServer() {
        return mPinServer;
    }

    public String getSecurityKey() {
        if (mSecurityKey == null) {
            return "";
        }

        return mSecurityKey;
    }

    public String getSerialNumber() {
        if (mSerialNumber == null) {
            return "";
        }

        return mSerialNumber;
    }

    public String getSubnetsForBrowse() {
        if (mSubnetsForBrowse == null) {
            return "";
        }

        return mSubnetsForBrowse;
    }

    public int getTicklePeriod() {
        return mTicklePeriod;
    }

    public String getUserName() {
        if (mUserName == null) {
            return "";
        }

        return mUserName;
    }

    public int getViewMode() {
        return mViewMode;
    }

    public boolean isUseCompression() {
        return mUseCompression;
    }

    /**
     * Writes each field under the same section and key that the constructor reads, so a saved
     * value is what the next load sees. The writes run in order and stop at the first exception:
     * earlier writes stay in the store, later ones are skipped, and mInstance is left unchanged.
     */
    public void save() {
        try {
            getCoreMod().setConfigString("General", "DeviceName", mControlName);
            getCoreMod().setConfigString("General", "UserName", mUserName);
            getCoreMod().setConfigString("General", "MessageCaption", mMessageCaption);
            getCoreMod().setConfigBool("General", "UseCompression", mUseCompression);

            getCoreMod().setConfigInt("Connectivity", "DefaultPort", mDefaultPort);
            getCoreMod().setConfigInt("Connectivity", "TicklePeriod", mTicklePeriod);
            getCoreMod().setConfigString("Connectivity", "SubnetsForBrowse", mSubnetsForBrowse);
            getCoreMod().setConfigString("Connectivity", "PINServer", mPinServer);

            getCoreMod().setConfigString("Security", "SerialNumber", mSerialNumber);
            getCoreMod().setConfigString("Security", "SecurityKey", mSecurityKey);

            getCoreMod().setConfigString("Keyboard", "RemoteLayout", mRemoteKeyboard);

            getCoreMod().setConfigInt("View", "DefaultFormat", mViewMode);
            getCoreMod().setConfigInt("View", "DefaultMode", mControlMode);
            getCoreMod().setConfigInt("View", "MaxColorDepth", mColorDepth);

            // Reached only after every write has succeeded; from here on getInstance hands out
            // this object.
            mInstance = this;
        } catch (Exception e) {
            Log.e("Configuration", "Exception occured while saving Configuration: " + Log.getStackTrace(e));
        }
    }

    public void setColorDepth(int colorDepth) {
        mColorDepth = colorDepth;
    }

    public void setControlMode(int controlMode) {
        this.mControlMode = controlMode;
    }

    public void setControlName(String controlName) {
        this.mControlName = controlName;
    }

    /**
     * Accepts text such as a form field. For example, "5405" stores 5405, and null or "" stores 0.
     * Text that does not parse, such as "54a", leaves the previous port unchanged.
     */
    public void setDefaultPort(String port) {
        if ((port != null) && !port.equals("")) {
            try {
                mDefaultPort = Integer.parseInt(port);
            } catch (NumberFormatException e) {
            }
        } else {
            mDefaultPort = 0;
        }
    }

    public void setKeyboard(String mRemoteKeyboard) {
        this.mRemoteKeyboard = mRemoteKeyboard;
    }

    public void setMessageCaption(String mMessageCaption) {
        this.mMessageCaption = mMessageCaption;
    }

    public void setPinServer(String mPinServer) {
        this.mPinServer = mPinServer;
    }

    public void setSecurityKey(String securityKey) {
        mSecurityKey = securityKey;
    }

    public void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    public void setSubnetsForBrowse(String subnetsForBrowse) {
        mSubnetsForBrowse = subnetsForBrowse;
    }

    /**
     * Parsed the same way as setDefaultPort. For example, "30" stores 30, null or "" stores 0, and
     * text that does not parse keeps the old period.
     */
    public void setTicklePeriod(String alivePeriodInSecs) {
        if ((alivePeriodInSecs != null) && !alivePeriodInSecs.equals("")) {
            try {
                mTicklePeriod = Integer.parseInt(alivePeriodInSecs);
            } catch (NumberFormatException e) {
            }
        } else {
            mTicklePeriod = 0;
        }
    }

    public void setUseCompression(boolean useCompression) {
        this.mUseCompression = useCompression;
    }

    public void setUserName(String user) {
        this.mUserName = user;
    }

    public void setViewMode(int mViewMode) {
        this.mViewMode = mViewMode;
    }
}
