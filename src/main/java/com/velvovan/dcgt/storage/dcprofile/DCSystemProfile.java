package com.velvovan.dcgt.storage.dcprofile;

/** The one profile per install, outside the player list: game points and install-wide data. */
public class DCSystemProfile extends DCProfile {
	private static final long serialVersionUID = 1L;
	public int gamePoint = 0;
}
