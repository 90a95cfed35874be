// Stand-in for the cocos2d-android engine (org.cocos2d): an image's size (nothing is uploaded or drawn).
package org.cocos2d.opengl;

import org.cocos2d.types.CGSize;

public class CCTexture2D {
	protected final String name;
	protected final float width, height;

	public CCTexture2D(String name, float width, float height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	/** The asset path the image came from. */
	public String getName() {
		return name;
	}

	public CGSize getContentSize() {
		return CGSize.make(width, height);
	}
}
