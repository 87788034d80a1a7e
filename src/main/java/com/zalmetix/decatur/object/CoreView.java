/*
 * Wraps one view held by the core module, identified by an integer token, and drives it through a
 * lifecycle of thread registration, creation, session attachment, start, stop, close and thread
 * release. Callers ask for a target state with moveToState, which posts a walk to the GL thread
 * handler. recurseToNextState then performs each step between the current state and the target in
 * ascending order, and each step records the new state and tells the optional lifecycle listener.
 * Tagged-integer getters and setters read and write view hints through the core module by token,
 * and several setters post an updateView, which reaches the core only while the view is started.
 * Core notifications for invalidation and errors go to a single ViewListenable.
 */
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Core view object
 *
 */
public class CoreView extends CoreInterfaceObject {

    // Colour depth modes
    /** Use the maximum supported depth */
    public static final int COLOR_DEPTH_HIGH = 0;
    /** Mono 2 */
    public static final int COLOR_DEPTH_2 = 1;
    /** 16 colours */
    public static final int COLOR_DEPTH_16 = 2;
    /** 8 bit (256 colours) */
    public static final int COLOR_DEPTH_256 = 3;

    // Control modes
    /** No control */
    public static final int CONTROL_MODE_NONE = -1;
    /** Full single master control */
    public static final int CONTROL_MODE_CONTROL = 2;
    /** Collaborating control */
    public static final int CONTROL_MODE_SHARE = 0;
    /** View only mode */
    public static final int CONTROL_MODE_WATCH = 1;

    // Raw modes (Scaling)
    /** Keep the same proportions and center */
    public static final int VIEW_MODE_PROPORTIONAL = 0;
    /** Scale to fit the view */
    public static final int VIEW_MODE_SCALEDTOFIT = 1;
    /** Send fixed, not scaled or panning */
    public static final int VIEW_MODE_FIXED = 2;

    /**
     * The walk in recurseToNextState starts at 0 and performs states in ascending numeric value,
     * so these values fix the order of steps: register thread, create, attach, start, stop, close,
     * unregister. INIT at -1 is the starting state and has no step of its own.
     */
    public static final int LIFECYCLE_INIT = -1;
    public static final int LIFECYCLE_REGISTER_THREAD = 0;
    public static final int LIFECYCLE_CREATE_VIEW = 1;
    public static final int LIFECYCLE_ATTATCH_TO_SESSION = 2;
    public static final int LIFECYCLE_START_VIEW = 3;
    public static final int LIFECYCLE_STOP_VIEW = 4;
    public static final int LIFECYCLE_CLOSE_VIEW = 5;
    public static final int LIFECYCLE_DEATTACH_FROM_SESSION = -5;
    public static final int LIFECYCLE_UNREGISTER_THREAD = 6;

    /**
     * Core view handle. -1 means no view exists yet: createView checks it to skip a second
     * creation, and destroy checks it to skip teardown. It is set by the constructor that takes a
     * token or by createView.
     */
    private int mToken = -1;
    /**
     * Session handle passed to the core when the view is attached.
     */
    private int mSessionToken = -1;
    /**
     * Makes createView obtain the view through acceptView instead of createView.
     */
    private boolean mIsShow = false;

    /**
     * Written only by setLifecycleState. The walk and updateView read it while holding this
     * object's lock.
     */
    private int mCurrentLifecycleState = LIFECYCLE_INIT;

    /**
     * The lifecycle walk, forced updates, scale changes and size changes are all posted here, and
     * registerThread hands this handler to the core.
     */
    private CoreModImpl.Handler mGLThreadHandler;

    /**
     * Base class with empty methods, so a subclass overrides only the transitions it needs.
     * setLifecycleState calls the matching method right after storing the new state, on the thread
     * that runs the walk.
     */
    public static class CoreViewLifecycleListener {
        public void registerThread() {}

        public void attachViewToSession() {}

        public void createView() {}

        public void startView() {}

        public void stopView() {}

        public void closeView() {}

        public void deattachViewFromSession() {}

        public void unregisterThread() {}
    }

    /**
     * Holds at most one listener. setLifecycleListener replaces it, and null turns the callbacks
     * off.
     */
    private CoreViewLifecycleListener mLifecycleListener;

    /**
     * The CoreImpl view listening interface
     */
    public interface ViewListenable {
        void viewError(int error); //called to indicate the view has errored

        void viewInvalidated(); //called when the view needs to be redrawn
    }

