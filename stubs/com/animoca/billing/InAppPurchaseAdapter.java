// Stand-in for the Animoca in-app billing library (com.animoca.billing). There is no store here:
// every purchase request is answered as not paid (CANCELED).
package com.animoca.billing;

import android.app.Activity;

public class InAppPurchaseAdapter {

	public InAppPurchaseAdapter(Activity activity) {
	}

	public void onPurchaseStateChange(PURCHASE_STATE purchaseState, String productId, String developerPayload) {
	}

	public void requestPurchase(String productId, String developerPayload) {
		onPurchaseStateChange(PURCHASE_STATE.CANCELED, productId, developerPayload);
	}

	public void disconnect() {
	}
}
