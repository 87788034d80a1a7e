/*
 * A static logger that sends each message to Android logcat when its level passes LOG_LEVEL, and
 * also appends it as a tab-separated line to a per-run file once init has opened one. init records
 * the directory and builds a time-stamped file name under it. It then prunes older log files
 * beyond MAX_LOG_COUNT and calls startLog, which opens a buffered writer in append mode. The level
 * methods all end in writeLine, which writes and flushes each line and reopens the writer if a
 * write fails; stopLog flushes and closes it. All state is static, so every caller in the process
 * shares one file and one level.
 */
package com.zalmetix.decatur.log;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalmetix.library.resources.ResourceIds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class Log
{
	private static final String RETURN = "\n";
	private static final String TAB = "\t";

	public final static int VERBOSE = 0;
	public final static int DEBUG = 1;
	public final static int INFO = 2;
	public final static int WARN = 3;
	public final static int ERROR = 4;	
	
	/**
	 * Gates only logcat output; the file receives every level. The default of ERROR lets only the
	 * e methods reach logcat.
	 */
	public static int LOG_LEVEL = ERROR;
	public static String LOG_DIRECTORY;
	public static String DRUIDHILL_LOG;
	/**
	 * The number of newest files that init keeps in LOG_DIRECTORY before pruning, counting files
	 * of any name.
	 */
	private static int MAX_LOG_COUNT = 20;

	/**
	 * Null until startLog runs; writeLine skips the file while it is null, so messages logged
	 * before init reach logcat only.
	 */
	private static BufferedWriter mDruidHillFileWriter;

	/**
	 * A null context is ignored. If the package lookup fails, the version comes from the
	 * productVersion string resource instead. The summary is logged at debug level, so with the
	 * default LOG_LEVEL it reaches only the file.
	 */
	public static void appInfo(Context context)
	{
		if (context == null)
		{
			return;
		}

		Context appContext = context.getApplicationContext();

		String appName = appContext.getString(ResourceIds.StringIds.productName);
		String appVersion;
		try
		{
			appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e(e);
			appVersion = appContext.getString(ResourceIds.StringIds.productVersion);
		}

		Log.d(
				"APP_INFO",
				"Starting app." + RETURN +
				"App name: " + appName + RETURN +
				"App version: " + appVersion + RETURN +
				"OS version: " + android.os.Build.VERSION.RELEASE + RETURN +
				"SDK version: " + android.os.Build.VERSION.SDK_INT + RETURN +
				"Manufacturer: " + android.os.Build.MANUFACTURER + RETURN +
				"Model: " + android.os.Build.MODEL
		);
	}

	public static void d(String tag, String msg)
	{
		try
		{
			// Example: with LOG_LEVEL at INFO (2), 2 <= 1 is false, so logcat is skipped but
			// writeLine still records the line.
			if( LOG_LEVEL <= DEBUG )
				android.util.Log.d(tag, msg);
			writeLine("DEBUG", tag, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void e( Exception e )
	{
		// A null exception message becomes the text "null" when it is concatenated further down
		// the chain.
		e( "Exception", e.getMessage(), e.getStackTrace()  );
	}
	
	public static void e(String tag, String msg)
	{
		try
		{
			if( LOG_LEVEL <= ERROR )
				android.util.Log.e(tag, msg);
			writeLine("ERROR", tag, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void e(String tag, String message, Exception e)
	{
		e( tag, message, e.getStackTrace()  );
	}
	
	public static void e( String tag, String message, StackTraceElement[] stackTrace )
	{
		// The result is the message, then ". ", then each frame on its own line prefixed by " \t
		// ".
		e( tag, message + ". " + getStringFromStacktrace( stackTrace ) );
	}
	
	public static String getStackTrace( Exception e )
	{
		// Produces a tab, the message and a newline, followed by the same per-frame lines the e
		// and i overloads use.
		String str = "\t" + e.getMessage() + "\n"; 
		str += getStringFromStacktrace( e.getStackTrace() );
		
		return str;
	}
	
	private static String getStringFromStacktrace( StackTraceElement[] stackTrace )
	{
		String str = "";
		
		for( StackTraceElement ste : stackTrace )
		{
			str += " \t " + ste.toString() + "\n";
		}
		
		return str;
	}

	public static boolean isLoggingEnabled()
	{
		// True only at VERBOSE; any other level, even DEBUG, gives false.
		return LOG_LEVEL == VERBOSE;
	}

	public static void i( Exception e )
	{
		i( "Exception", e.getMessage(), e.getStackTrace() );
	}
	
	public static void i(String tag, String msg)
	{
		try
		{
			if( LOG_LEVEL <= INFO )
				android.util.Log.i(tag, msg);
			writeLine("INFO", tag, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void i( String tag, String message, StackTraceElement[] stackTrace )
	{
		i( tag, message + ". " + getStringFromStacktrace( stackTrace ) );
	}

	public static void init(String logDirectory ) throws IOException
	{
		LOG_DIRECTORY = logDirectory;
		
		// Calendar.MONTH is zero-based, so the first month appears as 0, and no field is
		// zero-padded. Each Calendar.getInstance call reads the clock separately.
		String dateString = "" + Calendar.getInstance().get( Calendar.YEAR  ) + "."+ Calendar.getInstance().get( Calendar.MONTH  ) + "." +Calendar.getInstance().get( Calendar.DAY_OF_MONTH  ) +
				 "." + Calendar.getInstance().get( Calendar.HOUR_OF_DAY  ) +  "." + Calendar.getInstance().get( Calendar.MINUTE  ) +  "." + Calendar.getInstance().get( Calendar.SECOND  );
		
		DRUIDHILL_LOG = LOG_DIRECTORY + "/druidhill." + dateString + ".log";
		
		File path = new File( LOG_DIRECTORY );
		
		// A plain file sitting at the directory path is deleted so that mkdirs can create the
		// directory there.
		if( path.exists() && !path.isDirectory() )
		{
			path.delete();
		}
		
		if ( !path.exists() )
		{
			path.mkdirs();
		}
		
		// listFiles returns null when the path is not a directory or cannot be read, and pruning
		// is then skipped.
		File[] files = path.listFiles();

		
		if ( files != null )
		{
			// order by date - oldest first
			Arrays.sort(files, fileDateComparator );
			
			// look only at the oldest files beyond MAX_LOG_COUNT
			for( int i = 0; i < files.length && files.length - i > MAX_LOG_COUNT; i++ )
			{
				File file = files[ i ];
				
				if( file.getName().startsWith("decatur") ||
						file.getName().startsWith("druidhill") )
				{
					file.delete();
				}
			}
		}
        // The new file is opened only after pruning, so it never counts toward the limit itself.
        startLog();
	}

	/**
	 * Logs notification codes: Notification, Error, Context, Extra
	 */
	public static void logNotification(String notificationName, int notification, int error, int context, int extra){
		// Logged at debug level, so with the default LOG_LEVEL it goes only to the file.
		Log.d(notificationName, "Notification: " + notification + ", Error: " + error + ", Context: " + context + ", Extra: " + extra);
	}
	
	/**
	 * Opens DRUIDHILL_LOG in append mode, so reopening the same file keeps earlier lines; the
	 * writer it replaces is closed first.
	 */
	public static void startLog() throws IOException
	{
		if( mDruidHillFileWriter != null )
		{
			try
			{
				mDruidHillFileWriter.close();
			}
			catch( IOException e )
			{
				// The old file stays closed; the new writer is opened below.
			}
		}
		// If opening the file throws, the same open is retried once; a second IOException
		// propagates to the caller.
		try
		{
			android.util.Log.d("Log", "Created DruidHill Log: " + new File( DRUIDHILL_LOG).getAbsolutePath());
			FileWriter fw = new FileWriter( DRUIDHILL_LOG, true );
			mDruidHillFileWriter = new BufferedWriter(fw);
		}
		catch(IOException e)
		{
			FileWriter fw = new FileWriter( DRUIDHILL_LOG, true );
			mDruidHillFileWriter = new BufferedWriter(fw);
		}
	}
	
	public static void stopLog() throws IOException
	{
		if( mDruidHillFileWriter != null )
		{			
			// The field still holds the closed writer afterwards. A later writeLine then fails on
			// it, and its catch reopens DRUIDHILL_LOG in append mode.
			mDruidHillFileWriter.flush();
			mDruidHillFileWriter.close();
		}
 	}

	public static void v(String tag, String message )
	{
		try
		{
			if( LOG_LEVEL <= VERBOSE )
				android.util.Log.v( tag, message );
			writeLine("VERBOSE", tag, message);		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void v( String tag, String message, StackTraceElement[] stackTrace )
	{
		v( tag, message + ". " + getStringFromStacktrace( stackTrace ) );
	}
	
	public static void w(String tag, String msg)
	{
		try
		{
			if( LOG_LEVEL <= WARN )
				android.util.Log.w(tag, msg);
			writeLine("WARN", tag, msg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	private static void writeLine(String level, String tag, String msg) throws IOException
	{
		if( mDruidHillFileWriter != null )
		{
			try
			{
				// The timestamp uses the default locale's date-time format. Flushing after each
				// line keeps the file complete if the process stops.
				String date = DateFormat.getDateTimeInstance().format( new Date() );
				mDruidHillFileWriter.write( date + TAB + level + TAB + tag + TAB + msg + RETURN );
				mDruidHillFileWriter.flush();	
			}
			catch( Exception e )
			{
				// Any write failure reopens the writer, but the failed line is not written again.
				// If reopening throws, the caller's catch prints the stack trace.
				startLog();
		 	}
		}
	}
	
	/**
	 * Sorts files oldest first by lastModified, with null entries placed before any file.
	 */
	private static Comparator<File> fileDateComparator = new Comparator<File>()
	{
		@Override 
		public int compare( File a, File b )
		{
			return compareByModifiedTime(a, b);
		}
		
		private int compareByModifiedTime(File a, File b)
		{
			if ( a == null && b == null )
			{
				return 0;
			}
			
			if ( a == null )
			{
				return -1;
			}
			
			if ( b == null )
			{
				return 1;
			}
			
			if(a.lastModified() > b.lastModified())
			{
				return 1;
			}
			
			else if( a.lastModified() == b.lastModified())
			{
				return 0;
			}
			
			else
			{
				return -1;
			}
		}			
	};
}
