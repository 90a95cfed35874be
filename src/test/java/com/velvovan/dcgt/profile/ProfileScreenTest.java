/*
 * Drives the profiles screen in Robolectric the way a user would. It presses the menu's profile
 * button and builds a ProfileActivity from the intent that button started. It then creates,
 * renames, deletes and selects profiles by clicking list rows and buttons and typing into dialogs.
 * The helpers read the list back from its adapter as strings, so each assertion checks both the
 * names and their order. Finally it clears the profile manager's singleton to check what reached
 * storage.
 */
package com.velvovan.dcgt.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovan.HospitalStory.HospitalStoryActivity;
import com.velvovan.HospitalStory.R;
import com.velvovan.dcgt.MenuScreensTest;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManagerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profiles screen, opened from the menu's profile button. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

	/**
	 * Set by the test before any helper runs; names, pick and tap all look up views through it.
	 */
	private ProfileActivity screen;

	/**
	 * Holds each adapter item's toString in adapter order, so the trailing "Create Profile" row is
	 * included and assertions compare the whole visible list.
	 */
	private List<String> names() {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.ui_profile_listview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	private void pick(String name) {
		ListView list = (ListView) screen.findViewById(R.id.ui_profile_listview);
		// The name must be listed; indexOf gives -1 otherwise, and that position goes straight
		// into getView and performItemClick.
		int pos = names().indexOf(name);
		// performItemClick needs a row view, so one is built from the adapter for that position.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
	}

	/** Create, then the rename dialog that follows it. */
	private void create(String name) throws Exception {
		tap(R.id.ui_profile_create_button);
		// Sleeps in real time, outside the looper's clock, and then drains the looper, so work
		// started by the create button can finish before the latest dialog is looked up.
		Thread.sleep(300);
		MenuScreensTest.idle();
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ui_profile_edit_text)).setText(name);
		// The positive button commits the typed text as the new profile's name.
		MenuScreensTest.press(DialogInterface.BUTTON_POSITIVE);
	}

	@After
	public void stopSound() throws Exception {
		// Stops the sound timer the menu starts, which would otherwise outlive this test's
		// activity.
		MenuScreensTest.stopSoundTimer();
	}

	@Test
	public void profilesAreCreatedRenamedDeletedAndSelected() throws Exception {
		HospitalStoryActivity menu = MenuScreensTest.start();
		MenuScreensTest.tap(menu, R.id.ui_menu_profile_btn);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// Built from the exact intent the menu fired, so whatever the menu put on it reaches the
		// screen.
		screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals(Arrays.asList("Create Profile"), names());

		create("Alice");
		create("Bob");
		// The newer profile sits above the older one: Bob, created after Alice, comes first, and
		// the create row stays last.
		assertEquals(Arrays.asList("Bob", "Alice", "Create Profile"), names());

		pick("Bob");
		tap(R.id.ui_profile_rename_button);
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ui_profile_edit_text)).setText("Carol");
		MenuScreensTest.press(DialogInterface.BUTTON_POSITIVE);
		// Renaming keeps the row's place, so Carol takes Bob's first position.
		assertEquals(Arrays.asList("Carol", "Alice", "Create Profile"), names());

		pick("Alice");
		tap(R.id.ui_profile_delete_button);
		// Delete asks through a label naming the picked profile rather than through a dialog.
		assertEquals("Delete the profile \"Alice\"?", ((TextView) screen.findViewById(R.id.ui_profile_delete_label)).getText().toString());
		tap(R.id.ui_profile_cancel_button);
		// Cancel takes the label out of the view tree, so findViewById returns null, and all three
		// rows remain.
		assertNull(screen.findViewById(R.id.ui_profile_delete_label));
		assertEquals(3, names().size());
		tap(R.id.ui_profile_delete_button);
		tap(R.id.ui_profile_erase_button);
		assertEquals(Arrays.asList("Carol", "Create Profile"), names());

		// An empty name is refused with a toast, and no row is added.
		create("");
		assertEquals("Failed. A non-empty profile name is required.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Carol", "Create Profile"), names());

		pick("Carol");
		tap(R.id.ui_profile_select_button);
		// Select finishes the screen and writes the chosen name onto the menu's profile button.
		assertTrue(screen.isFinishing());
		assertEquals("Carol", MenuScreensTest.text(menu, R.id.ui_menu_profile_btn));

		// Clears the singleton field so the next sharedManager() reads storage again, which proves
		// the deletion and the selection were saved.
		DCProfileManagerTest.restart(DCProfileManager.class, "mSharedManager");
		List<DCProfile> stored = DCProfileManager.sharedManager().getAllProfilesSortByLastUpdatedDate();
		assertEquals(1, stored.size());
		assertEquals("Carol", DCProfileManager.sharedManager().getCurrentProfile().name);
	}
}
