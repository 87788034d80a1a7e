package com.zalmetix.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewParent;
import android.widget.RemoteViews;

import com.zalmetix.library.R;

/**
 * Progress bar that redraws its drawable layers by level; updates from other threads are posted
 * back to the thread that built the view.
 */
@RemoteViews.RemoteView
public class ProgressView extends View {
	
	protected int progress;
	protected int max;
	Bitmap sourceBitmap;
	protected int dirtyOffsetX;
	protected int dirtyOffsetY;
	protected int paddingLeft;
	protected int paddingRight;
	protected int paddingTop;
	protected int paddingBottom;
	protected ViewParent parent;

	private int secondaryProgress;
	private Drawable progressDrawable;
	private Drawable currentDrawable;
	private ProgressUpdate pendingUpdate;
	private boolean invalidateSuppressed;
	/**
	 * Captured at construction, so the thread that creates the view is treated as the UI thread
	 * for all later updates.
	 */
	private long uiThreadId = Thread.currentThread().getId();
	private boolean initializing;
	int minWidth;
	int maxWidth;
	int minHeight;
	int maxHeight;

	public ProgressView(Context context)
	{
		this(context,null);
	}
	public ProgressView(Context context, AttributeSet attr) {
		this(context,attr,android.R.attr.progressBarStyle);
	}

