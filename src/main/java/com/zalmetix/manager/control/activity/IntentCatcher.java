/*
 * Routes an incoming URI. A host of client (in any case) with a path starting /view is forwarded
 * to DialogActivity under the ConnectFragment action, with the URI attached. Any other URI only
 * shows its host and path in a long toast. The activity finishes in both cases and never shows a
 * screen of its own.
 */
package com.zalmetix.manager.control.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.manager.control.dialogs.ConnectFragment;

public class IntentCatcher extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		String host = getIntent().getData().getHost();
		String path = getIntent().getData().getPath();
		
		if(host.equalsIgnoreCase("client") &&  path.startsWith("/view"))
		{
			Intent i = new Intent(this, DialogActivity.class);
			i.setAction(ConnectFragment.class.getCanonicalName());
			i.setData(getIntent().getData());
			startActivity(i);
		}
		else
		{
			ToastUtils.showToast(this, getIntent().getData().getHost()+", "+getIntent().getData().getPath(), Toast.LENGTH_LONG);
	
		}
		finish();
	}
	
	
}
