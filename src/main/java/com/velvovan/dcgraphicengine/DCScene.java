/*
 * A CCScene subclass created through the static node() factory, as its constructor is protected.
 */
package com.velvovan.dcgraphicengine;

import org.cocos2d.layers.CCScene;

public class DCScene extends CCScene
{
	protected DCScene()
	{
		super();
	}
	
	
	public static DCScene node()
	{
		return new DCScene();
	}
}
