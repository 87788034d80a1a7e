package com.zalmetix.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.manager.control.service.NativeService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's service the way Android would under Robolectric: the services the app asks for
 * are created when {@link #idle()} runs, and stopped ones are destroyed; after each test the service
 * is destroyed, so the next test starts with no core.
 */
public class AppRule extends ExternalResource
{
	/**
	 * This controls the single service instance. It is null while none runs.
	 */
	private ServiceController<NativeService> service;

	public Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Sets what Splash sets, so activities opened without it do not relaunch the app. */
	public void splashDone() throws Exception
	{
		java.lang.reflect.Field f = com.zalmetix.library.common.activity.FlaggedActivity.class.getDeclaredField("initSkipped");
		f.setAccessible(true);
		// The field is static, so the target is null.
		f.setBoolean(null, true);
	}

	/** Starts the service directly, as a start from the app would. */
	public NativeService startService()
	{
		// Under Robolectric this only records a start intent. idle() builds the service from it.
		NativeService.startServiceNow(app(), () -> { }, NativeService.class);
		idle();
		return service.get();
	}

	/** Delivers the service starts and stops the app asked for, then runs the main looper. */
	public void idle()
	{
		// Several passes let a start or stop queued by work the looper just ran be delivered too.
		// Within a pass a stop is handled before a start, so stop-then-start gives a fresh
		// instance.
		for (int i = 0; i < 5; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent stopped = shadowOf(app()).getNextStoppedService();
			// A stop with no running instance is dropped.
			if (stopped != null && service != null)
			{
				service.destroy();
				service = null;
			}
			Intent started = shadowOf(app()).getNextStartedService();
			// A start while an instance runs is not passed to it again.
			if (started != null && service == null)
				service = Robolectric.buildService(NativeService.class, started).create().startCommand(0, 1);
		}
	}

	@Override
	protected void after()
	{
		// FileProvider keeps its roots per authority for the process; each test has its own folders.
		try
		{
			java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>)cache.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		// The destroy is skipped when the service has already stopped on its own.
		if (service != null && NativeWrappingService.isServiceRunning())
			service.destroy();
		service = null;
	}
}
