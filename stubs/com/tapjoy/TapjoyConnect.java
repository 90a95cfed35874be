// Stand-in for the Tapjoy SDK (com.tapjoy): no offer service; actions and requests are dropped.
package com.tapjoy;

public class TapjoyConnect {

	private static final TapjoyConnect instance = new TapjoyConnect();

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void actionComplete(String actionID) {
	}

	public void showOffers() {
	}

	public void showFeaturedApp() {
	}
}
