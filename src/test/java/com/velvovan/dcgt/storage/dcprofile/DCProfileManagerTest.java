/*
 * Tests how DCProfileManager, a singleton held in a static field, stores profiles and tracks the
 * current one. Before each test DataManager is pointed at a private "game" SharedPreferences and
 * the singleton field is cleared, so sharedManager() builds a new manager. Clearing the field
 * again mid-test acts as a restart, and the assertions after it show what was saved.
 */
package com.velvovan.dcgt.storage.dcprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DCProfileManagerTest {
	/** A new launch: the next sharedManager() reads the preferences again. */
	public static void restart(Class<?> singleton, String field) throws Exception {
		// Reflection on a static field, so f.set ignores its target; a wrong name throws
		// NoSuchFieldException. ProfileScreenTest reuses this helper.
		Field f = singleton.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		// The preferences are set before the reset, so the next manager reads this store.
		DataManager.setSharedPreferencesReference(RuntimeEnvironment.getApplication().getSharedPreferences("game", Context.MODE_PRIVATE));
		restart(DCProfileManager.class, "mSharedManager");
	}

	@Test
	public void profilesAndSystemProfileSurviveARestart() throws Exception {
		DCProfileManager manager = DCProfileManager.sharedManager();
		DCProfile bob = manager.createProfile();
		bob.name = "Bob";
		DCProfile ann = manager.createProfile();
		ann.name = "Ann";
		ann.setLastUpdatedDateNow();
		NSMutableDictionary stage = new NSMutableDictionary();
		stage.setObject(new NSNumber(3), "level");
		ann.dict().setObject(stage, "stage");
		manager.getSystemProfile().gamePoint = 7;
		manager.getSystemProfile().dict().setObject(5, "count");
		manager.saveAllProfiles();
		// Chosen after saveAllProfiles, yet it survives the restart, so setting the current index
		// is kept without another save.
		manager.setCurrentProfileIndex(ann.index);

		restart(DCProfileManager.class, "mSharedManager");
		manager = DCProfileManager.sharedManager();
		assertEquals("Ann", manager.getCurrentProfile().name);
		assertEquals(3, ((NSNumber) manager.getCurrentProfile().dict().getData("stage/level")).intValue());
		// Ann's update date was set, so she sorts before Bob, whose date never was.
		assertEquals("[Ann, Bob]", manager.getAllProfilesSortByLastUpdatedDate().toString());
		assertEquals(7, manager.getSystemProfile().gamePoint);
		assertEquals(Integer.valueOf(5), manager.getSystemProfile().dict().objectForKey("count"));
	}

	@Test
	public void newProfileSortsLastAndCurrentIndexRules() throws Exception {
		DCProfileManager manager = DCProfileManager.sharedManager();
		DCProfile old = manager.createProfile();
		old.name = "Old";
		old.setLastUpdatedDateNow();
		DCProfile fresh = manager.createProfile();
		// A profile with no update date sorts last, and an unnamed one prints as an empty string.
		assertEquals("[Old, ]", manager.getAllProfilesSortByLastUpdatedDate().toString());

		manager.setCurrentProfileIndex(fresh.index + 1);
		// An index past the last profile leaves no current profile, -1.
		assertEquals(-1, manager.getCurrentProfileIndex());
		manager.setCurrentProfileIndex(fresh.index);
		assertEquals(fresh, manager.getCurrentProfile());
		manager.cancelCurrentProfile();
		assertNull(manager.getCurrentProfile());

		manager.removeProfile(old);
		manager.saveAllProfiles();
		// The removal reaches storage through saveAllProfiles, and the remaining profile keeps its
		// own index after the restart.
		restart(DCProfileManager.class, "mSharedManager");
		Vector<DCProfile> left = DCProfileManager.sharedManager().getAllProfilesSortByLastUpdatedDate();
		assertEquals(1, left.size());
		assertEquals(fresh.index, left.get(0).index);
	}
}
