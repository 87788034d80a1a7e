/*
 * Application base class whose isDebugMode reports false unless a subclass overrides it.
 */
package com.zalmetix.library.common.app;

import android.app.Application;

public class BaseApplication extends Application {
	
	public boolean isDebugMode() {
		return false;
	}
}
