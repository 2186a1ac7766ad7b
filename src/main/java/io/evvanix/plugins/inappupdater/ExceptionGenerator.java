/*
 * Builds InAppUpdaterException values whose payload is a JSON object with a numeric code and a
 * message. The bad-response case also carries the HTTP responseCode. Each factory method fixes one
 * code and message pair. The downloader subclasses choose among these when they translate their
 * internal failures, and the numbers are the stable identifiers in the payload.
 */
package io.evvanix.plugins.inappupdater;

import io.evvanix.plugins.inappupdater.model.InAppUpdaterException;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionGenerator {
    /**
     * Returns the object even if a put throws JSONException, so the result may lack a field.
     */
    public static JSONObject createJson(int code, String message){
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Same as createJson with a third field. Example: responseCode 503 gives {code:1001,
     * message:"Bad Response Exception", responseCode:503}.
     */
    public static JSONObject createJsonWithResponseCode(int code, String message, int responseCode){
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            json.put("responseCode", responseCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Uses code 404 as its own identifier, not as an HTTP status; the downloaders use it for
     * generic IO failures and for unmapped exception types.
     */
    public static InAppUpdaterException createDownloadException(){
        return new InAppUpdaterException(createJson(404, "Cannot Download File"));
    }
    /**
     * Issued when the URL opens a connection that is not HTTP.
     */
    public static InAppUpdaterException createConnectionException(){
        return new InAppUpdaterException(createJson(1000, "Connection is not HttpConnection"));
    }
    public static InAppUpdaterException createBadResponseException(int responseCode){
        return new InAppUpdaterException(createJsonWithResponseCode(1001, "Bad Response Exception", responseCode));
    }

    public static InAppUpdaterException createNoGetServerVersionTask(){
        return new InAppUpdaterException(createJson(1002, "No GetServerVersion Task"));
    }
    /**
     * Reported when load detects that the task was cancelled during IO.
     */
    public static InAppUpdaterException createUserCancel(){
        return new InAppUpdaterException(createJson(1003, "User Cancel"));
    }
    /**
     * Covers a body that is not JSON and a body with no "android" object.
     */
    public static InAppUpdaterException createInvalidJson(){
        return new InAppUpdaterException(createJson(1004, "Invalid Json"));
    }

    public static InAppUpdaterException createUnknownVersionException(){
        return new InAppUpdaterException(createJson(1006, "Unknown Version"));
    }
    public static InAppUpdaterException createNoDownloadedDataException(){
        return new InAppUpdaterException(createJson(1007, "No downloaded data"));
    }
    public static InAppUpdaterException createInnerStorageException(){
        return new InAppUpdaterException(createJson(1008, "Can not create file"));
    }
    public static InAppUpdaterException createUpdateVersionIsNotDownloadedException(){
        return new InAppUpdaterException(createJson(1009, "Update version is not downloaded"));
    }
    public static InAppUpdaterException createUnzipException(){
        return new InAppUpdaterException(createJson(1010, "Unzip is failed"));
    }
    public static InAppUpdaterException createNoDownloadTaskException(){
        return new InAppUpdaterException(createJson(1011, "No downloading task"));
    }
    public static InAppUpdaterException createBusyException(){
        return new InAppUpdaterException(createJson(1012, "Busy"));
    }
    
    public static InAppUpdaterException createAlertDialogAlreadyExistsException(){
        return new InAppUpdaterException(createJson(1014, "AlertDialog already exists"));
    }
    public static InAppUpdaterException createAlertDialogDoesntExistException(){
        return new InAppUpdaterException(createJson(1015, "AlertDialog does not exist"));
    }
    public static InAppUpdaterException createProgressDialogAlreadyExistsException(){
        return new InAppUpdaterException(createJson(1017, "ProgressDialog already exists"));
    }
    public static InAppUpdaterException createProgressDialogDoesntExistException(){
        return new InAppUpdaterException(createJson(1018, "ProgressDialog does not exist"));
    }
    public static InAppUpdaterException createServerURLIsEmptyException(){
        return new InAppUpdaterException(createJson(1019, "ServerURL is empty"));
    }
    /**
     * Target of the TimeoutException mapping in both downloaders.
     */
    public static InAppUpdaterException createNetworkTimeoutException(){
        return new InAppUpdaterException(createJson(1021, "Network timeout."));
    }

    /**
     * Code 1022, distinct from the download and network codes.
     */
    public static InAppUpdaterException createSignatureError() {
        return new InAppUpdaterException(createJson(1022, "Signature error."));
    }



}
