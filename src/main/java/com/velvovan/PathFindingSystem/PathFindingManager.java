package com.velvovan.PathFindingSystem;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.cocos2d.types.CGPoint;

/**
 * Finds the shortest walk between two cells of a map, stepping up, down, left and right over
 * walkable cells.
 */
public class PathFindingManager
{
	private static PathFindingManager mPathFindingManager = null;
	
	
	public static PathFindingManager sharedManager()
	{
		if (mPathFindingManager == null) {
			mPathFindingManager = new PathFindingManager();
		}
		return mPathFindingManager;
	}
	
	
	/**
	 * The cells after the start up to the destination; empty when they are the same cell. The
	 * start and destination cells may be blocked (a character leaves or reaches a facility there);
	 * a destination off the map is moved to its nearest cell on the map. When the destination
	 * cannot be reached, the path leads to the reachable cell nearest to it.
	 */
	public Vector<Waypoint> findPathForMap(PathMap map, CGPoint startUnit, CGPoint destUnit)
	{
		int width = map.getWidth();
		int height = map.getHeight();
		Vector<Waypoint> path = new Vector<Waypoint>();
		if (width == 0 || height == 0) {
			return path;
		}
		int start = clamp((int)startUnit.x, width) + clamp((int)startUnit.y, height) * width;
		int dest = clamp((int)destUnit.x, width) + clamp((int)destUnit.y, height) * width;
		
		// Breadth-first search from the start; cameFrom[cell] is the cell it was reached from.
		int[] cameFrom = new int[width * height];
		Arrays.fill(cameFrom, -1);
		cameFrom[start] = start;
		LinkedList<Integer> open = new LinkedList<Integer>();
		open.add(start);
		int best = start;
		int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
		while (!open.isEmpty() && best != dest) {
			int cell = open.removeFirst();
			if (distance(cell, dest, width) < distance(best, dest, width)) {
				best = cell;
			}
			for (int[] step : steps) {
				int x = cell % width + step[0];
				int y = cell / width + step[1];
				int next = x + y * width;
				if (x >= 0 && x < width && y >= 0 && y < height && cameFrom[next] == -1
						&& (next == dest || map.getPathTypeAtPoint(x, y) == PathMap.PATH_TYPE_WALKABLE)) {
					cameFrom[next] = cell;
					open.add(next);
				}
			}
		}
		
		for (int cell = best; cell != start; cell = cameFrom[cell]) {
			path.add(0, new Waypoint(CGPoint.make(cell % width, cell / width)));
		}
		return path;
	}
	
	
	private static int clamp(int value, int size)
	{
		return Math.max(0, Math.min(size - 1, value));
	}
	
	
	private static int distance(int a, int b, int width)
	{
		return Math.abs(a % width - b % width) + Math.abs(a / width - b / width);
	}
}
