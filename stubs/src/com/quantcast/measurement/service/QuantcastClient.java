// Stand-in for the Quantcast measurement client (measurement, not served): it measures and shows nothing.
package com.quantcast.measurement.service;

import android.app.Activity;

public class QuantcastClient {
	public static void activityStart(Activity activity, String apiKey, String userId, String[] labels) { }

	public static void setAppLabels(String[] labels) { }

	public static void activityStop() { }

	public static void showAboutQuantcastScreen(Activity activity) { }
}