    /**
     * The single receiver of view notifications. addViewListener replaces rather than adds, and
     * the notification callback checks for null because a listener may never have been set.
     */
    protected ViewListenable mListener;

    /**
     * For a view that already exists in the core. Because mToken is set, createView returns early
     * during the walk and leaves the state at REGISTER_THREAD, and the next step attaches this
     * token to the session.
     */
    public CoreView(CoreInterfaceable core, CoreModImpl.Handler glThreadHandler, int sessionToken,
	    int token, boolean isShow) {
	this(core, glThreadHandler, sessionToken, isShow);
	mToken = token;
    }

    /**
     * Leaves mToken at -1, so the view is created in the core during the lifecycle walk.
     */
    public CoreView(CoreInterfaceable core, CoreModImpl.Handler glThreadHandler, int sessionToken,
	    boolean isShow) {
	super(core);
	mGLThreadHandler = glThreadHandler;
	mSessionToken = sessionToken;
	mIsShow = isShow;
    }

    /**
     * Reached only after createView has run or returned early, so mToken is the created handle or
     * the one the caller supplied.
     */
    private void attachViewToSession() throws CoreMissingException {
	log("attachView(" + mToken + ", " + mSessionToken + ")");
	getCoreMod()
		.attachView(mToken, mSessionToken);

	setLifecycleState(LIFECYCLE_ATTATCH_TO_SESSION);
    }

    private void closeView() throws CoreMissingException {
	log("closeView(" + mToken + ")");
	getCoreMod().closeView(mToken);

	setLifecycleState(LIFECYCLE_CLOSE_VIEW);
    }

    private void createView() throws CoreMissingException {
	if (mToken != -1) {
	    Log
		    .d("CoreView", "CoreView has already been created");
	    return;
	}

	// Any failure from the core, not only a missing core, is logged and rethrown as
	// CoreMissingException, and that stops the lifecycle walk at REGISTER_THREAD.
	try {
	    Log.d(
		    "CoreView",
		    "createView(" + getUserId() + ", , new Notifiable()");
	    Notifiable notifyable = new Notifiable() {
		@Override
		public void onNotification(int code, int type, int token,
			int event) {
		    // Notifications with any other code are ignored.
		    if (code == 6) { // kNotifyInvalidate
			if (mListener != null) {
			    mListener.viewInvalidated();
			}
		    }
		    else if (code == 14) // kNotifyViewError
		    {
			if (mListener != null) {
			    mListener.viewError(event);
			}
		    }
		}
	    };
	    // With isShow true the view is obtained through acceptView, and with false through
	    // createView. Both calls receive the user id, an empty string and the same callback.
	    mToken = mIsShow ? getCoreMod().acceptView(getUserId(), "",
		    notifyable) : getCoreMod().createView(getUserId(),
			    "", notifyable);
	}
	catch (Exception ex) {
	    Log.e("CoreView", "Exception while creating View", ex);
	    throw new CoreMissingException();
	}

	// createView leaves the state unchanged when the core call throws, and the walk stops there.
	if (mToken != -1) {
	    setLifecycleState(LIFECYCLE_CREATE_VIEW);
	}
    }

    private void deattachViewFromSession() throws CoreMissingException {
	log("detachView(" + mToken + ")");
	getCoreMod().detachView(mToken);

	setLifecycleState(LIFECYCLE_DEATTACH_FROM_SESSION);
    }

    /**
     * Posting puts the update on the GL thread, after any walk already queued there. It has an
     * effect only if the view is started by then; otherwise updateView just logs an error. A
     * CoreMissingException is printed and dropped.
     */
    private void forceUpdate() {
	mGLThreadHandler.post(new Runnable() {
	    public void run() {
		try {
		    updateView();
		}
		catch (CoreMissingException e) {
		    e.printStackTrace();
		}
	    }
	});
    }

    /**
     * Maps a state to its constant name for logging. Any other value gives "UNKNOWN_STATE".
     */
    private String getLifecycleStateFromInt(int state) {
	if (state == LIFECYCLE_INIT) {
	    return "LIFECYCLE_INIT";
	}
	else if (state == LIFECYCLE_REGISTER_THREAD) {
	    return "LIFECYCLE_REGISTER_THREAD";
	}
	else if (state == LIFECYCLE_ATTATCH_TO_SESSION) {
	    return "LIFECYCLE_ATTATCH_TO_SESSION";
	}
	else if (state == LIFECYCLE_CREATE_VIEW) {
	    return "LIFECYCLE_CREATE_VIEW";
	}
	else if (state == LIFECYCLE_START_VIEW) {
	    return "LIFECYCLE_START_VIEW";
	}
	else if (state == LIFECYCLE_STOP_VIEW) {
	    return "LIFECYCLE_STOP_VIEW";
	}
	else if (state == LIFECYCLE_CLOSE_VIEW) {
	    return "LIFECYCLE_CLOSE_VIEW";
	}
	else if (state == LIFECYCLE_DEATTACH_FROM_SESSION) {
	    return "LIFECYCLE_DEATTACH_FROM_SESSION";
	}
	else if (state == LIFECYCLE_UNREGISTER_THREAD) {
	    return "LIFECYCLE_UNREGISTER_THREAD";
	}
	else {
	    return "UNKNOWN_STATE";
	}
    }

