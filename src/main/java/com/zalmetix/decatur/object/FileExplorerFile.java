package com.zalmetix.decatur.object;

import android.content.Context;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileExplorerFile extends CoreInterfaceObject {
	/**
	 * Shared by all instances and used without locking; DecimalFormat is not thread-safe, so
	 * concurrent calls to getSizeStringFromSize can interfere.
	 */
	private static DecimalFormat df = new DecimalFormat("###,###,###,###.##"); 
	private int mExplorerToken;

	public FileExplorerFile(CoreInterfaceable mod, int explorerToken, int token) {
		super(mod);
		this.mExplorerToken = explorerToken;
		this.mToken = token;
	}
	
	@Override
	public void destroy() {

	}
	
	/**
	 * Decode a packed file date and time to time in milliseconds
	 * 
	 * @param dwFileDate
	 *            Packed file date
	 * 
	 * @param dwFileTime
	 *            Packed file time
	 * 
	 * @return The file date and time represented in milliseconds
	 */
	public static long decodeDateTime(int dwFileDate, int dwFileTime) {
	    // Compact form - 2 bytes for date - 2 bytes for time
	    // Date format:
	    // Bits 9 to 15 = Years since 1980 (e.g. 23 => 2003)
	    // Bits 5 to 8 = Month (e.g. 12 => December)
	    // Bits 0 to 4 = Day within month (e.g. 11 => 11th of month)
	    // Time format:
	    // Bits 11 to 15 = Hours in 24 hour format (e.g. 15 => 3pm)
	    // Bits 5 to 10 = Minutes (e.g. 41 => 41 minutes past the hour)
	    // Bits 0 to 4 = Seconds divide by two (e.g. 12 => 24 seconds past
	    // the minute)
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND,0);
		// Seconds are stored halved, so the low five bits are doubled: a field value of 12 gives
		// 24 seconds.
		calendar.set(Calendar.SECOND, (dwFileTime & 0x1F) * 2);
		calendar.set(Calendar.MINUTE, (dwFileTime >> 5) & 0x3F);
		calendar.set(Calendar.HOUR_OF_DAY, (dwFileTime >> 11));
		calendar.set(Calendar.DAY_OF_MONTH, dwFileDate & 0x1F);			
		// Calendar months are zero-based, so the packed month 12 becomes 11 (December); a packed
		// month of 0 becomes -1.
		calendar.set(Calendar.MONTH, ((dwFileDate >> 5) & 0xf)-1);
		// Calendar is lenient by default, so out-of-range fields such as day 0 roll into the
		// neighbouring month instead of throwing.
		calendar.set(Calendar.YEAR, (dwFileDate >> 9) + 1980);

		// The fields are read in the device's default time zone, so the same packed value gives
		// different milliseconds on devices in different zones.
		return calendar.getTimeInMillis();
	}
	
	public void delete() throws CoreMissingException {
		getCoreMod().eraseIndexed(mExplorerToken, mToken);
	}
	
	public int getDate() throws CoreMissingException {
		return getCoreMod().getTaggedIntAt(mExplorerToken, mToken, 260, 0);
	}

	/**
     * Get a formatted version of the last modified and time
     * 
	 * @param context Current context
	 * 
     * @return The formatted data
     * 
     * @throws CoreMissingException
     */
	public String getModifiedDate(Context context) throws CoreMissingException {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		
		DateFormat timeFormat;
		if (android.text.format.DateFormat.is24HourFormat(context)) {
			timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());	
		} else {
			timeFormat = new SimpleDateFormat("h:mmaa", Locale.getDefault());
		}

		// Date and time are fetched in two separate core calls and combined here, so a change
		// between the calls can mix two values.
		Date date = new Date(FileExplorerFile.decodeDateTime(getDate(), getTime()));
		return dateFormat.format(date) + " " + timeFormat.format(date);
	}
	
	/**
	 * Get a formatted string stating the size in bytes, KB, MB or GB
	 * 
	 * @param dwFileSize
	 *            Size of the file in bytes
	 * 
	 * @return Formatted file size as a string
	 */
	public static String getSizeStringFromSize(long dwFileSize) {
		String unit = "bytes";
		double size = dwFileSize;

		// The comparisons are strict, so exactly 1024 bytes stays "1024 bytes" and exactly 1 GB
		// shows as "1024 MB". The size keeps its fraction: 1,610,612,736 bytes shows as "1.5 GB".
		if (dwFileSize > 1073741824L) {
			size /= 1073741824L;
			unit = "GB";
		} else if (dwFileSize > 1048576L) {
			size /= 1048576L;
			unit = "MB";
		} else if (dwFileSize > 1024L) {
			size /= 1024L;
			unit = "KB";
		}

		return String.valueOf(df.format(size) + " " + unit);
	}

	public String getName() throws CoreMissingException {
		return getCoreMod().getTaggedStringAt(mExplorerToken, mToken, 13, "");
	}

	public String getPath() throws CoreMissingException {
		return getCoreMod().getTaggedStringAt(mExplorerToken, mToken, 255, "");
	}

	public String getSize() throws CoreMissingException {
		return getSizeStringFromSize(getSizeInBytes());
	}
	
	/**
	 * Returns -1 when the core has no size, which getSize shows as "-1 bytes".
	 */
	public long getSizeInBytes() throws CoreMissingException {
		return getCoreMod().getTaggedLongAt(mExplorerToken, mToken, 252, -1L);
	}

	
	public int getTime() throws CoreMissingException {
		return getCoreMod().getTaggedIntAt(mExplorerToken, mToken, 261, 0);
	}
	
	public void renameFile(String newName) throws CoreMissingException {
		getCoreMod().setTaggedStringAt(mExplorerToken, mToken, 13, newName);
	}

}
