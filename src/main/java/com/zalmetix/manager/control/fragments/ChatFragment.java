/*
 * Chat screen bound to a Chat found from the chat token in its arguments. The view shows the chat
 * history through a ChatMessageAdapter and sends typed text on the send key or the send button.
 * Listeners attached in onStart and removed in onStop append incoming elements through a Handler,
 * and they close the screen when the chat or any member session disconnects. Broadcasts carrying a
 * chat token can switch the bound chat. Every close path runs through dismissActionBar, which acts
 * at most once.
 */
package com.zalmetix.manager.control.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.adapter.ChatMessageAdapter;
import com.zalmetix.library.common.viewmode.OrderedBroadcastFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.ArrayList;

public class ChatFragment extends OrderedBroadcastFragment
{

	/**
	 * Set when the content view is built and cleared by endChat; it decides the close delay in
	 * dismissActionBar.
	 */
	protected boolean isInitialized;

	protected Handler chatHandler;
	protected EditText chatBox;
	private ListView messageList;
	private ChatMessageAdapter adapter;
	private Chat chat;
	/**
	 * Guards dismissActionBar so that repeated close requests schedule only one dismissal.
	 */
	private boolean closing;

	private Session.ConnectStatusListenable sessionListener = new Session.ConnectStatusListenable() {
		
		@Override
		public void onDisconnected(Session session, int reason) {
			try {
				closeChat();
			} catch (Exception e) {
				Log.e(e);
			}
		}
	};
	
	private Chat.ChatListenable chatListener = new Chat.ChatListenable()
	{	
		@Override
		public void addChatElement(final Chat chat, final ChatElement element)
		{
			// Elements that arrive before an adapter exists are not queued; they appear only
			// through the history copied when bindAdapter next runs.
			if(adapter!=null){
				// Posted to the handler created in createContentView, so the adapter is changed on
				// that handler's thread.
				chatHandler.post(new Runnable()
				{
					@Override
					public void run() {
						adapter.addElement(getHostActivity(), element);
						adapter.notifyDataSetChanged();						
					}
				});
			}
		}

		@Override
		public void onDisconnected(Chat chat)
		{
			try {
				closeChat();
			} catch (Exception e) {
				e.printStackTrace();			}		
		}
	};
	
	private void bindAdapter()
	{
		// Copies the history into a fresh list, so each rebind replaces everything shown with the
		// current history.
		adapter = new ChatMessageAdapter(getHostActivity(), new ArrayList<ChatElement>(chat.getHistory()))
		{
			@Override
			public String getJoinFormat()
			{
				return getAppResources().getString(R.string.sHasJoined);
			}

			@Override
			public String getMessageFormat()
			{

				return getAppResources().getString(R.string.sHasLeft);
			}
		};
		
		
		messageList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
	}

	@SuppressLint("InlinedApi")
	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		// Set before the chat lookup, so even a view built for a missing chat makes
		// dismissActionBar wait 1000 ms.
		isInitialized = true;

		ViewGroup contentView = (ViewGroup)inflater.inflate(getLayoutId(), null);
		chatHandler =new Handler();

		chat = ChatContainer.getChatFromToken(ArgumentBundles.getChatToken(getArguments()));
		
		if (chat == null)
		{
			// Without a chat the bare layout is returned and messageList is not assigned;
			// handleBroadcast checks messageList before rebinding.
			closeChat();
			return contentView;
		}

		messageList = (ListView) contentView.findViewById(R.id.chatMessageList);
		bindAdapter();
		
		chatBox = (EditText) contentView.findViewById(R.id.chatBox);

