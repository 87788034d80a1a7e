package com.zalmetix.decatur.object;

import android.graphics.Bitmap;

import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.nio.ByteBuffer;

/** 
 * Thumbnails are attached to Sessions (which represent connections to a 
 * Client) and hold a grab of the screen of the Client session they are 
 * attached to.
 */
public class ClientThumbnail extends CoreInterfaceObject {
	private final static String TAG = "ClientThumbnail";
	private Bitmap mBitmap = null;
	/**
	 * Static, so one listener serves every thumbnail, and the last assignment wins.
	 */
	public static OnThumbnailUpdatedListenable mListener = null;
	private int mHeight, mWidth;

	public ClientThumbnail(ClientSession session) throws CoreMissingException {
		super(session);

		if (Log.isLoggingEnabled())
			Log.d(TAG, "<init>");

		// Reuses a thumbnail already attached to the session and creates one only when none
		// exists.
		mToken = getCoreMod().getAttachedObject(session.getToken(), "Thumbnail", "");
		if (mToken == -1)
			mToken = getCoreMod().createThumbnail(getUserId(), "", new ThumbnailNotifier(session.getToken()));

		ThumbnailUtils.addThumbnail(session.getToken(), this);
	}

	private void setBitmap() {
		try {

			// Get the width of the thumbnail, 64 is the default width
			mWidth = getCoreMod().getTaggedInt(mToken, 34, 64);

			// Get the height of the thumbnail, 40 is the default height
			mHeight = getCoreMod().getTaggedInt(mToken, 35, 40);
			
			byte[] data = getCoreMod().getTaggedBlob(mToken, 281, new byte[] {});
			
			// RGB_565 takes 2 bytes per pixel, so the default 64x40 needs 5120 bytes. The zero
			// check rejects empty data even when a zero dimension makes 0 the expected size. On a
			// mismatch the previous bitmap is kept.
			if (data.length == 0 || data.length != mWidth * mHeight * 2) {
				Log.e(TAG, "Byte count ("+data.length+") not equal to expected byte count: " + (mWidth * mHeight * 2));
				return;
			}

			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));

			setBitmap(bitmap);
			
			Log.d(TAG, "Successfully set bitmap");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(e);
		}
	}

	private void setBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			if (Log.isLoggingEnabled())
				Log.d(TAG, "Bitmap set");

			mBitmap = bitmap;
		} else {
			if(Log.isLoggingEnabled())
				Log.d(TAG, "Bitmap null?");
			// A null bitmap leaves mBitmap unchanged, and only the stack is printed.
			Thread.dumpStack();
		}
	}

	/** Close this thumbnail. */
	public void close() throws CoreMissingException {
		// -1 means the thumbnail was never created, so there is nothing to close.
		if (mToken == -1)
			return;
		if (isAttatched())
			pause();

		if (Log.isLoggingEnabled())
			Log.d(TAG, "Closed");

		getCoreMod().closeThumbnail(mToken);
	}

	@Override
	public void destroy() {
		try {
			// Only detaches. Closing is left to close().
			getCoreMod().detachThumbnail(mToken);
		} catch(CoreMissingException e) {
			Log.e(e);
		}
	}

	/**
	 * Get the current Bitmap of this thumbnail.
	 * 
	 * @return The current Bitmap of this thumbnail.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** Get the attachment status of the thumbnail. 
	 * 
	 * @return The status of the thumbnail.
	 */
	public int getStatus() throws CoreMissingException {
		return getCoreMod().getThumbnailStatus(mToken);
	}

	public boolean isAttatched() throws CoreMissingException {
		return getStatus() == 2;
	}

	public boolean isDeattached() throws CoreMissingException {
		int status = getStatus();
		// Status 4 counts as both detached and ready to attach.
		return status == 5 || status == 4;
	}

	public boolean isDeattaching () throws CoreMissingException {
		return getStatus() == 3;
	}
	
	public boolean isReadyToAttatch() throws CoreMissingException {
		return getStatus() == 0 || getStatus() == 4;
	}

	/**
	 * Pause this thumbnail.
	 */
	public void pause() throws CoreMissingException {
		// Detaches only when no detach is already underway or done.
		if ((mToken != -1) && !isDeattaching() && !isDeattached())
			getCoreMod().detachThumbnail(mToken);
	}

	/**
	 * @param sessionToken Session the thumbnail is attached to.
	 * @param width Width of the thumbnail to be requested.
	 * @param height Height of the thumbnail to be requested.
	 */
	public void resume(int sessionToken, int width, int height) throws CoreMissingException {
		// A thumbnail that is not ready ignores the request silently.
		if(!isReadyToAttatch())
			return;
		
		if (Log.isLoggingEnabled())
			Log.d(TAG, "Asking for thumbnails: " + width + "w, " + height + "h");

		// Sizes are rounded down to a multiple of 4, so 130x83 becomes 128x80 and anything under 4
		// becomes 0.
		getCoreMod().setTaggedInt(mToken, 34, (width / 4) * 4);
		getCoreMod().setTaggedInt(mToken, 35, (height / 4) * 4);
		getCoreMod().attachThumbnail(mToken, sessionToken);
	}

	private class ThumbnailNotifier implements Notifiable {
		private int sessionToken;

		public ThumbnailNotifier(int sessionToken) {
			this.sessionToken = sessionToken;
		}

		@Override
		public void onNotification(int notify, int token, int status, int param) {
			if (Log.isLoggingEnabled())
				Log.d(TAG, "Updating thumbnail (" + status + ") - attached to session " + this.sessionToken);

			// 33: a new thumbnail frame is available
			if (notify == 33) {
				// The listener fires even when the new frame was rejected, in which case it still
				// sees the previous bitmap.
				setBitmap();
				if (mListener != null)
					mListener.onThumbnailUpdated();
			}
		}
	}

	public interface OnThumbnailUpdatedListenable {
		/**
		 * Called when a thumbnail has received a new frame.
		 */
		void onThumbnailUpdated();
	}
}
