/*
 * Shows a chat pane as a resizable overlay on the session viewer. create stores the session token
 * in a static field and builds the overlay. createContent subclasses the shared chat fragment so
 * it uses the overlay's activity and resources, the minimal layout and an end/resize action bar.
 * It then creates a chat for that session through the core and passes the chat's token as the
 * fragment's arguments. Sending first checks that the session is still connected, and closing goes
 * through a delayed hide of the overlay.
 */
package com.zalmetix.manager.control.remoteui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.ui.ResizableOverlay;
import com.zalmetix.library.common.ui.ToastUtils;
import com.zalmetix.library.common.viewmode.ActionBarFragment;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

public class ChatFragment extends ResizableOverlay
{

	/**
	 * Static, so createContent reads whatever token the last create call stored; a later call
	 * replaces it for every instance.
	 */
	private static int sessionToken;
	private com.zalmetix.manager.control.fragments.ChatFragment chatPane;

	private ChatFragment(android.support.v4.app.FragmentActivity activity, int width, int height)
	{
		super(activity, width, height);
	}

	/**
	 * Stores the token, then builds the overlay; largeWidth and largeHeight go straight to the
	 * ResizableOverlay constructor.
	 */
	public static ResizableOverlay create(android.support.v4.app.FragmentActivity activity, int largeWidth, int largeHeight, int sessionToken)
	{
		ChatFragment.sessionToken = sessionToken;
		return new ChatFragment(activity, largeWidth, largeHeight);
	}

	@SuppressLint("ValidFragment")
	@Override
	protected ActionBarFragment createContent()
	{
		chatPane = new com.zalmetix.manager.control.fragments.ChatFragment()
		{
			// Hides the overlay, waiting a second once the chat is initialised
			private void dismissLater()
			{
				// Example: an initialised chat hides after 1000 ms; otherwise the hide is still
				// posted through chatHandler, with a 0 ms delay, rather than run inline.
				int delay = isInitialized ? 1000 : 0;
				chatHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ChatFragment.this.hide();
					}
				}, delay);
			}

			@Override
			protected View createContentView(LayoutInflater inflater, Bundle savedInstance)
			{
				// The chat box's focus changes are reported to the overlay's focusListener.
				View contentView = super.createContentView(inflater, savedInstance);
				((EditText) contentView.findViewById(R.id.chatBox)).setOnFocusChangeListener(ChatFragment.this.focusListener);
				attachListeners();
				return contentView;
			}

			@Override
			public void sendMessage(EditText chatBox)
			{
				try
				{
					// A new Session is built from the static token on each send. If it is not
					// connected, the user is told and the overlay is dismissed; a missing core
					// only shows the toast.
					Session session = new Session(NativeService.getCore(), ChatFragment.sessionToken);
					if (session.isSessionConnected())
						super.sendMessage(chatBox);
					else
					{
						ToastUtils.showToastResource(getHostActivity(), R.string.disconnected, Toast.LENGTH_LONG);
						dismissActionBar();
					}
				} catch (CoreMissingException ex)
				{
					ex.printStackTrace();
					ToastUtils.showToastResource(getHostActivity(), R.string.disconnected, Toast.LENGTH_LONG);
				}

			}

			@Override
			protected void dismissActionBar()
			{
				dismissLater();
			}

			@Override
			public android.support.v4.app.FragmentActivity getHostActivity()
			{
				return ChatFragment.this.activity;
			}

			@Override
			public Resources getAppResources()
			{
				return ChatFragment.this.activity.getResources();
			}

			@Override
			protected void populateActionBar(ActionBar actionbar)
			{
				super.populateActionBar(actionbar);
				ActionBarIconItem item;

				// Clearing after super drops the items the base class added, leaving only end on
				// the left and resize on the right.
				actionbar.clear();
				item = new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.end, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Hides the keyboard and detaches listeners before the chat is ended.
						ViewerLauncher.hideKeyboardFrom(getHostActivity(), chatBox);
						detachListeners();
						endChat();
					}
				});

				actionbar.addLeftItem(item);
				item = new ActionBarIconItem(R.drawable.ic_menu_view_minimise, R.string.resize, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ChatFragment.this.toggleSize();
					}
				});
				actionbar.addRightItem(item);

				actionbar.setTitle(ChatFragment.this.activity.getResources().getString(R.string.chat));
				actionbar.useEmbeddedTitle();
			}

			@Override
			protected int getLayoutId()
			{
				return R.layout.fragment_chat_minimal;
			}

			@Override
			public void closeChat()
			{
				dismissLater();
			}
		};
		try
		{
			// If the core is missing the exception is printed and the pane is returned without
			// arguments, so it carries no chat token.
			Chat chat = ChatContainer.createChat(NativeService.getCore(), activity.getResources().getString(R.string.chat), sessionToken);
			chatPane.setArguments(ArgumentBundles.chatArguments(chat.getToken()));
		} catch (CoreMissingException e)
		{
			e.printStackTrace();
		}

		return chatPane;
	}

	/**
	 * Relies on createContent having run, since chatPane is assigned there.
	 */
	public void endChat()
	{
		chatPane.endChat();

	}

}
