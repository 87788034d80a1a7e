package com.zalmetix.manager.control.widget;

import android.os.Bundle;

import com.zalmetix.library.common.activity.SinglePaneActivity;

/**
 * The widget's configure activity: hosts CreateWidgetFragment, since the APPWIDGET_CONFIGURE
 * action names no fragment.
 */
public class CreateWidgetActivity extends SinglePaneActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, which picks the hosted fragment from the intent action.
        getIntent().setAction(CreateWidgetFragment.class.getCanonicalName());
        super.onCreate(savedInstanceState);
    }
}
