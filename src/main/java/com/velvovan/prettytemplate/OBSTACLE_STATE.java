/*
 * The two states an obstacle takes: normal, or showing an upgrade.
 */
package com.velvovan.prettytemplate;

public enum OBSTACLE_STATE {
	OBSTACLE_NORMAL, OBSTACLE_SHOWING_FACILITY_UPGRADE
}
