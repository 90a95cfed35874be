/*
 * Checks Signal's reflective dispatch with Listener, whose methods record each call in log, so a
 * test compares log.toString with the calls it expects, in order. The once method removes its own
 * target from signal in the middle of a dispatch, so signal must be set on that Listener before
 * anything is dispatched.
 */
package com.velvovan.signal;

import static org.junit.Assert.assertEquals;

import com.velvovan.iPhoneToAndroid.NSDictionary;

import java.util.ArrayList;

import org.junit.Test;

public class SignalTest {
	public static class Listener {
		Signal signal;
		ArrayList<String> log = new ArrayList<String>();

		public void none() {
			log.add("none");
		}

		public void sender(Object sender) {
			log.add("sender " + sender);
		}

		public void both(Object sender, NSDictionary userInfo) {
			log.add("both " + sender + " " + userInfo.objectForKey("k"));
		}

		public void once(Object sender) {
			log.add("once");
			signal.removeListener(this);
		}
	}

	@Test
	public void eachListenerGetsTheArgumentsItsMethodTakes() throws Exception {
		Signal signal = new Signal();
		Listener l = new Listener();
		// Three methods of one target take zero, one and two parameters; the expected log shows
		// they run in the order added, each with only the arguments it declares.
		signal.addListener(l, Listener.class.getMethod("none"));
		signal.addListener(l, Listener.class.getMethod("sender", Object.class));
		signal.addListener(l, Listener.class.getMethod("both", Object.class, NSDictionary.class));
		signal.dispatch("s", NSDictionary.dictionaryWithObject("k", "v"));
		assertEquals("[none, sender s, both s v]", l.log.toString());
	}

	@Test
	public void aListenerRemovingItselfLeavesTheOthersAndRemoveListenerStopsATarget() throws Exception {
		Signal signal = new Signal();
		Listener first = new Listener();
		Listener other = new Listener();
		first.signal = signal;
		signal.addListener(first, Listener.class.getMethod("once", Object.class));
		signal.addListener(other, Listener.class.getMethod("none"));
		// During the first dispatch, once removes first, yet other still runs; the second dispatch
		// reaches only other.
		signal.dispatchWithSender("s");
		signal.dispatchWithSender("s");
		assertEquals("[once]", first.log.toString());
		assertEquals("[none, none]", other.log.toString());

		// removeListener takes the target, not a method, so other's none stops and its log stays
		// at 2 entries.
		signal.removeListener(other);
		signal.dispatchWithSender("s");
		assertEquals(2, other.log.size());
	}
}
