/*
 * Builds the toolbar for a remote viewing screen. A sliding top panel holds the main toolbar, and
 * a second sliding drawer shows one dropdown menu at a time. Unless the toolbar is restricted, a
 * small draggable mini bar is added as well. onCreateView builds the buttons and menus, and each
 * menu button keeps its dropdown view in its tag for togglePanel and hidePanels to use.
 * onSurfaceInit later fills the monitor menu and highlights the values the CoreView reports. Menu
 * clicks call CoreView setters and then move the highlight. Work from the auto hide thread and
 * from outside callers is posted through uiHandler.
 */
package com.zalmetix.library.clientviewer.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIconItem;
import com.zalmetix.library.clientviewer.activity.KeyboardAwareActivity;
import com.zalmetix.library.clientviewer.activity.SurfaceViewActivity;
import com.zalmetix.library.common.adapter.DropdownAdapter;
import com.zalmetix.library.common.ui.ViewUtils;
import com.zalmetix.library.common.viewmode.LoggingFragment;
import com.zalmetix.library.resources.R;
import com.zalmetix.library.view.SlidingDrawer;

import java.util.ArrayList;
import java.util.List;

public class ActionBarPanelFragment extends LoggingFragment {
    /**
     * Toolbar item that opens or closes the soft keyboard. It is used on both the main toolbar and
     * the mini bar. Its click never changes its own checked state; modeListener sets that when the
     * keyboard is actually shown or hidden.
     */
    private final class KeyboardButton extends ActionBarIconItem {
        KeyboardButton () {
            super(R.drawable.ic_menu_keyboard, new View.OnClickListener () {

                @Override
                public void onClick(View view) {
                    // Each press restarts the ten second auto hide timer, so the panel stays open
                    // while it is in use.
                    scheduleAutoHide();

                    // When the keyboard is open and an overlay is showing, the keyboard is first
                    // hidden from the overlay's focused edit text. If that throws, it falls back
                    // to hiding it from the activity and logs the error.
                    if (surfaceActivity.isSoftKeyboardOpen()) {
                        if (surfaceActivity.getSurfaceListener().getOverlay() != null) {
                            try {
                                ViewUtils.hideKeyboardFrom(surfaceActivity, surfaceActivity.getSurfaceListener().getOverlay().getFocusedEditText());
                            } catch(Exception e) {
                                ViewUtils.hideKeyboard(surfaceActivity);
                                Log.e(e);
                            }
                        }

                        // Runs whether or not an overlay exists, so the activity's own keyboard
                        // state is closed in every case.
                        surfaceActivity.closeSoftKeyboard();
                    } else {
                        try {
                            // If no core is available the failure is only logged, and the keyboard
                            // buttons keep their current state.
                            surfaceActivity.openSoftKeyboard();
                        } catch (CoreMissingException e) {
                            Log.e (e);
                        }
                    }
                }

            });
        }
    }

    /**
     * Toolbar item that toggles the remote cursor. It is used on both the main toolbar and the
     * mini bar, and both instances share the same click logic.
     */
    private final class CursorButton extends ActionBarIconItem {
        CursorButton () {
            super(R.drawable.ic_menu_cursor, new View.OnClickListener () {

                @Override
                public void onClick(View view) {
                    // The new state is always the inverse of the main toolbar button, even when
                    // the mini button was pressed. Both buttons are then set to that state so they
                    // stay in step.
                    boolean state = !cursorButton.getCheckable().isChecked();

                    miniCursorButton.getCheckable().setChecked(state);
                    cursorButton.getCheckable().setChecked(state);

                    surfaceActivity.setCursorVisible(state);
                }

            });
        }
    }

    /**
     * Keeps both keyboard buttons checked exactly while the keyboard is visible; the height is not
     * used. It is registered in onResume and removed in onPause.
     */
    private KeyboardAwareActivity.KeyboardListener modeListener = new KeyboardAwareActivity.KeyboardListener() {

        @Override
        public void onKeyboardShown(int height) {
            keyboardButton.getCheckable().setChecked(true);
            miniKeyboardButton.getCheckable().setChecked(true);
        }

        @Override
        public void onKeyboardHidden(int height) {
            keyboardButton.getCheckable().setChecked(false);
            miniKeyboardButton.getCheckable().setChecked(false);
        }

    };

