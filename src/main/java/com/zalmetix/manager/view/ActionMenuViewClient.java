package com.zalmetix.manager.view;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.Client;
import com.zalmetix.decatur.object.ClientSession;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.common.activity.BaseActionActivity;
import com.zalmetix.manager.control.adapter.SelectionAdapter;
import com.zalmetix.manager.control.dialog.confirm.DeleteConfirmDialog;
import com.zalmetix.manager.control.fragments.AllComputersFragment;
import com.zalmetix.manager.control.fragments.ChatFragment;
import com.zalmetix.manager.control.fragments.InventoryFragment;
import com.zalmetix.manager.control.fragments.SendMessageFragment;
import com.zalmetix.manager.control.remoteui.ArgumentBundles;
import com.zalmetix.manager.control.remoteui.ViewerLauncher;
import com.zalmetix.manager.control.service.NativeService;
import com.zalmetix.manager.oem.avitice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Buttons for the selected clients. View, chat, message and inventory act on a single selection
 * and connect first; delete asks DeleteConfirmDialog (requests 6/7), whose answer reaches the list
 * fragment, which then calls deleteSelectedClients. Only the full computer list offers delete.
 */
public class ActionMenuViewClient extends LinearLayout {
    private SelectionAdapter adapter;
    private ActionBarIconItem deleteItem;
    private final List<ActionBarIconItem> singleItems = new ArrayList<ActionBarIconItem>();
    /**
     * act always runs on the main looper, whatever thread delivers onConnected, because it shows
     * views and fragments.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateItems();
        }
    };

    /**
     * Connects the selected client if needed, then acts on the UI thread.
     */
    private abstract class ClientAction implements OnClickListener {
        abstract void act(Client client) throws CoreMissingException;

        @Override
        public void onClick(View v) {
            try {
                // Only the first key is used; the single-selection buttons are visible only when
                // exactly one key is selected.
                final Client client = new Client(NativeService.getCore(), adapter.getSelectedKeys()[0]);
                new ClientSession.ConnectAndThenUtils() {
                    @Override
                    public void onConnected(Session session, int sessionToken) {
                        // The base handling runs before act is posted.
                        super.onConnected(session, sessionToken);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    act(client);
                                } catch (CoreMissingException e) {
                                    Log.e(e);
                                }
                            }
                        });
                    }
                }.connect(client);
            } catch (CoreMissingException e) {
                // Without a core the click only logs; nothing is connected or shown.
                Log.e(e);
            }
        }
    }

    public ActionMenuViewClient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The adapter must not be null, since the observer is registered on it at once.
     */
    public void setAdapter(SelectionAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // The buttons are built only on the first call; later calls just swap the adapter and
        // refresh visibility.
        if (deleteItem == null) {
            // Buttons appear in the order they are added. The host must be a FragmentActivity and
            // a BaseActionActivity for the casts below.
            singleItems.add(addItem(R.drawable.ic_menu_connect, R.string.connect, new ClientAction() {
                @Override
                void act(Client client) throws CoreMissingException {
                    ViewerLauncher.launchViewer((FragmentActivity) getContext(), client);
                }
            }));
            singleItems.add(addItem(R.drawable.ic_notification_chat, R.string.chat, new ClientAction() {
                @Override
                void act(Client client) throws CoreMissingException {
                    // A chat already open for this session is reused; otherwise a new one is
                    // created, titled with the chat string.
                    Chat chat = ChatContainer.getChatForSession(client.getSessionToken());
                    if (chat == null) {
                        chat = ChatContainer.createChat(NativeService.getCore(), getResources().getString(R.string.chat), client.getSessionToken());
                    }
                    showFragment(ChatFragment.class, ArgumentBundles.chatArguments(chat.getToken()));
                }
            }));
            singleItems.add(addItem(R.drawable.ic_menu_send, R.string.message, new ClientAction() {
                @Override
                void act(Client client) {
                    showFragment(SendMessageFragment.class, ArgumentBundles.clientArguments(client));
                }
            }));
            singleItems.add(addItem(R.drawable.ic_menu_action, R.string.inventory, new ClientAction() {
                @Override
                void act(Client client) {
                    showFragment(InventoryFragment.class, ArgumentBundles.clientArguments(client));
                }
            }));
            deleteItem = addItem(R.drawable.ic_menu_delete, R.string.remove, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete();
                }
            });
        }
        // The visibility of the new buttons is set right away, without waiting for the first
        // change.
        updateItems();
    }

    private ActionBarIconItem addItem(int iconRes, int labelRes, OnClickListener listener) {
        ActionBarIconItem item = new ActionBarIconItem(iconRes, labelRes, listener);
        addView(item.createView((Activity) getContext(), this));
        return item;
    }

    private void showFragment(Class<?> fragment, Bundle args) {
        ((BaseActionActivity) getContext()).showFragment(fragment.getCanonicalName(), args);
    }

    private void updateItems() {
        // Needs both the adapter and the buttons, which setAdapter creates before the first call.
        int count = adapter.getSelectedKeyList().size();
        for (ActionBarIconItem item : singleItems) {
            item.getView().setVisibility(count == 1 ? VISIBLE : GONE);
        }
        // Checked on every change, so delete follows whichever fragment is currently shown.
        boolean deletable = getContext() instanceof BaseActionActivity
                && ((BaseActionActivity) getContext()).getContentFragment() instanceof AllComputersFragment;
        deleteItem.getView().setVisibility(count > 0 && deletable ? VISIBLE : GONE);
    }

    private void confirmDelete() {
        // Request 6 carries the single client's name, request 7 the count; the same code is the
        // dialog's argument and the target's request code.
        int[] keys = adapter.getSelectedKeys();
        Bundle args = new Bundle();
        try {
            if (keys.length == 1) {
                args.putInt("REQUEST_CODE", 6);
                args.putString("CLIENT_NAME", new Client(NativeService.getCore(), keys[0]).getName());
            } else {
                args.putInt("REQUEST_CODE", 7);
                args.putInt("CLIENT_COUNT", keys.length);
            }
        } catch (CoreMissingException e) {
            Log.e(e);
            // If the core is missing, no dialog is shown.
            return;
        }
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        dialog.setArguments(args);
        // The content fragment receives the answer in onActivityResult.
        dialog.setTargetFragment(((BaseActionActivity) getContext()).getContentFragment(), args.getInt("REQUEST_CODE"));
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "DeleteConfirmDialog");
    }

    public void deleteSelectedClients() {
        try {
            // If the core goes missing partway, clients already removed stay removed.
            for (int key : adapter.getSelectedKeys()) {
                new Client(NativeService.getCore(), key).remove();
            }
        } catch (CoreMissingException e) {
            Log.e(e);
        }
        // The selection is cleared even after a failure; the notify runs the observer, which hides
        // the buttons.
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }
}
