package com.zalmetix.manager.view;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.manager.control.adapter.GatewaySelectionAdapter;
import com.zalmetix.manager.control.dialog.confirm.DeleteConfirmDialog;
import com.zalmetix.manager.control.fragments.AddGatewayFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Buttons for the selected gateways: properties of a single one, and delete, which asks
 * DeleteConfirmDialog (requests 8/9); its answer reaches the list fragment, which then calls
 * deleteGateways.
 */
public class ActionMenuViewGateway extends LinearLayout {
    private GatewaySelectionAdapter adapter;
    private ActionBarIconItem propertiesItem, deleteItem;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateItems();
        }
    };

    public ActionMenuViewGateway(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(GatewaySelectionAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // The buttons are built only on the first call; later calls just swap the adapter and
        // refresh visibility.
        if (deleteItem == null) {
            propertiesItem = addItem(R.drawable.ic_menu_edit_list, R.string.gatewayProperties, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProperties();
                }
            });
            deleteItem = addItem(R.drawable.ic_menu_delete, R.string.remove, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete();
                }
            });
        }
        // The visibility of the new buttons is set right away, without waiting for the first
        // change.
        updateItems();
    }

    private ActionBarIconItem addItem(int iconRes, int labelRes, OnClickListener listener) {
        ActionBarIconItem item = new ActionBarIconItem(iconRes, labelRes, listener);
        addView(item.createView((Activity) getContext(), this));
        return item;
    }

    private void updateItems() {
        // Properties needs exactly one selection. Unlike the client menu, delete shows whenever
        // anything is selected, whatever fragment is showing.
        int count = adapter.getSelectedKeyList().size();
        propertiesItem.getView().setVisibility(count == 1 ? VISIBLE : GONE);
        deleteItem.getView().setVisibility(count > 0 ? VISIBLE : GONE);
    }

    private void showProperties() {
        try {
            // Only the first key is used, since this button is visible only for a single
            // selection.
            Bundle args = ArgumentBundles.gatewayArguments(Gateway.getGateway(NativeService.getCore(), adapter.getSelectedKeys()[0]));
            // Set so AddGatewayFragment opens on this gateway with the edit flag.
            ArgumentBundles.putIsEdit(args, true);
            ((BaseActionActivity) getContext()).showFragment(AddGatewayFragment.class.getCanonicalName(), args);
        } catch (CoreMissingException e) {
            // Without a core nothing is shown.
            Log.e(e);
        }
    }

    private void confirmDelete() {
        int[] keys = adapter.getSelectedKeys();
        Bundle args = new Bundle();
        try {
            if (keys.length == 1) {
                // Request 8 carries the single gateway's name, request 9 the count; the same code
                // is the dialog's argument and the target's request code.
                args.putInt("REQUEST_CODE", 8);
                args.putString("GATEWAY_NAME", Gateway.getGateway(NativeService.getCore(), keys[0]).getName());
            } else {
                args.putInt("REQUEST_CODE", 9);
                args.putInt("GATEWAY_COUNT", keys.length);
            }
        } catch (CoreMissingException e) {
            Log.e(e);
            // If the core is missing, no dialog is shown.
            return;
        }
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        dialog.setArguments(args);
        // The content fragment receives the answer in onActivityResult.
        dialog.setTargetFragment(((BaseActionActivity) getContext()).getContentFragment(), args.getInt("REQUEST_CODE"));
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "DeleteConfirmDialog");
    }

    public void deleteGateways() {
        try {
            // If the core goes missing partway, gateways already removed stay removed.
            for (int key : adapter.getSelectedKeys()) {
                Gateway.getGateway(NativeService.getCore(), key).remove();
            }
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        // The selection is cleared even after a failure; the notify runs the observer, which hides
        // the buttons.
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }
}
