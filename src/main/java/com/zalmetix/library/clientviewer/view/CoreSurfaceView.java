/*
 * A GLSurfaceView that redraws a core view only on demand: the renderer calls updateView on the GL
 * thread, and the view listener handed to the core view requests a render whenever the view is
 * invalidated. The core view may be attached after construction, so the renderer's draw and resize
 * callbacks check it for null. getGlHandler lets other code run work on the GL thread. Surface
 * size changes are passed both to the core view and to the hosting activity.
 */
package com.zalmetix.library.clientviewer.view;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CoreSurfaceView extends GLSurfaceView
{
    private boolean surfaceReady = false;
    private OnSurfaceCreatedListener surfaceCreatedListener;
    
    private CoreView coreView;

    public CoreSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initRenderer();
    }

    public void initRenderer()
    {
        // Renderer callbacks run on the GL thread, not the UI thread.
        setRenderer(new Renderer()
        {
            public void onDrawFrame(GL10 gl)
            {
            	if (coreView != null)
            	{
            		try
					{
						coreView.updateView();
					}
					catch (CoreMissingException e)
					{
						Log.e(e);
					}
            	}
            }

            public void onSurfaceChanged(GL10 gl, int width, int height)
            {
                // The log shows the view size, while the core view receives the surface size
                // passed to the callback.
                Log.d("CoreSurfaceView", "onSurfaceChanged - width(" + getWidth() + "), height(" + getHeight() + ")");
                if (coreView != null)
                {
                    // Render after resizing so the core view draws at the new size, since frames
                    // are only drawn on request.
                    coreView.setWidthHeigh(width, height);
                    requestRender();
                }
                
                // The context is cast to BasicSurfaceViewActivity; any failure, including a
                // different context type, is only logged.
                try
                {
                    // let the activity know the new surface size
                    ((BasicSurfaceViewActivity) getContext()).onViewSizeChanged(width, height);
                }
                catch (Exception e)
                {
                    Log.e(e);
                }
            }

            public void onSurfaceCreated(GL10 gl, EGLConfig config)
            {
                Log.d("CoreSurfaceView", "onSurfaceCreated()");

                // The listener runs on the GL thread, before surfaceReady is set.
                if (surfaceCreatedListener != null)
                    surfaceCreatedListener.onSurfaceCreated();

                surfaceReady = true;
            }
        });

        // GLSurfaceView requires setRenderer before setRenderMode; in this mode frames are drawn
        // only after requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public CoreModImpl.Handler getGlHandler()
    {
        // Each call returns a new handler whose posted runnables run later on the GL thread
        // through queueEvent.
        return new CoreModImpl.Handler()
        {
            public void post(Runnable runnable)
            {
                queueEvent(runnable);
            }
        };
    }

    public OnSurfaceCreatedListener getOnSurfaceCreatedListener()
    {
        return surfaceCreatedListener;
    }

    public CoreView.ViewListenable getViewListener()
    {
        return new CoreView.ViewListenable()
        {

            public void viewInvalidated()
            {
                requestRender();
            }

            public void viewError(int arg0)
            {
            	/** there was an error in the core view - leave the activity ... */
            	try
            	{
            		// If this static callback call throws, the activity hosting the view is
            		// finished instead.
            		BasicSurfaceViewActivity.callbacks.onViewReleased();
            	}
            	catch(Exception e)
            	{
            		((Activity) getContext()).finish();
            	}
            }
        };
    }

    public void setCoreView(CoreView coreView)
    {
        this.coreView = coreView;
    }

    public void setOnSurfaceCreatedListener(OnSurfaceCreatedListener surfaceCreatedListener)
    {
        this.surfaceCreatedListener = surfaceCreatedListener;
    }

    public interface OnSurfaceCreatedListener
    {
        public void onSurfaceCreated();
    }
}
