package com.velvovan.dcgt;

/** Numbered as in DialogueDNA.plist keys "begin animation"/"end animation": 0 static, 1 walk in, 2 walk out. */
public enum DIALOGUE_ANIMATION {
	DIALOGUE_STATIC, DIALOGUE_WALKIN, DIALOGUE_WALKOUT;

	public static DIALOGUE_ANIMATION fromInt(int i) {
		return values()[i];
	}

	public static int toInt(DIALOGUE_ANIMATION a) {
		return a.ordinal();
	}
}
