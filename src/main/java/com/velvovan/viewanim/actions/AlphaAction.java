package com.velvovan.viewanim.actions;

import android.view.View;

/**
 * Fades a view from one alpha to another over a time in milliseconds.
 */
public class AlphaAction {

	private int mDuration;
	private float mFromAlpha;
	private float mToAlpha;

	public static AlphaAction action(int duration, float fromAlpha, float toAlpha) {
		AlphaAction action = new AlphaAction();
		action.mDuration = duration;
		action.mFromAlpha = fromAlpha;
		action.mToAlpha = toAlpha;
		return action;
	}

	void runOnView(View view) {
		view.setAlpha(mFromAlpha);
		view.animate().alpha(mToAlpha).setDuration(mDuration);
	}
}
