/*
 * Drives the loading screen from texture-preload notifications. inflateView builds the layout,
 * which is the game's own one when it exists, and resets both indicators to zero. startPreload
 * subscribes to the texture manager's notifications and then starts its queue. Each progress
 * notification feeds one fraction to both the bar and the label. The finish notification asks the
 * root activity to move on to the stage.
 */
package com.velvovan.dcgt.Loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovan.dcgraphicengine.DCTextureManager;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.R;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.iPhoneToAndroid.NSNotification;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;

/**
 * Loading screen: a bar and a label show the progress; when the texture preload is done the root
 * activity moves on to the stage.
 */
public class LoadingViewController extends StandardViewController {

	protected ProgressBar mLoadingBar;
	protected TextView mLoadingLabel;

	public LoadingViewController(Context context) {
		super(context);
	}

	public LoadingViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The two lookups need the inflated layout, and the updates need both fields set, so this
	 * order must stay.
	 */
	protected void inflateView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(GameSetting.AutoLayout("loadingviewcontroller"), this);
		mLoadingBar = (ProgressBar) findViewById(R.id.loading_bar_view);
		mLoadingLabel = (TextView) findViewById(R.id.loading_bar_label);
		updateBar(0);
		updateLabel(0);
	}

	/**
	 * @param percent 0 to 1
	 */
	public void updateBar(float percent) {
		// With a max of 100, 0.5 gives 50; the cast truncates, so 0.999 gives 99.
		mLoadingBar.setProgress((int) (percent * mLoadingBar.getMax()));
	}

	public void updateLabel(float percent) {
		// %% prints a literal percent sign; 0.256 becomes "Loading 25%".
		mLoadingLabel.setText(String.format("Loading %d%%", (int) (percent * 100)));
	}

	/**
	 * Loads the queued textures; their progress and end come back as notifications.
	 */
	protected void startPreload() {
		// The method-name strings must match the handler methods below, or the notifications reach
		// nothing.
		NSNotificationCenter.defaultCenter().addObserver(this, DCTextureManager.TEXTURE_PRELOAD_PROGRESS_NOTIFICATION, "texturePreloadProgress", null);
		NSNotificationCenter.defaultCenter().addObserver(this, DCTextureManager.TEXTURE_PRELOAD_DID_FINISH_NOTIFICATION, "texturePreloadDidFinish", null);
		DCTextureManager.sharedManager().startPreloadTextureQueue();
	}

	public void texturePreloadProgress(NSNotification notification) {
		// The payload is preloaded count over queue size; 3 of 4 gives 0.75.
		float percent = ((NSNumber) notification.userInfo()).floatValue();
		updateBar(percent);
		updateLabel(percent);
	}

	public void texturePreloadDidFinish() {
		// The root activity posts the switch to a later turn, so this screen is not torn down
		// inside its own handler.
		rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_STAGE_STATE);
	}
}
