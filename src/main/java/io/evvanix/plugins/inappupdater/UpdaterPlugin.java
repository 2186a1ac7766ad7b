/*
 * Runs an in-place web-content updater for a Cordova app: it checks a server for newer update
 * builds, downloads an update zip, unpacks and signature-checks it, and serves the page files of
 * the applied build to the WebView. Each action name that JavaScript sends goes to execute, which
 * calls the matching handler; the long-running ones (server check, download, apply) share one
 * status slot, so only one of them runs at a time. Applying a build records it as the current
 * build number and reloads the launch URL. From then on, evvanixInterceptRequest answers same-host
 * requests from that build's extracted www folder. The static helpers read mContext, so initialize
 * must run before them.
 */
package io.evvanix.plugins.inappupdater;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import io.evvanix.plugins.common.EvvanixDefaultResponseGetter;
import io.evvanix.plugins.common.EvvanixPlugin;
import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;
import io.evvanix.plugins.inappupdater.model.PackageVersion;
import io.evvanix.plugins.inappupdater.util.DecompressZip;
import io.evvanix.plugins.inappupdater.util.ExternalStorage;
import io.evvanix.plugins.inappupdater.util.FileDelete;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterPlugin extends EvvanixPlugin {
	/**
	 * Each constant is the action string that execute compares against the name sent from
	 * JavaScript; the values must match the names the JavaScript side uses.
	 */
	public static final String GET_SERVER_VERSION_ACTION = "getServerVersionAction";
	public static final String FORCE_STOP_GET_SERVER_VERSION_ACTION = "forceStopGetServerVersionAction";
	public static final String GET_LOCAL_VERSION_ACTION = "getLocalVersionAction";
	public static final String DOWNLOAD_ACTION = "downloadAction";
	public static final String FORCE_STOP_DOWNLOAD_ACTION = "forceStopDownloadAction";
	public static final String UPDATE_AND_RESTART_ACTION = "updateAndRestartAction";
	public static final String STATUS_ACTION = "statusAction";

	public static final String SHOW_ALERT_DIALOG_ACTION = "showAlertDialogAction";
	public static final String DISMISS_ALERT_DIALOG_ACTION = "dismissAlertDialogAction";

	public static final String SHOW_PROGRESS_DIALOG_ACTION = "showProgressDialogAction";
	public static final String CHANGE_PROGRESS_DIALOG_ACTION = "changeProgressDialogAction";
	public static final String DISMISS_PROGRESS_DIALOG_ACTION = "dismissProgressDialogAction";
	
	public static final String NETWORK_STATUS_ACTION = "networkStatusAction";
	
	public static final String TERMINATE_APP_ACTION = "terminateAppAction";
	public static final String INIT_ACTION = "initAction";

	/**
	 * Set in initialize and read by the static helpers getMyVersion, getBuiltinVersion,
	 * getMyBuildNumber and getAccessParameters, so those throw NullPointerException if called
	 * before the plugin is initialized.
	 */
	public static Context mContext;
	
	/**
	 * Preference keys looked up in the map that readConfigXml builds from the app's config.xml
	 * preferences.
	 */
	private final String EVVANIX_PROJECT_ID = "evvanix:projectid";
	private final String URL_CHECK_UPDATE = "evvanix:updater_checkupdateurl";
	private final String URL_DOWNLOAD = "evvanix:updater_downloadurl";
	private final String USE_EXTERNAL_STORAGE = "evvanix:androidUseExternalStorage";

	/**
	 * Fallback URLs returned when config.xml has no matching preference, so getUpdateJsonUrl and
	 * getZipFileUrl always return a non-null string.
	 */
	private final String URL_DEFAULT_CHECK_UPDATE = "---";
	private final String URL_DEFAULT_DOWNLOAD = "---";

	/**
	 * Guards mStatus; a null status means no long-running action is in progress, and a non-null
	 * one names the action that holds it ("getServerVersion", "downloading" or
	 * "updateAndRestart").
	 */
	public Object statusLock = new Object();
	public String mStatus = null;

	/**
	 * At most one alert dialog and one progress dialog are tracked; the show actions check these
	 * fields to refuse a second dialog while one is showing.
	 */
	public AlertDialog alertDialog = null;
	public ProgressDialog progressDialog = null;
	
	/**
	 * Static lock for the static clearHistoryTargets list, which is read in onMessage and written
	 * in loadCordovaApp.
	 */
	static Object lockForClearHistory = new Object();
	
	public CordovaActivity mActivity = null;
	/**
	 * Reflective handle to the activity's launchUrl field, resolved once in initialize and read in
	 * evvanixInterceptRequest to learn which host this plugin serves.
	 */
	public Field mLaunchUrlField = null;

	/**
	 * A Handler built with no arguments posts to the looper of the thread that constructed the
	 * plugin; the dialog actions and the post-update reload run their UI work through it.
	 */
	protected Handler handler = new Handler();

	/**
	 * Hold the single in-flight server check and zip download so the forceStop actions can cancel
	 * them; each success or fail callback sets its field back to null.
	 */
	VersionDownloader versionDownloader = null;
	ZipFileDownloader zipFileDownloader = null;

	/**
	 * Lazily filled cache of config.xml preferences; after the first readConfigXml call, later
	 * edits are not re-read.
	 */
	public Map<String, String> mConfigSettings = null;

	/**
	 * Releases the busy slot; every success, failure and early-return path of the three
	 * long-running actions calls this, or later actions would be refused as busy.
	 */
	protected void clearStatus() {
		synchronized (statusLock) {
			mStatus = null;
		}
	}
	
	/**
	 * Atomic test-and-set under statusLock: the first caller gets true and takes the slot, and
	 * later callers get false until clearStatus runs, which is how the busy error is produced.
	 */
	protected boolean setStatusIfStatusIsNull(String status) {
		synchronized (statusLock) {
			if (mStatus == null) {
				mStatus = status;
				return true;
			} else {
				return false;
			}
		}
	}
	
	protected String getStatus() {
		synchronized (statusLock) {
			return mStatus;
		}
	}

	/**
	 * initialization kicked by EvvanixPlugin
	 * clear running status
     */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast below throws ClassCastException if the host activity is not a CordovaActivity;
		// only NoSuchFieldException is caught.
		super.initialize(cordova, webView);

		// Stores the application context rather than the activity, so the static helpers can keep
		// it without holding the activity.
		mContext = cordova.getActivity().getApplicationContext();

		try {
			mActivity = (CordovaActivity)this.cordova.getActivity();
			// launchUrl is read from the activity's direct superclass, so this relies on the
			// activity extending that class directly. On NoSuchFieldException mLaunchUrlField
			// stays null.
			mLaunchUrlField = this.cordova.getActivity().getClass().getSuperclass().getDeclaredField("launchUrl");
			mLaunchUrlField.setAccessible(true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// Resets the busy slot and the alert dialog reference on each plugin initialization.
		clearStatus();
		alertDialog = null;
	}
	
	/**
	 * Dispatches by exact string match to one handler per action. It returns true for every action
	 * string, so an action that matches no branch sends no result at all. Handlers that throw
	 * JSONException propagate it to Cordova.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (GET_SERVER_VERSION_ACTION.equals(action)) {
			getServerVersionAction(args, callbackContext);
		} else if (FORCE_STOP_GET_SERVER_VERSION_ACTION.equals(action)) {
			forceStopServerVersionAction(args, callbackContext);
			
		} else if (GET_LOCAL_VERSION_ACTION.equals(action)) {
			getLocalVersionAction(args, callbackContext);

		} else if (DOWNLOAD_ACTION.equals(action)) {
			downloadAction(args, callbackContext);
		} else if (FORCE_STOP_DOWNLOAD_ACTION.equals(action)) {
			forceStopDownloadAction(args, callbackContext);
			
		} else if (UPDATE_AND_RESTART_ACTION.equals(action)) {
			updateAndRestartAction(args, callbackContext);
		} else if (STATUS_ACTION.equals(action)) {
			statusAction(args, callbackContext);

		} else if (SHOW_ALERT_DIALOG_ACTION.equals(action)) {
			showAlertDialogAction(args, callbackContext);
		} else if (DISMISS_ALERT_DIALOG_ACTION.equals(action)) {
			dismissAlertDialogAction(args, callbackContext);

		} else if (SHOW_PROGRESS_DIALOG_ACTION.equals(action)) {
			showProgressDialogAction(args, callbackContext);
		} else if (CHANGE_PROGRESS_DIALOG_ACTION.equals(action)) {
			changeProgressDialogAction(args, callbackContext);
		} else if (DISMISS_PROGRESS_DIALOG_ACTION.equals(action)) {
			dismissProgressDialogAction(args, callbackContext);
		} else if (NETWORK_STATUS_ACTION.equals(action)) {
			networkStatusAction(args, callbackContext);
		} else if (TERMINATE_APP_ACTION.equals(action)) {
			terminateAppAction(args, callbackContext);
		}

		return true;
	}

	/**
	 * action getServerVersionAction.
	 * load JSON files from server and compare them to local version.
	 * resolve Promise with the following fields:
	 * myVersion
	 * myUpdateNumber
	 * latestVersion
	 * latestUpdateNumber
	 * needsUpdate
	 * updatable
	 *
	 * @param args
	 * @param callbackContext
     * @throws JSONException
     */
	public void getServerVersionAction(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// The URL comes from the config.xml preference, or the fallback constant when that
		// preference is absent.
		String serverUrl = getUpdateJsonUrl();

		if (serverUrl == null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createServerURLIsEmptyException().toJson()));
			return;
		}

		// Takes the busy slot before any work; every later path must clear it, including the catch
		// block below that rethrows.
		if (!this.setStatusIfStatusIsNull("getServerVersion")) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createBusyException().toJson()));
			return;
		}

		try {
			// Options are optional; a missing or non-object first argument becomes an empty object
			// so the optInt defaults below apply.
			JSONObject options = args.length() > 0 ? args.optJSONObject(0) : null;
			if (options == null) {
				options = new JSONObject();
			}

			// Defaults: no delay, a 60000 ms (60 s) connect timeout, and a 604800000 ms read
			// timeout, which is 604800 s or seven days.
			Integer connectDelay = options.optInt("connectDelay", 0);
			Integer connectTimeout = options.optInt("connectTimeout", 60000);
			Integer readTimeout = options.optInt("readTimeout", 604800000);
			Map<String, String> headers = convertFromJSONObject(options.optJSONObject("additionalHeaders"));
			// Passing 0 leaves update_number out of the query parameters, because
			// getAccessParameters adds it only for positive numbers.
			Map<String, String> params = getAccessParameters(0);

			// The anonymous subclass supplies the success and fail callbacks that loadAsync
			// invokes once the server JSON arrives or the request fails.
			versionDownloader = new VersionDownloader() {
				@Override
				public void success(JSONObject json) {
					// Clears the field first so a later forceStop call reports that no task is
					// running.
					versionDownloader = null;
					JSONObject info = new JSONObject();
					try {
						PackageVersion myVersion = getMyVersion();
						int myBuildNumber = getMyBuildNumber();

						// needsUpdate compares package versions (a newer native app) while
						// updatable compares build numbers within this version; if the server
						// lists no versions, latestVersion falls back to the installed one, so
						// needsUpdate is false. Example: installed build 3 and server max build 5
						// give updatable true.
						PackageVersion latestVersion = VersionDownloader.getMaxPackageVersion(json);
						if (latestVersion == null) {
							latestVersion = myVersion;
						}
						int latestBuildNumber = VersionDownloader.getMaxBuildNumber(json, myVersion);
						boolean updatable = latestBuildNumber > myBuildNumber;
						boolean needsUpdate = latestVersion.largerThan(myVersion);
						
						// Extra details for the chosen build are added to the result only when the
						// server JSON provides them.
						JSONObject updateInfo = VersionDownloader.getUpdateInfo(json, myVersion, latestBuildNumber);

						info.put("needsUpdate", needsUpdate);
						info.put("updatable", updatable);
						
						info.put("latestVersion", latestVersion.toString());
						info.put("myVersion", myVersion.toString());
						info.put("latestUpdateNumber", latestBuildNumber);
						info.put("myUpdateNumber", myBuildNumber);

						if (updateInfo != null) {
							info.put("updateInfo", updateInfo);
						}

						// The slot is cleared before the result is sent, so a JavaScript handler
						// that starts another action at once is not refused as busy.
						clearStatus();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, info));
					} catch (JSONException e) {
						e.printStackTrace();
						clearStatus();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createUnknownVersionException().toJson()));
					}
				}

				@Override
				public void fail(InAppUpdaterException err) {
					versionDownloader = null;
					clearStatus();
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, err.toJson()));
				}
			};

			// Returns at once; the callbacks above resolve or reject the JavaScript call later.
			versionDownloader.loadAsync(serverUrl, connectDelay, connectTimeout, readTimeout, headers, params);
		} catch (JSONException e) {
			// Releases the slot taken above before rethrowing, since no callback will run for a
			// request that was never started.
			clearStatus();
			throw e;
		}
	}
	
	public void forceStopServerVersionAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Cancels the pending server check, if any, and forgets it; status is not cleared here.
		if (versionDownloader != null) {
			try {
				versionDownloader.doCancel();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			versionDownloader = null;
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createNoGetServerVersionTask().toJson()));
		}
	}
	
	/**
	 * action getLocalVersionAction
	 * resolve Promise with following:
	 * myVersion
	 * myUpdateNumber
	 * downloadedVersion
	 * downloadedUpdateNumber
	 * @param args
	 * @param callbackContext
     * @throws JSONException
     */
	public void getLocalVersionAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Reports the installed native version and its applied build number, plus the
		// downloaded-but-not-applied build when one is recorded.
		JSONObject json = new JSONObject();

		json.put("myVersion", getMyVersion().toString());
		json.put("myUpdateNumber", getMyBuildNumber());
		
		// A null record means no zip is waiting to be applied, so the downloaded fields are
		// omitted.
		BuildNumberInfo buildNumberInfo = DataStore.loadDownloadedBuildNumberInfo(mContext);
		if (buildNumberInfo != null) {
			json.put("downloadedVersion", buildNumberInfo.packageVersion.toString());
			json.put("downloadedUpdateNumber", buildNumberInfo.buildNumber);
		}

		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
	}

	/**
	 * action downloadAction
	 * download zipfile from server and save it as the update zip file
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
     */
	public void downloadAction(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Shares the busy slot with the server check and the apply step, so a download cannot
		// overlap them.
		if (!this.setStatusIfStatusIsNull("downloading")) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createBusyException().toJson()));
			return;
		}

		try {
			final File tmpFile, zipFile;
			try {
				// createTempFile creates an empty file in the zipped directory right away; an
				// IOException here is reported as a storage error.
				tmpFile = getTmpFile(mContext);
				zipFile = getZipFile(mContext);
			} catch (IOException e) {
				clearStatus();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInnerStorageException().toJson()));
				return;
			}

			// The first argument is required here: getJSONObject and getInt throw JSONException
			// when it or updateNumber is missing, and the catch below clears the status before
			// rethrowing.
			JSONObject arg = args.getJSONObject(0);
			final int buildNumber = arg.getInt("updateNumber");
			String url = arg.optString("url", null);
			// A bufferSize option overrides ZipFileDownloader.BUFFER_SIZE through the
			// getBufferSize override below.
			final int bufferSize = arg.has("bufferSize") ? arg.getInt("bufferSize") : ZipFileDownloader.BUFFER_SIZE;

			// optString with a null fallback yields null when url is absent, so the config.xml
			// download URL is used instead.
			if (url == null) {
				url = getZipFileUrl();
			}

			// Reads the same first argument object as arg above; the timeout and header options
			// sit beside updateNumber in it.
			JSONObject options = args.length() > 0 ? args.getJSONObject(0) : null;
			if (options == null) {
				options = new JSONObject();
			}

			Integer connectDelay = options.optInt("connectDelay", 0);
			Integer connectTimeout = options.optInt("connectTimeout", 60000);
			Integer readTimeout = options.optInt("readTimeout", 604800000);
			Map<String, String> headers = convertFromJSONObject(options.optJSONObject("additionalHeaders"));
			// Unlike the server check, the requested build number is sent, so update_number is
			// included when it is positive.
			Map<String, String> params = getAccessParameters(buildNumber);

			// tmpFile and zipFile are passed to the downloader; the callbacks below report with
			// zipFile as the result path.
			zipFileDownloader = new ZipFileDownloader(tmpFile, zipFile) {
				@Override
				protected int getBufferSize() {
					return bufferSize;
				}
				
				@Override
				public void progress(Progress progress) {
					JSONObject res = new JSONObject();
					try {
						res.put("type", "progress");
						res.put("total", progress.total);
						res.put("count", progress.count);
						PluginResult result = new PluginResult(PluginResult.Status.OK, res);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void success(Void ok) {
					// Clears the field so forceStopDownloadAction no longer sees a running task.
					zipFileDownloader = null;
					JSONObject res = new JSONObject();
					try {
						res.put("type", "result");
						res.put("path", zipFile.toString());

						// Records the installed app version with the requested build number;
						// updateAndRestartAction later applies the zip only if this version still
						// equals the installed one.
						BuildNumberInfo buildNumberInfo = new BuildNumberInfo();
						buildNumberInfo.packageVersion = getMyVersion();
						buildNumberInfo.buildNumber = buildNumber;

						DataStore.storeDownloadedBuildNumberInfo(mContext, buildNumberInfo);
						
						clearStatus();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
					} catch (JSONException e) {
						e.printStackTrace();
						clearStatus();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createDownloadException().toJson()));
					}
				}

				@Override
				public void fail(InAppUpdaterException err) {
					zipFileDownloader = null;
					// This clears the downloaded record; the applied update stays.
					DataStore.storeDownloadedBuildNumberInfo(mContext, null); // clear stored build number info
					// Runs after the downloaded record is cleared, so a failed download leaves
					// nothing for updateAndRestartAction to apply.
					clearStatus();
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, err.toJson()));
				}
			};

			zipFileDownloader.loadAsync(url, connectDelay, connectTimeout, readTimeout, headers, params);
		} catch (JSONException e) {
			clearStatus();
			throw e;
		}
	}

	/**
	 * Cancels the in-flight download, if any, and forgets it; a second call finds no task and
	 * rejects.
	 */
	public void forceStopDownloadAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (zipFileDownloader != null) {
			try {
				zipFileDownloader.doCancel();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			zipFileDownloader = null;
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		} else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createNoDownloadTaskException().toJson()));
		}
	}

	public void updateAndRestartAction(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Takes the busy slot; the background task below must clear it on every exit path.
		if (!this.setStatusIfStatusIsNull("updateAndRestart")) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createBusyException().toJson()));
			return;
		}

		// The return value is not used by this action.
		this.externalStorageType();
		
		// Applying needs a recorded download; without one the action rejects with the
		// not-downloaded error.
		final BuildNumberInfo buildNumberInfo = DataStore.loadDownloadedBuildNumberInfo(mContext);
		if (buildNumberInfo == null) {
			clearStatus();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createNoDownloadedDataException().toJson()));
			return;
		}
		final PackageVersion packageVersion = buildNumberInfo.packageVersion;
		final int buildNumber = buildNumberInfo.buildNumber;
		final PackageVersion myVersion = getMyVersion();
		final int myBuildNumber = getMyBuildNumber();
		// The zip must have been downloaded for the same installed version and must be newer than
		// the applied build. Example: installed 1.2.0 at build 3 accepts a record of {1.2.0, 5}
		// but rejects {1.1.0, 9} and {1.2.0, 3}.
		if(!myVersion.equals(packageVersion) || buildNumber <= myBuildNumber){
			clearStatus();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createUpdateVersionIsNotDownloadedException().toJson()));
			return;
		}
		
		// Unzipping and verification run on Cordova's thread pool, so the WebView thread is not
		// blocked; results flow back through the callback.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				DecompressZip.DecompressZipDelegate delegate = new DecompressZip.DecompressZipDelegate() {
					@Override
					public void process(int count, int total) {
						try {
		                    JSONObject obj = new JSONObject();
		                    obj.put("type", "progress");
		                    obj.put("count", count);
		                    obj.put("total", total);
		                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
		                    result.setKeepCallback(true);
		                    callbackContext.sendPluginResult(result);
		                }
		                catch (JSONException e) {
		                    e.printStackTrace();
		                }
					}
					
				};
				// The zip is extracted into a folder keyed by version and build, e.g.
				// unzipped/1.2.0/5 for a version whose toString is 1.2.0 and build 5.
				String filename = getZipFile(mContext).getPath();
				File resourcesDir = getExtractDir(mContext, buildNumberInfo);
				String outputDirectory = resourcesDir.getPath() + File.separator;

				DecompressZip dz = new DecompressZip(filename, outputDirectory, delegate);
				try {
					// An IOException from unzip, or from anything after it in this try block,
					// lands in the unzip error handler below.
					dz.unzip();
					// unzipped; the zip file is no longer needed
					File zipfile = getZipFile(mContext);
					zipfile.delete();
					// sign verify
					BuildNumberInfo newBuildNumberInfo = new BuildNumberInfo();
					newBuildNumberInfo.packageVersion = myVersion;
					newBuildNumberInfo.buildNumber = myBuildNumber;
					// The signature file sits inside the extracted www folder; it is read, then
					// deleted before verify runs, so the signature file itself is not part of what
					// verify checks.
					String dirPathStr = getBaseURL(mContext, buildNumberInfo) + File.separator + "www";
					String signaturePathStr = dirPathStr + File.separator + "evvanix.signature";
					boolean verifyResult = false;

					try {
						String publicKeyText = PublicKeyData.text;
						Verification verification = new Verification();
						byte[] signatureByte = verification.readFileToByte(signaturePathStr);
						String signatureText = new String(signatureByte, "UTF-8");
						deleteFile(signaturePathStr);
						// Any exception while reading or verifying leaves verifyResult false,
						// which is handled like a bad signature.
						verifyResult = verification.verify(dirPathStr, publicKeyText, signatureText);
					} catch (Exception e) {
						e.printStackTrace();
					}

					System.out.println(verifyResult);

					// On failure the whole extracted build folder is deleted, so nothing
					// unverified stays on disk; the downloaded record is left as it was.
					if (!verifyResult) {
						// discard the unverified update and report the error
						String updateFolderPath = getBaseDir(mContext, buildNumberInfo);
						File updateFolder = new File(updateFolderPath);
						FileDelete.delete(updateFolder);

						clearStatus();
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createSignatureError().toJson()));
						return;
					} else {
						// remove the previously applied update
						if (newBuildNumberInfo.buildNumber > 0) {
							String dir = getBaseDir(mContext, newBuildNumberInfo);
							File delDir = new File(dir);
							FileDelete.delete(delDir);
						}
						// new update
						DataStore.storeDownloadedBuildNumberInfo(mContext, null);
						DataStore.storeMyBuildNumberInfo(mContext, buildNumberInfo);
						
						clearStatus();
						// NO_RESULT ends the call with no value for JavaScript; the visible
						// outcome is the reload posted next.
						PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
						callbackContext.sendPluginResult(result);

						// The reload is posted to the handler because loading a URL into the
						// WebView must happen on its thread, not on this pool thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									CordovaActivity activity = (CordovaActivity)cordova.getActivity();
									// Re-reads launchUrl reflectively from the activity's direct
									// superclass; if the field is missing, the exception is
									// printed and no reload happens.
									Field launchUrlField = activity.getClass().getSuperclass().getDeclaredField("launchUrl");
									launchUrlField.setAccessible(true);
									String launchUrl = (String)launchUrlField.get(activity);
									loadCordovaApp(launchUrl);
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					clearStatus();
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createUnzipException().toJson()));
				}
			}
		});
	}

	/**
	 * action statusAction
	 * get current status
	 * resolve with {running: boolean, status: current status if status exist}
	 * @param args
	 * @param callbackContext
     * @throws JSONException
     */
	public void statusAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// running is true while any long-running action holds the busy slot; status names that
		// action.
		JSONObject ret = new JSONObject();
		String status = getStatus();
		ret.put("running", status != null);
		if (status != null) {
			ret.put("status", status);
		}
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
	}

	/**
	 * action showAlertDialogAction.
	 * show popup dialog on native viewport.
	 * @param args
	 * @param callbackContext
	 */
	public void showAlertDialogAction(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Hops to the thread pool and then posts to the handler, so the dialog is built on the
		// handler's thread.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Only one alert dialog at a time; a second show while one is visible
							// rejects at once.
							if (alertDialog != null && alertDialog.isShowing()) {
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createAlertDialogAlreadyExistsException().toJson()));
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
					            JSONObject arg = args.getJSONObject(0);

					            // Missing title or message become empty strings;
					            // setCancelable(false) means back-press and outside taps do not
					            // close it.
					            String title = arg.has("title") ? arg.getString("title") : "";
					            String message = arg.has("message") ? arg.getString("message") : "";

					            builder.setTitle(title);
					            builder.setMessage(message);
					            builder.setCancelable(false);

					            if(arg.has("button")) {
					                // A button is added only when its object is given, and its
					                // label is required; a missing label throws JSONException,
					                // which is reported as invalid JSON.
					                builder.setPositiveButton(arg.getJSONObject("button").getString("label"), new DialogInterface.OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog, int which) {
									    	// The result sent here does not set keepCallback, so
									    	// it ends the JavaScript callback opened by the show
									    	// result; type 3 means the positive button was
									    	// pressed.
									    	alertDialog = null;
									        JSONObject obj = new JSONObject();
									        try {
									        	obj.put("type", 3);
									        }
									        catch (JSONException e) {
									        	e.printStackTrace();
									        }
									        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
									    }
									});
					            }
					            if(arg.has("cancel")) {
					                builder.setNegativeButton(arg.getJSONObject("cancel").getString("label"), new DialogInterface.OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog, int which) {
									    	alertDialog = null;
									        JSONObject obj = new JSONObject();
									        try {
									        	// Type 4 marks the negative button; as with the
									        	// positive button, this result does not keep the
									        	// callback.
									        	obj.put("type", 4);
									        }
									        catch (JSONException e) {
									        	e.printStackTrace();
									        }
									        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
									    }
									});
					            }
					            alertDialog = builder.create();
					            // Type 2 reports any dismissal, including the cancel done by
					            // dismissAlertDialogAction.
					            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										JSONObject obj = new JSONObject();
										try {
											obj.put("type", 2);
										}
										catch (JSONException e) {
											e.printStackTrace();
										}

										callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
									}
					            });
					            // Type 1 confirms the dialog is showing and keeps the callback
					            // open for the button and dismiss results that follow.
					            alertDialog.show();
					            
					            JSONObject obj = new JSONObject();
					            obj.put("type", 1);
					            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
					            result.setKeepCallback(true);
					        	callbackContext.sendPluginResult(result);
							}
						} catch (JSONException e) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInvalidJson().toJson()));
						}
					}
				});
			}
		});
	}

	/**
	 * action dismissAlertDialogAction
	 * force dismiss current shown popup dialog
	 * if dialog doesn't exist, reject with error message
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
	 */
	public void dismissAlertDialogAction(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Dismissing runs on the handler's thread like showing, so it sees the current alertDialog
		// field.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {

						if (alertDialog != null && alertDialog.isShowing()) {
							// cancel also dismisses the dialog, so the show callback receives its
							// type 2 dismiss result as well as this OK.
							alertDialog.cancel();
							alertDialog = null;
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
						} else {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createAlertDialogDoesntExistException().toJson()));
						}
					}
				});
			}
		});
	}

	/**
	 * action showProgressDialogAction
	 * show popup progress dialog on native viewport
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
     */
	public void showProgressDialogAction(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Same thread hop as the alert dialog; only one progress dialog may be visible at once.
		cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createProgressDialogAlreadyExistsException().toJson()));
                            } else {
                                progressDialog = new ProgressDialog(cordova.getActivity());
                                JSONObject arg = args.getJSONObject(0);
                                
                                String title = arg.has("title") ? arg.getString("title") : "";
                                String message = arg.has("message") ? arg.getString("message") : "";
                                // Defaults are max 100 and progress 0; a cancel object adds a
                                // negative button whose label defaults to "Cancel".
                                int max = arg.has("max") ? arg.getInt("max") : 100;
                                int p = arg.has("progress") ? arg.getInt("progress") : 0;
                                
                                if (arg.has("cancel")) {            
                                	JSONObject cancel = arg.getJSONObject("cancel");
                                	String label = cancel.has("label") ? cancel.getString("label") : "Cancel";
                                    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, label, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Forgets the dialog and sends type 3 without
                                            // keepCallback, ending the show callback.
                                            progressDialog = null;
                                            JSONObject obj = new JSONObject();
                                            try {
                                                obj.put("type", 3);
                                            }
                                            catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
                                        }
                                    });
                                }

                                // Horizontal, determinate and non-cancelable, so only the optional
                                // button or dismissProgressDialogAction closes it.
                                progressDialog.setMax(max);
                                progressDialog.setTitle(title);
                                progressDialog.setMessage(message);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setCancelable(false);
                                progressDialog.setIndeterminate(false);
                                
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                                // ProgressDialog drops a progress set before it has started.
                                progressDialog.setProgress(p);

                                // The dismiss listener is attached after show, and reports type 2
                                // on any later dismissal.
                                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        JSONObject obj = new JSONObject();
                                        try {
                                        	obj.put("type", 2);
                                        }
                                        catch (JSONException e) {
                                        	e.printStackTrace();
                                        }

                                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
                                    }
                                });
                                
                                // Type 1 confirms the dialog is up and keeps the callback open for
                                // the later button and dismiss results.
                                JSONObject obj = new JSONObject();
                                obj.put("type", 1);
                                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            }
                        } catch (JSONException e) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInvalidJson().toJson()));
                        }
                    }
                });
            }
        });
	}

	/**
	 * action changeProgressDialogAction
	 * update shown progress dialog content
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
     */

	public void changeProgressDialogAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Applies only the fields given; absent keys leave the current title, message, max or
		// progress unchanged.
		cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Rejects when no progress dialog is visible, rather than creating
                            // one.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                JSONObject arg = args.getJSONObject(0);
                                
                                if (arg.has("title")) {
                                	progressDialog.setTitle(arg.getString("title"));
                                }
                                if (arg.has("message")) {
                                	progressDialog.setMessage(arg.getString("message"));
                                }
                                if (arg.has("max")) {
                                    progressDialog.setMax(arg.getInt("max"));
                                }
                                if (arg.has("progress")) {
                                	progressDialog.setProgress(arg.getInt("progress"));
                                }

                                // The outer check already requires the dialog to be showing, so
                                // this show call is reached only in that state.
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }

                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                            } else {
	                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createProgressDialogDoesntExistException().toJson()));
	                        }
                        } catch (JSONException e) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createInvalidJson().toJson()));
                        }
                    }
                });
            }
        });
	}

	/**
	 * action dismissProgressDialogAction
	 * force dismiss current progress dialog.
	 * if dialog don't exist, reject with error message
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
     */
	public void dismissProgressDialogAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Dismissing triggers the show callback's type 2 result and then clears the field so a new
		// dialog may be shown.
		cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                        } else {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ExceptionGenerator.createProgressDialogDoesntExistException().toJson()));
                        }
                    }
                });
            }
        });
	}

	/**
	 * action networkStatusAction
	 * check current network connection
	 * resolve with network: boolean, wifi: boolean, mobile: boolean
	 * @param args
	 * @param callbackContext
	 * @throws JSONException
     */
	public void networkStatusAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// The three connectivity flags are read one after another, so they reflect moments close
		// together.
		boolean net = Network.isConnected(mContext);
		boolean wifi = Network.isConnectedWifi(mContext);
		boolean mobile = Network.isConnectedMobile(mContext);
		JSONObject json = new JSONObject();
		json.put("network", net);
		json.put("wifi", wifi);
		json.put("mobile", mobile);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
	}

	/**
	 * Sends NO_RESULT before finishing the activity, since the callback cannot be answered
	 * afterwards.
	 */
	public void terminateAppAction(JSONArray args, CallbackContext callbackContext) throws JSONException {
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
		terminateApp();
	}

	/**
	 * Each call creates a new uniquely named .tmp file in the zipped directory.
	 */
	public File getTmpFile(Context context) throws IOException {
		File zipDir = getZipDir(context);
		return File.createTempFile("download", ".tmp", zipDir);
	}
	/**
	 * The downloaded zip always has the one fixed name update.zip, so a new download replaces the
	 * old path.
	 */
	public File getZipFile(Context context) {
		File zipDir = getZipDir(context);
		return new File(zipDir.getPath() + "/update.zip");
	}
	/**
	 * Path layout is unzipped/<version>/<build>; getBaseDir returns this path and getBaseURL adds
	 * a trailing separator.
	 */
	public static File getExtractDir(Context context, BuildNumberInfo buildNumberInfo) {
		File extractDir = ExternalStorage.getStoredDir(context, "unzipped");
		return new File(extractDir.toString() + File.separator + buildNumberInfo.packageVersion.toString() + File.separator + buildNumberInfo.buildNumber);
	}
	public File getZipDir(Context context) {
		return ExternalStorage.getStoredDir(context, "zipped");
	}
	public static String getBaseURL(Context context, BuildNumberInfo buildNumberInfo) {
		return getBaseDir(context, buildNumberInfo) + File.separator;
	}
	public static String getBaseDir(Context context, BuildNumberInfo buildNumberInfo) {
		return getExtractDir(context, buildNumberInfo).getPath();
	}
	

	/**
	 * Names a zip by build number alone, e.g. build 12 gives 12.zip.
	 */
	public String getFilename(BuildNumberInfo buildNumberInfo) {
		return String.valueOf(buildNumberInfo.buildNumber) + ".zip";
	}

	/**
	 * Reads the versionName of this app's own package and wraps the checked NameNotFoundException
	 * as a RuntimeException.
	 */
	public static PackageVersion getMyVersion() {
		try {
			return getBuiltinVersion();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// must never happen
			throw new RuntimeException("PackageManager.NameNotFoundException is thrown");
		}
	}
	/**
	 * Returns the applied build number only when it was recorded for the installed version;
	 * otherwise 0. Example: installed 1.2.0 with a stored {1.1.0, 7} gives 0, so a native app
	 * upgrade drops the old update.
	 */
	public static int getMyBuildNumber() {
		PackageVersion myVersion = getMyVersion();

		BuildNumberInfo myBuildNumberInfo = DataStore.loadMyBuildNumberInfo(mContext);
		if (myBuildNumberInfo == null) {
			return 0;
		} else if (myVersion.equals(myBuildNumberInfo.packageVersion)) {
			return myBuildNumberInfo.buildNumber;
		} else {
			return 0;
		}
	}
	/**
	 * Both URL getters read the cached config.xml map and fall back to the constants when the key
	 * is absent.
	 */
	public String getUpdateJsonUrl() {
		String url = readConfigXml().get(URL_CHECK_UPDATE);
		if (url == null) {
			url = URL_DEFAULT_CHECK_UPDATE;
		}
		return url;
	}
	public String getZipFileUrl() {
		String url = readConfigXml().get(URL_DOWNLOAD);
		if (url == null) {
			url = URL_DEFAULT_DOWNLOAD;
		}
		return url;
	}
	/**
	 * Returns 1 when the preference is YES, TRUE or 1 in any letter case, else 2. Example: "true"
	 * becomes "TRUE" and gives 1; "no" or a missing key gives 2.
	 */
	public int externalStorageType() {
		int useExternalStorage = 2;
        String value = readConfigXml().get(USE_EXTERNAL_STORAGE);
        if (value == null) {
        	useExternalStorage = 2;
        } else {
        	String upper = value.toUpperCase();
	        if ("YES".equals(upper) || "TRUE".equals(upper) || "1".equals(upper)) {
	        	useExternalStorage = 1;
	        }
        }
        
        return useExternalStorage;
	}

	/**
	 * The version comes from the installed package's versionName parsed by PackageVersion.create.
	 */
	public static PackageVersion getBuiltinVersion() throws PackageManager.NameNotFoundException {
		PackageManager packageManager = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		PackageInfo packageInfo = packageManager.getPackageInfo(packageName,0);
		String versionName = packageInfo.versionName;
		return PackageVersion.create(versionName);
	}
	/**
	 * Parses config.xml on first use and caches all preferences in mConfigSettings.
	 */
	private Map<String, String> readConfigXml() {
		if (mConfigSettings == null) {
			ConfigXmlParser parser = new ConfigXmlParser();
			parser.parse(cordova.getActivity());
			CordovaPreferences preferences = parser.getPreferences();
			mConfigSettings = preferences.getAll();
		}
        return mConfigSettings;
	}
	/**
	 * Finishing the activity closes the current screen.
	 */
	private void terminateApp() {
	    cordova.getActivity().finish();
	}
	/**
	 * A null URL does nothing; otherwise the URL is loaded and pushed to the front of
	 * clearHistoryTargets, so onMessage can clear the back history once that page finishes
	 * loading.
	 */
	protected void loadCordovaApp(String url) {
		if (url != null) {
			webView.loadUrl(url);
			synchronized(lockForClearHistory) {
				if (clearHistoryTargets == null) {
					clearHistoryTargets = new ArrayList<String>();
				}
				// Inserting at index 0 keeps the list newest first, which onMessage relies on when
				// it drops older entries.
				clearHistoryTargets.add(0, url);
			}
		}
	}
	
	/**
	 * Pending URLs whose load should clear the WebView history, newest first; shared across
	 * instances and guarded by lockForClearHistory.
	 */
	static List<String> clearHistoryTargets = null;
	
	/**
	 * On onPageFinished, the first entry equal to the finished URL triggers clearHistory. That
	 * entry and every older one after it are removed. Example: list [B, A] and A finishes: A is
	 * removed and B stays. If B finishes instead, both go.
	 */
	@Override
	public Object onMessage(String id, Object data) {
		if ("onPageFinished".equals(id)) {
			String url = (String)data;
			synchronized (lockForClearHistory) {
				if (clearHistoryTargets != null) {
					for (Iterator<String> itor = clearHistoryTargets.iterator(); itor.hasNext(); ) {
						String t = itor.next();
						if (t.equals(url)) {
							webView.clearHistory();
							itor.remove();
							// Entries after the match are older loads that this history clear
							// already covers, so they are dropped.
							while (itor.hasNext()) {
								itor.next();
								itor.remove();
							}
							break;
						}
					}
				}
			}
		}
		return super.onMessage(id, data);
	}
	
	/**
	 * Copies each key with getString into a string map; a null object yields an empty map, so
	 * callers can pass optJSONObject results directly.
	 */
	public static Map<String,String> convertFromJSONObject(JSONObject jsonObj) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		if (jsonObj != null) {
			for (Iterator<String> itor = jsonObj.keys(); itor.hasNext(); ) {
				String key = itor.next();
				map.put(key, jsonObj.getString(key));
			}
		}
		return map;
	}
	/**
	 * Inverse of convertFromJSONObject; a null map yields an empty object.
	 */
	public static JSONObject convertFromMap(Map<String,String> map) throws JSONException {
		JSONObject obj = new JSONObject();
		if (map != null) {
			for (String key : map.keySet()) {
				obj.put(key, map.get(key));
			}
		}
		return obj;
	}
	
	public String getEvvanixProjectId() {
		return readConfigXml().get(EVVANIX_PROJECT_ID);
	}

	/**
	 * Builds the query parameters sent with the server check and the download. update_number is
	 * added only for positive values, and project_id only when config.xml sets it. Example:
	 * passing 5 on an app with no applied build gives update_number=5 and my_update_number=0.
	 */
	public Map<String,String> getAccessParameters(int latestUpdateNumber) {
		// update_number, my_update_number, os, app_version, plugin_version, app_id, project_id
		Map<String,String> ret = new HashMap<String,String>();
		if (latestUpdateNumber > 0) {
			ret.put("update_number", String.valueOf(latestUpdateNumber));
		}
		ret.put("my_update_number", String.valueOf(getMyBuildNumber()));
		ret.put("os", "android");
		ret.put("app_version", getMyVersion().toString());
		ret.put("plugin_version", PluginVersionData.text);
		ret.put("app_id", mContext.getApplicationContext().getPackageName());

		String projectId = getEvvanixProjectId();
		if (projectId != null) {
			ret.put("project_id", projectId);
		}
		return ret;
	}

    private static final String PREFIX_FILE = "file://";
	private static final String ENCODING = "UTF-8";
	
	/**
	 * The boolean result of delete is ignored, so a missing file is not an error.
	 */
	public void deleteFile(String path) {
		File file = new File(path);
		file.delete();
	}

	/**
	 * Requests without a host, or whose host differs from the host of the activity's launchUrl,
	 * are left to other handlers. If the reflective field could not be found in initialize, this
	 * filter is skipped and every request goes to getWebResource.
	 */
	@Override
	public WebResourceResponse evvanixInterceptRequest(WebResourceRequest request, EvvanixDefaultResponseGetter getter) {
		// Requests without a host, or whose host differs from the host of the activity's launchUrl,
		// are left to other handlers. If the reflective field could not be found in initialize, this
		// filter is skipped and every request goes to getWebResource.
		if (mLaunchUrlField != null && mActivity != null) {
			try {
				Uri url = Uri.parse((String) mLaunchUrlField.get(mActivity));
				if (request.getUrl().getHost() == null || !request.getUrl().getHost().equals(url.getHost())) {
					return null;
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return getWebResource(mContext, request, getter);
	}

	/**
	 * An update counts as applied exactly when getMyBuildNumber is positive; the context argument
	 * is not used.
	 */
	public static boolean isShowAppPackage(Context context) {
		return getMyBuildNumber() > 0;
	}

	/**
	 * With an applied build, the request path is resolved under <extract dir>/www and the file
	 * bytes are returned; with none, null lets the WebView load the built-in files.
	 */
	public static WebResourceResponse getWebResource(Context context, WebResourceRequest request, EvvanixDefaultResponseGetter getter) {
		if (UpdaterPlugin.isShowAppPackage(context)) {
			BuildNumberInfo buildNumberInfo = DataStore.loadMyBuildNumberInfo(context);
			String baseURL = getBaseURL(context, buildNumberInfo);
			baseURL += "www";
			String path = baseURL + request.getUrl().getPath();
			// Paths that resolve outside the www folder get an empty body instead of file
			// contents; a missing file inside it also ends up empty, because getRawBytes returns
			// what it read.
			byte[] rawBytes = isInsideDir(baseURL, path) ? getRawBytes(path) : new byte[0];
			return new WebResourceResponse(MimeType.get(path), UpdaterPlugin.ENCODING, new ByteArrayInputStream(rawBytes));
		} else {
			return null;
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check;
	 * any IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is added before startsWith so a sibling with the same prefix is
			// rejected. Example: base /u/www with target /u/www2/a does not start with /u/www/, so
			// it is outside.
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public Integer evvanixInterceptRequestPriority() {
		return 6;
	}

	/**
	 * Reads the whole file into memory in 2048-byte chunks; on an IOException it returns what was
	 * read so far, which is empty for a missing file.
	 */
	public static byte[] getRawBytes(String path) {
		InputStream in = null;
		byte[] buffer = new byte[2048];
		int len;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		try {
			in = new FileInputStream(path);
			// read returns -1 at end of file, which ends the loop; a zero-length read just writes
			// nothing.
			while ((len = in.read(buffer)) >= 0) {
				bOut.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				bOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Both streams are closed in finally before the collected bytes are returned.
		return bOut.toByteArray();
	}
}
