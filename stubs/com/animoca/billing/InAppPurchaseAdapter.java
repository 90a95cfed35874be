// Stand-in for the Animoca in-app billing library (com.animoca.billing). There is no store here:
// every purchase request is answered as not paid (CANCELED). Only test code sets paid.
package com.animoca.billing;

import android.app.Activity;

public class InAppPurchaseAdapter {

	public static boolean paid = false;

	public InAppPurchaseAdapter(Activity activity) {
	}

	public void onPurchaseStateChange(PURCHASE_STATE purchaseState, String productId, String developerPayload) {
	}

	public void requestPurchase(String productId, String developerPayload) {
		onPurchaseStateChange(paid ? PURCHASE_STATE.PURCHASED : PURCHASE_STATE.CANCELED, productId, developerPayload);
	}

	public void disconnect() {
	}
}
