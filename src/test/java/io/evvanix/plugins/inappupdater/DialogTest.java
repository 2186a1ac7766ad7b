/*
 * Drives the alert and progress dialog actions through the example app under Robolectric, checking
 * the dialog contents, the type codes each show callback reports and the error codes for misuse.
 */
package io.evvanix.plugins.inappupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The alert and progress dialogs the plug-in shows on the activity. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Each dialog event arrives as a JSON message whose type field tells which event it was.
     */
    static int type(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage()).getInt("type");
    }

    /**
     * Builds the button object the actions take, holding only its label.
     */
    static JSONObject label(String label) throws Exception {
        return new JSONObject().put("label", label);
    }

    @Test
    public void alertDialogReportsItsButtonsAndDismissal() throws Exception {
        ExampleApp app = new ExampleApp();
        JSONObject arg = new JSONObject().put("title", "Update").put("message", "Install now?")
                .put("button", label("Yes")).put("cancel", label("No"));
        // The show callback is kept open: type 1 when shown, then one later result when the dialog
        // closes.
        ExampleApp.Results shown = app.exec("showAlertDialogAction", arg);
        PluginResult first = shown.next();
        assertEquals(1, type(first));
        assertTrue(first.getKeepCallback());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Install now?", shadowOf(dialog).getMessage().toString());
        // Clicking the positive button ends the first show with type 3; the negative button below
        // ends the second with 4.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, type(shown.next()));

        shown = app.exec("showAlertDialogAction", arg);
        assertEquals(1, type(shown.next()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(4, type(shown.next()));

        shown = app.exec("showAlertDialogAction", arg);
        assertEquals(1, type(shown.next()));
        // The dismiss action answers OK on its own callback, while the show callback receives type
        // 2.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("dismissAlertDialogAction").next().getStatus());
        assertEquals(2, type(shown.next()));
    }

    @Test
    public void alertDialogErrors() throws Exception {
        ExampleApp app = new ExampleApp();
        // Dismissing with no alert open gives 1015; a string instead of an object gives 1004.
        assertEquals(1015, app.exec("dismissAlertDialogAction").nextErrorCode());
        assertEquals(1004, app.exec("showAlertDialogAction", "not an object").nextErrorCode());
        // An empty object is enough to show an alert, and a second show while that one is still
        // open gives 1014.
        assertEquals(1, type(app.exec("showAlertDialogAction", new JSONObject()).next()));
        assertEquals(1014, app.exec("showAlertDialogAction", new JSONObject()).nextErrorCode());
    }

    @Test
    public void progressDialogShowsChangesAndCancels() throws Exception {
        ExampleApp app = new ExampleApp();
        JSONObject arg = new JSONObject().put("title", "Downloading").put("message", "Please wait")
                .put("max", 10).put("progress", 3).put("cancel", label("Stop"));
        ExampleApp.Results shown = app.exec("showProgressDialogAction", arg);
        PluginResult first = shown.next();
        assertEquals(1, type(first));
        assertTrue(first.getKeepCallback());
        // The latest dialog is cast to ProgressDialog; its max and progress come from the
        // argument.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading", shadowOf(dialog).getTitle().toString());
        assertEquals("Please wait", shadowOf(dialog).getMessage().toString());
        assertEquals(10, dialog.getMax());
        assertEquals(3, dialog.getProgress());

        // Changing with only progress leaves max and message as they were.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("changeProgressDialogAction", new JSONObject().put("progress", 7)).next().getStatus());
        assertEquals(7, dialog.getProgress());
        assertEquals(10, dialog.getMax());
        assertEquals("Please wait", shadowOf(dialog).getMessage().toString());
        // In the progress dialog the negative cancel button ends the show callback with type 3,
        // not 4 as for the alert.
        dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, type(shown.next()));

        shown = app.exec("showProgressDialogAction", arg);
        assertEquals(1, type(shown.next()));
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("dismissProgressDialogAction").next().getStatus());
        assertEquals(2, type(shown.next()));
    }

    @Test
    public void progressDialogErrors() throws Exception {
        ExampleApp app = new ExampleApp();
        // Changing or dismissing with no progress dialog open both give 1018; a second show while
        // one is open gives 1017.
        assertEquals(1018, app.exec("changeProgressDialogAction", new JSONObject().put("progress", 1)).nextErrorCode());
        assertEquals(1018, app.exec("dismissProgressDialogAction").nextErrorCode());
        assertEquals(1, type(app.exec("showProgressDialogAction", new JSONObject()).next()));
        assertEquals(1017, app.exec("showProgressDialogAction", new JSONObject()).nextErrorCode());
    }
}
