/*
 * Stand-in for the Nielsen App SDK (measurement, not served). It measures nothing: an instance is
 * valid when its configuration names an app id, and it offers no opt-out page.
 */
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

public class AppSdk {
	private final JSONObject mConfig;

	public AppSdk(Context context, JSONObject config, Object notifier) { mConfig = config; }

	public boolean isValid() { return mConfig != null && mConfig.optString("appId").length() > 0; }

	public String userOptOutURLString() { return null; }

	public void play(JSONObject channel) { }

	public void loadMetadata(JSONObject metadata) { }

	public void setPlayheadPosition(long position) { }

	public void stop() { }
}
