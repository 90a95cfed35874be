// Stand-in for the cocos2d-android engine (org.cocos2d): sprite frames by name.
package org.cocos2d.nodes;

import java.util.HashMap;

/**
 * Unlike the engine's cache, this one cannot load frames from a plist file.
 */
public class CCSpriteFrameCache {
	private static final CCSpriteFrameCache sharedSpriteFrameCache = new CCSpriteFrameCache();

	private final HashMap<String, CCSpriteFrame> frames = new HashMap<String, CCSpriteFrame>();

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		return sharedSpriteFrameCache;
	}

	public void addSpriteFrame(CCSpriteFrame frame, String name) {
		frames.put(name, frame);
	}

	public CCSpriteFrame spriteFrameByName(String name) {
		return frames.get(name);
	}

	public void removeAllSpriteFrames() {
		frames.clear();
	}
}
