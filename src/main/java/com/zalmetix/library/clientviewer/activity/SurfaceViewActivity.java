package com.zalmetix.library.clientviewer.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.clientviewer.R;
import com.zalmetix.library.clientviewer.activity.input.TextInputWatcher;
import com.zalmetix.library.clientviewer.fragment.ActionBarPanelFragment;
import com.zalmetix.library.clientviewer.view.CapturingEditText;
import com.zalmetix.library.clientviewer.view.CursorView;
import com.zalmetix.library.common.ui.ResizableOverlay;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.keyboard.fragment.KeyboardFragment;
import com.zalmetix.library.ontouchfeedback.view.OnLongPressIndicator;

/**
 * The viewer: the remote screen with the action-bar panel, the key strip and a hidden text box
 * that takes the soft keyboard's input. The launcher sets BasicSurfaceViewActivity.callbacks to a
 * SurfaceViewListener first.
 */
public class SurfaceViewActivity extends KeyboardAwareActivity {

    /**
     * getSurfaceListener casts callbacks to this, so any other callbacks object fails with a
     * ClassCastException.
     */
    public interface SurfaceViewListener extends BasicSurfaceViewActivity.ViewSessionCallbacks {
        void onSurfaceSize(int width, int height);

        void onViewAttached(View toolbar);

        /** Opens the chat overlay. */
        void showChatOverlay(SurfaceViewActivity host, int sessionid, View.OnTouchListener touchListener, int x, int y);

        /** Opens the feedback overlay. */
        void showFeedbackOverlay(SurfaceViewActivity host, View.OnTouchListener touchListener, int x, int y);

        /** Opens the send-message overlay. */
        void showMessageOverlay(SurfaceViewActivity host, int sessionid, View.OnTouchListener touchListener, int x, int y);

        KeyboardAwareActivity.KeyboardListener getKeyboardListener();

        /** The overlay now shown, or null. */
        ResizableOverlay getOverlay();

        void resetLayout();
    }

    /**
     * Height the overlays may use: the surface height, 0 (the screen height) until it is known.
     */
    public int surfaceHeight;
    private boolean isMac;
    private int startAction;
    private CapturingEditText textInput;
    private View keyboardView;
    private ActionBarPanelFragment actionBarPanel;

    public SurfaceViewActivity() {
        // The layout that holds every view looked up in setupView.
        layoutId = R.layout.page_view_surface;
    }

    public SurfaceViewListener getSurfaceListener() {
        return (SurfaceViewListener) callbacks;
    }

    /**
     * The start action the launcher passed: 0 from the app, 1 from a link, 2 from a widget.
     */
    public int getStartAction() {
        return startAction;
    }

    /**
     * Tags 110 to 112 of the session, each defaulting to true.
     */
    public boolean isWatchAvailable() throws CoreMissingException {
        return session.getCoreMod().getTaggedBool(session.getToken(), 110, true);
    }

    public boolean isShareAvailable() throws CoreMissingException {
        return session.getCoreMod().getTaggedBool(session.getToken(), 111, true);
    }

    public boolean isControlAvailable() throws CoreMissingException {
        return session.getCoreMod().getTaggedBool(session.getToken(), 112, true);
    }

    /**
     * Throws while there is no keyboard device, before the view has started.
     */
    public void openSoftKeyboard() throws CoreMissingException {
        if (keyboardDevice == null) {
            throw new CoreMissingException();
        }
        // Focus comes first so the input method attaches to the hidden text box.
        textInput.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(textInput, InputMethodManager.SHOW_FORCED);
    }

    public void closeSoftKeyboard() {
        ViewUtils.hideKeyboardFrom(this, textInput);
    }

    /**
     * Shows or hides the strip of special keys.
     */
    public void showKeyboardView() {
        keyboardView.setVisibility(keyboardView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        super.setupView(savedInstanceState);
        // The base setup may already have finished the activity, and then nothing below is set up.
        if (isFinishing()) {
            return;
        }
        // Missing keys read as false and 0.
        Bundle extras = getIntent().getExtras();
        isMac = extras.getBoolean("isMac");
        startAction = extras.getInt("startAction");
        // The surface shrinks above the soft keyboard rather than sliding under it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        cursorView = (CursorView) findViewById(R.id.cursorView);
        longPressIndicator = (OnLongPressIndicator) findViewById(R.id.longPressIndicator);
        textInput = (CapturingEditText) findViewById(R.id.textInput);
        keyboardView = findViewById(R.id.keyboardContainer);
        keyboardFragment = new KeyboardFragment();
        actionBarPanel = new ActionBarPanelFragment();
        // The fragments are added before the devices exist. onInputAttached later gives them the
        // device and the view.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.keyboardContainer, keyboardFragment)
                .replace(R.id.panelContainer, actionBarPanel)
                .commit();
        // Needs callbacks set by the launcher. A repeat registration is ignored.
        addKeyboardListener(getSurfaceListener().getKeyboardListener());
    }

    @Override
    protected void onInputAttached() {
        // isMac comes from the extras read in setupView.
        keyboardFragment.setWindowsKeyShown(!isMac);
        // Key events go to the device directly and typed text goes through the watcher. Both use
        // the keyboard device, not the mouse device.
        textInput.setKeyboardHCIDevice(keyboardDevice);
        textInput.addTextChangedListener(new TextInputWatcher(keyboardDevice));
        try {
            // A missing core view only skips the panel's setup; input still works.
            actionBarPanel.onSurfaceInit(getCoreView());
        } catch (CoreViewMissingException e) {
            Log.e(e);
        }
    }

    /**
     * Called on the GL thread.
     */
    @Override
    public void onViewSizeChanged(final int width, final int height) {
        // Stored before posting, so it is current when the listener runs.
        surfaceHeight = height;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSurfaceListener().onSurfaceSize(width, height);
            }
        });
    }
}
