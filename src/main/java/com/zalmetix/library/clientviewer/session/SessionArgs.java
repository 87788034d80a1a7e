/*
 * Static helpers that store and read a session id as an int under one fixed Bundle key.
 * getSessionId returns 0 when the key is absent, since Bundle.getInt defaults to 0.
 */
package com.zalmetix.library.clientviewer.session;

import android.os.Bundle;

import com.zalmetix.library.common.ui.IntentExtras;

public class SessionArgs extends IntentExtras
{
    private static final String SESSION_ID_ARG = "sessionid";

    public static int getSessionId(Bundle intentExtras)
    {
        return intentExtras.getInt(SESSION_ID_ARG);
    }

    public static void putSessionId(Bundle bundle, int sessionId)
    {
        bundle.putInt(SESSION_ID_ARG, sessionId);
    }

    public static Bundle buildSessionBundle(int sessionid)
    {
        Bundle args = new Bundle();
        args.putInt(SESSION_ID_ARG, sessionid);

        return args;
    }
}