	public ProgressView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initDefaults();
		final TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ProgressBar,defStyle, 0);
		// While set, postInvalidate() does nothing, so applying the styled max, progress and
		// secondary progress below triggers no redraws.
		initializing = true;
		Drawable d = a.getDrawable(R.styleable.ProgressBar_android_progressDrawable);
		if (d != null)
			this.setProgressDrawable(toShapeDrawable(d, false));
		minWidth = a.getDimensionPixelSize(R.styleable.ProgressBar_android_minWidth, minWidth);
		maxWidth = a.getDimensionPixelSize(R.styleable.ProgressBar_android_maxWidth, maxWidth);
		minHeight = a.getDimensionPixelSize(R.styleable.ProgressBar_android_minHeight, minHeight);
		maxHeight = a.getDimensionPixelSize(R.styleable.ProgressBar_android_maxHeight, maxHeight);
		setMax(a.getInt(R.styleable.ProgressBar_android_max, max));
		setProgress(a.getInt(R.styleable.ProgressBar_android_progress, progress));
		setSecondaryProgress(a.getInt(R.styleable.ProgressBar_android_secondaryProgress, secondaryProgress));
		initializing = false;
		a.recycle();
	}

	/**
	 * Walks a LayerDrawable recursively, keeping each layer's id so findDrawableByLayerId still
	 * finds the progress layers later. A bitmap becomes a rounded shape tiled with that bitmap, a
	 * StateListDrawable is replaced by an empty one, and other drawable types are returned
	 * unchanged.
	 */
	private Drawable toShapeDrawable(Drawable d, boolean clip)
	{
		if (d instanceof LayerDrawable)
		{
			LayerDrawable ld = (LayerDrawable)d;
			int length = ld.getNumberOfLayers();
			Drawable layers[] = new Drawable[length];
			for (int i = 0; i < length; i++)
			{
				int id = ld.getId(i);
				// Only the progress and secondary progress layers are clipped; the background
				// layer stays full width.
				boolean clipped = (id == android.R.id.progress || id == android.R.id.secondaryProgress);
				layers[i] = toShapeDrawable(ld.getDrawable(i), clipped);
			}

			LayerDrawable layerDrawable = new LayerDrawable(layers);
			for (int i = 0; i < length; i++)
				layerDrawable.setId(i, ld.getId(i));
			d = layerDrawable;
		}
		else if (d instanceof StateListDrawable)
		{
			d = new StateListDrawable();
		}
		else if (d instanceof BitmapDrawable)
		{
			Bitmap bm = ((BitmapDrawable)d).getBitmap();
			// Keeps only the first bitmap met in the layer walk.
			if (sourceBitmap == null)
				sourceBitmap	= bm;
			d = new ShapeDrawable(getDrawableShape());
			((ShapeDrawable)d).getPaint().setShader(new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
			if (clip)
				d = new ClipDrawable(d,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		}
		return d;
	}

	private void initDefaults()
	{
		max = 100;
		progress = 0;
		secondaryProgress = 0;
		minWidth = 24;
		maxWidth = 48;
		minHeight = 24;
		maxHeight = 48;
	}

	synchronized private void updateLayerLevel(int id, int value, boolean fromUser)
	{
		float progress = 0f;
		// With max of zero the fraction stays 0, which avoids dividing by zero.
		if (max>0)
			progress = (float)(value) /(float)max;
		Drawable d = currentDrawable;

		if (d != null)
		{
			Drawable targetDrawable = null;

			if (d instanceof LayerDrawable)
				targetDrawable = ((LayerDrawable) d).findDrawableByLayerId(id);

			targetDrawable = (targetDrawable != null) ? targetDrawable : d;
			// Drawable levels run from 0 to 10000, so value 25 with max 100 gives level 2500, a
			// quarter of the clip showing.
			targetDrawable.setLevel((int)(progress * 10000f));
		}
		else
			invalidate();

		if (id == android.R.id.progress)
			onProgressChanged(progress,fromUser);
	}

	// Updates directly on the creating thread, otherwise posts a reusable update runnable
	synchronized private void postLayerUpdate(int id, int val, boolean fromUser)
	{
		if (uiThreadId == Thread.currentThread().getId())
			updateLayerLevel(id,val,fromUser);
		else
		{
			// Reuses the runnable returned by the last completed run. If a second update is posted
			// before the first runs, a new runnable is made so the queued one keeps its own
			// arguments.
			final ProgressUpdate update = pendingUpdate != null ? pendingUpdate : new ProgressUpdate(id,val,fromUser);
			pendingUpdate = null;
			update.setArgs(id, val, fromUser);
			post(update);
		}
	}

	void onProgressChanged(float progress, boolean fromUser)
	{
	}

	synchronized void setProgressInternal(int p, boolean fromUser)
	{
		// Clamps to the range 0 to max; a value that is unchanged after clamping posts no update.
		if (p < 0)
			p = 0;
		if (p > max)
			p= max;
		if (p !=progress)
		{
			progress = p;
			postLayerUpdate(android.R.id.progress, progress,fromUser);
		}
	}

	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		int[] state = getDrawableState();
		if (progressDrawable != null && progressDrawable.isStateful())
			progressDrawable.setState(state);
	}

	Drawable getCurrentDrawable()
	{
		return currentDrawable;
	}

	Shape getDrawableShape()
	{
		float roundedCorners[] = new float[] {5,5,5,5,5,5,5,5};
		return new RoundRectShape(roundedCorners,null,null);
	}

	@ViewDebug.ExportedProperty
	public synchronized int getMax()
	{
		return max;
	}

	@ViewDebug.ExportedProperty
	public synchronized int getProgress()
	{
		return progress;
	}

	public Drawable getProgressDrawable()
	{
		return progressDrawable;	
	}

	@ViewDebug.ExportedProperty
	public synchronized int getSecondaryProgress()
	{
		return secondaryProgress;	
	}

	public void invalidateDrawable(Drawable drawable)
	{
		if (!invalidateSuppressed)
		{
			if (verifyDrawable(drawable))
			{
				Rect dirty = drawable.getBounds();
				// Shifts the drawable's bounds by the padding, matching the translate in onDraw,
				// so the invalidated area lines up with what is drawn.
				int scrollX = dirtyOffsetX + paddingLeft;
				int scrollY = dirtyOffsetY + paddingTop;
				invalidate(dirty.left + scrollX, dirty.top + scrollY,dirty.right + scrollX, dirty.bottom + scrollY);
			}
			else
				super.invalidateDrawable(drawable);
		}
	}

	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Drawable d = currentDrawable;
		if (d != null)
		{
			canvas.save();
			canvas.translate(paddingLeft,paddingTop);
			d.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Copies the view's padding into the own fields; every padding change requests a layout, so
	 * onMeasure calls this first.
	 */
	void updatePadding()
	{
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
	}

	protected synchronized void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		updatePadding();
		Drawable d = currentDrawable;
		int dw = 0;
		int dh = 0;
		if (d != null)
		{
			// Clamps the intrinsic size to the min and max range; for example, an intrinsic width
			// of 100 with the defaults 24 and 48 measures 48, before padding is added.
			dw = Math.max(minWidth,Math.min(maxWidth,d.getIntrinsicWidth()));
			dh = Math.max(minHeight,Math.min(maxHeight,d.getIntrinsicHeight()));
		}
		dw += (paddingLeft+paddingRight);
		dh += (paddingTop+paddingBottom);
		setMeasuredDimension(resolveSize(dw,widthMeasureSpec),resolveSize(dh,heightMeasureSpec));
	}

	public void onRestoreInstanceState(Parcelable state)
	{
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		setProgress(ss.savedProgress);
		setSecondaryProgress(ss.savedSecondaryProgress);
	}

	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.savedProgress = progress;
		ss.savedSecondaryProgress = secondaryProgress;
		return ss;
	}

	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		// The drawable fills the view minus padding and is drawn at the padding offset.
		int right = width - paddingRight - paddingLeft;
		int bottom = height - paddingBottom - paddingTop;
		if (progressDrawable != null)
			progressDrawable.setBounds(0,0,right,bottom);
	}

	public void postInvalidate()
	{
		if (!initializing)
			super.postInvalidate();
	}

	public synchronized void setMax(int n)
	{
		if (n < 0)
			n = 0;
		if (n != max)
		{
			max = n;
			postInvalidate();
			// Lowering max below the current progress pulls progress down; both layers then show
			// their fraction of the new max. Secondary progress is not clamped here.
			if (progress > max)
			{
				progress = max;
			}
			postLayerUpdate(android.R.id.progress,progress,false);
			postLayerUpdate(android.R.id.secondaryProgress,secondaryProgress,false);
		}
	}

	public synchronized void setProgress(int p)
	{
		setProgressInternal(p,false);
	}
	
	public void setProgressDrawable(Drawable d)
	{
		if (d != null)
		{
			d.setCallback(this);
			int drawableHeight = d.getMinimumHeight();
			// Max height grows to fit the drawable's minimum height so measuring does not cut it
			// off.
			if (maxHeight < drawableHeight)
			{
				maxHeight = drawableHeight;
				requestLayout();
			}
		}
		progressDrawable=d;
		currentDrawable =d;
		// A drawable set after layout takes the current size and the current levels at once.
		onSizeChanged(getWidth(),getHeight(),getWidth(),getHeight());
		postLayerUpdate(android.R.id.progress,progress,false);
		postLayerUpdate(android.R.id.secondaryProgress,secondaryProgress,false);
		postInvalidate();
	}
	
	public synchronized void setSecondaryProgress(int p)
	{
		if (p < 0)
			p = 0;
		if (p > max)
			p = max;
		if (p !=secondaryProgress)
		{
			secondaryProgress = p;
			postLayerUpdate(android.R.id.secondaryProgress, secondaryProgress,false);
		}
	}
	
	public void setVisibility(int v)
	{
		// Skips calling the superclass when the visibility is unchanged.
		if (getVisibility() != v)
			super.setVisibility(v);
	}
	
	protected boolean verifyDrawable(Drawable who)
	{
		return (who == progressDrawable) || super.verifyDrawable(who);	
	}

	/**
	 * Carries progress and secondary progress across instance state; the read order must match the
	 * write order in writeToParcel.
	 */
	static class SavedState extends BaseSavedState
	{
		int savedProgress;
		int savedSecondaryProgress;

		private SavedState(Parcel in)
		{
			super(in);
			savedProgress = in.readInt();
			savedSecondaryProgress = in.readInt();
		}

		SavedState(Parcelable superState)
		{
			super(superState);	
		}

		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(savedProgress);
			out.writeInt(savedSecondaryProgress);
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState readFromParcel(Parcel parcel)
			{
				return new SavedState(parcel);
			}

			public SavedState[] newArrayOf(int size)
			{
				return new SavedState[size];
			}

			@Override
			public SavedState createFromParcel(Parcel parcel)
			{
				return readFromParcel(parcel);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return newArrayOf(size);
			}
		};
	}

	private class ProgressUpdate implements Runnable
	{
		private int layerId;
		private int level;
		private boolean fromUser;

		ProgressUpdate(int newLayerId, int newLevel, boolean niFromUser)
		{
			layerId	= newLayerId;
			level	= newLevel;
			fromUser = niFromUser;
		}

		public void setArgs(int newLayerId, int newLevel, boolean niFromUser)
		{
			this.layerId	= newLayerId;
			this.level		= newLevel;
			this.fromUser	= niFromUser;
		}

		@Override
		public void run()
		{
			updateLayerLevel(layerId, level, fromUser);
			// Hands this runnable back for reuse once it has run.
			pendingUpdate = this;			
		}
	}
}
