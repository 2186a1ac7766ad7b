package io.evvanix.plugins.common;

import android.webkit.WebResourceResponse;

/**
 * Handed to EvvanixPlugin.evvanixInterceptRequest: gives Cordova's own response for the request.
 */
public interface EvvanixDefaultResponseGetter {
	WebResourceResponse getDefaultResponse();
}
