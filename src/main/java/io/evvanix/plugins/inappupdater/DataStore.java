/*
 * Persists two version and build-number pairs in a private SharedPreferences file: one for a
 * downloaded package and one under the "my" keys. Each pair is stored as the PackageVersion text
 * plus an int, and is read back through PackageVersion.create. All four methods synchronize on one
 * static lock, so a store and a load in this process never interleave. Storing null removes both
 * keys of a pair, and a load then returns null.
 */
package io.evvanix.plugins.inappupdater;

import android.content.Context;
import android.content.SharedPreferences;

import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.plugins.inappupdater.model.PackageVersion;

public class DataStore {
	/**
	 * Preferences file name used by every method here; changing it leaves earlier stored values
	 * unreadable.
	 */
	public static final String NAMESPACE = "io.evvanix.plugins.in-app-updater";
	static Object lock = new Object();

	static public void storeDownloadedBuildNumberInfo(Context context, BuildNumberInfo buildNumberInfo) {
		synchronized (lock) {
			SharedPreferences prefs = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// A null argument clears both keys, so the matching load returns null afterwards.
			if (buildNumberInfo != null) {
				editor.putString("downloadedVersion", buildNumberInfo.packageVersion.toString());
				editor.putInt("downloadedBuildNumber", buildNumberInfo.buildNumber);
			} else {
				editor.remove("downloadedVersion");
				editor.remove("downloadedBuildNumber");
			}
			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		}
	}

	static public BuildNumberInfo loadDownloadedBuildNumberInfo(Context context) {
		synchronized (lock) {
			SharedPreferences prefs = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
			String packageVersionString = prefs.getString("downloadedVersion", "");
			// A missing key yields the empty default, which is treated as nothing stored; the
			// build number is read only after this check.
			if (packageVersionString.isEmpty()) {
				return null;
			}
			PackageVersion packageVersion = PackageVersion.create(packageVersionString);
			// A missing build-number key with a present version gives 0.
			int buildNumber = prefs.getInt("downloadedBuildNumber", 0);
			BuildNumberInfo buildNumberInfo = new BuildNumberInfo();
			buildNumberInfo.packageVersion = packageVersion;
			buildNumberInfo.buildNumber = buildNumber;
			return buildNumberInfo;
		}
	}

	/**
	 * Same scheme as the downloaded pair but under the separate "my" keys, so the two slots never
	 * overwrite each other.
	 */
	static public void storeMyBuildNumberInfo(Context context, BuildNumberInfo buildNumberInfo) {
		synchronized (lock) {
			SharedPreferences prefs = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			if (buildNumberInfo != null) {
				editor.putString("myVersion", buildNumberInfo.packageVersion.toString());
				editor.putInt("myBuildNumber", buildNumberInfo.buildNumber);
			} else {
				editor.remove("myVersion");
				editor.remove("myBuildNumber");
			}
			editor.apply();
		}
	}

	static public BuildNumberInfo loadMyBuildNumberInfo(Context context) {
		synchronized (lock) {
			SharedPreferences prefs = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
			String packageVersionString = prefs.getString("myVersion", "");
			if (packageVersionString.isEmpty()) {
				return null;
			}
			PackageVersion packageVersion = PackageVersion.create(packageVersionString);
			int buildNumber = prefs.getInt("myBuildNumber", 0);
			BuildNumberInfo buildNumberInfo = new BuildNumberInfo();
			buildNumberInfo.packageVersion = packageVersion;
			buildNumberInfo.buildNumber = buildNumber;
			return buildNumberInfo;
		}
	}

}
