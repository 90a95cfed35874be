// Stand-in for the cocos2d-android engine (org.cocos2d): an RGB colour, 0-255 each.
package org.cocos2d.types;

public class ccColor3B {
	public static final ccColor3B ccBLACK = new ccColor3B(0, 0, 0);
	public static final ccColor3B ccGREEN = new ccColor3B(0, 255, 0);
	public static final ccColor3B ccRED = new ccColor3B(255, 0, 0);
	public static final ccColor3B ccGRAY = new ccColor3B(166, 166, 166);

	public int r, g, b;

	public ccColor3B(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}
}