    private void log(final String message) {
	Log.d("CoreView", message);
    }

    /**
     * INIT and unmatched values do nothing. Each branch method records its own state, except
     * createView when it returns early or the core hands back -1.
     */
    private void performState(int state) throws CoreMissingException {
	if (state == LIFECYCLE_INIT) {
	    return;
	}
	else if (state == LIFECYCLE_REGISTER_THREAD) {
	    registerThread();
	}
	else if (state == LIFECYCLE_CREATE_VIEW) {
	    createView();
	}
	else if (state == LIFECYCLE_ATTATCH_TO_SESSION) {
	    attachViewToSession();
	}
	else if (state == LIFECYCLE_START_VIEW) {
	    startView();
	}
	else if (state == LIFECYCLE_STOP_VIEW) {
	    stopView();
	}
	else if (state == LIFECYCLE_CLOSE_VIEW) {
	    closeView();
	}
	else if (state == LIFECYCLE_DEATTACH_FROM_SESSION) {
	    deattachViewFromSession();
	}
	else if (state == LIFECYCLE_UNREGISTER_THREAD) {
	    unregisterThread();
	}
    }

    /**
     * Example: from INIT (-1) to target START_VIEW (3), states 0, 1, 2 and 3 each exceed the
     * current state when their turn comes, so register, create, attach and start run in that
     * order. At state 4 the target test fails and the recursion ends. From START_VIEW to
     * UNREGISTER_THREAD (6), states 0 to 3 are skipped and 4, 5 and 6 run. A target below the
     * current state does nothing, so the walk only moves forward. The recursion makes at most
     * target + 2 calls.
     */
    private void recurseToNextState(final int targetState, final int state)
	    throws CoreMissingException {
	if (targetState >= mCurrentLifecycleState && targetState >= state) {
	    // mCurrentLifecycleState is read fresh on each call, since every completed step advances
	    // it, so steps already reached are skipped.
	    if (state > mCurrentLifecycleState) {
		performState(state);
	    }

	    recurseToNextState(targetState, state + 1);
	}
    }

    /**
     * Hands the GL thread handler to the core with the value 2, the same value unregisterThread
     * passes when it releases the thread.
     */
    private void registerThread() throws CoreMissingException {
	log("registerThread(DecaturConstants.kRendererThread)");
	CoreModImpl.registerThread(getCoreMod(), 2,
		mGLThreadHandler);

	setLifecycleState(LIFECYCLE_REGISTER_THREAD);
    }

    /**
     * The state is stored before the listener runs, so a listener that calls getLifecycleState
     * sees the new state. INIT has no callback.
     */
    private void setLifecycleState(int newState) {
	mCurrentLifecycleState = newState;
	if (mLifecycleListener == null) {
	    return;
	}

	if (mCurrentLifecycleState == LIFECYCLE_REGISTER_THREAD) {
	    mLifecycleListener.registerThread();
	}
	else if (mCurrentLifecycleState == LIFECYCLE_ATTATCH_TO_SESSION) {
	    mLifecycleListener.attachViewToSession();
	}
	else if (mCurrentLifecycleState == LIFECYCLE_CREATE_VIEW) {
	    mLifecycleListener.createView();
	}
	else if (mCurrentLifecycleState == LIFECYCLE_START_VIEW) {
	    mLifecycleListener.startView();
	}
	else if (mCurrentLifecycleState == LIFECYCLE_STOP_VIEW) {
	    mLifecycleListener.stopView();
	}
	else if (mCurrentLifecycleState == LIFECYCLE_CLOSE_VIEW) {
	    mLifecycleListener.closeView();
	}
	else if (mCurrentLifecycleState == LIFECYCLE_DEATTACH_FROM_SESSION) {
	    mLifecycleListener.deattachViewFromSession();
	}
	else if (mCurrentLifecycleState == LIFECYCLE_UNREGISTER_THREAD) {
	    mLifecycleListener.unregisterThread();
	}
    }

