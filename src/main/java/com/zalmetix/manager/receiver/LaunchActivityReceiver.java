/*
 * Serves as the result receiver for the ordered broadcast sent by BroadcastToOrderedBroadcast, and
 * opens the app's UI. Unless an earlier receiver canceled the result, it reads a target activity
 * class and an action from the extras and starts NativeService. Once the service is ready, it
 * launches that activity with an action string naming the fragments to show. The screen layout
 * decides both the default activity and how the action string is composed.
 */
package com.zalmetix.manager.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.activity.SinglePaneActivity;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.library.common.ui.IntentExtras;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.MainMenuFragment;
import com.zalmetix.manager.control.service.NativeService;

public class LaunchActivityReceiver extends BroadcastReceiver
{
    /**
     * The intent is built inside onReady, so nothing is launched until startServiceNow reports the
     * service ready.
     */
    private void launchActivity(final Context context, final Intent sourceIntent, final String className, final String action)
    {
        NativeService.startServiceNow(context, new NativeWrappingService.StartCallback()
        {
            @Override
            public void onReady()
            {
                String actionValue = null;
                Intent intent = null;
                try
                {
                    // An explicit class name from the extras wins and is loaded by reflection; if
                    // the class cannot be found, the launch is dropped after logging. With no
                    // name, large layouts get the dual-pane activity and other layouts the
                    // single-pane one.
                    if(className != null && !className.equals(""))
                    {
                        intent = new Intent(context, Class.forName(className));
                    }
                    else if(ViewUtils.isLargeLayout(context.getResources().getConfiguration()))
                    {
                        intent = new Intent(context, ManagerDualPaneExtentionActivity.class);
                    }
                    else
                    {
                        intent = new Intent(context, SinglePaneActivity.class);
                    }
                }
                catch (ClassNotFoundException e)
                {
                    Log.e(e);
                    return;
                }

                // On large layouts the action is prefixed with the main menu fragment's canonical
                // name and "|". For example, action X becomes
                // com.zalmetix.manager.control.fragments.MainMenuFragment|X, and with no action
                // the all-computers fragment name follows the bar instead.
                if(ViewUtils.isLargeLayout(context.getResources().getConfiguration()))
                {
                    if(action != null && !action.equals(""))
                    {
                        actionValue = MainMenuFragment.class.getCanonicalName() + "|" + action;
                    }
                    else
                    {
                        actionValue = MainMenuFragment.class.getCanonicalName() + "|" + AllComputersFragment.class.getCanonicalName();
                    }
                }
                else
                {
                    // On small layouts the action is used as is, falling back to the main menu
                    // fragment name alone.
                    if(action != null && !action.equals(""))
                    {
                        actionValue = action;
                    }
                    else
                    {
                        actionValue = MainMenuFragment.class.getCanonicalName();
                    }
                }

                intent.setAction(actionValue);
                // All extras of the incoming broadcast are forwarded so the target screen gets the
                // same arguments.
                intent.putExtras(sourceIntent.getExtras());
                // NEW_TASK is required when starting an activity from a non-activity context such
                // as a receiver.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, NativeService.class);
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // An earlier receiver in the ordered chain can set RESULT_CANCELED to suppress the launch;
        // any other result code goes ahead.
        if(this.getResultCode() == Activity.RESULT_CANCELED)
        {
            return;
        }

        String activityClass = IntentExtras.getActivityValue(intent.getExtras());
        String action = IntentExtras.getActionValue(intent.getExtras());
        launchActivity(context, intent, activityClass, action);
    }
}
