/*
 * Maps a file path to a MIME type from the extension of its last path segment, for responses built
 * from files on disk; an unknown or missing extension falls back to a generic binary type.
 */
package io.evvanix.plugins.inappupdater;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The MIME type of a file that a web page loads, by its extension.
 */
public class MimeType {
	private static final String DEFAULT = "application/octet-stream";
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("html", "text/html");
		TYPES.put("htm", "text/html");
		TYPES.put("js", "application/javascript");
		TYPES.put("css", "text/css");
		TYPES.put("json", "application/json");
		TYPES.put("txt", "text/plain");
		TYPES.put("xml", "text/xml");
		TYPES.put("png", "image/png");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("gif", "image/gif");
		TYPES.put("webp", "image/webp");
		TYPES.put("ico", "image/x-icon");
		TYPES.put("svg", "image/svg+xml");
		TYPES.put("woff", "font/woff");
		TYPES.put("woff2", "font/woff2");
		TYPES.put("ttf", "font/ttf");
		TYPES.put("otf", "font/otf");
	}

	public static String get(String path) {
		// Only the part after the last slash is read, so a dot in a folder name, as in
		// /data/w.ww/README, does not count as an extension.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Lowercased with the root locale, so style.CSS maps like style.css whatever the device
		// language.
		String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type != null ? type : DEFAULT;
	}
}
