package com.velvovan.dcgt.storage.dcprofile;

import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/** Profiles, the current one and the system profile, loaded from DataManager on first use. */
public class DCProfileManager {
	public static final String CurrentProfileDidChangeNotification = "CurrentProfileDidChangeNotification";
	private static final String PROFILES_KEY = "DCProfileManager_profiles";
	private static final String CURRENT_INDEX_KEY = "DCProfileManager_currentIndex";
	private static final String SYSTEM_PROFILE_KEY = "DCProfileManager_systemProfile";

	private static DCProfileManager mSharedManager = null;
	private Vector<DCProfile> mProfiles;
	private int mCurrentIndex;
	private DCSystemProfile mSystemProfile;

	public static DCProfileManager sharedManager() {
		if (mSharedManager == null) {
			mSharedManager = new DCProfileManager();
		}
		return mSharedManager;
	}

	@SuppressWarnings("unchecked")
	private DCProfileManager() {
		mProfiles = (Vector<DCProfile>) DataManager.getObjectForKey(PROFILES_KEY);
		if (mProfiles == null) {
			mProfiles = new Vector<DCProfile>();
		}
		mSystemProfile = (DCSystemProfile) DataManager.getObjectForKey(SYSTEM_PROFILE_KEY);
		if (mSystemProfile == null) {
			mSystemProfile = new DCSystemProfile();
		}
		mCurrentIndex = DataManager.getIntForKey(CURRENT_INDEX_KEY, -1);
	}

	private DCProfile profileWithIndex(int index) {
		for (DCProfile profile : mProfiles) {
			if (profile.index == index) {
				return profile;
			}
		}
		return null;
	}

	public DCProfile getCurrentProfile() {
		return profileWithIndex(mCurrentIndex);
	}

	/** -1 when no profile is current. */
	public int getCurrentProfileIndex() {
		return mCurrentIndex;
	}

	/** An index no profile has is refused. The choice is kept across launches. */
	public void setCurrentProfileIndex(int index) {
		if (profileWithIndex(index) != null) {
			mCurrentIndex = index;
			DataManager.setIntForKey(CURRENT_INDEX_KEY, index);
		}
	}

	public void cancelCurrentProfile() {
		mCurrentIndex = -1;
		DataManager.setIntForKey(CURRENT_INDEX_KEY, -1);
	}

	/** A new empty-named profile with an unused index, in the list but not saved yet. */
	public DCProfile createProfile() {
		DCProfile profile = new DCProfile();
		for (DCProfile p : mProfiles) {
			profile.index = Math.max(profile.index, p.index);
		}
		profile.index++;
		mProfiles.add(profile);
		return profile;
	}

	public void removeProfile(DCProfile profile) {
		mProfiles.remove(profile);
	}

	public void saveAllProfiles() {
		for (DCProfile profile : mProfiles) {
			profile.serializeCachedDict();
		}
		DataManager.setObjectForKey(PROFILES_KEY, mProfiles);
		DataManager.setIntForKey(CURRENT_INDEX_KEY, mCurrentIndex);
		mSystemProfile.serializeCachedDict();
		setSystemProfile(mSystemProfile);
	}

	/** Most recently updated first; profiles never updated last, by index. */
	public Vector<DCProfile> getAllProfilesSortByLastUpdatedDate() {
		Vector<DCProfile> result = new Vector<DCProfile>(mProfiles);
		Collections.sort(result, new Comparator<DCProfile>() {
			public int compare(DCProfile a, DCProfile b) {
				if (a.mLastUpdatedDate != b.mLastUpdatedDate) {
					return a.mLastUpdatedDate > b.mLastUpdatedDate ? -1 : 1;
				}
				return a.index - b.index;
			}
		});
		return result;
	}

	public void sendCurrentProfileDidChangeNotification() {
		NSNotificationCenter.defaultCenter().postNotification(CurrentProfileDidChangeNotification, this, null);
	}

	public DCSystemProfile getSystemProfile() {
		return mSystemProfile;
	}

	/** Keeps it as the system profile and stores it with its serialized dict. */
	public void setSystemProfile(DCSystemProfile profile) {
		mSystemProfile = profile;
		DataManager.setObjectForKey(SYSTEM_PROFILE_KEY, profile);
	}
}
