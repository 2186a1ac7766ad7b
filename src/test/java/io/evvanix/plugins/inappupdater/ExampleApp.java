/*
 * Starts the example Cordova activity under Robolectric and plays the page's side: it calls
 * plug-in actions with a callback that queues every result, and loads URLs through the WebView's
 * installed client. Results are pulled one at a time while the main looper runs, so work posted to
 * the UI thread can finish before the test gives up.
 */
package io.evvanix.plugins.inappupdater;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import io.evvanix.example.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The example Cordova app started under Robolectric, and the page's side: cordova.exec and page loads. */
class ExampleApp {
    /**
     * setup runs the activity through its start-up lifecycle, so Cordova has built its WebView and
     * plug-ins before any test code runs.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final CordovaWebView appView;

    ExampleApp() throws Exception {
        // appView is a protected field of CordovaActivity, so reflection reads it from outside the
        // subclass.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
    }

    /** The instance Cordova created from config.xml (a reload replaces it). */
    UpdaterPlugin plugin() {
        return (UpdaterPlugin) appView.getPluginManager().getPlugin("UpdaterPlugin");
    }

    /** cordova.exec(ok, err, "UpdaterPlugin", action, args) */
    Results exec(String action, Object... args) throws JSONException {
        Results results = new Results(appView);
        // execute runs on the test thread; results sent later, from any thread, land in the same
        // queue.
        plugin().execute(action, new JSONArray(args), results);
        return results;
    }

    /** What the WebView's client answers for a GET of the url. */
    WebResourceResponse load(final String url) {
        SystemWebView webView = (SystemWebView) appView.getView();
        // A GET for the main frame with no headers, not a redirect and with no gesture; only the
        // URL varies.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Goes through whichever client the WebView holds, so the request meets the same plug-in
        // chain a real page load would.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void idle() {
        // Runs the tasks now due on the main looper, such as those posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page's callbacks receive, in order. */
    static class Results extends CallbackContext {
        final BlockingQueue<PluginResult> queue = new LinkedBlockingQueue<PluginResult>();

        Results(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            queue.add(result);
        }

        /** The next result, running the main looper while it waits. */
        PluginResult next() throws InterruptedException {
            // Up to 2000 polls of 5 ms each, about ten seconds plus looper time, before the test
            // fails with no result.
            for (int i = 0; i < 2000; i++) {
                PluginResult result = queue.poll(5, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
                idle();
            }
            throw new AssertionError("no result");
        }

        JSONObject nextJson(int status) throws Exception {
            PluginResult result = next();
            // The message is checked first, so a result without one fails here instead of inside
            // the JSON parser.
            assertNotNull(result.getMessage());
            if (result.getStatus() != status) {
                throw new AssertionError("status " + result.getStatus() + ": " + result.getMessage());
            }
            return new JSONObject(result.getMessage());
        }

        JSONObject nextOk() throws Exception {
            return nextJson(PluginResult.Status.OK.ordinal());
        }

        int nextErrorCode() throws Exception {
            return nextJson(PluginResult.Status.ERROR.ordinal()).getInt("code");
        }
    }
}
