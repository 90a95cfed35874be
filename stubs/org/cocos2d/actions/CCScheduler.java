// Stand-in for the cocos2d-android engine (org.cocos2d): timers that call a node's method by name,
// ticked by CCDirector each frame.
package org.cocos2d.actions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CCScheduler {
	private static final CCScheduler sharedScheduler = new CCScheduler();

	private static class Timer {
		Object target;
		Method method;
		float interval, elapsed = -1;
		boolean paused;
	}

	private final ArrayList<Timer> timers = new ArrayList<Timer>();

	public static CCScheduler sharedScheduler() {
		return sharedScheduler;
	}

	public void schedule(String selector, Object target, float interval, boolean paused) {
		Timer t = new Timer();
		try {
			t.method = target.getClass().getMethod(selector, float.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("no public " + selector + "(float) on " + target.getClass(), e);
		}
		t.target = target;
		t.interval = interval;
		t.paused = paused;
		timers.add(t);
	}

	public void unscheduleAll(Object target) {
		for (int i = timers.size() - 1; i >= 0; i--) {
			if (timers.get(i).target == target) {
				timers.remove(i);
			}
		}
	}

	public void unscheduleAllTimers() {
		timers.clear();
	}

	public void pause(Object target) {
		setPaused(target, true);
	}

	public void resume(Object target) {
		setPaused(target, false);
	}

	private void setPaused(Object target, boolean paused) {
		for (Timer t : timers) {
			if (t.target == target) {
				t.paused = paused;
			}
		}
	}

	/** One frame: timers (the first tick of a timer only starts its count), then actions. */
	public void tick(float dt) {
		for (Timer t : new ArrayList<Timer>(timers)) {
			if (t.paused || !timers.contains(t)) {
				continue;
			}
			t.elapsed = t.elapsed < 0 ? 0 : t.elapsed + dt;
			if (t.elapsed >= t.interval) {
				float elapsed = t.elapsed;
				t.elapsed = 0;
				invoke(t.method, t.target, elapsed);
			}
		}
		CCActionManager.sharedManager().update(dt);
	}

	/** Calls method on target; an exception thrown by it goes on unchecked. */
	public static void invoke(Method method, Object target, Object... args) {
		try {
			method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof RuntimeException) {
				throw (RuntimeException)c;
			}
			if (c instanceof Error) {
				throw (Error)c;
			}
			throw new RuntimeException(c);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
