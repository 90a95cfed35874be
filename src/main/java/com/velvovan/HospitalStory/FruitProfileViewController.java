/*
 * Adds a create button to the profile screen and uses the isCreatingProfile flag to keep a new,
 * still-unnamed profile from being deleted. Creation sets the flag and selects the new profile.
 * Starting or ending a rename clears the flag, and after that every table update removes profiles
 * with empty names.
 */
package com.velvovan.HospitalStory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.velvovan.dcgt.profile.ProfileViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;

public class FruitProfileViewController extends ProfileViewController {

	protected boolean isCreatingProfile;
	protected Button mCreateButton;
	
	public FruitProfileViewController(Context context) {
		super(context);
	}
	public FruitProfileViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FruitProfileViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void inflateView() {
		super.inflateView();
		
		// The create button must exist in the layout inflated by the base class.
		mCreateButton = (Button) findViewById(R.id.ui_profile_create_button);
		mCreateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createBtnOnClick();
			}
		});
	}
	
	protected void createBtnOnClick() {
		// The flag blocks a second creation until a rename starts or ends.
		if (!isCreatingProfile) {
			isCreatingProfile = true;
			super.createProfile();
			
			// select the newly created profile
			DCProfile curCreateProfile = (DCProfile) mListView.getItemAtPosition(mListView.getCount() - 2);
			mCurrentSelection = curCreateProfile.index;
		}
	}
	
	
	@Override
	protected void createProfile() {
		createBtnOnClick();
	}
	
	@Override
	protected void startRename() {
		super.startRename();
		
		// Once the flag is cleared, the next table update deletes the profile if its name is still
		// empty.
		isCreatingProfile = false;
	}
	
	@Override
	protected void endRename() {
		super.endRename();
		isCreatingProfile = false;
	}
	
	@Override
	protected void updateTableInterface() {
		if (!isCreatingProfile)
			deleteEmpty();
		super.updateTableInterface();
	}
	
	protected void deleteEmpty() {
		// delete all empty profile (profiles with 0 length name)
		DCProfile toRemove = null;
		for (int i = 0; i < mListView.getCount(); i++) {
			DCProfile p = (DCProfile) mListView.getItemAtPosition(i);
			if (p.name.length() == 0) {
				toRemove = p;
				// Only the first empty profile is removed per pass. The recursive
				// updateTableInterface call below runs deleteEmpty again until none are left.
				break;
			}
		}
		if (toRemove != null) {
			// If the current profile is the one being removed, it is cancelled before removal.
			if (toRemove.index == DCProfileManager.sharedManager().getCurrentProfileIndex())
				DCProfileManager.sharedManager().cancelCurrentProfile();
			DCProfileManager.sharedManager().removeProfile(toRemove);
			DCProfileManager.sharedManager().saveAllProfiles();
			
			mAdapter.reload();
			updateTableInterface();
		}
	}
}
