package com.velvovan.dcgt.gamesystem;

/**
 * How a shown bubble moves: a looping pulse or a looping rock.
 */
public enum GAMEOBJECT_BUBBLESTYLE {
	GAMEOBJECT_BUBBLESTYLE_LOOPSCALE,
	GAMEOBJECT_BUBBLESTYLE_LOOPROTATE
}
