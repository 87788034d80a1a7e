/*
 * Hosts a remote session view on a CoreSurfaceView. onCreate calls setupView, which reads the
 * session id from the intent, builds a Session through the static callbacks interface, and waits
 * for the surface to be created before initialiseCore builds the static CoreView. The CoreView
 * then drives rendering and takes two-finger touch gestures. While the activity is resumed, a
 * connect listener finishes it on disconnect. The left and right count-up indicators cycle through
 * monitors with wrap-around. Both finish and onDestroy call cleanUp, which tears down the CoreView
 * once and then clears the static reference.
 */
package com.zalmetix.library.clientviewer.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.clientviewer.R;
import com.zalmetix.library.clientviewer.gesture.ComplexGestureListener;
import com.zalmetix.library.clientviewer.session.SessionArgs;
import com.zalmetix.library.clientviewer.view.CoreSurfaceView;
import com.zalmetix.library.common.activity.ActiveActivity;
import com.zalmetix.library.ontouchfeedback.view.CountUpIndicator;

public class BasicSurfaceViewActivity extends ActiveActivity implements View.OnTouchListener {

    /**
     * Set to this activity in setupView and cleared in finish.
     */
    public static BasicSurfaceViewActivity currentViewer;
    /**
     * Protected so a subclass can assign another layout before setupView inflates it.
     */
    protected int layoutId = R.layout.page_view_basic;

    /**
     * Static, so every instance of this activity shares one CoreView. It is null until the surface
     * is first created, and null again after cleanUp.
     */
    protected static CoreView coreView;
    protected Session session;
    protected CoreSurfaceView surfaceView;
    protected ImageView zoomView;
    protected ImageView moveView;
    protected CountUpIndicator rightIndicator;
    protected CountUpIndicator leftIndicator;
    protected ProgressBar progressBar;

    /**
     * Added in onResume and removed in onPause, so a disconnect only finishes the activity while
     * it is in the foreground.
     */
    private Session.ConnectStatusListenable connectListener = new Session.ConnectStatusListenable() {
        @Override
        public void onDisconnected(Session session, int reason) {
            if (callbacks != null) {
                callbacks.onDisconnected();
            }
            finish();
        }
    };

    /**
     * Must be assigned before the activity is created, otherwise setupView logs an error and
     * finishes at once.
     */
    public static ViewSessionCallbacks callbacks;
    protected Handler handler;
    private boolean paused = true;
    private ComplexGestureListener touchHandler;

    /**
     * Every callback is optional except getInterface, which supplies the core for both Session and
     * CoreView.
     */
    public static interface ViewSessionCallbacks {
        void onSessionResumed();

        void onSessionPaused(int token);

        void onCoreViewReady(CoreView coreView);

        void onSessionClosed();

        void onViewReleased();

        void onDisconnected();

        CoreInterfaceable getInterface();
    }

    /**
     * Runs once, from the first surface-created event. The lifecycle listener is set before the
     * move to LIFECYCLE_START_VIEW so that it is in place when the view starts.
     */
    private void initialiseCore() {
        Log.d("BasicSurfaceViewAct", "initialiseCore()");

        coreView = new CoreView(callbacks.getInterface(), surfaceView.getGlHandler(), session.getToken(), isSessionResumedFlag());
        coreView.addViewListener(surfaceView.getViewListener());
        coreView.setLifecycleListener(new CoreView.CoreViewLifecycleListener() {
            @Override
            public void startView() {
                attachTouchListener(surfaceView);
                // Reads the size when startView fires, after the surface exists, so the width and
                // height are those of the laid-out view.
                coreView.setWidthHeigh(surfaceView.getWidth(), surfaceView.getHeight());
                surfaceView.requestRender();
            }
        });
        surfaceView.setCoreView(coreView);
        coreView.moveToState(CoreView.LIFECYCLE_START_VIEW);
        if (callbacks != null) {
            callbacks.onCoreViewReady(coreView);
        }
    }

    protected void attachTouchListener(CoreSurfaceView coreSurfaceView) {
        coreSurfaceView.setOnTouchListener(this);
    }

    public void onViewSizeChanged(int width, int height) {
    }

    /**
     * The base class always returns true. It is passed to the CoreView constructor, so a subclass
     * can override it to change how the CoreView is created.
     */
    protected boolean isSessionResumedFlag() {
        return true;
    }

