// Stand-in for the cocos2d-android engine (org.cocos2d): nodes with opacity and colour (fade targets).
package org.cocos2d.protocols;

import org.cocos2d.types.ccColor3B;

public interface CCRGBAProtocol {
	void setOpacity(int opacity);

	int getOpacity();

	void setColor(ccColor3B color);
}
