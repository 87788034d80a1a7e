/*
 * Browses the client list of the gateway named in the fragment arguments. getManagerList resolves
 * that gateway and stores it, and getSearchJson reads the stored gateway, so the list must be
 * loaded before a search is built. If the gateway is still null, getSearchJson returns an empty
 * string. Auto-browse starts an empty search only on first creation, not when restoring saved
 * state. populateActionBar calls getViewController before the superclass builds the bar, and logs
 * any failure.
 */
package com.zalmetix.manager.control.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.decatur.object.ManagerList;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayResultsFragment extends BrowseFragment {
    private Gateway gateway;

    // Search parameters for browsing through this gateway
    @Override
    public String getSearchJson() {
        try {
            JSONObject json = new JSONObject();
            try {
                // The inner catch drops JSONException only. A null gateway raises a
                // NullPointerException, which reaches the outer catch and makes the method return
                // "".
                json.put("Transport", 3);
                json.put("Node", gateway.getToken());
            } catch (JSONException je) { }
            return json.toString();
        } catch (Exception e) {
            Log.e("GatewayResultsFragment", "Couldn't get search JSON");
        }
        return "";
    }

    @Override
    public ManagerList getManagerList() throws CoreMissingException {
        // Resolves the gateway again on every call and overwrites the field that getSearchJson
        // reads.
        gateway = ArgumentBundles.gatewayFromBundle(NativeService.getCore(), getArguments());
        return gateway.getList();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) super.createContentView(inflater, savedInstanceState);
        // The search is skipped when saved state exists, so a restored screen does not start a new
        // search.
        if(ArgumentBundles.isAutoBrowse(getArguments()) && savedInstanceState == null) {
            try {
                searchTask.startSearch("");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return root;
    }

    @Override
    protected void populateActionBar(ActionBar actionBar) {
        try {
            getViewController();
        } catch (Exception e) {
            Log.e(e);
        }
        super.populateActionBar(actionBar);
    }

}
