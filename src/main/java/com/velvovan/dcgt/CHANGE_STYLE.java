/*
 * Names the two directions a change can take: up or down.
 */
package com.velvovan.dcgt;

public enum CHANGE_STYLE {
	CHANGE_STYLE_UP, CHANGE_STYLE_DOWN
}
