/*
 * Robolectric tests that drive UpdaterPlugin through an ExampleApp harness, with a fresh app built
 * in each test so no stored state or running action carries over between tests. Actions are sent
 * by name with exec, and the plug-in's reply is read with next, or with nextOk where an OK reply
 * with a JSON body is expected. Android services such as the WebView and ConnectivityManager are
 * read or set through Robolectric shadows.
 */
package io.evvanix.plugins.inappupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.plugins.inappupdater.model.PackageVersion;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Robolectric runner gives the tests Android framework classes on the JVM, which is what lets
 * shadowOf reach into SystemWebView and ConnectivityManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
    @Test
    public void cordovaLoadsThePluginAtStart() throws Exception {
        ExampleApp app = new ExampleApp();
        // initialize ran at start: it set the WebView's client before anyone asked for the plug-in
        SystemWebView webView = (SystemWebView) app.appView.getView();
        // Only the simple class name is compared, so the assertion holds whatever package the
        // client class lives in.
        assertEquals("InterceptClient", shadowOf(webView).getWebViewClient().getClass().getSimpleName());
        UpdaterPlugin plugin = app.plugin();
        assertSame(app.activity, plugin.mActivity);
        assertEquals("https://localhost/index.html", plugin.mLaunchUrlField.get(app.activity));
        // no update applied: Cordova serves the built-in page
        assertTrue(ExampleApp.body(app.load("https://localhost/index.html")).contains("Built-in page"));
    }

    @Test
    public void localVersionShowsARecordedDownload() throws Exception {
        ExampleApp app = new ExampleApp();
        // On a fresh app the running version is 1.0.0 with update number 0, and the
        // downloadedVersion key is absent rather than empty.
        JSONObject local = app.exec("getLocalVersionAction").nextOk();
        assertEquals("1.0.0", local.getString("myVersion"));
        assertEquals(0, local.getInt("myUpdateNumber"));
        assertFalse(local.has("downloadedVersion"));

        BuildNumberInfo downloaded = new BuildNumberInfo();
        downloaded.packageVersion = PackageVersion.create("1.0.0");
        downloaded.buildNumber = 3;
        // Storing build 3 through DataStore is enough for the next getLocalVersionAction to report
        // it, so that action reads the store on each call.
        DataStore.storeDownloadedBuildNumberInfo(app.activity, downloaded);
        local = app.exec("getLocalVersionAction").nextOk();
        assertEquals("1.0.0", local.getString("downloadedVersion"));
        assertEquals(3, local.getInt("downloadedUpdateNumber"));
    }

    @Test
    public void statusShowsTheRunningAction() throws Exception {
        ExampleApp app = new ExampleApp();
        assertFalse(app.exec("statusAction").nextOk().getBoolean("running"));
        // the check holds the busy slot until its request ends; the looper hasn't started it yet
        app.exec("getServerVersionAction");
        JSONObject status = app.exec("statusAction").nextOk();
        assertTrue(status.getBoolean("running"));
        assertEquals("getServerVersion", status.getString("status"));
    }

    @Test
    public void networkStatusFollowsTheConnection() throws Exception {
        ExampleApp app = new ExampleApp();
        ConnectivityManager manager = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network should give network and wifi true and mobile false.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JSONObject status = app.exec("networkStatusAction").nextOk();
        assertTrue(status.getBoolean("network"));
        assertTrue(status.getBoolean("wifi"));
        assertFalse(status.getBoolean("mobile"));

        // With no active network at all, both network and wifi must come back false.
        shadowOf(manager).setActiveNetworkInfo(null);
        status = app.exec("networkStatusAction").nextOk();
        assertFalse(status.getBoolean("network"));
        assertFalse(status.getBoolean("wifi"));
    }

    @Test
    public void terminateFinishesTheActivity() throws Exception {
        ExampleApp app = new ExampleApp();
        PluginResult result = app.exec("terminateAppAction").next();
        // getStatus returns an int, so the expected status is compared through its ordinal; next
        // is used instead of nextOk because this reply is not OK.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), result.getStatus());
        assertTrue(app.activity.isFinishing());
    }
}
