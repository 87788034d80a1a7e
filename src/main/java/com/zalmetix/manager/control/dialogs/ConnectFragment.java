package com.zalmetix.manager.control.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.manager.control.fragments.BaseConnectFragment;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;
import com.zalmetix.manager.view.StatusBarViewWidget;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connect screen driven by the launching intent's URI query. It starts the native service once,
 * builds a Gateway and Client from the query, and finishes the activity when the session ends.
 */
public class ConnectFragment extends BaseConnectFragment {

    private StatusBarViewWidget statusBar;
    private Gateway gateway;
    private Client client;
    private static final Pattern ipPattern = Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){3}((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9]))$");
    /**
     * Set in onResume. Together with the retained instance, it stops a recreated view from
     * starting the service and connecting a second time.
     */
    private volatile boolean started;
    private String clientName;
    private android.support.v4.app.FragmentActivity activity;
    private boolean widgetMode;

    /**
     * Builds the query that connectFromIntent reads back. Returns null without a client. With a
     * client but no gateway, the gateway fields are empty, which makes buildQuery choose tr=tcp.
     */
    public static String buildQueryForClient(Client client, Gateway gateway, boolean widgetMode) throws CoreMissingException {
        String cn, cl, gn, gw, gsk, user, pass;
        if((client != null) && (gateway != null)) {
            cn = client.getName();
            cl = client.getAddress();
            gn = gateway.getName();
            gw = gateway.getAddress();
            gsk = gateway.getKey();
            user = gateway.getOperator();
            pass = gateway.getPassword();
        } else if (client != null) {
            cn = client.getName();
            cl = client.getAddress();
            gn = gw = gsk = user = pass = "";
        } else {
            return null;
        }
        return buildQuery(cn, cl, gn, gw, gsk, user, pass, widgetMode, client.isRegisteredThroughGateway());

    }

    /**
     * Sends {"Mode":type,"Password":value} to the core and returns the core's result, e.g.
     * {"Mode":4,"Password":"abc"}. A JSONException is only logged, so whatever was put before it
     * is still sent.
     */
    private String convertPassword(String value, int type) throws CoreMissingException {
        JSONObject obj = new JSONObject();
        String args;
        try {
            obj.put("Mode", type);
            obj.put("Password", value);
        } catch (JSONException e) {
            Log.e(e);
        }

        args = obj.toString();
        return NativeService.getCore().convertPassword(args);
    }

    /**
     * Removes one leading '>' only, so ">>a" becomes ">a". The alias must be non-empty; callers
     * check for null and "" first.
     */
    private String stripGatewayPrefix(String alias) {
        if(alias.charAt(0) == '>')
            return alias.substring(1);
        return alias;
    }

    /**
     * Reads the keys written by buildQuery. Runs from the service start callback, so the core is
     * available to the Gateway and Client constructors. Any exception finishes the activity.
     */
    private void connectFromIntent() {

        try {

            Uri data = getActivity().getIntent().getData();

            String cl   = data.getQueryParameter("cl");
            String gn   = data.getQueryParameter("gn");
            String gw   = data.getQueryParameter("gw");
            String gsk  = data.getQueryParameter("gsk");
            String user = data.getQueryParameter("user");
            String pass = data.getQueryParameter("pass");
            String mac  = data.getQueryParameter("mac");
            String transport = data.getQueryParameter("tr");
            String widget = data.getQueryParameter("widget");
            String usexg = data.getQueryParameter("usexg");

            widgetMode = widget != null && widget.equalsIgnoreCase("true");
            final boolean overHttp  = transport != null && transport.equalsIgnoreCase("http");
            final boolean overXgate = usexg != null && usexg.equalsIgnoreCase("true");

            // The client address is required on every transport; the gateway checks below apply
            // only when tr=http.
            if((cl == null) || cl.equalsIgnoreCase("")) {
                showMessage("Client Address or Hostname required");
                return;
            }

            if (overHttp) {
                if ((gw == null) || gw.equals("")) {
                    showMessage("Gateway Address is required to connect via HTTP");
                    return;
                }

                if ((gsk == null) || gsk.equals("")) {
                    showMessage("Gateway Key is required to connect via Gateway");
                    return;
                }

                gw = stripGatewayPrefix(gw);

                if ((gn == null) || gn.equalsIgnoreCase("")) {
                    gn = gw + "_" + (int) (Math.random() * 10000.0f);
                }

                // In widget mode the three values go to the Gateway as they arrive; otherwise each
                // passes through convertPassword first. user and pass may stay null.
                if (!widgetMode) {
                    gsk = encryptKey(gsk);
                    user = (user != null) ? encryptUser(user) : null;
                    pass = (pass != null) ? encryptPassword(pass) : null;
                }

                gateway = new Gateway(NativeService.getCore(), gn, gw, gsk, user, pass);
            }

            String clientAddress;
            // gateway is only set on the HTTP path above, so tr=tcp always produces a direct
            // address.
            if (gateway != null) {
                if (widgetMode && ipPattern.matcher(cl).matches()) {
                    cl = ">" + cl;
                }
                clientAddress = ">" + gateway.getName() + "/" + cl;
            } else {
                clientAddress = stripGatewayPrefix(cl);
            }

            // The last argument is true for either HTTP or usexg=true. getName prefers the cn
            // query value read in createContentView and falls back to the core's name when that is
            // empty.
            client = new Client(NativeService.getCore(), "", clientAddress, overHttp || overXgate) {
                @Override
                public String getName() throws CoreMissingException {
                    if(clientName != null && !clientName.equalsIgnoreCase(""))
                        return clientName;
                    return super.getName();
                }
            };

            if (mac != null) {
                client.setMacAddress(mac);
            }

            // The status bar is updated through handler rather than directly from this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusBar.setClient(client);
                }
            });
            // The listener is added before connect so no status change is missed. connectStatus is
            // created in createContentView, which runs before onResume.
            client.addListener(connectStatus);
            client.connect();

        } catch (Exception e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    private void showMessage(String s) {
        ToastUtils.showToast(getActivity(), s, Toast.LENGTH_LONG);
    }

    private String encryptKey(String value) throws CoreMissingException {
        return convertPassword(value, 4);
    }

    private String encryptUser(String value) throws CoreMissingException {
        return convertPassword(value, 5);
    }

    private String encryptPassword(String value) throws CoreMissingException {
        return convertPassword(value, 6);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, Bundle bundle) {
        ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.dialog_connect, null);

        clientName = getActivity().getIntent().getData().getQueryParameter("cn");
        String clientAddress = getActivity().getIntent().getData().getQueryParameter("cl");
        statusBar = (StatusBarViewWidget) view.findViewById(R.id.clientStatus);
        statusBar.setVisibility(View.VISIBLE);
        statusBar.setHostAndAddress(clientName, clientAddress);
        statusBar.setStatus(R.string.connecting, true, false);

        connectStatus = new Session.ConnectStatusListenable() {

            // Every end-of-session callback comes here. The listener is removed at once so later
            // events cannot schedule a second cleanup. Removing gateway and client and finishing
            // the activity wait 1000 ms on handler; in widget mode gateway and client are kept.
            private void onSessionEnded(final Session session) {
                new Thread() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ((!widgetMode) && (gateway != null))
                                        gateway.remove();
                                    if ((!widgetMode) && (client != null))
                                        client.remove();
                                    if (activity != null)
                                        activity.finish();
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        }, 1000);
                    }
                }.start();
                session.removeListener(this);
            }

            @Override
            public void onConnected(Session session, int i) {
                try {
                    if (activity != null) {
                        // Viewer mode 2 in widget mode, 1 otherwise.
                        ViewerLauncher.launchViewerAt(activity, ((ClientSession) session).getClient(),
                                widgetMode ? 2 : 1);
                    }
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }

            @Override
            public void onDisconnected(Session session, int i) {
                onSessionEnded(session);
            }

            @Override
            public void onClosed(Session session, int i) {
                onSessionEnded(session);
            }

            @Override
            public void onAborted(Session session, int i) {
                onSessionEnded(session);
            }

            @Override
            public void onRejected(Session session, int i) {
                onSessionEnded(session);
            }

            @Override
            public void onRejected(Session session, String s) {
                onSessionEnded(session);
            }
        };

        return view;
    }


    @Override
    protected void populateActionBar(ActionBar actionBar) {
        super.populateActionBar(actionBar);
        actionBar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disconnects only while the session is still connecting; the activity is
                        // finished either way.
                        if(client != null && client.isSessionConnecting())
                            client.disconnect();
                        if(activity != null)
                            activity.finish();
                    }
                }));

        actionBar.setTitle(getResources().getString(R.string.connecting));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof android.support.v4.app.FragmentActivity)
            activity = (android.support.v4.app.FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so client, gateway and started survive and
        // onResume does not reconnect.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation, only the new status bar is bound to the existing client.
        if(started) {
            statusBar.setClient(client);
        } else {
            NativeService.startServiceNow(getActivity(), new NativeWrappingService.StartCallback() {
                @Override
                public void onReady() {
                    connectFromIntent();
                }
            }, NativeService.class);
            // Set right after requesting the start, not in onReady, so a second onResume before
            // the service is ready does not request it again.
            started = true;
        }
    }

    public static String buildQuery(String cn, String cl, String gn,
            String gw, String gsk, String user, String pass,
            boolean widget, boolean usexg) {
        String query = "cn=" + Uri.encode(cn) + "&cl=" + Uri.encode(cl) + "&gn=" + Uri.encode(gn) + "&gw=" + Uri.encode(gw)
                + "&gsk=" + Uri.encode(gsk) + "&user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass)
                + "&widget=" + widget + "&usexg=" + usexg + "&";

        // tr=tcp only when both gateway name and address are empty; either one being set selects
        // http.
        if (gn.equalsIgnoreCase("") && gw.equalsIgnoreCase("")) {
            query += "tr=tcp";
        } else {
            query += "tr=http";
        }

        return query;
    }
}
