/*
 * Downloader specialization that reads the POST response as text, parses it as JSON and returns
 * its "android" object. Failures become InAppUpdaterException through ExceptionGenerator and are
 * passed to fail. The static helpers navigate that object, keyed first by package version and then
 * by build number: the largest version, the largest build under a version, and the entry for one
 * pair. Subclasses supply success and fail.
 */
package io.evvanix.plugins.inappupdater;

import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;
import io.evvanix.plugins.inappupdater.model.PackageVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class VersionDownloader extends Downloader<JSONObject, InAppUpdaterException> {

	/**
	 * Raised when the body is not JSON or lacks the "android" object.
	 */
	public static class InvalidJsonException extends Downloader.BaseDownloaderException{
	}

	@Override
	public void failOrig(BaseDownloaderException e) {
		InAppUpdaterException exception = null;
		// Each known type maps to one factory; any other subclass falls back to the generic
		// download exception.
		if(e instanceof BadResponseException){
			BadResponseException be = (BadResponseException)e;
			exception = ExceptionGenerator.createBadResponseException(be.code);
		}else if(e instanceof DownloadException){
			exception = ExceptionGenerator.createDownloadException();
		}else if(e instanceof ConnectionException){
			exception = ExceptionGenerator.createConnectionException();
		}else if(e instanceof UserCancelException){
			exception = ExceptionGenerator.createUserCancel();
		}else if(e instanceof InvalidJsonException){
			exception = ExceptionGenerator.createInvalidJson();
		}else if(e instanceof TimeoutException){
			exception = ExceptionGenerator.createNetworkTimeoutException();
		}else{
			exception = ExceptionGenerator.createDownloadException();
		}
		fail(exception);
	}

	@Override
	public JSONObject getResultFromStream(InputStream in, int contentLength) throws IOException,
			BaseDownloaderException {

		// Uses the platform default charset to decode the body.
		BufferedReader input = new BufferedReader(new InputStreamReader(in));
		String line = null;
		StringBuilder sb = new StringBuilder();
		while ((line = input.readLine()) != null) {
			// readLine drops line terminators, so a newline is added back; JSON parsing ignores
			// it.
			sb.append(line).append("\n");
		}
		input.close();
		String responseString = sb.toString();
		try {
			JSONObject json = new JSONObject(responseString);
			// A missing "android" key also throws JSONException, which this catch turns into
			// InvalidJsonException.
			return getUpdateInfoFromJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new InvalidJsonException();
		}
	}

	public JSONObject getUpdateInfoFromJson(JSONObject json) throws JSONException {
		return json.getJSONObject("android");
	}

	/**
	 * Compares keys with largerThan, so key order does not matter; an object with no keys returns
	 * null.
	 */
	public static PackageVersion getMaxPackageVersion(JSONObject json){
		PackageVersion maxPackageVersion = null;
		Iterator <String> keys = json.keys();
		while(keys.hasNext()){
			String key = keys.next();
			PackageVersion packageVersion = PackageVersion.create(key);
			if(maxPackageVersion == null || packageVersion.largerThan(maxPackageVersion)){
				maxPackageVersion = packageVersion;
			}
		}
		return maxPackageVersion;
	}
	/**
	 * Compares keys as integers, so {"3":…, "12":…} gives 12, not "3". Returns 0 when the version
	 * key is missing or has no builds; a non-numeric key makes Integer.valueOf throw.
	 */
	public static int getMaxBuildNumber(JSONObject json, PackageVersion packageVersion){
		int maxBuildNumber = 0;
		JSONObject pkg = null;
		try {
			pkg = json.getJSONObject(packageVersion.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(pkg != null){
			Iterator <String> keys = pkg.keys();
			while(keys.hasNext()){
				String key = keys.next();
				int buildNumber = Integer.valueOf(key);
				if(buildNumber > maxBuildNumber){
					maxBuildNumber = buildNumber;
				}
			}
		}
		return maxBuildNumber;
	}

	/**
	 * Returns null when either the version key or the build key is absent.
	 */
	public static JSONObject getUpdateInfo(JSONObject json,PackageVersion packageVersion, int buildNumber){
		JSONObject pkg = null;
		try {
			pkg = json.getJSONObject(packageVersion.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(pkg != null){
			try {
				return pkg.getJSONObject(String.valueOf(buildNumber));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	
	
}
