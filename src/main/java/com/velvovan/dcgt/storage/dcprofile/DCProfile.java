package com.velvovan.dcgt.storage.dcprofile;

import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;

import java.io.Serializable;

/**
 * A player profile. Its game data is kept serialized; dict() gives a cached copy to change, and
 * serializeCachedDict (or DCProfileManager.saveAllProfiles) writes it back.
 */
public class DCProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Stable id, not a list position; -1 is no stored profile. */
	public int index = -1;
	public String name = "";
	/** 0 until set, so a new profile sorts last. */
	protected long mLastUpdatedDate = 0;
	protected byte[] mDictData;
	protected transient NSMutableDictionary mCachedDict;

	public NSMutableDictionary dict() {
		if (mCachedDict == null) {
			mCachedDict = mDictData == null ? null : (NSMutableDictionary) DataManager.deserialize(mDictData);
			if (mCachedDict == null) {
				mCachedDict = new NSMutableDictionary();
			}
		}
		return mCachedDict;
	}

	public void serializeCachedDict() {
		if (mCachedDict != null) {
			mDictData = DataManager.serialize(mCachedDict);
		}
	}

	public void setLastUpdatedDateNow() {
		mLastUpdatedDate = System.currentTimeMillis();
	}

	public String toString() {
		return name;
	}
}
