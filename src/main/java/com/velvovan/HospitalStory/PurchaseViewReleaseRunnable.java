/*
 * Calls releasePurchaseView on the activity reached through the listener, as the deferred release
 * step.
 */
package com.velvovan.HospitalStory;

class PurchaseViewReleaseRunnable implements Runnable {

	final PurchaseViewAnimationListener listener;
	
	PurchaseViewReleaseRunnable(PurchaseViewAnimationListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		listener.activity.releasePurchaseView();
	}

}
