/*
 * Wraps a list that lives in CoreMod and is identified by mToken. The constructors that take a
 * list type create the list and register mDefaultNotifiable, which turns core notification codes
 * into calls on every registered ListListenable. Size and entries are read back by index through
 * getListSize and getListedNode. destroy closes the list and returns the object to the -1 no-list
 * state, in which the readers return 0 or -1.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.util.ArrayList;
import java.util.List;

public class CoreList extends CoreInterfaceObject {

    /**
     * No-op callbacks, so a listener overrides only the events it needs.
     */
    public static class ListListenable {
        public void listItemAdded(int token, int extra) {
        }

        public void listItemCleared(int token, int extra) {
        }

        public void listItemRemoved(int token, int extra) {
        }

        public void listItemUpdated(int token, int extra) {
        }

        public void listUpdated(int token, int extra) {
        }
    }

    private static final String TAG = "CoreList";

    protected List<ListListenable> mListeners = new ArrayList<ListListenable>();
    /**
     * Receives the core's list notifications. An exception thrown by a listener is logged here,
     * and the listeners after it in that dispatch are not called.
     */
    public Notifiable mDefaultNotifiable = new Notifiable() {
        @Override
        public void onNotification(int code, int groupCode, int token, int extra) {
            try {
                logNotification(code, groupCode, token, extra);
                // 9: item added, 10: item removed, 8: list updated, 7: list cleared, 11: item updated
                if (code == 9) {
                    listItemAdded(token, extra);
                } else if (code == 10) {
                    listItemRemoved(token, extra);
                } else if (code == 8) {
                    listUpdated(token, extra);
                } else if (code == 7) {
                    listItemCleared(token, extra);
                } else if (code == 11) {
                    listItemUpdated(token, extra);
                } else {
                    Log.logNotification("Unknown Notification", code, groupCode, token, extra);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    };

    /**
     * Creates no core list, so mToken stays -1: getCount returns 0 and getIndexOfToken returns -1.
     */
    public CoreList(CoreInterfaceable coreInterface) {
        super(coreInterface);
    }

    public CoreList(CoreInterfaceable coreInterface, int listType) throws CoreMissingException {
        this(coreInterface, listType, "");
    }

    public CoreList(CoreInterfaceable coreInterface, int listType, String options) throws CoreMissingException {
        super(coreInterface);

        // getUserId runs before createList, and both throw CoreMissingException when there is no
        // core interface. In that case the exception leaves the constructor and no list is
        // created.
        mToken = getCoreMod().createList(getUserId(), listType, options, mDefaultNotifiable);
    }

    /**
     * Logs only the five known codes, and only when logging is enabled. Unknown codes are logged
     * by the caller instead.
     */
    private static void logNotification(int code, int groupCode, int token, int extra) {
        if (Log.isLoggingEnabled()) {
            if (code == 9) {
                Log.d(TAG, "CN_LISTITEMADDED, context(" + token + "), extra(" + extra + ")");
            }

            if (code == 10) {
                Log.d(TAG, "CN_LISTITEMREMOVED, context(" + token + "), extra(" + extra + ")");
            }
            if (code == 11) {
                Log.d(TAG, "CN_LISTITEMUPDATED, context(" + token + "), extra(" + extra + ")");
            }
            if (code == 8) {
                Log.d(TAG, "CN_LISTUPDATED, context(" + token + "), extra(" + extra + ")");
            }
            if (code == 7) {
                Log.d(TAG, "CN_LISTCLEARED, context(" + token + "), extra(" + extra + ")");
            }
        }
    }

    public void addListener(ListListenable listener) {
        // Uses the list's equals, so adding the same listener twice registers it once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void clearAllListeners() {
        mListeners.clear();
    }

    @Override
    public void destroy() {
        if (mToken != -1) {
            try {
                // mToken is cleared before closeList, so a second destroy does nothing even if the
                // close call fails.
                int token = mToken;
                mToken = -1;
                getCoreMod().closeList(token);
            } catch (CoreMissingException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Returns 0 when there is no list or when the core call fails, so callers that loop up to this
     * count simply do nothing.
     */
    public int getCount() {
        try {
            if (mToken != -1) {
                return getCoreMod().getListSize(mToken, 0);
            }
        } catch (Exception e) {
            Log.e(e);
        }

        return 0;
    }

    /**
     * Linear scan comparing each entry with token. For example, with entries [4, 7, 9] a token of
     * 7 returns 1. A result of -1 means not found, no list, or token -1.
     */
    public int getIndexOfToken(int token) {
        if (mToken == -1) {
            return -1;
        }

        if (token == -1) {
            return -1;
        }

        try {
            // getCount is re-queried on every pass, so the loop follows the core's current size.
            for (int i = 0; i < getCount(); i++) {
                if (getCoreMod().getListedNode(mToken, i) == token) {
                    return i;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving index: " + token + ", " + Log.getStackTrace(e));
        }

        return -1;
    }

    public int[] getTokenArray() {
        // The size is taken once. An entry that fails to read is stored as -1.
        int[] tokens = new int[getCount()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = getTokenAtIndex(i);
        }

        return tokens;
    }

    /**
     * On failure this returns -1, the same value used for "no token".
     */
    public int getTokenAtIndex(int index) {
        try {
            return getCoreMod().getListedNode(mToken, index);
        } catch (Exception e) {
            Log.e(TAG, "Exception while trying to get node at index: " + index + ": " + Log.getStackTrace(e));
        }

        return -1;
    }

    public List<Integer> getTokenList() {
        List<Integer> list = new ArrayList<Integer>();
        // Unlike getTokenArray, this re-reads the size on every pass.
        for (int i = 0; i < getCount(); i++) {
            list.add(getTokenAtIndex(i));
        }

        return list;
    }

    public void listItemAdded(int token, int extra) {
        // The listeners are called in the order they were added. Adding or removing a listener
        // from inside a callback changes the ArrayList while it is being iterated, which makes the
        // iterator throw ConcurrentModificationException.
        for (ListListenable listener : mListeners) {
            listener.listItemAdded(token, extra);
        }
    }

    public void listItemCleared(int token, int extra) {
        for (ListListenable listener : mListeners) {
            listener.listItemCleared(token, extra);
        }
    }

    public void listItemRemoved(int token, int extra) {
        for (ListListenable listener : mListeners) {
            listener.listItemRemoved(token, extra);
        }
    }

    public void listItemUpdated(int token, int extra) {
        for (ListListenable listener : mListeners) {
            listener.listItemUpdated(token, extra);
        }
    }

    public void listUpdated(int token, int extra) {
        for (ListListenable listener : mListeners) {
            listener.listUpdated(token, extra);
        }
    }

    public void removeListener(ListListenable listener) {
        mListeners.remove(listener);
    }
}
