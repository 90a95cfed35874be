// Stand-in for the cocos2d-android engine (org.cocos2d): runs each node's actions on the
// scheduler's frames and drops them when done.
package org.cocos2d.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCActionManager {
	private static final CCActionManager sharedManager = new CCActionManager();

	private static class Element {
		final ArrayList<CCAction> actions = new ArrayList<CCAction>();
		boolean paused;
	}

	private final LinkedHashMap<CCNode, Element> targets = new LinkedHashMap<CCNode, Element>();

	public static CCActionManager sharedManager() {
		return sharedManager;
	}

	public void addAction(CCAction action, CCNode target, boolean paused) {
		Element e = targets.get(target);
		if (e == null) {
			e = new Element();
			e.paused = paused;
			targets.put(target, e);
		}
		e.actions.add(action);
		action.start(target);
	}

	public void removeAllActions() {
		for (CCNode target : new ArrayList<CCNode>(targets.keySet())) {
			removeAllActions(target);
		}
	}

	public void removeAllActions(CCNode target) {
		Element e = targets.remove(target);
		if (e != null) {
			ArrayList<CCAction> actions = new ArrayList<CCAction>(e.actions);
			e.actions.clear();
			for (CCAction a : actions) {
				a.stop();
			}
		}
	}

	public int numberOfRunningActions(CCNode target) {
		Element e = targets.get(target);
		return e == null ? 0 : e.actions.size();
	}

	public void pause(CCNode target) {
		Element e = targets.get(target);
		if (e != null) {
			e.paused = true;
		}
	}

	public void resume(CCNode target) {
		Element e = targets.get(target);
		if (e != null) {
			e.paused = false;
		}
	}

	/** Steps every running action; actions removed by a callback during the step are skipped. */
	public void update(float dt) {
		for (Element e : new ArrayList<Element>(targets.values())) {
			for (CCAction a : new ArrayList<CCAction>(e.actions)) {
				if (e.paused || !e.actions.contains(a)) {
					continue;
				}
				a.step(dt);
				if (a.isDone() && e.actions.remove(a)) {
					a.stop();
				}
			}
			if (e.actions.isEmpty()) {
				targets.values().remove(e);
			}
		}
	}
}
