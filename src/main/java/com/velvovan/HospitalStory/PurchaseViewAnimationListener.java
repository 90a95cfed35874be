/*
 * Makes the purchase view invisible when its animation ends, then posts a
 * PurchaseViewReleaseRunnable with a 1 ms delay so the view is released after this callback
 * returns.
 */
package com.velvovan.HospitalStory;

import android.view.View;
import android.view.animation.Animation;

class PurchaseViewAnimationListener implements Animation.AnimationListener {
	
	final HospitalStoryActivity activity;
	
	PurchaseViewAnimationListener(HospitalStoryActivity activity) {
		this.activity = activity;
	}

	public void onAnimationEnd(Animation animation) {
		activity.mInAppPurchaseView.setVisibility(View.INVISIBLE);
		activity.mRootUIView.postDelayed(new PurchaseViewReleaseRunnable(this), 1);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

}
