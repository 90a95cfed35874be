// Stand-in for the Flurry analytics SDK (com.flurry.android): events are dropped, no offers.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {

	public static void showOffers(Context context) {
	}

	public static void logEvent(String event) {
	}

	public static void logEvent(String event, Map<String, String> parameters) {
	}
}
