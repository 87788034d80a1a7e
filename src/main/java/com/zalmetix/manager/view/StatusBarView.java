package com.zalmetix.manager.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.manager.control.adapter.GatewaySelectionAdapter;
import com.zalmetix.manager.control.adapter.SelectionAdapter;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

/**
 * One line about the selection of a list: the selected client's name and connection state, the
 * selected gateway's name, or the number of selected items. It follows the adapter's changes.
 */
public class StatusBarView extends FrameLayout {
    private final TextView text;
    private SelectionAdapter adapter;

    /**
     * Redraws the line on every change the adapter reports.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            update();
        }
    };

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        addView(text);
    }

    public void setAdapter(SelectionAdapter adapter) {
        // The previous adapter is let go first, or its changes would keep rewriting this line.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // Draws the current selection at once rather than waiting for the next change.
        update();
    }

    public void clearClient() {
        text.setText("");
    }

    private void update() {
        // Two or more keys give the count. One key gives a gateway's name for a gateway adapter,
        // otherwise a client's name and state. No keys give an empty line.
        int[] keys = adapter.getSelectedKeys();
        try {
            if (keys.length > 1) {
                text.setText(getResources().getString(R.string.dSelected, keys.length));
            } else if (keys.length == 1 && adapter instanceof GatewaySelectionAdapter) {
                // The gateway check comes before the client branch, since a single key from any
                // other adapter is read as a client token.
                text.setText(Gateway.getGateway(NativeService.getCore(), keys[0]).getName());
            } else if (keys.length == 1) {
                Client client = new Client(NativeService.getCore(), keys[0]);
                // The name, " - ", then the connected or disconnected string.
                text.setText(client.getName() + " - " + getResources().getString(client.isSessionConnected() ? R.string.connected : R.string.disconnected));
            } else {
                clearClient();
            }
        } catch (CoreMissingException e) {
            // Without a core the line keeps what it showed before; the error is only logged.
            Log.e(e);
        }
    }
}
