/*
 * Application class that reports debug mode as always on.
 */
package com.zalmetix.manager.control.app;

import com.zalmetix.library.common.app.BaseApplication;

public class ManagerApp extends BaseApplication {
	
	@Override
	public boolean isDebugMode() {
        return true;
    }
}
