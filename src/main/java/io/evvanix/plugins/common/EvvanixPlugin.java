package io.evvanix.plugins.common;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Base of the Evvanix plug-ins. Every loaded EvvanixPlugin is asked for the WebView's requests in
 * the order of its priority, highest first; the first response wins, else Cordova's own loading
 * answers.
 */
public class EvvanixPlugin extends CordovaPlugin {
	/**
	 * The live plug-ins. Cordova destroys its plug-ins and creates new ones on a reload, so each
	 * one joins in initialize and leaves in onDestroy.
	 */
	static final List<EvvanixPlugin> loadedPlugins = new ArrayList<EvvanixPlugin>();

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		synchronized (loadedPlugins) {
			loadedPlugins.add(this);
		}
		if (webView.getView() instanceof SystemWebView) {
			SystemWebView view = (SystemWebView) webView.getView();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(view.getWebViewClient() instanceof InterceptClient)) {
				view.setWebViewClient(new InterceptClient((SystemWebViewEngine) webView.getEngine()));
			}
		}
	}

	@Override
	public void onDestroy() {
		synchronized (loadedPlugins) {
			loadedPlugins.remove(this);
		}
		super.onDestroy();
	}

	/**
	 * Returns the response for the request, or null to leave it to the next plug-in.
	 */
	public WebResourceResponse evvanixInterceptRequest(WebResourceRequest request, EvvanixDefaultResponseGetter getter) {
		return null;
	}

	public Integer evvanixInterceptRequestPriority() {
		return 0;
	}

	static class InterceptClient extends SystemWebViewClient {
		InterceptClient(SystemWebViewEngine engine) {
			super(engine);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
			List<EvvanixPlugin> plugins = new ArrayList<EvvanixPlugin>();
			synchronized (loadedPlugins) {
				for (EvvanixPlugin plugin : loadedPlugins) {
					if (plugin.webView == parentEngine.getCordovaWebView()) {
						plugins.add(plugin);
					}
				}
			}
			Collections.sort(plugins, new Comparator<EvvanixPlugin>() {
				@Override
				public int compare(EvvanixPlugin o1, EvvanixPlugin o2) {
					return o2.evvanixInterceptRequestPriority().compareTo(o1.evvanixInterceptRequestPriority());
				}
			});
			EvvanixDefaultResponseGetter getter = new EvvanixDefaultResponseGetter() {
				@Override
				public WebResourceResponse getDefaultResponse() {
					return InterceptClient.super.shouldInterceptRequest(view, request);
				}
			};
			for (EvvanixPlugin plugin : plugins) {
				WebResourceResponse response = plugin.evvanixInterceptRequest(request, getter);
				if (response != null) {
					return response;
				}
			}
			return getter.getDefaultResponse();
		}
	}
}
