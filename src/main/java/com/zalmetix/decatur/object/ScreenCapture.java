package com.zalmetix.decatur.object;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.log.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Captures the default display through a MediaProjection into an ImageReader at reduced size, and
 * passes each frame's pixel buffer to the core via injectScreen.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture extends CoreInterfaceObject {
    private static final String SCREEN_CAP = "screen_cap";
    public static final String SCREEN_CAPTURE_STOP_ACTION = "com.zalmetix.ScreenCapture.stop";

    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private static final int CAPTURE_IMAGE_INTERVAL = 0;
    private static final int IMAGE_READER_MAX_IMAGES = 4;
    private static final int IMAGE_FORMAT = PixelFormat.RGBA_8888;
    private final static int DEFAULT_ORIENTATION = 0;
    private final static int DEFAULT_SCALING_FACTOR = 2;

    private static final String LOG_TAG = "ScreenCapture";
    private volatile boolean mProjectionStopped;
    private volatile boolean mProjectionPaused;

    private WeakReference<Context> mContextReference;
    private Handler mHandler;
    private MediaProjection mProjection;
    private DisplayMetrics mMetrics;
    private Display mDisplay;
    private int mWidth;
    private int mHeight;
    private int mDensity;
    private int mOrientation;
    private int mRotation;

    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private OrientationListener mOrientationListener;
    private long mLastCapturedImage;

    /**
     * The handler thread is started here but mHandler is assigned later on that thread, so a
     * start() called straight after construction may pass a null handler to registerCallback and
     * createVirtualDisplay.
     */
    public ScreenCapture(CoreInterfaceable coreInterface, Context context) {
        super(coreInterface);

        if (context != null) {
            // Only the application context is kept, and only weakly; with a null context
            // mContextReference stays null and start() will throw.
            mContextReference = new WeakReference<>(context.getApplicationContext());
        }

        new Thread("ScreenCaptureThread") {
            public void run() {
                // The thread runs its own Looper so that projection callbacks, image callbacks and
                // display rebuilds all run on it, away from the main thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Rebuilds the ImageReader and virtual display at the current real screen size; called again
     * on every rotation change.
     */
    private void createVirtualDisplay() {
        Point size = new Point();
        mDisplay.getRealSize(size);

        final float density = mMetrics.density;
        final float dpi = mMetrics.densityDpi;
        final int scalingFactor;

        // for low resolution density
        if (density > 3.0) {
            scalingFactor = 4;
        } else if (density > 1.5) {
            scalingFactor = 3;
        } else {
            scalingFactor = DEFAULT_SCALING_FACTOR;
        }

        Log.d(LOG_TAG, "density=" + density + ", dpi=" + dpi + ", scalingFactor=" + scalingFactor);

        // Scale the capture size down; the width is rounded up to a multiple of 4.
        mWidth = ((size.x / scalingFactor) + 3) & ~3;
        mHeight = size.y / scalingFactor;

        // The low four bits hold the orientation and the scaling factor sits above them, so scale
        // 3 gives 0x30.
        mOrientation = DEFAULT_ORIENTATION | scalingFactor << 4;

        // With up to four buffered images, acquireLatestImage can drop stale frames if injection
        // falls behind.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, IMAGE_FORMAT, IMAGE_READER_MAX_IMAGES);

        mVirtualDisplay = mProjection.createVirtualDisplay(SCREEN_CAP, mWidth, mHeight, mDensity,
                VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, mHandler);

        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
    }

    @Override
    public void destroy() {

    }

    /**
     * Returns the first plane's pixels, which is enough for single-plane RGBA_8888, with any row
     * padding left out; returns null when the image or its planes are null.
     */
    private ByteBuffer getByteBuffer(Image image) {
        if (image == null) {
            Log.w(LOG_TAG, "image is null.");
            return null;
        }

        ByteBuffer imageBuffer;
        Image.Plane[] planes = image.getPlanes();
        if (planes != null) {            // RGB565 and RGBA8888 have one plane
            imageBuffer = planes[0].getBuffer();
            int rowStride = planes[0].getRowStride();
            if (rowStride > mWidth * 4) {
                ByteBuffer rows = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                for (int row = 0; row < mHeight; row++) {
                    ByteBuffer line = imageBuffer.duplicate();
                    line.position(row * rowStride);
                    line.limit(row * rowStride + mWidth * 4);
                    rows.put(line);
                }
                rows.flip();
                imageBuffer = rows;
            }
        } else {
            Log.w(LOG_TAG, "planes is null.");
            return null;
        }

        return imageBuffer;
    }

    public boolean hasActiveProjection() {
        synchronized (this) {
            // Returns false before start(), or after stop() or a system stop of the projection.
            return !(mProjection == null || mProjectionStopped);
        }
    }

    public void pause() {
        synchronized (this) {
            mProjectionPaused = true;
        }
    }

    public void resume() {
        synchronized (this) {
            mProjectionPaused = false;
        }
    }

    /**
     * resultCode and data must come from the user's screen-capture consent result; if no
     * projection is granted, nothing is set up.
     */
    public void start(int resultCode, Intent data) {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }

        mProjection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(resultCode, data);

        if (mProjection != null) {
            Log.d(LOG_TAG, "starting projection.");

            // This is cleared before callbacks are registered so that an early onStop still sends
            // the stop broadcast.
            mProjectionStopped = false;

            mProjection.registerCallback(new ProjectionCallback(), mHandler);

            mMetrics = context.getResources().getDisplayMetrics();
            mDensity = mMetrics.densityDpi;
            mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            createVirtualDisplay();

            // One listener serves every start; it is disabled when the projection stops.
            if (mOrientationListener == null) {
                mOrientationListener = new OrientationListener(context);
            }
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            }
        }
    }

    public void stop() {
        synchronized (this) {
            // The flag is set before mProjection.stop() so that the onStop callback sees it and
            // sends no stop broadcast for a stop this class requested.
            mProjectionStopped = true;

            if (mProjection != null) {
                mProjection.stop();
            }
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                image = mImageReader.acquireLatestImage();
                long currentTime = System.currentTimeMillis();

                // The interval is 0, so every frame passes this check; mLastCapturedImage only
                // records the time of the last frame.
                if (currentTime - mLastCapturedImage >= CAPTURE_IMAGE_INTERVAL) {
                    mLastCapturedImage = currentTime;

                    // While paused, frames are still acquired and closed so that the reader's
                    // queue does not fill and stall.
                    if (!mProjectionPaused) {
                        ByteBuffer imageBuffer = getByteBuffer(image);
                        if (imageBuffer == null) {
                            Log.w(LOG_TAG, "imageBuffer is null.");
                        } else {
                            getCoreMod().injectScreen(mWidth, mHeight, IMAGE_FORMAT, mOrientation, imageBuffer);
                        }

                    }
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "failed to capture image!", ex.getStackTrace());
            } finally {
                // Every acquired image must be closed, or after four images acquireLatestImage can
                // no longer get new frames.
                if (image != null) {
                    image.close();
                }
            }
        }
    }

    private class OrientationListener extends OrientationEventListener {
        private OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            final int rotation = mDisplay.getRotation();
            // The listener fires on any change of tilt angle, so the display is rebuilt only when
            // the screen rotation actually changes.
            if (rotation != mRotation) {
                mRotation = rotation;

                if (mVirtualDisplay != null) mVirtualDisplay.release();
                // The old reader's listener is detached so that frames of the old size are not
                // injected with the new mWidth and mHeight.
                if (mImageReader != null) mImageReader.setOnImageAvailableListener(null, null);

                if (!mProjectionStopped) {
                    createVirtualDisplay();
                }
            }
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d(LOG_TAG, "projection stopped.");

            if (mProjection != null) {
                mProjection.unregisterCallback(this);
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            if (mImageReader != null) {
                mImageReader.setOnImageAvailableListener(null, null);
            }
            if (mOrientationListener != null) {
                mOrientationListener.disable();
            }

            // The broadcast goes out only when the system, not stop(), ended the projection.
            if (!mProjectionStopped) {
                mProjectionStopped = true;

                Context context = mContextReference.get();
                if (context != null) {
                    Intent intent = new Intent(SCREEN_CAPTURE_STOP_ACTION);
                    Bundle extras = new Bundle();
                    intent.putExtras(extras);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }

}
