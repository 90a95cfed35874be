package com.velvovan.PathFindingSystem;

import com.velvovan.dcgt.GameSetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The walkable cells of a stage, read from the text asset "shared/<mapFile>": one line per unit
 * row from the top, one character per unit column, '.' walkable and any other character blocked.
 * Cells off the map are blocked.
 */
public class PathMap
{
	public static final int PATH_TYPE_WALKABLE = 0;
	public static final int PATH_TYPE_BLOCKED = 1;
	
	
	protected Vector<String> mRows = new Vector<String>();
	
	
	protected int mWidth;
	
	
	public PathMap(String mapFile)
	{
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(GameSetting.getContext().getAssets().open("shared/" + mapFile)));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				mRows.add(line);
				mWidth = Math.max(mWidth, line.length());
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public int getWidth()
	{
		return mWidth;
	}
	
	
	public int getHeight()
	{
		return mRows.size();
	}
	
	
	public int getPathTypeAtPoint(int x, int y)
	{
		if (y < 0 || y >= mRows.size() || x < 0 || x >= mRows.elementAt(y).length()) {
			return PATH_TYPE_BLOCKED;
		}
		return mRows.elementAt(y).charAt(x) == '.' ? PATH_TYPE_WALKABLE : PATH_TYPE_BLOCKED;
	}
	
	
	public String pathTypeDesc(int type)
	{
		return type == PATH_TYPE_WALKABLE ? "." : "X";
	}
}
