package io.evvanix.plugins.inappupdater;

import io.evvanix.stubs.UpdateServer;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (not one of the tests): the example app with the plug-in against the stand-in
 * update server serving stubs/packages, doing what a page does and printing each result.
 * Run: mvn -B test -Dtest=ExampleWalk
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleWalk {
    static PluginResult printAll(String action, ExampleApp.Results results) throws Exception {
        PluginResult result;
        do {
            result = results.next();
            System.out.println(action + " -> " + (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal() ? "NO_RESULT" : result.getMessage()));
        } while (result.getKeepCallback());
        return result;
    }

    @Test
    public void walk() throws Exception {
        UpdateServer server = new UpdateServer(new File("stubs/packages"), new File("stubs/private_key.pem"), UpdateJobsTest.PORT);
        try {
            ExampleApp app = new ExampleApp();
            JSONObject version = new JSONObject(printAll("getServerVersionAction", app.exec("getServerVersionAction")).getMessage());
            printAll("downloadAction", app.exec("downloadAction", new JSONObject().put("updateNumber", version.getInt("latestUpdateNumber"))));
            printAll("updateAndRestartAction", app.exec("updateAndRestartAction"));
            Thread.sleep(200);
            ExampleApp.idle();
            printAll("getLocalVersionAction", app.exec("getLocalVersionAction"));
            System.out.println("https://localhost/index.html serves:\n" + ExampleApp.body(app.load("https://localhost/index.html")));
        } finally {
            server.stop();
        }
    }
}
