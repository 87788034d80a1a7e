package com.zalmetix.manager.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Connection status of one client: its name and address, a status line with an optional progress
 * spinner, and an active/inactive icon. After setClient it follows the client's session.
 */
public class StatusBarViewWidget extends LinearLayout {
    /**
     * Starts inactive with the spinner hidden and the texts empty until setHostAndAddress or
     * setClient.
     */
    private final ImageView icon;
    private final TextView nameText, addressText, statusText;
    private final ProgressBar progress;
    // Status changes arrive from session callbacks, which may run off the UI thread.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Client client;

    /**
     * Only onConnected shows the active icon. Failure, disconnect, close, abort and rejection all
     * show disconnected, and the two authentication events show their own message. None shows the
     * spinner, and the int argument is ignored.
     */
    private final Session.ConnectStatusListenable listener = new Session.ConnectStatusListenable() {
        @Override
        public void onConnected(Session session, int i) {
            setStatus(R.string.connected, false, true);
        }

        @Override
        public void onConnectionFailed(Session session, int i) {
            setStatus(R.string.disconnected, false, false);
        }

        @Override
        public void onDisconnected(Session session, int i) {
            setStatus(R.string.disconnected, false, false);
        }

        @Override
        public void onClosed(Session session, int i) {
            setStatus(R.string.disconnected, false, false);
        }

        @Override
        public void onAborted(Session session, int i) {
            setStatus(R.string.disconnected, false, false);
        }

        @Override
        public void onRejected(Session session, int i) {
            setStatus(R.string.disconnected, false, false);
        }

        @Override
        public void onAuthenticationRequired(Session session, int i) {
            setStatus(R.string.clientRequiresAuthentication, false, false);
        }

        @Override
        public void onAuthenticationFailed(Session session, int i) {
            setStatus(R.string.authenticationFailure, false, false);
        }
    };

    public StatusBarViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_listitem_inactive_small);
        addView(icon);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        nameText = new TextView(context);
        // The name is bold; address and status use the default style.
        nameText.setTypeface(null, Typeface.BOLD);
        addressText = new TextView(context);
        statusText = new TextView(context);
        texts.addView(nameText);
        texts.addView(addressText);
        texts.addView(statusText);
        // Width 0 with weight 1 lets the text column take the remaining width, which keeps the
        // spinner at the right end.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(GONE);
        addView(progress);
    }

    public void setHostAndAddress(String host, String address) {
        nameText.setText(host);
        addressText.setText(address);
    }

    /**
     * Shows the client and follows its session from now on; a client not yet connected counts as
     * connecting.
     */
    public void setClient(Client client) {
        // The old client is let go first, or its session events would keep overwriting the status
        // shown for the new one.
        if (this.client != null) {
            this.client.removeListener(listener);
        }
        this.client = client;
        if (client == null) {
            // With null the widget follows no one; name, address and status keep their last
            // values.
            return;
        }
        try {
            setHostAndAddress(client.getName(), client.getAddress());
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        // Following starts before the state is read, so session events from here on reach the
        // widget.
        client.addListener(listener);
        if (client.isSessionConnected()) {
            setStatus(R.string.connected, false, true);
        } else {
            setStatus(R.string.connecting, true, false);
        }
    }

    /**
     * resId is a string resource. The work is posted to the main looper so session threads may
     * call this; posts apply in order and the last one wins.
     */
    public void setStatus(final int resId, final boolean showProgress, final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(resId);
                progress.setVisibility(showProgress ? VISIBLE : GONE);
                icon.setImageResource(connected ? R.drawable.ic_listitem_active_small : R.drawable.ic_listitem_inactive_small);
            }
        });
    }
}
