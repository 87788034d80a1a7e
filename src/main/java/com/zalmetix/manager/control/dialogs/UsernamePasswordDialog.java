/*
 * Collects a username and password for a client session that needs authentication, inside an
 * activity that requestLogin starts from the service context. The first request opens the prompt.
 * Requests that arrive while it is showing are queued in a static list, and the static showing
 * flag and the list are only touched while holding the list's lock. Pressing Login schedules a
 * login with the typed credentials for the dialog's own session and logs in every queued session.
 * Pressing Cancel disconnects them all instead. Either button finishes the host activity and
 * clears the flag, so the next request opens a fresh prompt.
 */
package com.zalmetix.manager.control.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.control.activity.UsernamePasswordDialogActivity;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsernamePasswordDialog extends AppCompatDialogFragment
{
    /**
     * Sessions that asked for a login while a prompt was already open. They all get the answer of
     * that one prompt, and resumeSessions empties the list.
     */
    private final static List<ClientSession> pendingSessions = Collections.synchronizedList(new ArrayList<ClientSession>());
    /**
     * True from the moment requestLogin starts the activity until resumeSessions runs. It is read
     * and written only inside blocks synchronized on pendingSessions.
     */
    private static boolean loginShowing = false;
    /**
     * Static, so it outlives any one dialog instance. cancelLogin fires it and then drops it, so
     * it runs at most once per call to setCancelCallback.
     */
    private static CancelCallback cancelCallback;

    /**
     * Token of the session this dialog prompts for, read from the fragment arguments in onCreate.
     */
    private int sessionId;
    private Handler handler;
    private LabeledEditText usernameField;
    private LabeledEditText passwordField;

    private void loginWithCredentials()
    {
        // Runs 200 ms later on the handler's thread and reads both text fields at that point, not
        // at the moment the button is pressed.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Builds a ClientSession for the stored token from the current core. If the
                    // core is missing, the attempt ends in the catch below with only a log entry.
                    final ClientSession session = new ClientSession(NativeService.getCore(), sessionId);
                    // Each callback removes the listener first, so only one outcome is handled. A
                    // successful connection is silent, while a required or failed authentication
                    // shows a long toast.
                    session.addListener(new Session.ConnectStatusListenable()
                    {
                        @Override
                        public void onConnected(final Session session, int sessionToken)
                        {
                            session.removeListener(this);
                        }

                        @Override
                        public void onAuthenticationRequired(final Session session, int sessionToken)
                        {
                            session.removeListener(this);
                            failLogin();
                        }

                        private void failLogin()
                        {
                            // The toast goes through the handler, so it is shown on the thread
                            // that created the handler in onCreate.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ToastUtils.showToastResource(NativeService.getContext(), R.string.authenticationFailure, Toast.LENGTH_LONG);
                                }
                            });
                        }

                        @Override
                        public void onAuthenticationFailed(final Session session, int sessionToken)
                        {
                            session.removeListener(this);
                            failLogin();
                        }
                    });

                    session.setUsernameAndPassword(usernameField.getText().toString(), passwordField.getText().toString());
                    session.getClient().login();
                }
                catch (CoreMissingException e)
                {
                    com.zalmetix.decatur.log.Log.e(e);
                }
            }
        }, 200);
    }

    /**
     * The first call while no prompt is showing sets the flag and starts the activity with this
     * session's token, which is not added to the queue. A later call before the prompt is answered
     * only queues its session, so several requests produce one dialog. FLAG_ACTIVITY_NEW_TASK lets
     * the activity start from a context that is not an activity.
     */
    public static void requestLogin(ClientSession session)
    {
        synchronized (pendingSessions)
        {
            if (!loginShowing)
            {
                loginShowing = true;

                Intent intent = new Intent(NativeService.getContext(), UsernamePasswordDialogActivity.class);
                intent.putExtras(ArgumentBundles.buildSessionBundle(session.getToken()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NativeService.getContext().startActivity(intent);
            }
            else
            {
                pendingSessions.add(session);
            }
        }
    }

    /**
     * Replaces any earlier callback, since one static slot serves all dialogs.
     */
    public static void setCancelCallback(CancelCallback callback)
    {
        cancelCallback = callback;
    }

    /**
     * Finishes the host activity, clears loginShowing, then logs in (authenticated true) or
     * disconnects each queued session, logging and skipping any that throw, before emptying the
     * queue. Because the lock is held throughout, a concurrent requestLogin waits and then opens a
     * new prompt rather than queuing a session that would be cleared unanswered.
     */
    private void resumeSessions(boolean authenticated)
    {
        synchronized (pendingSessions)
        {
            FragmentActivity activity = getActivity();
            activity.finish();
            loginShowing = false;

            for (ClientSession session : pendingSessions)
            {
                try
                {
                    if (authenticated)
                    {
                        session.getClient().login();
                    }
                    else
                    {
                        session.getClient().disconnect();
                    }
                }
                catch (CoreMissingException e)
                {
                    com.zalmetix.decatur.log.Log.e(e);
                }
            }

            pendingSessions.clear();
        }
    }

    /**
     * Runs the cancel callback once if one is set and clears it, then disconnects this dialog's
     * own session. Any exception there is logged, not thrown.
     */
    private void cancelLogin()
    {
        if (cancelCallback != null)
        {
            cancelCallback.onCancel();
            cancelCallback = null;
        }

        try
        {
            ClientSession session = new ClientSession(NativeService.getCore(), sessionId);
            session.getClient().disconnect();
        }
        catch (Exception e)
        {
            com.zalmetix.decatur.log.Log.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created on the thread that runs onCreate, so every later post runs on that thread.
        handler = new Handler();
        sessionId = ArgumentBundles.getSessionId(getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_username_password, null);
        passwordField = (LabeledEditText) container.findViewById(R.id.password);
        usernameField = (LabeledEditText) container.findViewById(R.id.username);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.clientRequiresAuthentication));
        builder.setIcon(R.drawable.ic_icon);

        builder.setView(container);

        builder.setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The login here is only scheduled, so resumeSessions logs in the queued sessions
                // before this session's delayed login fires.
                loginWithCredentials();
                resumeSessions(true);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Cancel disconnects this dialog's session first, then every queued one.
                cancelLogin();
                resumeSessions(false);
            }
        });

        return builder.create();
    }

    public interface CancelCallback
    {
        public void onCancel();
    }

}
