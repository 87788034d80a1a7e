/*
 * Turns a plain broadcast into an ordered one. The action named in the incoming extras is resent
 * with those same extras, and LaunchActivityReceiver receives the result last.
 */
package com.zalmetix.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;

public class BroadcastToOrderedBroadcast extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("OrderedBroadcast", "onReceive()");
        String action = ArgumentBundles.getActionValue(intent.getExtras());

        OrderedBroadcastFragment.send(context.getApplicationContext(), "", action, false, intent.getExtras(), new LaunchActivityReceiver());
    }
}