		messageList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent m) {
				hideKeyboard();
				// Returning false lets the list still scroll after the keyboard is hidden.
				return false;
			}
			
		});
		
		chatBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		chatBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					// Empty input is ignored, and every editor action is reported as handled.
					if (v.getText().toString().length() < 1)
						return true;
					sendMessage((EditText) v);				
				}

				return true;
			}
		});

		Button send = (Button) contentView.findViewById(R.id.send);
		if(send != null){
			send.setText(getAppResources().getString(R.string.send));
			send.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent m) {
					// Sends once per touch, on release; returning true consumes the whole gesture.
					if(m.getAction()==MotionEvent.ACTION_UP){
						sendMessage(chatBox);
					}				
					return true;
				}
			});
		}
		
		return contentView;
	}

	public void endChat()
	{
		// Cleared first so that the closeChat below dismisses with no delay.
		isInitialized = false;
		try {
			for (int id : chat.getMembers())
			{
				// Member ids of -1 are skipped. If the core is missing, ejection stops but the
				// screen still closes.
				if (id != -1)
					chat.ejectSession(id);
			}
		} catch (CoreMissingException e) {
			Log.e("ChatFragment", "Exception calling disconnect on ChatContainer", e);
		}
		closeChat();
	}

	protected void sendMessage(EditText chatBoxRef)
	{
		try {
			if (!chatBoxRef.getText().toString().equals(""))
			{
				chat.sendMessage(chatBoxRef.getText().toString());
			// The box is cleared only after chat.sendMessage returns, so a failed send keeps the
			// typed text.
			chatBoxRef.setText("");
			}
		} catch (CoreMissingException e) {
			Log.e("ChatFragment", "Exception sending message", e);
		}
	}

	@Override
	protected void populateActionBar(ActionBar actionbar)
	{
		super.populateActionBar(actionbar);

		actionbar.addRightItem(new ActionBarIconItem(R.drawable.ic_menu_close_clear_cancel, R.string.end, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				endChat();
			}
		}));

		actionbar.useEmbeddedTitle();
	}

	@Override
	protected boolean handleBroadcast(Intent intent, String action, String finalData, boolean abort)
	{
		Bundle extras = intent.getExtras();
		if(extras!=null&&ArgumentBundles.hasChatToken(extras))
		{
			int token = ArgumentBundles.getChatToken(intent.getExtras());

			// A broadcast carrying a different chat token moves the listeners to that chat, and
			// the adapter is rebuilt either way. A token that no longer resolves closes the
			// screen, and a view built without a chat has no list to bind.
			if(chat==null || token != chat.getToken())
			{
				detachListeners();
				chat = ChatContainer.getChatFromToken(token);
				attachListeners();
			}
				
			if(chat == null)
				closeChat();
			else if(messageList != null)
				bindAdapter();
		}

		// The parent handler always runs with the original arguments, whatever was done with the
		// token.
		return super.handleBroadcast(intent, action, finalData, abort);
	}

	public void attachListeners()
	{
		if(chat!=null)
		{
			chat.addListener(chatListener);
	
			try {
				for (int id : chat.getMembers())
				{
					// A new ClientSession is created for each member id to register the disconnect
					// listener on it.
					if (id != -1)
						new ClientSession(NativeService.getCore(),id).addListener(sessionListener);
				}
			} catch (CoreMissingException e) {
				Log.e(e);
			}
		}
	}
	
	public void detachListeners()
	{
		if(this.chat!=null)
			chat.removeListener(chatListener);
	}

	@Override
	protected void dismissActionBar()
	{
		if(closing)
			return;
		closing = true;

		// Example: endChat clears isInitialized, so the dismissal runs at once, while a disconnect
		// with the view built waits 1000 ms first.
		int delay = isInitialized ? 1000 : 0;

		chatHandler.postDelayed(new Runnable(){

			@Override
			public void run(){
				// Skips the dismissal if the fragment was removed during the delay.
				if(isAdded())
					ChatFragment.super.dismissActionBar();
			}

		}, delay);

	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The chat is re-read from the arguments on every start, so after a stop and start a chat
		// switched to by broadcast is replaced by the argument's chat.
		chat = ChatContainer.getChatFromToken(ArgumentBundles.getChatToken(getArguments()));
		
		if (chat != null)
		{	
			attachListeners();
		}
		else
			closeChat();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		detachListeners();
	}

	protected int getLayoutId()
	{
		return R.layout.fragment_chat;
	}

	protected void closeChat()
	{
		dismissActionBar();
	}
}
