package com.zalmetix.library.common.ui;

import android.content.Context;

import com.zalmetix.library.R;

import java.lang.ref.WeakReference;

public class PortValidator {
	
	protected WeakReference<Context> contextRef;
	
	public PortValidator(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	public boolean isValidPort(int port) {
		Context context = contextRef.get();
		// Both bounds are exclusive, and a collected context makes every port invalid.
		return context != null && port > context.getResources().getInteger(R.integer.minPort) && port < context.getResources().getInteger(R.integer.maxPort);
	}

}
