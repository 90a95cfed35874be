package com.velvovan.dcgt.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;

/**
 * Hosts the profiles screen, which ends it with finish() on Select or Close.
 */
public class ProfileActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView((ProfileViewController) GameSetting.getClassByName("ProfileViewController", "com.velvovan.dcgt.profile.ProfileViewController")
					.getConstructor(Context.class).newInstance(this));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tells the menu which profile is current now.
	 */
	@Override
	public void finish() {
		super.finish();
		DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
	}
}
