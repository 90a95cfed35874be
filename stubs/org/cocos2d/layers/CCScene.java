// Stand-in for the cocos2d-android engine (org.cocos2d): the root node the director runs.
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

public class CCScene extends CCNode {
	protected CCScene() {
		relativeAnchorPoint_ = false;
		CGSize s = CCDirector.sharedDirector().winSize();
		setContentSize(s.width, s.height);
	}

	public static CCScene node() {
		return new CCScene();
	}
}
