package com.velvovan.dcgt;

/** Numbered as in DialogueDNA.plist key "dir": 0 left, 1 right. */
public enum DIALOGUE_DIR {
	DIALOGUE_LEFT, DIALOGUE_RIGHT;

	public static DIALOGUE_DIR fromInt(int i) {
		return values()[i];
	}

	public static int toInt(DIALOGUE_DIR d) {
		return d.ordinal();
	}
}