    /**
     * The monitor is selected at once. The progress bar only shows for a fixed 1.5 s on a
     * background thread and is not tied to the switch completing. Both visibility changes go
     * through handler, so handler must already be set up by setupView.
     */
    public void switchToMonitor(int token) throws CoreMissingException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
        });

        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                    });

                } catch (Exception e) {
                }
            }
        };

        t.start();

        coreView.setSelectedMonitor(token);
    }


    /**
     * Posts through handler so it can be called from any thread. The same holds for
     * setMoveVisible.
     */
    public void setZoomVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                zoomView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setMoveVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The content view is set first so findViewById works, and callbacks is checked before
     * anything dereferences it.
     */
    @SuppressLint("NewApi")
    protected void setupView(Bundle savedInstanceState) {
        setContentView(layoutId);
        if (callbacks == null) {
            Log.e("BasicSurfaceViewAct", "No interface has been attached to this view session");
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        currentViewer = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View decorView = this.findViewById(android.R.id.content);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        handler = new Handler();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        zoomView = (ImageView) findViewById(R.id.zoomImage);
        moveView = (ImageView) findViewById(R.id.moveImage);
        surfaceView = (CoreSurfaceView) this.findViewById(R.id.surfaceView);
        leftIndicator = (CountUpIndicator) this.findViewById(R.id.countUpLeft);
        // Moves to the previous monitor, then shows the 1-based number of the monitor one further
        // back, as coreView reports it after the switch.
        leftIndicator.setOnFinishListener(new CountUpIndicator.FinishListener() {
            @Override
            public void onFinish() {
                try {
                    switchToMonitor(getPreviousMonitor());
                    leftIndicator.setDisplayNumber(getPreviousMonitor() + 1);
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });
        rightIndicator = (CountUpIndicator) this.findViewById(R.id.countUpRight);
        rightIndicator.setOnFinishListener(new CountUpIndicator.FinishListener() {
            @Override
            public void onFinish() {
                try {
                    switchToMonitor(getNextMonitor());
                    rightIndicator.setDisplayNumber(getNextMonitor() + 1);
                } catch (CoreMissingException e) {
                    Log.e(e);
                }
            }
        });
        touchHandler = new ComplexGestureListener(this);

        // A missing or bad session id, or a failure building the Session, is logged and the
        // activity finishes.
        try {
            int sessionId = SessionArgs.getSessionId(this.getIntent().getExtras());
            session = new Session(callbacks.getInterface(), sessionId);
        } catch (Exception e) {
            Log.e(e);
            finish();
        }

        // The listener clears itself after the first call, so a recreated surface does not build a
        // second CoreView.
        surfaceView.setOnSurfaceCreatedListener(new CoreSurfaceView.OnSurfaceCreatedListener() {
            @Override
            public void onSurfaceCreated() {
                initialiseCore();
                surfaceView.setOnSurfaceCreatedListener(null);
            }
        });

    }

    /**
     * Cleans up before the activity finishes and only notifies onSessionClosed afterwards.
     */
    @Override
    public void finish() {
        cleanUp();
        BasicSurfaceViewActivity.currentViewer = null;
        super.finish();
        if (callbacks != null) {
            callbacks.onSessionClosed();
        }
    }

    /**
     * Wraps around: with 3 monitors and monitor 0 selected, 0 - 1 = -1, which becomes 3 - 1 = 2.
     */
    public int getPreviousMonitor() throws CoreMissingException {
        int token = coreView.getSelectedMonitor() - 1;
        if (token < 0) {
            token = coreView.getMonitorCount() - 1;
        }
        return token;
    }

    /**
     * Wraps around: with 3 monitors and monitor 2 selected, 2 + 1 = 3, which is not below 3, so
     * the result becomes 0.
     */
    public int getNextMonitor() throws CoreMissingException {
        int token = coreView.getSelectedMonitor() + 1;
        if (token >= coreView.getMonitorCount()) {
            token = 0;
        }
        return token;
    }

    /**
     * Subclasses override this to give the back key an action.
     */
    @Override
    public void onBackPressed() {
        // By default do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanUp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event still goes to super.onKeyDown(), so the default back handling may also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (session != null) {
            session.removeListener(connectListener);
        }
        if (callbacks != null && coreView != null) {
            callbacks.onSessionPaused(coreView.getToken());
        }
    }

    /**
     * If the session is null or no longer connected, the activity finishes, unless it is already
     * finishing. onSessionResumed is still called in either case.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (session != null && session.isSessionConnected()) {
            session.addListener(connectListener);
        } else if (!isFinishing()) {
            finish();
        }
        if (callbacks != null) {
            callbacks.onSessionResumed();
        }
    }

    /**
     * Stores the CoreView token under the session-id key, using the same SessionArgs helper that
     * setupView reads with.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (coreView != null) {
            SessionArgs.putSessionId(outState, coreView.getToken());
        }
    }

    /**
     * Only two-finger events reach the gesture listener. Any other pointer count resets the
     * gesture in progress. Every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 2) {
            touchHandler.onTouch(v, event);
        } else {
            touchHandler.resetGesture(event);
        }
        return true;
    }

    /**
     * Throws before the surface is first created and after cleanUp has run.
     */
    public CoreView getCoreView() throws CoreViewMissingException {
        if (coreView == null) {
            throw new CoreViewMissingException();
        }
        return coreView;
    }

    /**
     * Can run twice, from finish and from onDestroy. The second call finds coreView null and only
     * logs. Touch input is detached first so no events reach the CoreView while it unregisters.
     * The 500 ms sleep blocks the calling thread, which is the UI thread when called from
     * lifecycle methods.
     */
    protected void cleanUp() {
        if (coreView != null) {
            Log.d("BasicSurfaceViewAct", "Cleaning Up...");
            surfaceView.setOnTouchListener(null);

            coreView.moveToState(CoreView.LIFECYCLE_UNREGISTER_THREAD);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            coreView = null;
        } else {
            Log.d("BasicSurfaceViewAct", "CoreView is null - Can't clean up!");
        }
    }

    public CountUpIndicator getLeftIndicator() {
        return leftIndicator;
    }

    public CountUpIndicator getRightIndicator() {
        return rightIndicator;
    }

}
