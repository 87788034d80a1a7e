package com.zalmetix.library.clientviewer.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the window's visible frame and tells listeners when the soft keyboard opens or closes.
 */
public class KeyboardAwareActivity extends AbstractSurfaceViewActivity {

    public interface KeyboardListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }

    /**
     * Copy-on-write, so a listener may remove itself during the loop in onKeyboardHeight.
     */
    private List<KeyboardListener> keyboardListeners = new CopyOnWriteArrayList<KeyboardListener>();
    /**
     * 0 while the keyboard is closed; otherwise the height from when it opened.
     */
    private int keyboardHeight = 0;

    public void addKeyboardListener(KeyboardListener listener) {
        // A listener is added at most once.
        if (!keyboardListeners.contains(listener)) {
            keyboardListeners.add(listener);
        }
    }

    public void removeKeyboardListener(KeyboardListener listener) {
        keyboardListeners.remove(listener);
    }

    public boolean isSoftKeyboardOpen() {
        return keyboardHeight > 0;
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        super.setupView(savedInstanceState);
        final View root = findViewById(android.R.id.content);
        // Runs on every layout pass; onKeyboardHeight filters out the repeats.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int windowHeight = root.getRootView().getHeight();
                // Example: a 2000 px window whose visible frame ends at 1200 gives 800. That is
                // over 2000/4 = 500, so the keyboard is open. A 120 px gap gives 0.
                int height = windowHeight - visible.bottom;
                // A small gap is the navigation bar, not a keyboard.
                onKeyboardHeight(height > windowHeight / 4 ? height : 0);
            }
        });
    }

    /**
     * Only a change between open and closed is reported; hidden passes the height that went away.
     */
    private void onKeyboardHeight(int height) {
        // A height change while the keyboard stays open is not reported, and keyboardHeight keeps
        // the first open height.
        if ((height > 0) == (keyboardHeight > 0)) {
            return;
        }
        int lastHeight = keyboardHeight;
        keyboardHeight = height;
        for (KeyboardListener listener : keyboardListeners) {
            if (height > 0) {
                listener.onKeyboardShown(height);
            } else {
                listener.onKeyboardHidden(lastHeight);
            }
        }
    }
}
