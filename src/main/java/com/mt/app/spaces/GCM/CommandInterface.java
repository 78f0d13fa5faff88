/*
 * A command that acts on a JSON payload and may fail with JSONException.
 */
package com.mt.app.spaces.GCM;

import org.json.JSONException;
import org.json.JSONObject;

public interface CommandInterface {
	
	void execute(JSONObject data) throws JSONException;
	
}
