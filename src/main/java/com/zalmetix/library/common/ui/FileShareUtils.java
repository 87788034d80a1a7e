package com.zalmetix.library.common.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileShareUtils {
	
	public static Uri getFileUri(Context context, String fpAuthority, String fileLoc) {
		// Null, empty or a bare path-separator location yields a null URI.
		if (fileLoc != null && !File.separator.equals(fileLoc) && !fileLoc.isEmpty()) {
			File file = new File(fileLoc);
			if (!isKindleFire()) {
				// The authority must match a FileProvider declared in the manifest, and the file
				// must be under one of its configured paths.
				return FileProvider.getUriForFile(context, fpAuthority, file);
			} else {
				return Uri.fromFile(file);
			}
		}
		return null;
	}
	
	// Older Kindle Fire devices get a plain file URI instead of a FileProvider one
	private static boolean isKindleFire() {
		if (Build.MANUFACTURER.equals("Amazon")) {
			return Build.MODEL.equals("Kindle Fire") 
					|| (Build.MODEL.startsWith("KF") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
		}
		return false;
	}

}
