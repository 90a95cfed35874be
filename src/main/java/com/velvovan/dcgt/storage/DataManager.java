/*
 * Static key-value store over one SharedPreferences: booleans and ints go in natively, while
 * objects are Java-serialized, Base64-encoded and kept as strings. serialize and deserialize are
 * also used on their own for byte arrays held elsewhere.
 */
package com.velvovan.dcgt.storage;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Game data in the SharedPreferences given at start. Every set is committed at once. */
public class DataManager {
	/**
	 * Must be set before any get or set call; until then every method here throws a
	 * NullPointerException.
	 */
	private static SharedPreferences mPreferences;

	public static void setSharedPreferencesReference(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public static boolean getBoolForKey(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	public static void setBoolForKey(String key, boolean value) {
		// commit() writes synchronously, so the value is on disk when this returns.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public static int getIntForKey(String key, int defaultValue) {
		return mPreferences.getInt(key, defaultValue);
	}

	public static void setIntForKey(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	/** Stored Java-serialized (Base64), so values come back with their own classes. Null if absent or unreadable. */
	public static Object getObjectForKey(String key) {
		String text = mPreferences.getString(key, null);
		return text == null ? null : deserialize(Base64.decode(text, Base64.DEFAULT));
	}

	public static void setObjectForKey(String key, Object value) {
		// A value that cannot be serialized throws from serialize, and nothing is written.
		mPreferences.edit().putString(key, Base64.encodeToString(serialize(value), Base64.DEFAULT)).commit();
	}

	public static byte[] serialize(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			// Any failure, such as a non-Serializable value, becomes an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	public static Object deserialize(byte[] data) {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			// Failures are only printed; returning null lets callers fall back to defaults, as
			// DCProfileManager does.
			e.printStackTrace();
			return null;
		}
	}
}
