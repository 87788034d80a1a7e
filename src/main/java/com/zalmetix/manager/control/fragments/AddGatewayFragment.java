/*
 * Shows a form that creates a gateway, or edits one named in the fragment arguments, from a name,
 * address, key, operator and password. createContentView loads any existing gateway and fills in
 * the fields. Save validates the fields, writes them through saveGateway, refreshes the main menu
 * list when shown in the dual-pane activity, and then navigates back. Cancel uses the inherited
 * actionClickListener, and the title depends on ArgumentBundles.isEdit.
 */
package com.zalmetix.manager.control.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Gateway;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class AddGatewayFragment extends OrderedBroadcastFragment
{
    private LabeledEditText nameField, addressField, keyField, operatorField, passwordField;

    private Gateway gateway;

    /**
     * Name, address and key are required, while operator and password may be blank. Each field is
     * checked even after one has failed, so every error shows at once.
     */
    private boolean validateFields()
    {
        boolean validated = true;

        if(nameField.getText().toString().equals(""))
        {
            nameField.setError(getString(R.string.fieldCannotBeBlank));
            validated = false;
        }
        else
        {
            nameField.clearError();
        }

        if(addressField.getText().toString().equals(""))
        {
            addressField.setError(getString(R.string.fieldCannotBeBlank));
            validated = false;
        }
        else
        {
            addressField.clearError();
        }

        if(keyField.getText().toString().equals(""))
        {
            keyField.setError(getString(R.string.fieldCannotBeBlank));
            validated = false;
        }
        else
        {
            keyField.clearError();
        }

        return validated;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_add_gateway, null);

        // With no arguments the form is for a new gateway. A failed lookup is only logged and
        // leaves gateway null, so the form then also behaves as a new entry.
        if(getArguments() != null)
        {
            try
            {
                gateway = ArgumentBundles.gatewayFromBundle(NativeService.getCore(), getArguments());
            }
            catch (Exception e)
            {
                Log.e("CreateGatewayFragment", "No gateway in bundle");
            }
        }

        nameField = (LabeledEditText) contentView.findViewById(R.id.name);
        addressField = (LabeledEditText) contentView.findViewById(R.id.address);
        keyField = (LabeledEditText) contentView.findViewById(R.id.gatewayKey);
        operatorField = (LabeledEditText) contentView.findViewById(R.id.operator);
        passwordField = (LabeledEditText) contentView.findViewById(R.id.password);

        // The fields are filled in order; if reading one value throws CoreMissingException, that
        // field and those after it stay empty.
        if(gateway != null)
        {
            try
            {
                nameField.setText(gateway.getName());
                addressField.setText(gateway.getAddress());
                keyField.setText(gateway.getKey());
                operatorField.setText(gateway.getOperator());
                passwordField.setText(gateway.getPassword());
            }
            catch (CoreMissingException e)
            {
                Log.e("CreateGatewayFragment","Exception populating Gatewat", e);
            }
        }

        return contentView;
    }

    /**
     * When gateway is null a new Gateway is constructed but not stored in the field. For example,
     * calling this twice with gateway still null constructs two Gateway objects.
     */
    public void saveGateway()
    {
        // Create or update the gateway now, so the caller's list refresh and close see it
        new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // run() is invoked directly, so this body executes synchronously on the
                    // calling thread. Failures are only logged, and the Save handler still goes on
                    // to refresh and close.
                    if(gateway == null)
                    {
                        new Gateway(NativeService.getCore(), nameField.getText().toString(),
                                addressField.getText().toString(), keyField.getText().toString(),
                                operatorField.getText().toString(), passwordField.getText().toString());
                    }
                    else
                    {
                        gateway.updateValues(nameField.getText().toString(),
                                addressField.getText().toString(), keyField.getText().toString(),
                                operatorField.getText().toString(), passwordField.getText().toString());
                    }
                }
                catch (Exception e)
                {
                    Log.e("CreateGatewayFragment", "Failed to save Gateway", e);
                }
            }
        }.run();

        // Pause briefly after the save
        try
        {
            // The pause is 500 ms on the calling thread, which is the UI thread when reached from
            // the Save button; an interrupt only ends the wait early.
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {

        }
    }

    @Override
    protected void populateActionBar(ActionBar bar)
    {
        super.populateActionBar(bar);

        ViewerLauncher.addToggleMenuItem(getActivity(), bar);

        // Cancel reuses the base class's actionClickListener rather than a local handler.
        bar.addLeftItem(new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.cancel, actionClickListener));
        bar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_save, R.string.save, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!validateFields())
                {
                    return;
                }

                saveGateway();
                // In the dual-pane activity, the menu pane is cast to MainMenuFragment and its
                // adapter is told the data changed, so the list shows the saved gateway before
                // going back.
                if(getActivity() instanceof ManagerDualPaneExtentionActivity)
                {
                    ((MainMenuFragment)((ManagerDualPaneExtentionActivity) getActivity()).getMenuPaneFragment()).getAdapter().notifyDataSetChanged();
                }
                hideKeyboard();
                ((BaseActionActivity) getActivity()).onBack();
            }
        }));



        // The edit flag in the arguments, not whether a gateway was found, chooses the title.
        if (ArgumentBundles.isEdit(getArguments()))
        {
            bar.setTitle(getActivity().getResources().getString(R.string.gatewayProperties));
        }
        else
        {
            bar.setTitle(getActivity().getResources().getString(R.string.addGateway));
        }


        bar.useEmbeddedTitle();
    }
}
