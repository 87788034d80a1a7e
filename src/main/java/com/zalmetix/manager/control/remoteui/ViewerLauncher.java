/*
 * Starts the remote viewer activity for a client and supplies the static listener that the viewer
 * calls back into. launchViewerAt installs viewerListener as the viewer's callbacks, then builds
 * the session bundle with Mac, start-action and client-token extras. The listener tracks one
 * overlay at a time (chat, feedback or message). It hides that overlay when the session pauses and
 * shows it again on resume under flag rules. It also resizes the overlay or moves it as the
 * surface or keyboard changes.
 */
package com.zalmetix.manager.control.remoteui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.clientviewer.activity.KeyboardAwareActivity;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.common.ui.ResizableOverlay;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.manager.control.activity.ManagerDualPaneExtentionActivity;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class ViewerLauncher extends ViewUtils
{

	/**
	 * One static listener, so its overlay and flags are shared by every viewer launched from here.
	 */
	private static SurfaceViewActivity.SurfaceViewListener viewerListener = new SurfaceViewActivity.SurfaceViewListener()
	{

		private ResizableOverlay overlay;
		private boolean restoreOverlay = false;
		private boolean detached = false;
		private boolean layoutReset = false;

		@Override
		public void onSessionResumed()
		{
			if (restoreOverlay)
			{
				// Example: if the session pauses while a chat shows and then disconnects,
				// restoreOverlay and detached are both true. On resume the chat stays hidden,
				// whereas a feedback overlay would be shown again. All flags are then cleared.
				if (!detached && !layoutReset || overlay instanceof FeedbackFragment)
					overlay.show();
				restoreOverlay = false;
			}
			if (layoutReset)
				layoutReset = false;
			if (detached)
				detached = false;
		}

		@Override
		public void onSessionPaused(int connectionState)
		{
			// Only a visible overlay is hidden and marked for restore.
			if (overlay != null && overlay.isShown())
			{
				overlay.hide();
				restoreOverlay = true;
			}
		}

		@Override
		public void onSurfaceSize(int width, int height)
		{
			if (overlay != null)
			{
				overlay.setSize(width, height);
				// After resizing, the overlay is kept within the screen.
				overlay.keepOnScreen();
			}
		}

		@Override
		public void onViewAttached(View surfaceView)
		{
		}

		@Override
		public void onCoreViewReady(CoreView view)
		{
		}

		@Override
		public void showChatOverlay(SurfaceViewActivity host, int sessionid, View.OnTouchListener touchlistener, int x, int y)
		{
			// Each show method hides any current overlay before replacing it, so only one is
			// tracked.
			if (overlay != null)
				overlay.hide();

			// 0 and y are passed as the overlay's large width and height.
			overlay = ChatFragment.create(host, 0, y, sessionid);
			overlay.setTouchListener(touchlistener);
			overlay.show();
		}

		@Override
		public void showFeedbackOverlay(SurfaceViewActivity host, View.OnTouchListener touchlistener, int x, int y)
		{
			if (overlay != null)
				overlay.hide();

			overlay = new FeedbackFragment(host, 0, y);
			overlay.setTouchListener(touchlistener);
			overlay.show();
		}

		@Override
		public void onSessionClosed()
		{
			if (overlay != null && overlay instanceof ChatFragment)
				((ChatFragment) overlay).endChat();
		}

		@Override
		public void showMessageOverlay(final SurfaceViewActivity host, final int sessionid, final View.OnTouchListener touchlistener, int x, int y)
		{
			// Set before the overlay is built, since its createContent reads this static token.
			SendMessageFragment.sessionToken = sessionid;
			if (overlay != null)
				overlay.hide();
			overlay = new SendMessageFragment(host, 0, y);
			overlay.setTouchListener(touchlistener);
			overlay.show();
		}

		@Override
		public void onViewReleased()
		{
		}

		@Override
		public void onDisconnected()
		{
			detached = true;

		}

		@Override
		public CoreInterfaceable getInterface()
		{
			try
			{
				// Logs and returns null when the core is missing.
				return NativeService.getCore();
			} catch (CoreMissingException ex)
			{
				Log.e(ex);
				return null;
			}
		}

		@Override
		public KeyboardAwareActivity.KeyboardListener getKeyboardListener()
		{
			return new KeyboardAwareActivity.KeyboardListener()
			{

				@Override
				public void onKeyboardShown(int height)
				{
					// Moves the overlay up by the keyboard height; hiding the keyboard does not
					// move it back.
					if (overlay != null)
						overlay.getOverlay().moveVertical(-height);
				}

				@Override
				public void onKeyboardHidden(int height)
				{
				}
			};
		}

		@Override
		public ResizableOverlay getOverlay()
		{
			return overlay;
		}

		@Override
		public void resetLayout()
		{
			// Only sets a flag, read on the next resume to keep the overlay hidden unless it is
			// feedback.
			layoutReset = true;

		}
	};

	public static void closeViewers(Activity activity)
	{
		// Finishes the currently open viewer, if any.
		if (BasicSurfaceViewActivity.currentViewer != null)
			BasicSurfaceViewActivity.currentViewer.finish();
	}

	public static void addToggleMenuItem(final Activity activity, ActionBar actionbar)
	{
		// Only on small screens or in portrait; the click casts activity to
		// ManagerDualPaneExtentionActivity, so one must be passed.
		if (ViewUtils.isSmallScreen(activity) || ViewUtils.isPortrait(activity))
		{
			ActionBarIconItem item = new ActionBarIconItem(R.drawable.ic_menu_toggle, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((ManagerDualPaneExtentionActivity) activity).toggleMenu();
				}
			});
			actionbar.addLeftItem(item);
		}
	}

	public static void launchViewer(android.support.v4.app.FragmentActivity hostActivity, Client client) throws CoreMissingException
	{
		// Starts with action 0.
		launchViewerAt(hostActivity, client, 0);
	}

	public static void launchViewerAt(android.support.v4.app.FragmentActivity hostActivity, Client client, int action)
			throws CoreMissingException
	{
		// Installed before the activity starts so the viewer calls back into this listener.
		BasicSurfaceViewActivity.callbacks = viewerListener;
		Intent intent = new Intent(hostActivity, SurfaceViewActivity.class);

		Bundle extras = ArgumentBundles.buildSessionBundle(client.getSessionid());
		ArgumentBundles.putIsMac(extras, client.isMac());
		ArgumentBundles.putStartAction(extras, action);
		// The returned bundle is kept, since putClientToken may return a different Bundle.
		extras = ArgumentBundles.putClientToken(extras, client);

		intent.putExtras(extras);
		// CLEAR_TOP clears any activities above an existing viewer in the task instead of stacking
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		hostActivity.startActivity(intent);
	}

}
