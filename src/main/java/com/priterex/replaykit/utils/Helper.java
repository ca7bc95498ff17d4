package com.priterex.replaykit.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

/**
 * Static helpers for the screen, permissions and files.
 */
public class Helper {

	/** The display's real size in pixels, system bars included. */
	public static Point getRawScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		windowManager.getDefaultDisplay().getRealSize(size);
		return size;
	}

	public static boolean isLandscape(Context context) {
		// ORIENTATION_PORTRAIT and ORIENTATION_UNDEFINED both give false.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/** True when every permission in the list is granted. */
	public static boolean hasPermissions(Context context, String[] permissions) {
		// An empty array gives true.
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** Makes the missing folders of the file at path; throws when they can't be made. */
	public static void makePathValid(String path) throws IOException {
		// getAbsoluteFile comes first, so a bare name like replay.mp4 gets a parent instead of
		// null.
		File folder = new File(path).getAbsoluteFile().getParentFile();
		// isDirectory comes first because mkdirs returns false for a folder that already exists. A
		// plain file in the folder's place fails both checks.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Can't make the folder " + folder);
		}
	}
}
