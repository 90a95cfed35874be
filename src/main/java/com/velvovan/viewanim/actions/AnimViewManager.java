/*
 * A lazily created single instance hands each AlphaAction to its view to run. It stops a view's
 * actions by cancelling that view's property animator.
 */
package com.velvovan.viewanim.actions;

import android.view.View;

/**
 * Runs timed actions on views.
 */
public class AnimViewManager {

	private static AnimViewManager mSharedManager;

	public static AnimViewManager sharedManager() {
		if (mSharedManager == null) {
			mSharedManager = new AnimViewManager();
		}
		return mSharedManager;
	}

	public void addAnimView(View view, AlphaAction action) {
		action.runOnView(view);
	}

	public void stopAllAnimationForView(View view) {
		view.animate().cancel();
	}
}
