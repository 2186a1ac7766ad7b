/*
 * Runs the updater's jobs end to end in the example app: builds are written into a temporary
 * packages folder served by a local update server, then checked, downloaded, applied and served
 * through plug-in actions and page loads. Force-stop tests put a socket on the port instead, one
 * that reads a request and never finishes answering. Helpers chain download, apply and reload, so
 * most tests start from an app with build 2 of 1.0.0 already in use.
 */
package io.evvanix.plugins.inappupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import io.evvanix.plugins.inappupdater.model.BuildNumberInfo;
import io.evvanix.stubs.UpdateServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Check, download, force stops, apply, serving the update and clearing history, against the stand-in update server on config.xml's port. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Tests in this file and the example walk reach the server on this fixed port, so only one
     * server can hold it at a time.
     */
    static final int PORT = 18473;

    @Rule
    public TemporaryFolder packages = new TemporaryFolder();
    UpdateServer updateServer;
    ServerSocket holdingServer;

    /**
     * Both servers are closed after each test so the next one can bind the same port again.
     */
    @After
    public void stopServers() throws IOException {
        if (updateServer != null) {
            updateServer.stop();
        }
        if (holdingServer != null) {
            holdingServer.close();
        }
    }

    /** Serves packages/VERSION/BUILD/www/ with index.html holding the text, and app.js. */
    void addBuild(String version, int build, String text) throws Exception {
        // Builds sit at VERSION/BUILD/www under the folder root, for example
        // 1.0.0/2/www/index.html.
        File www = new File(packages.getRoot(), version + "/" + build + "/www");
        www.mkdirs();
        Files.write(new File(www, "index.html").toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(www, "app.js").toPath(), ("var build = " + build + ";").getBytes());
        // The server is started once, on the first build added; later calls only write more files
        // under the same root.
        if (updateServer == null) {
            updateServer = new UpdateServer(packages.getRoot(), new File("stubs/private_key.pem"), PORT);
        }
    }

    /** Reads a request, writes the start of the answer, then holds the connection. */
    int holdResponse(int port, String answerStart) throws Exception {
        // Backlog of one on the loopback address; port 0 lets the system pick a free port, which
        // is returned.
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        holdingServer = server;
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads request lines up to the blank line that ends the headers.
                while (!request.readLine().isEmpty()) {
                }
                socket.getOutputStream().write(answerStart.getBytes());
                // Then reads until the client closes, keeping the connection open without sending
                // more.
                while (request.read() >= 0) {
                }
            } catch (IOException e) {
                // the client went away
            }
        }).start();
        return server.getLocalPort();
    }

    /** Waits until a request reads its answer: stopped earlier, the JDK's HttpURLConnection may resend it or throw a NullPointerException. */
    static void awaitReadingAnswer() throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                // A thread blocked in native code with parseHTTPHeader on its stack is waiting for
                // response headers, the point the force-stop tests need.
                if (stack.length > 0 && stack[0].isNativeMethod() && Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("parseHTTPHeader"))) {
                    return;
                }
            }
            Thread.sleep(5);
            ExampleApp.idle();
        }
        throw new AssertionError("no request reads its answer");
    }

    /** The example app with build 2 of 1.0.0 applied; builds 2 and 3 are served. */
    ExampleApp appWithBuild2Applied() throws Exception {
        addBuild("1.0.0", 2, "two");
        addBuild("1.0.0", 3, "three");
        ExampleApp app = new ExampleApp();
        downloaded(app, 2);
        // Applying succeeds with a NO_RESULT status, as asserted here, not an error code.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), applied(app).getStatus());
        return app;
    }

    static JSONObject downloaded(ExampleApp app, int build) throws Exception {
        ExampleApp.Results results = app.exec("downloadAction", new JSONObject().put("updateNumber", build));
        JSONObject json;
        // Progress messages are skipped; the first other OK message, the download result with its
        // path, is returned.
        while ("progress".equals((json = results.nextOk()).getString("type"))) {
        }
        return json;
    }

    /** The result of updateAndRestartAction, after the reload it starts. */
    static PluginResult applied(ExampleApp app) throws Exception {
        UpdaterPlugin before = app.plugin();
        ExampleApp.Results results = app.exec("updateAndRestartAction");
        PluginResult result;
        // Keep-callback results come first; the loop stops at the final one.
        while ((result = results.next()).getKeepCallback()) {
        }
        // Then, for at most 400 rounds of 5 ms, waits while the result is NO_RESULT and the
        // plug-in is still the old instance, so the reload has replaced it before the caller
        // looks.
        for (int i = 0; i < 400 && result.getStatus() == PluginResult.Status.NO_RESULT.ordinal() && app.plugin() == before; i++) {
            Thread.sleep(5);
            ExampleApp.idle();
        }
        return result;
    }

    static int myUpdateNumber(ExampleApp app) throws Exception {
        return app.exec("getLocalVersionAction").nextOk().getInt("myUpdateNumber");
    }

    @Test
    public void serverVersionComparesTheServedBuilds() throws Exception {
        addBuild("1.0.0", 2, "two");
        addBuild("1.0.0", 3, "three");
        Files.write(new File(packages.getRoot(), "1.0.0/3/info.json").toPath(), "{\"note\": \"three\"}".getBytes());
        addBuild("1.1.0", 1, "next app version");
        JSONObject version = new ExampleApp().exec("getServerVersionAction").nextOk();
        assertEquals("1.0.0", version.getString("myVersion"));
        // No update has been applied in a fresh app, so the local update number is 0.
        assertEquals(0, version.getInt("myUpdateNumber"));
        assertEquals("1.1.0", version.getString("latestVersion"));
        // latestUpdateNumber is 3, the highest build of the app's own 1.0.0, while latestVersion
        // names 1.1.0.
        assertEquals(3, version.getInt("latestUpdateNumber"));
        assertTrue(version.getBoolean("needsUpdate"));
        assertTrue(version.getBoolean("updatable"));
        // updateInfo carries the info.json written next to build 3.
        assertEquals("three", version.getJSONObject("updateInfo").getString("note"));
    }

    @Test
    public void forceStopCancelsTheRunningCheck() throws Exception {
        // The answer is empty, so the check blocks reading headers on the configured port until it
        // is stopped.
        holdResponse(PORT, "");
        ExampleApp app = new ExampleApp();
        ExampleApp.Results check = app.exec("getServerVersionAction");
        awaitReadingAnswer();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("forceStopGetServerVersionAction").next().getStatus());
        // The stopped check fails with 1003; stopping again with nothing running gives 1002.
        assertEquals(1003, check.nextErrorCode());
        assertEquals(1002, app.exec("forceStopGetServerVersionAction").nextErrorCode());
    }

    @Test
    public void downloadSavesAndRecordsTheUpdate() throws Exception {
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            page.append("line ").append(i).append('\n');
        }
        addBuild("1.0.0", 2, page.toString());
        ExampleApp app = new ExampleApp();
        // A 256-byte buffer over a 200-line page forces several progress events.
        ExampleApp.Results results = app.exec("downloadAction", new JSONObject().put("updateNumber", 2).put("bufferSize", 256));
        int progressEvents = 0;
        PluginResult result;
        while ((result = results.next()).getKeepCallback()) {
            JSONObject progress = new JSONObject(result.getMessage());
            assertEquals("progress", progress.getString("type"));
            assertTrue(progress.getInt("count") <= progress.getInt("total"));
            progressEvents++;
        }
        assertTrue(progressEvents > 1);
        JSONObject done = new JSONObject(result.getMessage());
        assertEquals("result", done.getString("type"));
        File zip = new File(done.getString("path"));
        assertEquals("update.zip", zip.getName());
        // The served zip carries a www/evvanix.signature entry besides the build's files.
        assertTrue(new ZipFile(zip).getEntry("www/evvanix.signature") != null);
        // The download is also recorded as version 1.0.0, build 2.
        BuildNumberInfo record = DataStore.loadDownloadedBuildNumberInfo(app.activity);
        assertEquals("1.0.0", record.packageVersion.toString());
        assertEquals(2, record.buildNumber);
    }

    @Test
    public void forceStopCancelsTheRunningDownload() throws Exception {
        ExampleApp app = new ExampleApp();
        // The header and 100 bytes arrive, then the connection hangs, so the download has reported
        // progress and is still running when stopped.
        String url = "http://127.0.0.1:" + holdResponse(0, "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + "x".repeat(100)) + "/";
        ExampleApp.Results download = app.exec("downloadAction", new JSONObject().put("updateNumber", 2).put("url", url));
        assertEquals("progress", download.nextOk().getString("type"));
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("forceStopDownloadAction").next().getStatus());
        assertEquals(1003, download.nextErrorCode());
        // The second stop has nothing to stop and gives 1011.
        assertEquals(1011, app.exec("forceStopDownloadAction").nextErrorCode());
    }

    @Test
    public void updateAndRestartAppliesTheDownloadAndReloads() throws Exception {
        ExampleApp app = appWithBuild2Applied();
        downloaded(app, 3);
        UpdaterPlugin before = app.plugin();
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), applied(app).getStatus());

        File unzipped = new File(app.activity.getFilesDir(), "unzipped/1.0.0");
        // After applying build 3, its files are unpacked under unzipped/1.0.0/3 without the
        // signature file, and the folder of build 2 is gone.
        assertEquals("three", new String(Files.readAllBytes(new File(unzipped, "3/www/index.html").toPath())));
        assertFalse(new File(unzipped, "3/www/evvanix.signature").exists());
        assertFalse(new File(unzipped, "2").exists());
        // The download record is cleared once applied.
        assertNull(DataStore.loadDownloadedBuildNumberInfo(app.activity));
        assertEquals(3, myUpdateNumber(app));
        SystemWebView webView = (SystemWebView) app.appView.getView();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(before != app.plugin());
    }

    @Test
    public void checkAndDownloadErrors() throws Exception {
        addBuild("1.0.0", 2, "two");
        ExampleApp app = new ExampleApp();
        // Applying with nothing downloaded gives 1007.
        assertEquals(1007, app.exec("updateAndRestartAction").nextErrorCode());

        JSONObject notFound = app.exec("downloadAction", new JSONObject().put("updateNumber", 9)).nextJson(PluginResult.Status.ERROR.ordinal());
        assertEquals(1001, notFound.getInt("code"));
        // A build the server lacks gives 1001 with the HTTP status 404 alongside.
        assertEquals(404, notFound.getInt("responseCode"));

        ExampleApp.Results check = app.exec("getServerVersionAction");
        // A download started while a check runs gives 1012, and the check still finishes with OK.
        assertEquals(1012, app.exec("downloadAction", new JSONObject().put("updateNumber", 2)).nextErrorCode());
        check.nextOk();
    }

    @Test
    public void rejectedPackagesLeaveTheAppliedUpdate() throws Exception {
        ExampleApp app = appWithBuild2Applied();
        // A failed download leaves build 2 in use.
        assertEquals(1001, app.exec("downloadAction", new JSONObject().put("updateNumber", 9)).nextErrorCode());
        assertEquals(2, myUpdateNumber(app));

        downloaded(app, 2);
        // Downloading build 2 again, the one already in use, and applying it gives 1009.
        assertEquals(1009, app.exec("updateAndRestartAction").nextErrorCode());

        File zip = new File(downloaded(app, 3).getString("path"));
        File tampered = new File(zip.getPath() + ".tmp");
        // Copies every entry, signature included, changing only www/index.html; the renamed copy
        // then replaces the downloaded zip.
        try (ZipFile original = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
            for (ZipEntry entry : java.util.Collections.list(original.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().equals("www/index.html") ? "changed".getBytes() : original.getInputStream(entry).readAllBytes());
            }
        }
        assertTrue(tampered.renameTo(zip));
        // Applying the altered package gives 1022, leaves no unzipped build 3 behind and keeps
        // build 2 in use.
        assertEquals(1022, new JSONObject(applied(app).getMessage()).getInt("code"));
        assertFalse(new File(app.activity.getFilesDir(), "unzipped/1.0.0/3").exists());
        assertEquals(2, myUpdateNumber(app));
    }

    @Test
    public void theAppliedUpdateIsServed() throws Exception {
        ExampleApp app = appWithBuild2Applied();
        // Requests for localhost are answered from the unzipped build 2, with a type taken from
        // the file extension.
        WebResourceResponse page = app.load("https://localhost/index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("two", ExampleApp.body(page));
        WebResourceResponse script = app.load("https://localhost/app.js");
        assertEquals("application/javascript", script.getMimeType());
        assertEquals("var build = 2;", ExampleApp.body(script));
    }

    @Test
    public void otherHostsAndEscapingPathsAreNotServedFromTheUpdate() throws Exception {
        ExampleApp app = appWithBuild2Applied();
        // Another host and a data: URL get null, leaving them to the WebView.
        assertNull(app.load("https://example.com/index.html"));
        assertNull(app.load("data:text/html,hi"));
        // A path climbing out with .. is not served the file it names; the body comes back empty.
        assertEquals("", ExampleApp.body(app.load("https://localhost/../../shared_prefs/io.evvanix.plugins.in-app-updater.xml")));
    }

    @Test
    public void historyIsClearedWhenTheReloadedPageFinishes() throws Exception {
        ExampleApp app = appWithBuild2Applied();
        SystemWebView webView = (SystemWebView) app.appView.getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing another page leaves history alone; only finishing index.html after the reload
        // clears it.
        client.onPageStarted(webView, "https://localhost/other.html", null);
        client.onPageFinished(webView, "https://localhost/other.html");
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        client.onPageStarted(webView, "https://localhost/index.html", null);
        client.onPageFinished(webView, "https://localhost/index.html");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }
}
