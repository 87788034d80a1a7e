/*
 * Lets the user enter a client name and address, then either save the entry straight away or start
 * a connection whose success saves it and closes the screen. The client field is shared by the
 * three action-bar buttons, the inherited connectStatus listener and dismissActionBar. Save and
 * Connect each replace client with a new Client, and Cancel either clears it or disconnects it.
 * dismissActionBar then reports the client's token, or a cancellation, to the host activity with
 * request code 1. The listener is attached only between onStart and onStop, and the client's token
 * is saved so createContentView can restore it after recreation.
 */
package com.zalmetix.manager.control.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.view.StatusBarViewWidget;

public class AddClientFragment extends BaseConnectFragment
{
    /** Client that we are creating. */
    private Client client;
    /**
     * Only addressField is validated, so an empty name is accepted.
     */
    private LabeledEditText nameField, addressField;

    /** Container of the connection status widget. */
    private View statusContainer;

    private StatusBarViewWidget statusWidget;

    ActionBarIconItem saveItem;

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the layout root's own layout_ attributes are not applied
        // here.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_add_client, null);

        nameField = (LabeledEditText) contentView.findViewById(R.id.clientName);
        addressField = (LabeledEditText) contentView.findViewById(R.id.clientAddress);

        statusContainer = contentView.findViewById(R.id.clientStatusContainer);
        statusWidget = (StatusBarViewWidget) contentView.findViewById(R.id.clientStatus);

        // Restoring happens only from saved state; a freshly created fragment starts with client
        // null and the status row as laid out.
        if (savedInstanceState != null)
        {
            try
            {
                // Rebuilds the client from the token that onSaveInstanceState stored; if the core
                // service is missing the whole activity is finished instead.
                client = ArgumentBundles.clientFromBundle(NativeService.getCore(), savedInstanceState);
            }
            catch (CoreMissingException e)
            {
                Log.e(e);
                getActivity().finish();
            }

            // A session token of -1 is treated as no session, so the status row is hidden;
            // otherwise the widget is rebound to the restored client.
            if (client == null || client.getSessionToken() == -1)
            {
                statusContainer.setVisibility(View.GONE);
            }
            else
            {
                statusContainer.setVisibility(View.VISIBLE);
                statusWidget.setClient(client);
            }
        }

