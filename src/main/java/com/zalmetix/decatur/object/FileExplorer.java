package com.zalmetix.decatur.object;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.Notifiable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorer extends CoreInterfaceObject {

    public static final int sSortAscendingOrderName = 380;

    public static final int sSortAscendingOrderSize = 379;

    public static final int sSortAscendingOrderModified = 381;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SortOrder {

    }

    /**
     * There is one instance per process, not per core. A later call with a different core returns
     * the existing instance until destroyAll clears it.
     */
    private static FileExplorer mInstance;

    private final List<FileExplorerListener> mListeners = Collections
	    .synchronizedList(new ArrayList<FileExplorerListener>());

    private FileTransferListenable mFileTransferListener;

    /** Is there a file transfer happening */
    private boolean mFileTransferActive = false;

    /**
     * Private FileExplorer contructor
     *
     * @param core
     *            CoreInterfaceable
     * @throws CoreMissingException
     */
    private FileExplorer(CoreInterfaceable core) throws CoreMissingException
    {
	super(core);

	// Only notification type 67 carries file events. Types 74 and 75 toggle the transfer flag and
	// tell the single transfer listener.
	Notifiable notifyable = new Notifiable() {
	    @Override
	    public void onNotification(int type, int token, int index,
		    int event) {
		Log.logNotification("DropBox", type, token, index, event);
		if (type == 67) // DecaturConstants.kNotifyDropBox
		{
		    // Listeners are called while the list lock is held. A listener that adds or removes
		    // listeners from another thread will block until the dispatch ends.
		    synchronized (mListeners) {
			if (event == 3) // DecaturDataDropBoxEvents.DATADROPBOX_EVENT_DELETED
			{
			    for (FileExplorerListener listeners : mListeners) {
				listeners.onDeleted(index);
			    }
			}
			else if (event == 1) // DecaturDataDropBoxEvents.DATADROPBOX_EVENT_RENAMED
			{
			    for (FileExplorerListener listeners : mListeners) {
				listeners.onRenamed(index);
			    }
			}
			else if (event == 0) // DecaturDataDropBoxEvents.DATADROPBOX_EVENT_ADDED
			{
			    for (FileExplorerListener listeners : mListeners) {
				listeners.onAdded(index);
			    }
			}
			else if (event == 2) // DecaturDataDropBoxEvents.DATADROPBOX_EVENT_CHANGED
			{
			    for (FileExplorerListener listeners : mListeners) {
				listeners.onChanged(index);
			    }
			}
			else if (event == 4) // DecaturDataDropBoxEvents.DATADROPBOX_NOTIFY_FILE_DOWNLOADED
			{
			    for (FileExplorerListener listeners : mListeners) {
				listeners.onChanged(index);
			    }
			}
			else {
			    Log.w("FileExplorer", "Unknown Notification!");
			}
		    }
		}
		else if (type == 74) // DecaturConstants.kNotifyFileTransferBegins
		{
		    mFileTransferActive = true;
		    if (mFileTransferListener != null) {
			mFileTransferListener.onFileTransferStarted();
		    }
		}
		else if (type == 75) // DecaturConstants.kNotifyFileTransferEnds
		{
		    mFileTransferActive = false;
		    if (mFileTransferListener != null) {
			mFileTransferListener.onFileTransferFinished();
		    }
		}
	    }
	};
	mToken = getCoreMod().bind("DropBox", notifyable);
    }

    /**
     * Call destroy on the current instance and clear it
     */
    public static void destroyAll() {
	if (mInstance != null) {
	    mInstance.destroy();
	    mInstance = null;
	}
    }

    /**
     * Return a singleton instance of the FileExplorer for this current
     * core/session
     *
     * @param core
     *            CoreInterfaceable for this session
     * @return FileExplorer
     * @throws CoreMissingException
     */
    public static FileExplorer getFileExplorer(CoreInterfaceable core)
	    throws CoreMissingException
    {
	// This check-then-create is not synchronized, so two threads calling at the same time could
	// bind twice.
	if (mInstance == null) {
	    mInstance = new FileExplorer(core);
	}
	return mInstance;
    }

    /**
     * Register a listener to receive file explorer update messages
     *
     * @param listen
     *            FileExplorerListener
     */
    public void addFileExplorerListener(FileExplorerListener listen) {
	// Duplicates are ignored, so each listener is notified at most once per event.
	synchronized (mListeners) {
	    if (!mListeners.contains(listen)) {
		mListeners.add(listen);
	    }
	}
    }

    /**
     * The instance field is not cleared here, so destroyAll is required for a fresh bind.
     */
    @Override
    public void destroy() {
	try {
	    getCoreMod().unbind(mToken);
	}
	catch (CoreMissingException e) {
	    Log.e(e);
	}
    }

    /**
     * Number of files in the File Explorer
     *
     * @return the number of files
     * @throws CoreMissingException
     */
    public int getCount() throws CoreMissingException {
	return getCoreMod().getIndexedCount(mToken);
    }

    /**
     * Get default save location for files added to FileExplore
     *
     * @return the drop box path
     * @throws CoreMissingException
     */
    public String getDropboxPath() throws CoreMissingException {
	// This returns an empty string when tag 255 is unset.
	return getCoreMod().getTaggedString(mToken, 255, "");
    }

    /**
     * Get the file at the current index
     *
     * @param index
     *            The index of the file
     * @return the FileExplorerFile
     */
    public FileExplorerFile getFile(int index) {
	// The index is used as given, with no position lookup. Use getFileAt for sorted positions.
	return new FileExplorerFile(this, mToken, index);
    }

    /**
     * Get the file specified by its position within an ordered index
     *
     * @param position
     *            index position
     * @return FileExplorerFile
     * @throws CoreMissingException
     */
    public FileExplorerFile getFileAt(int position)
	    throws CoreMissingException {
	// This maps a position in the sorted order to the core file index.
	int fileIndex = getCoreMod().getIndexForPos(mToken, position);
	return new FileExplorerFile(this, mToken, fileIndex);
    }

    /**
     * If there is currently a file transfer active
     *
     * @return true if there is a file transfer happening
     */
    public boolean isFileTransferActive() {
	return mFileTransferActive;
    }

    public void refresh() {
	try {
	    getCoreMod().refreshDropBox(mToken);
	}
	catch (CoreMissingException ex) {
	    Log.e(ex);
	}
    }

    /**
     * Remove file listener
     *
     * @param listen
     *            the FileExplorerListener to remove
     */
    public void removeFileExplorerListener(FileExplorerListener listen) {
	synchronized (mListeners) {
	    mListeners.remove(listen);
	}
    }

    /**
     * Set a listener to receive notifications about when file transfers have
     * started and finished
     *
     * @param listen
     *            FileTransferListenable
     */
    public void setFileTransferListener(FileTransferListenable listen) {
	mFileTransferListener = listen;
    }

    /**
     * Sort the files in the FileExplorer
     *
     * @param sortOrder
     *            @see SortOrder
     * @param value
     *            the value to set on the sort tag
     * @throws CoreMissingException
     */
    public void sortBy(@SortOrder int sortOrder, boolean value)
	    throws CoreMissingException
    {
	// The sort order is itself the tag id, one of 379, 380 or 381. The value sets that sort flag
	// on or off.
	getCoreMod().setTaggedBool(mToken, sortOrder, value);
    }

    /**
     *
     * Interface notifying which file is affected.
     */

    public interface FileExplorerListener {
	/**
	 * The file at index has been added
	 *
	 * @param index
	 */

	void onAdded(int index);

	/**
	 * The file at index has been changed
	 *
	 * @param index
	 */
	void onChanged(int index);

	/**
	 * The file at index has been deleted
	 *
	 * @param index
	 */
	void onDeleted(int index);

	/**
	 * The file at index has been renamed
	 *
	 * @param index
	 */
	void onRenamed(int index);
    }

    public interface FileTransferListenable {
	void onFileTransferFinished();

	void onFileTransferStarted();
    }
}
