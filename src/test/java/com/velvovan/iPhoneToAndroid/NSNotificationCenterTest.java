/*
 * Checks that a notification posted under a name reaches an observer registered for that name with
 * its name, sender and userInfo intact. A post under another name is not delivered, and
 * removeObserver stops later deliveries.
 */
package com.velvovan.iPhoneToAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest {
	public static class Observer {
		ArrayList<NSNotification> got = new ArrayList<NSNotification>();

		public void onChange(NSNotification n) {
			got.add(n);
		}
	}

	@Test
	public void aPostReachesTheObserverUntilItIsRemoved() {
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		Observer observer = new Observer();
		Object sender = new Object();
		center.addObserver(observer, "Change", "onChange", null);

		center.postNotification("Change", sender, "info");
		// No observer listens for "Other", so the count stays at 1.
		center.postNotification("Other", sender, null);
		assertEquals(1, observer.got.size());
		assertEquals("Change", observer.got.get(0).name());
		assertSame(sender, observer.got.get(0).object());
		assertEquals("info", observer.got.get(0).userInfo());

		// After removal, the same "Change" post that was delivered before leaves the count at 1.
		center.removeObserver(observer);
		center.postNotification("Change", sender, null);
		assertEquals(1, observer.got.size());
	}
}