    /**
     * Start and stop make no core call. They only record the state, and being in START_VIEW is
     * what lets updateView reach the core.
     */
    private void startView() {
	setLifecycleState(LIFECYCLE_START_VIEW);
    }

    private void stopView() {
	setLifecycleState(LIFECYCLE_STOP_VIEW);
    }

    private void unregisterThread() throws CoreMissingException {
	log("unregisterThread(DecaturConstants.kRendererThread)");
	CoreModImpl.unregisterThread(getCoreMod(), 2);

	setLifecycleState(LIFECYCLE_UNREGISTER_THREAD);
    }

    /**
     * Replaces any earlier listener.
     */
    public void addViewListener(ViewListenable handler) {
	mListener = handler;
    }

    @Override
    public void destroy() {
	if (mToken != -1) {
	    try {
		moveToState(LIFECYCLE_UNREGISTER_THREAD);
	    }
	    catch (Exception ex) {
		Log.e(ex);
	    }
	}
    }

    /**
     * @return The Colour depth limit as passed in as a hint in token 0x00B8
     * @throws CoreMissingException
     */
    public int getColorDepth() throws CoreMissingException {
	log("getTaggedInt(" + mToken + ", DecaturConstants.tagColorDepth, -1)");
	return getCoreMod()
		.getTaggedInt(mToken, 0x00B8, -1);
    }

    /**
     * @return The control mode as passed in as a hint in token 0x0024
     * @throws CoreMissingException
     */
    public int getControlMode() throws CoreMissingException {
	log("getTaggedInt(" + mToken + ", DecaturConstants.tagMode, -1)");
	return getCoreMod()
		.getTaggedInt(mToken, 0x0024, -1);
    }

    /**
     * Name of the current state, read without taking the lock.
     */
    public String getLifecycleState() {
	return getLifecycleStateFromInt(mCurrentLifecycleState);
    }

    /**
     * @return Return the number of monitors passed in as a hint in token 0x00CF
     * @throws CoreMissingException
     */
    public int getMonitorCount() throws CoreMissingException {
	log("getTaggedInt(" + mToken + ", DecaturConstants.tagMonitorCount, -1)");
	return getCoreMod()
		.getTaggedInt(mToken, 0x00CF, -1);
    }

    /**
     * @return The selected monitor as set by token 0x00D0
     * @throws CoreMissingException
     */
    public int getSelectedMonitor() throws CoreMissingException {
	log("getTaggedInt(" + mToken
		+ ", DecaturConstants.tagMonitorSelection, 0)");
	return getCoreMod()
		.getTaggedInt(mToken, 0x00D0, 0);
    }

    @Override
    public int getToken() {
	return mToken;
    }

    /**
     * @return The view mode, as set by Tag 0x0038
     * @throws CoreMissingException
     */
    public int getViewMode() throws CoreMissingException {
	log("getTaggedInt(" + mToken + ", DecaturConstants.tagFormat, -1)");
	return getCoreMod()
		.getTaggedInt(mToken, 0x0038, -1);
    }

    /**
     * The walk runs later on the GL thread, not on the caller's thread. A CoreMissingException
     * from any step stops the walk at the last completed state and is logged.
     */
    public void moveToState(final int requestedState) {
	mGLThreadHandler.post(new Runnable() {
	    public void run() {
		// This locks the view, as updateView does.
		synchronized (CoreView.this) {
		    Log
		    .d("CoreView",
			    "Moving to state: "
				    + getLifecycleStateFromInt(requestedState)
				    + " from "
				    + getLifecycleStateFromInt(mCurrentLifecycleState));

		    try {
			recurseToNextState(requestedState, 0);
		    }
		    catch (CoreMissingException ex) {
			Log.e(ex);
		    }
		}
	    }
	});
    }

    /**
     * Runs on the caller's thread, unlike the posted scale and size setters, and returns the
     * core's result unchanged.
     */
    public int moveViewByXDelta(float xDelta) throws CoreMissingException {
	return getCoreMod().moveViewByXDelta(mToken, xDelta);
    }

    public int moveViewByYDelta(float yDelta) throws CoreMissingException {
	return getCoreMod().moveViewByYDelta(mToken, yDelta);
    }

    public void moveViewPosition(float moveX, float moveY)
	    throws CoreMissingException {
	getCoreMod().moveViewPosition(mToken, moveX, moveY);
    }

