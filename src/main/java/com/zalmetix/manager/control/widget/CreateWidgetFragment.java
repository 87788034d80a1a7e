/*
 * Configuration screen for a home-screen widget: it reads the widget id from the launching intent
 * and collects client and gateway fields. On the create action it turns those fields into a
 * connection query string and stores it in shared preferences under that id. The activity result
 * starts as canceled and switches to OK with the widget id only after the string is saved and the
 * widget is redrawn. The static getDataUri and saveDataUri let callers read and write the stored
 * string for each widget id.
 */
package com.zalmetix.manager.control.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.control.dialogs.ConnectFragment;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class CreateWidgetFragment extends ActionBarFragment
{
    private LabeledEditText clientNameText;
    private LabeledEditText clientAddressText;
    private LabeledEditText gatewayNameText;
    private LabeledEditText gatewayAddressText;
    private LabeledEditText gatewayKeyText;
    private LabeledEditText gatewayOperatorText;
    private LabeledEditText gatewayPasswordText;

    /**
     * Starts at 0, the value of AppWidgetManager.INVALID_APPWIDGET_ID, so getWidgetId treats it as
     * unset until the intent extra is read.
     */
    private int appWidgetId = 0;

    private void refresh()
    {

    }

    /**
     * Writes the string under key "grr" plus the id, so widget 7 uses key "grr7". Saving again for
     * the same id overwrites the earlier value, and apply commits asynchronously.
     */
    public static void saveDataUri(Context ctx, int appWidgetId, String uri)
    {
        SharedPreferences pref = ctx.getSharedPreferences("pre", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("grr" + appWidgetId, uri);
        e.apply();
    }

    /**
     * RESULT_OK with the widget id in EXTRA_APPWIDGET_ID tells the widget host the configuration
     * completed, then the activity closes.
     */
    private void finishWithResult()
    {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.getWidgetId());
        this.getActivity().setResult(Activity.RESULT_OK, resultValue);
        this.getActivity().finish();
    }

    private void updateWidget(int appWidgetId)
    {
        QuickViewWidgetProvider.updateAppWidget(this.getActivity(), appWidgetId);
    }

    /**
     * Reads what saveDataUri wrote for the same id, and returns the empty string when nothing was
     * stored for that widget.
     */
    public static String getDataUri(Context ctx, int appWidgetId)
    {
        SharedPreferences pref = ctx.getSharedPreferences("pre", Context.MODE_PRIVATE);
        return pref.getString("grr"+appWidgetId, "");
    }

    /**
     * A cached valid id is returned at once. Otherwise the id is read from the activity's intent
     * extras, and it stays INVALID_APPWIDGET_ID when there are no extras or no id extra.
     */
    private int getWidgetId()
    {
        if(this.appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            return this.appWidgetId;
        }

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null)
        {
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        return this.appWidgetId;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        // Set first so that leaving by back, or any early finish, reports a cancel, which tells
        // the host to discard the widget being placed.
        this.getActivity().setResult(Activity.RESULT_CANCELED);

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null)
        {
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a widget id there is nothing to configure, so the activity is closed with the
        // canceled result set above.
        if(this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            this.getActivity().finish();
        }

        View view = inflater.inflate(R.layout.fragment_create_widget, null);

        clientNameText = (LabeledEditText)view.findViewById(R.id.clientName);
        clientAddressText = (LabeledEditText)view.findViewById(R.id.clientAddress);
        gatewayNameText = (LabeledEditText)view.findViewById(R.id.gatewayName);
        gatewayAddressText = (LabeledEditText)view.findViewById(R.id.gatewayAddress);
        gatewayKeyText = (LabeledEditText)view.findViewById(R.id.gatewayKey);
        gatewayOperatorText = (LabeledEditText)view.findViewById(R.id.gatewayOperator);
        gatewayPasswordText = (LabeledEditText)view.findViewById(R.id.gatewayPassword);

        return view;
    }

    @Override
    protected void populateActionBar(ActionBar actionbar)
    {
        super.populateActionBar(actionbar);

        actionbar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_add_client, R.string.create, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                try
                {
                    // Only the client address is required; every other field may be empty and is
                    // passed on as an empty string.
                    if(clientAddressText.getText().toString().equals(""))
                    {
                        clientAddressText.setError(getString(R.string.fieldCannotBeBlank));
                        return;
                    }
                    else
                    {
                        clientAddressText.clearError();
                    }

                    String uri = ConnectFragment.buildQuery(
                            clientNameText.getText().toString(),
                            clientAddressText.getText().toString(),
                            gatewayNameText.getText().toString(),
                            gatewayAddressText.getText().toString(),
                            gatewayKeyText.getText().toString(),
                            gatewayOperatorText.getText().toString(),
                            gatewayPasswordText.getText().toString(),
                            true,
                            false);

                    Log.d("QuickViewWidgetFrag", "Data Uri built for widget "+getWidgetId());

                    // The string is stored under this widget's key before the widget is redrawn
                    // and before the activity reports OK and finishes.
                    saveDataUri(CreateWidgetFragment.this.getActivity(), getWidgetId(), uri);


                    updateWidget(getWidgetId());

                    finishWithResult();
                }
                catch(Exception e)
                {
                    // Any failure while building, saving or updating leaves the activity open with
                    // its canceled result and shows an error toast.
                    Log.e(e);
                    ToastUtils.showToastResource(CreateWidgetFragment.this.getActivity(), R.string.addingClientFailed, Toast.LENGTH_LONG);
                }
            }
        }));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // refresh runs at once if the service is already up; otherwise it runs only from the
        // StartCallback, once startServiceNow reports the service ready.
        if(NativeService.isServiceRunning())
        {
            refresh();
        }
        else
        {
            NativeService.startServiceNow(getActivity(), new NativeWrappingService.StartCallback()
            {
                @Override
                public void onReady()
                {
                    refresh();
                }
            }, NativeService.class);
        }
    }
}
