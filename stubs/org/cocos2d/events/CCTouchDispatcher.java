// Stand-in for the cocos2d-android engine (org.cocos2d): hands each queued touch to the targeted delegates in
// ascending priority (a delegate claims a touch by returning true from ccTouchesBegan and then gets
// its moves and end; a swallowing claimer stops it there), then to the standard delegates.
package org.cocos2d.events;

import android.view.MotionEvent;

import java.util.ArrayList;

import org.cocos2d.protocols.CCTouchDelegateProtocol;

public class CCTouchDispatcher {
	private static final CCTouchDispatcher sharedDispatcher = new CCTouchDispatcher();

	private static class Handler {
		CCTouchDelegateProtocol delegate;
		int priority;
		boolean swallows, claimed;
	}

	private final ArrayList<Handler> targeted = new ArrayList<Handler>();
	private final ArrayList<Handler> standard = new ArrayList<Handler>();
	private final ArrayList<MotionEvent> queue = new ArrayList<MotionEvent>();
	private boolean dispatchEvents = true;

	public static CCTouchDispatcher sharedDispatcher() {
		return sharedDispatcher;
	}

	/** A delegate already registered is left as it is. */
	public void addTargetedDelegate(CCTouchDelegateProtocol delegate, int priority, boolean swallows) {
		add(targeted, delegate, priority, swallows);
	}

	public void addDelegate(CCTouchDelegateProtocol delegate, int priority) {
		add(standard, delegate, priority, false);
	}

	private void add(ArrayList<Handler> list, CCTouchDelegateProtocol delegate, int priority, boolean swallows) {
		if (find(targeted, delegate) != null || find(standard, delegate) != null) {
			return;
		}
		Handler h = new Handler();
		h.delegate = delegate;
		h.priority = priority;
		h.swallows = swallows;
		int i = 0;
		while (i < list.size() && list.get(i).priority <= priority) {
			i++;
		}
		list.add(i, h);
	}

	private static Handler find(ArrayList<Handler> list, CCTouchDelegateProtocol delegate) {
		for (Handler h : list) {
			if (h.delegate == delegate) {
				return h;
			}
		}
		return null;
	}

	public void removeDelegate(CCTouchDelegateProtocol delegate) {
		targeted.remove(find(targeted, delegate));
		standard.remove(find(standard, delegate));
	}

	public void removeAllDelegates() {
		targeted.clear();
		standard.clear();
	}

	/** While false, touches are dropped. */
	public void setDispatchEvents(boolean enabled) {
		dispatchEvents = enabled;
	}

	public void queueMotionEvent(MotionEvent event) {
		if (dispatchEvents) {
			queue.add(MotionEvent.obtain(event));
		}
	}

	/** Delivers the queued touches (once a frame). */
	public void update() {
		while (!queue.isEmpty()) {
			MotionEvent event = queue.remove(0);
			if (dispatchEvents) {
				touches(event);
			}
			event.recycle();
		}
	}

	private void touches(MotionEvent event) {
		int action = event.getActionMasked();
		boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
		for (Handler h : new ArrayList<Handler>(targeted)) {
			if (!targeted.contains(h)) {
				continue;
			}
			boolean claimed = h.claimed;
			if (down) {
				claimed = h.claimed = h.delegate.ccTouchesBegan(event);
			} else if (claimed) {
				h.claimed = action == MotionEvent.ACTION_MOVE;
				send(h.delegate, action, event);
			}
			if (claimed && h.swallows) {
				return;
			}
		}
		for (Handler h : new ArrayList<Handler>(standard)) {
			if (standard.contains(h)) {
				send(h.delegate, action, event);
			}
		}
	}

	private static void send(CCTouchDelegateProtocol d, int action, MotionEvent event) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			d.ccTouchesBegan(event);
			break;
		case MotionEvent.ACTION_MOVE:
			d.ccTouchesMoved(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			d.ccTouchesEnded(event);
			break;
		default:
			d.ccTouchesCancelled(event);
		}
	}
}
