package io.evvanix.plugins.inappupdater.model;

import org.json.JSONObject;

/**
 * An error result; the JSONObject holds its code and message.
 */
public class InAppUpdaterException extends Exception {
	private final JSONObject json;

	public InAppUpdaterException(JSONObject json) {
		super(json.optString("message"));
		this.json = json;
	}

	public JSONObject toJson() {
		return json;
	}
}
