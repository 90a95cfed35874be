/*
 * Main menu screen: its layout is inflated from the base constructor, its buttons are wired to
 * handlers, and it subscribes to game-point and profile notifications that refresh its labels.
 * Start goes through the root activity's program state, while the profile button opens a separate
 * activity whose finish() posts the profile notification back here.
 */
package com.velvovan.dcgt.menu;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.R;
import com.velvovan.dcgt.profile.ProfileActivity;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;

/**
 * Main menu: game points, the current profile (its button opens the profiles screen), start and
 * resume. The labels follow the game-point and current-profile notifications.
 */
public class MenuViewController extends StandardViewController {

	/**
	 * No field initializers here on purpose: inflateView runs inside the super constructor and
	 * assigns these, and an initializer such as "= null" would run afterwards and wipe them.
	 */
	protected TextView mGamePointLabel;
	protected TextView mCurProfile;

	public MenuViewController(Context context) {
		super(context);
	}

	public MenuViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void inflateView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(GameSetting.AutoLayout("menuviewcontroller"), this);

		mGamePointLabel = (TextView) findViewById(R.id.ui_menu_pp_label);
		// The profile button doubles as the label showing the current profile's name.
		mCurProfile = (TextView) findViewById(R.id.ui_menu_profile_btn);
		mCurProfile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				profileOnClick();
			}
		});
		findViewById(R.id.ui_menu_start_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				newGameOnClick();
			}
		});
		// Filled once now, before subscribing, so the button shows the stored profile at once
		// rather than waiting for the first notification.
		updateCurrentProfileLabel();

		// The handlers are named by string, so these two method names must stay public and in step
		// with the strings here.
		NSNotificationCenter.defaultCenter().addObserver(this, GamePointManager.GamePointDidChangeNotification, "updateGamePointLabel", null);
		NSNotificationCenter.defaultCenter().addObserver(this, DCProfileManager.CurrentProfileDidChangeNotification, "updateCurrentProfileLabel", null);
	}

	public void updateGamePointLabel() {
		mGamePointLabel.setText(Integer.toString(GamePointManager.sharedManager().gamePoint()));
	}

	public void updateCurrentProfileLabel() {
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		// No current profile (index -1, or an index whose profile was removed) shows empty text
		// rather than throwing.
		mCurProfile.setText(profile != null ? profile.name : "");
	}

	public void buyPointOnClick() {
	}

	protected void newGameOnClick() {
		// rootViewController is only set after construction, so this click needs
		// setRootViewController to have run first.
		rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
	}

	protected void resumeOnClick() {
		rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
	}

	/**
	 * The profiles screen runs in its own activity; its end brings the player back here.
	 */
	protected void profileOnClick() {
		playClickSound();
		// Leaving ProfileActivity posts CurrentProfileDidChangeNotification from its finish(),
		// which reaches updateCurrentProfileLabel above.
		getContext().startActivity(new Intent(getContext(), ProfileActivity.class));
	}
}
