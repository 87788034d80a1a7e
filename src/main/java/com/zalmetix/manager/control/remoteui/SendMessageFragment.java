/*
 * Shows a send-message form as a resizable overlay over the viewer. The public static sessionToken
 * must be set before createContent runs, because it is used to look up the session's client, whose
 * token becomes the form's arguments. computeSizes replaces the sizes given to the constructor
 * with a fixed density-scaled width and content-wrapped heights. The anonymous subclass sends the
 * form fields' focus changes to the overlay and uses the minimal layout and an end/resize action
 * bar.
 */
package com.zalmetix.manager.control.remoteui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.ui.ResizableOverlay;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Resizable overlay hosting a compact send-message form for the session set in sessionToken.
 */
public class SendMessageFragment extends ResizableOverlay
{
	/**
	 * Static, so one value is shared by every instance; the caller sets it before the overlay is
	 * built.
	 */
	public static int sessionToken;

	public SendMessageFragment(android.support.v4.app.FragmentActivity activity, int largeWidth, int largeHeight)
	{
		super(activity, largeWidth, largeHeight);

	}

	@Override
	public void computeSizes()
	{
		// Example: 500 dp is 1000 px at density 2.0, so the small width is 800 px; the int cast
		// truncates any fraction.
		largeWidth = ViewerLauncher.dpToPx(activity, 500);
		smallWidth = (int) (largeWidth * 0.8);

		// Both heights wrap content, so toggling size changes only the width.
		largeHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		smallHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		// Applied at once so the overlay's layout matches the new sizes.
		applyLayoutParams();
	}

	@SuppressLint("ValidFragment")
	@Override
	protected ActionBarFragment createContent()
	{
		com.zalmetix.manager.control.fragments.SendMessageFragment fragment = new com.zalmetix.manager.control.fragments.SendMessageFragment()
		{
			@Override
			protected void dismissActionBar()
			{
				// Hides the keyboard from the message field before hiding the overlay.
				ViewerLauncher.hideKeyboardFrom(getHostActivity(), messageText);
				SendMessageFragment.this.hide();
			}

			@Override
			public android.support.v4.app.FragmentActivity getHostActivity()
			{
				return SendMessageFragment.this.activity;
			}

			@Override
			public int getLayoutId()
			{
				return R.layout.fragment_send_message_minimal;
			}

			@Override
			protected void populateActionBar(ActionBar actionbar)
			{
				super.populateActionBar(actionbar);
				ActionBarIconItem item;

				actionbar.clear();
				item = new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.end, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissActionBar();
					}
				});

				actionbar.addLeftItem(item);
				item = new ActionBarIconItem(R.drawable.ic_menu_view_minimise, R.string.resize, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						SendMessageFragment.this.toggleSize();
					}
				});
				actionbar.addRightItem(item);

				actionbar.setTitle(SendMessageFragment.this.activity.getResources().getString(R.string.message));
				actionbar.useEmbeddedTitle();
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			{

				// The fields are looked up after super inflates the layout, and both report focus
				// changes to the overlay.
				ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
				messageText = (LabeledEditText) rootView.findViewById(R.id.messageText);
				timeoutText = (LabeledEditText) rootView.findViewById(R.id.messageTimeout);

				messageText.setOnFocusChangeListener(SendMessageFragment.this.focusListener);
				timeoutText.setOnFocusChangeListener(SendMessageFragment.this.focusListener);

				rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						sendMessage();
					}
				});

				return rootView;
			}

		};

		try
		{
			// If the core is missing the exception is printed and the fragment gets no arguments.
			fragment.setArguments(ArgumentBundles.clientArguments(ClientSession.getClient(sessionToken)));
		} catch (CoreMissingException e)
		{
			e.printStackTrace();
		}

		return fragment;
	}
}