        // Stored in the inherited connectStatus field so that onStart, onStop and the Connect
        // button attach and detach this same instance. On success the client is persisted, and
        // closing is posted to handler so it runs on that handler's thread rather than on the
        // thread that delivered the callback.
        connectStatus = new Session.ConnectStatusListenable()
        {
            @Override
            public void onConnected(Session s, int sessionToken)
            {
                client.save();

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissActionBar();
                    }
                });

            }
        };

        return contentView;
    }

    /**
     * Returns false and shows an error under the address when it is empty. Otherwise it clears any
     * earlier error, so a corrected field loses its message on the next press.
     */
    private boolean validateFields()
    {
        boolean validated = true;

        if(getAddress().equals(""))
        {
            addressField.setError(getString(R.string.fieldCannotBeBlank));
            validated = false;
        }
        else
        {
            addressField.clearError();
        }

        return validated;
    }

    /**
     * Get's the address that we are connecting to.
     *
     * @return The address that we will be connecting to.
     */
    public String getAddress()
    {
        // Before createContentView has run, the field is null and an empty string is returned
        // instead of throwing.
        if (addressField == null)
        {
            return "";
        }

        return addressField.getText().toString();
    }

    @Override
    protected void populateActionBar(ActionBar bar)
    {
        super.populateActionBar(bar);

        ViewerLauncher.addToggleMenuItem(getActivity(), bar);

        // Cancel with no attempt in progress sets client to null, so dismissActionBar reports
        // RESULT_CANCELED rather than returning a token.
        bar.addLeftItem(new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.cancel, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // Check to see if we are still connecting.
                if (client == null || client.isSessionConnecting() == false)
                {
                    // Not connecting, so just close.
                    client = null;
                    dismissActionBar();
                }
                else
                {
                    // Still connecting.
                    client.addListener(new Session.ConnectStatusListenable()
                    {
                        @Override
                        public void onConnectionFailed(Session s, int reason)
                        {
                            s.removeListener(this);

                            // Connection attempt ended, so remove listener and show the cancelled state
                            statusWidget.setStatus(R.string.cancelled, false, false);

                        }
                    });

                    client.disconnect();
                }
            }
        }));




        // Save builds the client and closes immediately without connecting; the new client's token
        // is what dismissActionBar hands back. Any exception shows a toast and leaves the form
        // open.
        saveItem = new ActionBarIconItem(R.drawable.ic_menu_save, R.string.save, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!validateFields())
                {
                    return;
                }
                hideKeyboard();

                try
                {
                    // Create Client object
                    client = new Client(NativeService.getCore(), nameField.getText().toString(),
                            addressField.getText().toString());

                    // Close fragment
                    dismissActionBar();
                }
                catch (Exception e)
                {
                    Log.e("CreateClientFragment", "Couldn't Create Client");
                    ToastUtils.showToastResource(getActivity(), R.string.addingClientFailed, Toast.LENGTH_LONG);
                }
            }
        });
        bar.addRightItem(saveItem);

        // Connect shows the status row before the attempt, so progress and errors from the new
        // client are visible.
        bar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_connect, R.string.connect, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!validateFields())
                {
                    return;
                }
                hideKeyboard();

                statusContainer.setVisibility(View.VISIBLE);

                try
                {
                    // Each press makes a new Client, so an earlier attempt is ended and loses the
                    // listener first.
                    if (client != null)
                    {
                        client.removeListener(connectStatus);
                        client.disconnect();
                    }
                    client = new Client(NativeService.getCore(), nameField.getText().toString(),
                            addressField.getText().toString(), false, false);

                    // The widget is bound before the listener is added and connect is called, so
                    // it follows the new attempt from its first state.
                    statusWidget.setClient(client);

                    // The listener is added before connect() so that an immediate onConnected
                    // cannot be missed.
                    client.addListener(connectStatus);
                    client.connect();
                }
                catch (Exception e)
                {
                    Log.e("CreateClientFragment", "Failed to create Client");
                    ToastUtils.showToastResource(getActivity(), R.string.addingClientFailed, Toast.LENGTH_LONG);
                }
            }
        }));

        bar.setTitle(getActivity().getResources().getString(R.string.addComputer));

        bar.useEmbeddedTitle();
    }

    @Override
    protected void dismissActionBar()
    {
        try
        {
            // The result is delivered by calling the host's onActivityResult directly with request
            // code 1; a non-null client gives RESULT_OK and an int intent holding its token. Any
            // exception, including a host that is not a BaseActionActivity, is only logged and the
            // fragment is left open.
            if (client != null)
            {
                ((BaseActionActivity) getActivity()).onActivityResult(1, Activity.RESULT_OK, ArgumentBundles.createIntIntent(client.getToken()));
            }
            else
            {
                ((BaseActionActivity) getActivity()).onActivityResult(1, Activity.RESULT_CANCELED, null);
            }

            super.dismissActionBar();
        }
        catch (Exception e)
        {
            Log.e(e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Make sure connection didn't connect when we were paused
        if (client != null && client.isSessionConnected())
        {
            connectStatus.onConnected(null, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The token written here is what ArgumentBundles.clientFromBundle reads back in
        // createContentView.
        ArgumentBundles.putClientToken(outState, client);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (client != null)
        {
            // Re-attaches the listener that onStop removed, so status changes are only handled
            // while the fragment is started.
            client.addListener(connectStatus);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (client != null)
        {
            // Only listen for status while this fragment is started.
            client.removeListener(connectStatus);
        }

    }
}
