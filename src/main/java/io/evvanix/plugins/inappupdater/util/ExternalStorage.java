package io.evvanix.plugins.inappupdater.util;

import android.content.Context;

import java.io.File;

public class ExternalStorage {
	/**
	 * The folder of that name in the app's own storage, created when missing.
	 */
	public static File getStoredDir(Context context, String name) {
		File dir = new File(context.getFilesDir(), name);
		dir.mkdirs();
		return dir;
	}
}