    private ActionBar mainToolbar;
    private SlidingDrawer topPanel;
    private SlidingDrawer miniTopPanel;
    private ActionBarIconItem miniKeyboardButton;
    private SlidingDrawer dropdownPanel;
    private FrameLayout dropdownContents;
    private ActionBarIconItem actionButton;
    private ActionBarIconItem colourButton;
    private ActionBarIconItem controlModeButton;
    /**
     * The width of this spacer sets how far from the left edge the mini bar handle sits.
     */
    private View spacerView;
    /**
     * In unrestricted mode this is the mini bar handle; in restricted mode it is the top panel's
     * own handle. The drawer listeners swap its arrow icon in both cases.
     */
    private ImageView handleImage;
    private ActionBarIconItem miniCursorButton;

    /**
     * Set on ACTION_DOWN over the mini bar's move button and cleared on ACTION_UP in the root
     * touch listener. While it is true, touches on the root view move the handle.
     */
    private boolean dragging = false;
    /**
     * Spacer offset as a fraction of the fragment width. The value -1 means no drag has happened
     * yet, and onLayoutFinished then centres the handle.
     */
    private float spacerRatio = -1f;
    /**
     * Two button widths plus one spacer width, set in initMiniPanel; it is used to centre and
     * clamp the handle.
     */
    private int handleWidth;
    private SurfaceViewActivity surfaceActivity;
    private ActionBarIconItem keyboardButton;
    private ActionBarIconItem cursorButton;
    private ActionBarIconItem monitorButton;
    private ActionBarIconItem exitButton;
    private ActionBarIconItem helpButton;
    private DropdownAdapter controlModeAdapter;
    /**
     * Holds the CoreView mode for each control mode menu position, in watch, share, control order,
     * leaving out any mode that is not available.
     */
    private List<Integer> controlModes;
    private DropdownAdapter colourAdapter;
    private DropdownAdapter monitorAdapter;
    /**
     * Created in onCreateView, so anything that posts to it must run after that. Background work,
     * such as the auto hide thread, uses it to reach the thread that created it.
     */
    private Handler uiHandler;
    /**
     * A touch on the empty part of the toolbar or dropdown area closes the panels. It returns
     * false, so the touch itself is not consumed.
     */
    private View.OnTouchListener panelTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            hidePanels(true);
            return false;
        }
    };
    /**
     * Starts at 1, so the monitor button stays hidden and highlightMonitor does nothing until
     * onSurfaceInit reads the real count.
     */
    private int monitorCount = 1;
    private List<View> panelViews = new ArrayList<View>();
    /**
     * Buttons whose tag holds a dropdown view. togglePanel treats them as a group in which at most
     * one is checked.
     */
    private List<ActionBarIconItem> panelButtons = new ArrayList<ActionBarIconItem>();
    /**
     * Static, so one timer slot is shared by every instance of this fragment; starting a new timer
     * interrupts whichever one came before.
     */
    private static Thread hideThread;
    private View.OnClickListener ctrlAltDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hidePanels(true);
            sendCtrlAltDelete();
        }
    };
    /**
     * Passed to the message, chat and feedback overlays. It forwards their touches to the activity
     * and consumes them.
     */
    private View.OnTouchListener dispatchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            surfaceActivity.dispatchTouchEvent(event);
            return true;
        }
    };
    /**
     * Each overlay listener closes the dropdown and collapses the panel before showing its
     * overlay.
     */
    private View.OnClickListener messageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hidePanels(true);
            showMessagePanel();

        }
    };
    private View.OnClickListener chatListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hidePanels(true);
            showChatPanel();

        }
    };
    private View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hidePanels(true);
            showFeedbackPanel();
        }
    };
    /**
     * When true, the toolbar holds only the exit and monitor buttons, there is no mini bar, and
     * the control mode and action menus are not built.
     */
    private boolean restricted = false;

    /**
     * Builds a dropdown from the adapter and listeners and adds it to the shared dropdownContents
     * frame. Callers store the returned view in the matching button's tag, which togglePanel then
     * shows or hides.
     */
    protected LinearLayout createMenuPanel(LayoutInflater inflater, int width, String title, DropdownAdapter adapter, View.OnClickListener[] listeners) {
        LinearLayout view = ViewUtils.createActionBarDropdown (getActivity(), inflater, width, title, adapter, listeners);
        dropdownContents.addView(view);
        return view;
    }

    // Collapses the top panel and closes open menus after ten seconds unless restarted or cancelled
    public void scheduleAutoHide () {
        // Interrupting the previous timer means only the most recent schedule can ever fire.
        if (hideThread != null) {
            hideThread.interrupt();
        }

        // Before onCreateView has found the top panel, no timer is started.
        if (topPanel == null) {
            return;
        }

        hideThread = new Thread() {
            // An interrupt that arrives after sleep has returned raises no exception, so this flag
            // catches that case before any panel is touched.
            private volatile boolean interrupted = false;

            @Override
            public void interrupt() {
                super.interrupt();
                interrupted = true;
            }

            @Override
            public void run() {
                try {
                    sleep (10000);

                    if (interrupted) {
                        return;
                    }

                    // The visibility and open state are read on this background thread, and only
                    // the collapse itself is posted to the UI thread.
                    if (topPanel.getVisibility() == View.VISIBLE) {
                        if (topPanel.isOpened()) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    collapseTopPanel();
                                }

                            });
                        }
                    }

                    // Posted even when the top panel is already closed. In that case hidePanels
                    // still closes the dropdown but leaves the buttons alone.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            hidePanels(true);
                        }

                    });
                } catch (InterruptedException e) {
                    // An interrupt during the sleep lands here; it is logged and the panels are
                    // left as they are.
                    Log.e (e);
                }
            }
        };

        hideThread.start();
    }

    /**
     * Takes a zero based monitor index. It posts the highlight, so it can be called from any
     * thread, and it does nothing while there is only one monitor.
     */
    public void highlightMonitor (final int monitor) {
        if (monitorCount > 1) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    monitorAdapter.setSelectedIndex(monitor);
                    monitorAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void addActionMenu(LayoutInflater inflater) {
        String[] entries;
        View.OnClickListener[] listeners;

        // Start action 1 (a link) offers Ctrl+Alt+Delete and feedback; every other one offers
        // Ctrl+Alt+Delete, message and chat. Each entries array must keep the same order and
        // length as its listeners array, because the adapter matches them by position.
        if (surfaceActivity.getStartAction() == 1) {
            entries = new String[] {
                    getResources().getString(R.string.sendCtrlAltDelete),
                    getResources().getString(R.string.sendFeedback),

            };

            listeners = new View.OnClickListener[] {
                    ctrlAltDeleteListener,
                    feedbackListener,
            };
        } else {
            entries = new String[] {
                    getResources().getString(R.string.sendCtrlAltDelete),
                    getResources().getString(R.string.message),
                    getResources().getString(R.string.chat)
            };

            listeners = new View.OnClickListener[] {
                    ctrlAltDeleteListener,
                    messageListener,
                    chatListener
            };
        }

        // This menu's adapter is built with false, while the colour, control mode and monitor
        // adapters use true. Only those three are later given a selected index.
        DropdownAdapter adapter = new DropdownAdapter(entries, false);

        LinearLayout view = createMenuPanel(inflater, 3, getResources().getString(R.string.actions), adapter, listeners);
        // The tag links the button to its dropdown, so togglePanel can show this menu.
        actionButton.setTag(view);
    }

    /**
     * The four entries are in the same order as the listeners below and as the indices 0 to 3 used
     * by updateColourSelection.
     */
    private void addColourMenu(LayoutInflater inflater) {
        colourAdapter = new DropdownAdapter (new String[] {
            getResources().getString (R.string.twoColours),
            getResources().getString (R.string.sixteenColours),
            getResources().getString (R.string.twoHundredAndFiftySixColours),
            getResources().getString (R.string.unlimited),
        }, true);

        // A restricted toolbar builds the colour dropdown with width 0 instead of width 4.
        LinearLayout view = createMenuPanel(inflater, restricted ? 0 : 4, getResources().getString(R.string.colours), colourAdapter, new View.OnClickListener[] {
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanels(true);
                    setColourDepth (CoreView.COLOR_DEPTH_2);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanels(true);
                    setColourDepth (CoreView.COLOR_DEPTH_16);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanels(true);
                    setColourDepth (CoreView.COLOR_DEPTH_256);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanels(true);
                    setColourDepth (CoreView.COLOR_DEPTH_HIGH);
                }
            }
        });

        colourButton.setTag(view);
    }

    /**
     * The highlight moves only after the CoreView accepts the depth. Any exception, such as a
     * missing core view, is logged and leaves the highlight unchanged.
     */
    private void setColourDepth(int depth) {
        try {
            surfaceActivity.getCoreView().setColorDepth(depth);
            updateColourSelection (depth);
        } catch (Exception e1) {
            Log.e (e1);
        }
    }

    /**
     * Same pattern as setColourDepth: the highlight moves only if the CoreView call succeeds.
     */
    private void setControlMode(int mode) {
        try {
            surfaceActivity.getCoreView().setControlMode(mode);
            updateControlModeSelection (mode);
        } catch (Exception e1) {
            Log.e (e1);
        }
    }

    /**
     * Moves the highlight only after the CoreView has switched monitors.
     */
    private void setMonitor(int monitorIndex) {
        try {
            surfaceActivity.getCoreView().setSelectedMonitor(monitorIndex);
            highlightMonitor (monitorIndex);
        } catch (Exception e1) {
            Log.e (e1);
        }
    }

    /**
     * Each overlay is placed using the action bar height and the activity's surface height. The
     * message and chat overlays also receive the session token; the feedback overlay does not.
     */
    private void showMessagePanel() {
        surfaceActivity.getSurfaceListener().showMessageOverlay(surfaceActivity, surfaceActivity.getToken(), dispatchTouchListener, getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height), surfaceActivity.surfaceHeight);
    }

    private void showChatPanel() {
        surfaceActivity.getSurfaceListener().showChatOverlay(surfaceActivity, surfaceActivity.getToken(), dispatchTouchListener, getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height), surfaceActivity.surfaceHeight);
    }

    private void showFeedbackPanel () {
        surfaceActivity.getSurfaceListener().showFeedbackOverlay (surfaceActivity, dispatchTouchListener, getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height), surfaceActivity.surfaceHeight);
    }

    /**
     * The full panel and the mini bar are shown alternately: opening one closes the other.
     * miniTopPanel is null in restricted mode.
     */
    private void expandTopPanel () {
        topPanel.animateOpen();
        if (miniTopPanel != null) {
            miniTopPanel.animateClose();
        }
    }

    private void collapseTopPanel () {
        topPanel.animateClose();
        if (miniTopPanel != null) {
            miniTopPanel.animateOpen();
        }
    }

    /**
     * On success the method returns at once. Either missing core exception is logged, and the
     * activity is then finished.
     */
    private void sendCtrlAltDelete() {
        try {
            surfaceActivity.getCoreView().sendCtrlAltDelete (surfaceActivity.getToken());
            return;
        } catch (CoreMissingException e) {
            Log.e ("ActionBarPanelFragm", "Exception on single tap - finishing", e);
        } catch (CoreViewMissingException e) {
            Log.e (e);
        }
        this.getActivity().finish();
    }

    /**
     * Maps a depth to its menu row. An unrecognised depth leaves the selection as it was, but the
     * adapter is still notified.
     */
    private void updateColourSelection(int depth) {
        if (depth == CoreView.COLOR_DEPTH_16) {
            colourAdapter.setSelectedIndex(1);
        } else if (depth == CoreView.COLOR_DEPTH_2) {
            colourAdapter.setSelectedIndex(0);
        } else if (depth == CoreView.COLOR_DEPTH_256) {
            colourAdapter.setSelectedIndex(2);
        } else if (depth == CoreView.COLOR_DEPTH_HIGH) {
            colourAdapter.setSelectedIndex(3);
        }

        colourAdapter.notifyDataSetChanged();
    }

    /**
     * Each control mode (1 watch, 0 share, 2 control) is highlighted at the menu position its
     * option was added at.
     */
    private void updateControlModeSelection(int mode) {
        // If the mode was not offered in the menu, indexOf returns -1 and that value is passed on
        // as the index.
        if (mode == CoreView.CONTROL_MODE_WATCH) {
            controlModeAdapter.setSelectedIndex(controlModes.indexOf(CoreView.CONTROL_MODE_WATCH));
        } else if (mode == CoreView.CONTROL_MODE_SHARE) {
            controlModeAdapter.setSelectedIndex(controlModes.indexOf(CoreView.CONTROL_MODE_SHARE));
        } else if (mode == CoreView.CONTROL_MODE_CONTROL) {
            controlModeAdapter.setSelectedIndex(controlModes.indexOf(CoreView.CONTROL_MODE_CONTROL));
        }

        controlModeAdapter.notifyDataSetChanged();
    }

    /**
     * If an availability check throws, the options added before it are kept and the menu is built
     * from them.
     */
    private void addControlModeMenu(LayoutInflater inflater) {
        List<String> options = new ArrayList<String>();
        controlModes = new ArrayList<Integer>();

        try {
            // Options are added only when available; controlModes keeps the mode at each menu
            // position for the listeners below.
            if (surfaceActivity.isWatchAvailable()) {
                options.add(getResources().getString(R.string.watch));
                controlModes.add(CoreView.CONTROL_MODE_WATCH);
            }

            if (surfaceActivity.isShareAvailable()) {
                options.add(getResources().getString(R.string.share));
                controlModes.add(CoreView.CONTROL_MODE_SHARE);
            }

            if (surfaceActivity.isControlAvailable()) {
                options.add(getResources().getString(R.string.control));
                controlModes.add(CoreView.CONTROL_MODE_CONTROL);
            }
        } catch (CoreMissingException e1) {
            Log.e(e1);
        }

        // Options are collected in a list because their count depends on which modes are
        // available.
        controlModeAdapter = new DropdownAdapter(options.toArray(new String[0]), true);

        // Each listener sets the mode added at its position.
        LinearLayout view = createMenuPanel(inflater, 2, getResources().getString(R.string.controlMode), controlModeAdapter, new View.OnClickListener[] {
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanels(true);
                    setControlMode(controlModes.get(0));
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanels(true);
                    setControlMode(controlModes.get(1));
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanels(true);
                    setControlMode(controlModes.get(2));
                }
            }
        });

        controlModeButton.setTag(view);
    }

    /**
     * Always closes the dropdown. With hideButtons true and the top panel open, it also unchecks
     * every panel button, sets each view in panelViews to GONE and collapses the top panel. Every
     * call shown passes true.
     */
    private void hidePanels(boolean hideButtons) {
        if (dropdownPanel.isOpened()) {
            dropdownPanel.animateClose();
        }

        if (hideButtons) {
            if (topPanel.isOpened()) {
                for (ActionBarIconItem button : panelButtons) {
                    button.getCheckable().setChecked(false);
                }

                for (View panel : panelViews) {
                    panel.setVisibility(View.GONE);
                }

                collapseTopPanel();
            }
        }
    }

    // Hides the exit button when the toolbar is too narrow to show every button
    private void updateExitButton() {
        // The width check is posted rather than run inline, so it runs from uiHandler's queue.
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                // Seven buttons are counted when the monitor button is hidden and eight when it is
                // shown. For example, with a 48 px button width and an 8 px margin, eight buttons
                // need 8*48+2*8 = 400 px, so a 380 px toolbar hides the exit button.
                int buttonCount = monitorButton.getView().getVisibility() == View.VISIBLE ? 8 : 7;

                if (mainToolbar.getRootView().getWidth() < (getResources().getDimension(R.dimen.actionbar_compat_width) * buttonCount + 2 * getResources().getDimension(R.dimen.actionbar_compat_embedded_title_margin))) {
                    if (exitButton == null) {
                        return;
                    }

                    exitButton.setVisibilityState(View.GONE);
                } else {
                    if (exitButton == null) {
                        return;
                    }

                    exitButton.setVisibilityState(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Clamps the mode the view reports to what the session allows. If control is available, the
     * mode is kept as is. If only share is available, control becomes share and other modes are
     * kept. If only watch is available, the result is watch, and with none available it is NONE.
     * For example, a reported control with share but not control available gives share.
     */
    private int resolveControlMode(CoreView view) throws CoreMissingException {
        int mode = view.getControlMode();

        if (surfaceActivity.isControlAvailable()) {
            return mode;
        } else if (surfaceActivity.isShareAvailable()) {
            if (mode == CoreView.CONTROL_MODE_CONTROL) {
                return CoreView.CONTROL_MODE_SHARE;
            } else {
                return mode;
            }
        } else if (surfaceActivity.isWatchAvailable()) {
            return CoreView.CONTROL_MODE_WATCH;
        }

        return CoreView.CONTROL_MODE_NONE;
    }

    /**
     * The clicked button flips its state. Every other panel button is unchecked and its dropdown
     * set to INVISIBLE. The dropdown drawer opens only when the clicked button became checked and
     * has a tag. For example, with the colour menu open, pressing the action button hides the
     * colour view, shows the action view and leaves the drawer open; pressing the action button
     * again closes the drawer.
     */
    private void togglePanel(ActionBarIconItem clickedItem) {
        scheduleAutoHide();

        boolean panelFound = false;

        for (ActionBarIconItem button : panelButtons) {
            if (button == clickedItem) {
                if (button.getCheckable().isChecked()) {
                    button.getCheckable().setChecked(false);
                } else {
                    button.getCheckable().setChecked(true);
                    if (button.getTag() != null) {
                        ((View) button.getTag()).setVisibility(View.VISIBLE);
                        panelFound = true;
                    }
                }
            } else {
                button.getCheckable().setChecked(false);

                if (button.getTag() != null) {
                    ((View) button.getTag()).setVisibility(View.INVISIBLE);
                }
            }
        }

        if (panelFound && !dropdownPanel.isOpened()) {
            dropdownPanel.animateOpen();
        } else if (!panelFound && dropdownPanel.isOpened()) {
            dropdownPanel.animateClose();
        };
    }

    /**
     * Builds the mini bar in unrestricted mode. It holds a cursor button on the left, a move
     * button in the centre and a keyboard button on the right, plus a handle that can be dragged
     * sideways along the top.
     */
    private void initMiniPanel(LayoutInflater inflater, Bundle savedInstance, View view) {
        miniTopPanel = (SlidingDrawer) view.findViewById(R.id.miniTopPanel);
        spacerView = view.findViewById(R.id.spacer);
        ViewGroup miniPanelContent = (ViewGroup) view.findViewById(R.id.miniActionBarContent);
        handleImage = (ImageView) view.findViewById(R.id.miniActionBarHandle);

        int buttonWidth = (int) getResources().getDimension(R.dimen.actionbar_compat_width);
        int spacerWidth = (int) getResources().getDimension(R.dimen.actionBarSpace);

        // With a 48 px button width and a 16 px spacer, the handle is 2*48+16 = 112 px wide.
        handleWidth = (2 * buttonWidth) + spacerWidth;

        ActionBar actionBar = new ActionBar ();

        miniCursorButton = new CursorButton();
        miniKeyboardButton = new KeyboardButton();

        // The move button only marks the start of a drag on ACTION_DOWN. It returns false, so the
        // press is not consumed here.
        ActionBarIconItem moveButton = new ActionBarIconItem(R.drawable.ic_menu_move, new View.OnTouchListener () {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("ActionBarPanelFragm", "ACTION_DOWN");
                    dragging = true;
                }

                return false;
            }

        });

        actionBar.addLeftItem(miniCursorButton);
        actionBar.addCenterItem(moveButton);
        actionBar.addRightItem(miniKeyboardButton);
        actionBar.useEmbeddedTitle();

        View actionBarView = actionBar.createView(getActivity(), inflater, null, savedInstance);
        View titleView = actionBar.getTitleView();

        // The embedded title is given the spacer's width and zero height, so it works as a fixed
        // gap between the buttons.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(spacerWidth, 0);
        titleView.setLayoutParams(lp);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(handleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        handleImage.setLayoutParams(params);

        miniPanelContent.addView(actionBarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // View.setAlpha exists only from Honeycomb on, so older devices show the mini bar fully
        // opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            miniPanelContent.setAlpha(0.8f);
        }

        // While dragging, every event is consumed: ACTION_UP ends the drag, and any other event
        // moves the handle. When not dragging, a touch closes the panels and is passed on.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (dragging) {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        dragging = false;
                    } else {
                        // The handle is centred on the finger and clamped so it cannot run off
                        // either edge. With a 1000 px view, a 112 px handle and a touch at x=990, x
                        // becomes 888; a touch left of half the handle width gives 0.
                        int x = (int) e.getX() - handleWidth / 2;

                        if (x > view.getWidth() - handleWidth) {
                            x = view.getWidth() - handleWidth;
                        }

                        if (x < 0) {
                            x = 0;
                        }

                        // The position is stored as a fraction of the fragment width, so
                        // onLayoutFinished can restore it at a new width. With the example above,
                        // 888/1000 gives 0.888.
                        spacerRatio = (float) x / getView().getWidth();
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(x, 0);
                        spacerView.setLayoutParams(params);
                    }

                    return true;
                }

                hidePanels(true);

                return false;
            }
        });

        // A click on the handle toggles between the full panel and the mini bar.
        handleImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (topPanel.isOpened()) {
                    collapseTopPanel();
                } else {
                    expandTopPanel();
                }
            }

        });
    }

    /**
     * Places the mini bar handle once layout is done. With no saved ratio, a 1000 px wide view and
     * a 112 px handle give (1000-112)/2 = 444. A saved ratio of 0.888 at 800 px gives 710, which
     * is clamped to 800-112 = 688.
     */
    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        super.onLayoutFinished(savedInstanceState);

        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d ("ActionBarPanelFragm", "Spacer Ratio: " + spacerRatio);

                int x = 0;

                if (spacerRatio == -1) {
                    x = (getView().getWidth() - handleWidth) / 2;
                } else {
                    x = (int) (getView().getWidth() * spacerRatio);

                    if (x > getView().getWidth() - handleWidth) {
                        x = (getView().getWidth() - handleWidth);
                    }
                }

                // spacerView is null in restricted mode, and then neither the spacer nor the exit
                // button is updated here.
                if (spacerView != null){
                    spacerView.setLayoutParams(new LinearLayout.LayoutParams(x, 0));
                    updateExitButton();
                }
            }

        });
    }

    /**
     * Reads the monitor count, selected monitor, colour depth and control mode from the view, then
     * refreshes the menus on the UI thread. Any failure is logged and the activity is finished.
     */
    public void onSurfaceInit(final CoreView view) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // The count must be stored before updateMonitorMenu, whose posted runnable
                    // reads monitorCount when it runs.
                    monitorCount = view.getMonitorCount();
                    int selectedMonitor = view.getSelectedMonitor();
                    int colourDepth = view.getColorDepth();
                    int controlMode = view.getControlMode();

                    Log.d ("ActionBarPanelFragm", "On surface init core reports: " + monitorCount + " monitors, " + colourDepth + " color mode, " + controlMode + " control mode, " + selectedMonitor + " is selected monitor.");

                    updateMonitorMenu();
                    updateExitButton();
                    updateColourSelection(colourDepth);

                    // A restricted toolbar has no control mode menu, so no mode is highlighted.
                    if (!restricted) {
                        int allowedMode = resolveControlMode(view);

                        if (allowedMode != CoreView.CONTROL_MODE_NONE) {
                            updateControlModeSelection(allowedMode);
                        }
                    }

                    highlightMonitor(selectedMonitor);
                } catch (Exception e) {
                    Log.e(e);
                    surfaceActivity.finish();
                }
            }

        });
    }

    /**
     * Rebuilds the monitor menu from monitorCount. The previous dropdown is removed from
     * dropdownContents first, so repeated calls do not stack up menus. Labels are formatted with 1
     * to monitorCount, while the listeners select indices 0 to monitorCount-1; with two monitors,
     * the second label selects index 1.
     */
    private void updateMonitorMenu() {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (monitorButton.getTag() != null) {
                        dropdownContents.removeView(((View) monitorButton.getTag()));
                    }

                    List<String> options = new ArrayList<String>();
                    final List<View.OnClickListener> listeners = new ArrayList<View.OnClickListener> ();

                    for (int index = 1; index <= monitorCount; index++) {
                        options.add(String.format(getResources().getString(R.string.monitorS), String.valueOf (index)));

                        final int monitorIndex = index - 1;
                        listeners.add(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                hidePanels(true);
                                setMonitor(monitorIndex);
                            }

                        });
                    }

                    monitorAdapter = new DropdownAdapter(options.toArray(new String[options.size()]), true);

                    LinearLayout view = createMenuPanel(LayoutInflater.from(surfaceActivity), 5, getResources().getString(R.string.showMonitor), monitorAdapter, listeners.toArray(new View.OnClickListener[options.size()]));

                    // With one monitor or fewer the button is hidden, but its menu is still built
                    // and tagged.
                    if (monitorCount <= 1) {
                        monitorButton.setVisibilityState(View.GONE);
                    } else {
                        monitorButton.setVisibilityState(View.VISIBLE);
                    }

                    monitorButton.setTag(view);
                } catch (Exception e) {
                    Log.e (e);
                }
            }

        });
    }

    /**
     * Stops the pending auto hide, if any. The timer thread then exits without changing the
     * panels.
     */
    public void cancelAutoHide () {
        if (hideThread != null) {
            hideThread.interrupt();
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ActionBarPanelFragment() {
        super ();
    }

    /**
     * The order here matters. uiHandler and surfaceActivity are set first, because the menu
     * builders and listeners use them. The buttons exist before the toolbar view is created, and
     * dropdownContents is found before any menu is added. The host activity must be a
     * SurfaceViewActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View view = inflater.inflate(R.layout.component_view_actionbar, container, false);

        uiHandler = new Handler ();
        surfaceActivity = (SurfaceViewActivity) getActivity();

        topPanel = (SlidingDrawer) view.findViewById(R.id.topPanel);
        dropdownPanel = (SlidingDrawer) view.findViewById(R.id.dropdownPanel);
        final FrameLayout panelContent = (FrameLayout) topPanel.findViewById(R.id.panelContent);
        dropdownContents = (FrameLayout) view.findViewById(R.id.dropdownContents);

        // Opening the panel starts the auto hide timer and shows the up arrow; closing it cancels
        // the timer and shows the down arrow.
        topPanel.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                scheduleAutoHide();
                handleImage.setImageResource(R.drawable.ic_arrow_up);
            }

        });

        topPanel.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                cancelAutoHide();
                handleImage.setImageResource(R.drawable.ic_arrow_down);
            }

        });

        mainToolbar = new ActionBar();
        // Finishes the activity and then asks the surface listener, if there is one, to reset its
        // layout.
        exitButton = new ActionBarIconItem(R.drawable.ic_menu_exit_view, new View.OnClickListener () {

            @Override
            public void onClick(View v) {
                getActivity().finish();

                if (surfaceActivity != null && surfaceActivity.getSurfaceListener() != null) {
                    surfaceActivity.getSurfaceListener().resetLayout();
                }
            }
        });

        keyboardButton = new KeyboardButton();

        helpButton = new ActionBarIconItem(R.drawable.ic_menu_help, new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                surfaceActivity.showKeyboardView();
            }
        });

        controlModeButton = new ActionBarIconItem(R.drawable.ic_menu_control_mode, new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                togglePanel(controlModeButton);
            }
        });

        actionButton = new ActionBarIconItem(R.drawable.ic_menu_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePanel(actionButton);
            }
        });

        colourButton = new ActionBarIconItem(R.drawable.ic_menu_colors, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(colourButton);
            }
        });

        monitorButton = new ActionBarIconItem(R.drawable.ic_menu_monitors, new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                togglePanel(monitorButton);
            }
        });

        cursorButton = new CursorButton();

        mainToolbar.addLeftItem(exitButton);

        // Only the buttons that open dropdown menus go into panelButtons. Cursor, keyboard, help
        // and exit act directly.
        if (!restricted) {
            mainToolbar.addRightItem(monitorButton);
            mainToolbar.addRightItem(colourButton);
            mainToolbar.addRightItem(actionButton);
            mainToolbar.addRightItem(controlModeButton);
            mainToolbar.addRightItem(cursorButton);
            mainToolbar.addRightItem(keyboardButton);
            mainToolbar.addRightItem(helpButton);

            panelButtons.add(monitorButton);
            panelButtons.add(colourButton);
            panelButtons.add(actionButton);
            panelButtons.add(controlModeButton);
        } else {
            mainToolbar.addRightItem(monitorButton);
            panelButtons.add(monitorButton);
            mainToolbar.setSeparatorsEnabled(false);
        }

        // The toolbar view is created after all its items are added, and it is placed inside the
        // top panel's content frame.
        View mainToolbarView = mainToolbar.createView (getActivity(), inflater, null, savedInstance);
        panelContent.addView(mainToolbarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (surfaceActivity != null && surfaceActivity.getSurfaceListener() != null) {
            surfaceActivity.getSurfaceListener().onViewAttached(mainToolbarView);
        }

        if (!restricted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            panelContent.setAlpha(0.8f);
        }

        // The colour and monitor menus are built in both modes; the control mode and action menus
        // only when unrestricted.
        if (!restricted) {
            addControlModeMenu(inflater);
            addActionMenu(inflater);
        }

        addColourMenu(inflater);

        updateMonitorMenu();

        panelContent.setOnTouchListener(panelTouchListener);
        dropdownContents.setOnTouchListener(panelTouchListener);

        if (!restricted) {
            initMiniPanel(inflater, savedInstance, view);
        } else {
            // In restricted mode the mini handle is hidden, and handleImage points to the top
            // panel's handle, so the drawer listeners still have an image to update.
            view.findViewById(R.id.miniActionBarHandle).setVisibility(View.GONE);
            mainToolbar.getRootView().setBackgroundResource(android.R.color.transparent);

            handleImage = (ImageView) topPanel.findViewById(R.id.panelHandle);
            handleImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            handleImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        return view;
    }

    /**
     * Interrupts the shared timer, so no posted collapse or hide runs once the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (hideThread != null) {
            hideThread.interrupt();
        }
    }

    /**
     * Unregisters the keyboard listener while paused; the host activity must be a
     * KeyboardAwareActivity.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((KeyboardAwareActivity)getActivity()).removeKeyboardListener(modeListener);
    }

    /**
     * Each resume starts with the mini bar open and the top panel closed, using open and close
     * rather than the animated calls. The keyboard listener is registered again after that.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (miniTopPanel != null) {
            miniTopPanel.open();
        }

        topPanel.close();

        ((KeyboardAwareActivity)getActivity()).addKeyboardListener(modeListener);
    }

}