    public void resizeView() throws CoreMissingException {
	getCoreMod().refitView(mToken);
    }

    /**
     * Sends the JSON text {"Action":1} to the core for the token the caller passes, not this
     * view's own token.
     */
    public void sendCtrlAltDelete(int currentViewToken)
	    throws CoreMissingException {
	int codeCtrlAltDelete = 1;
	JSONObject info = new JSONObject();
	try {
	    info.put("Action", codeCtrlAltDelete);
	}
	catch (JSONException ex) {
	    Log.e(ex);
	}
	getCoreMod()
		.invokeAction(currentViewToken, info.toString());
    }

    /**
     * Set the colour depth hint.
     *
     * @param depth
     *            One of the COLOR_DEPTH modes
     * @throws CoreMissingException
     */
    public void setColorDepth(int depth) throws CoreMissingException {
	log("setTaggedInt(" + mToken + ", DecaturConstants.tagFormat, -1)");
	getCoreMod().setTaggedInt(mToken, 0x00B8, depth);
	// Applies the new hint at once if the view is started; see forceUpdate.
	forceUpdate();
    }

    /**
     * Set the control mode hint.
     *
     * @param controlMode
     *            One of the CONTROL_MODE modes
     * @throws CoreMissingException
     */
    public void setControlMode(int controlMode) throws CoreMissingException {
	log("setTaggedInt(" + mToken + ", DecaturConstants.tagMode, "
		+ controlMode + ")");
	getCoreMod().setTaggedInt(mToken, 0x0024, controlMode);
	forceUpdate();
    }

    public void setLifecycleListener(CoreViewLifecycleListener listener) {
	mLifecycleListener = listener;
    }

    /**
     * Set the monitor to view.
     *
     * @param id
     *            The monitor ID
     * @throws CoreMissingException
     */
    public void setSelectedMonitor(int id) throws CoreMissingException {
	log("setTaggedInt(" + mToken + ", DecaturConstants.tagMonitorSelection, "
		+ id + ")");
	getCoreMod().setTaggedInt(mToken, 0x00D0, id);
	forceUpdate();
    }

    /**
     * Set the viewing mode, e.g. Proportional, Scaled, etc, WILL NOT FORCE AN UPDATE
     *
     * @param mode
     *            One of the VIEW_MODE modes
     * @throws CoreMissingException
     */
    public void setViewMode(int mode) throws CoreMissingException {
	log("setTaggedInt(" + mToken + ", DecaturConstants.tagFormat, " + mode
		+ ")");
	getCoreMod().setTaggedInt(mToken, 0x0038, mode);
    }

    public void setViewScale(final float scale, final float x,
	    final float y) {
	// mToken is read when the runnable runs on the GL thread, not when this method is called.
	mGLThreadHandler.post(new Runnable() {
	    public void run() {
		try {
		    getCoreMod()
			    .setViewScale(mToken, scale, x, y);
		}
		catch (CoreMissingException ex) {
		    Log.e(ex);
		}
	    }
	});
    }

    /**
     * Set the requested display size for this view.
     *
     * @param width
     *            Width, in pixels, of the allowed area
     * @param height
     *            Height, in pixels, of the allowed area
     */
    public void setWidthHeigh(final int width, final int height) {
	// Width (tag 0x0022) is written before height (tag 0x0023), both on the GL thread. A failure
	// writing the width skips the height write.
	mGLThreadHandler.post(new Runnable() {
	    public void run() {
		try {
		    log("setTaggedInt(" + mToken + ", DecaturConstants.tagWidth, "
		    + width + ")");
		    getCoreMod().setTaggedInt(mToken, 0x0022, width);
		    log("setTaggedInt(" + mToken + ", DecaturConstants.tagHeight, "
			    + height + ")");
		    getCoreMod().setTaggedInt(mToken, 0x0023, height);
		}
		catch (CoreMissingException ex) {
		    Log.e(ex);
		}
	    }
	});
    }

    /**
     * Force an update on the view, only while the view is started
     *
     * @throws CoreMissingException
     */
    public void updateView() throws CoreMissingException {
	// Holding the lock means no lifecycle transition can happen between the started check and the
	// core call.
	synchronized (this) {
	    if (mCurrentLifecycleState == LIFECYCLE_START_VIEW) {
		getCoreMod().updateView(mToken);
	    }
	    else {
		Log.e(
			"CoreView",
			"Tried to call UPDATE but View is currently in state "
				+ getLifecycleStateFromInt(mCurrentLifecycleState));
	    }
	}
    }
}
