package com.velvovan.dcgt.standardviewcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velvovan.dcgt.RootActivity;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.sound.SoundEngine;

/**
 * Base of every screen. The view is inflated while it is constructed, before the root activity is
 * set; the root activity then calls viewFirstLoad, viewWillAppear, and on leaving viewDidDisappear
 * and cleanup.
 */
public class StandardViewController extends RelativeLayout {

	protected RootActivity rootViewController;

	public StandardViewController(Context context) {
		super(context);
		inflateView();
	}

	public StandardViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}

	public StandardViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateView();
	}

	protected void inflateView() {
	}

	public void setRootViewController(RootActivity rootController) {
		rootViewController = rootController;
	}

	public void viewFirstLoad() {
	}

	public void viewWillAppear() {
	}

	public void viewDidDisappear() {
	}

	/**
	 * Drops every notification this screen observes.
	 */
	public void cleanup() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public void updateGamePointLabel() {
	}

	public void applicationWillResignActive() {
	}

	protected void playClickSound() {
		SoundEngine.sharedManager().playSoundEffect("click.wav");
	}
}
