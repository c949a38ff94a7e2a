/*
 * Static geometry helpers: planar and 3D distances, a facing angle, a range-based damage factor,
 * and a clipping check along a Bresenham line over a World instance. Only lineCheck reads shared
 * state, through World's clipping data.
 */
package server.util;

import server.model.world.World;

public class MathUtil {
	/**
	 * Octile approximation without a square root. With dx 3 and dy 4 it gives 1.4*3 + 1 = 5.2,
	 * against a true distance of 5.
	 */
	public static float fastDistance(float x1, float y1, float x2, float y2){
		float dstX = Math.abs(x1 - x2);
		float dstY = Math.abs(y1 - y2);
		if (dstX > dstY)
			return 1.4f * dstY + 1f * (dstX - dstY);
		return 1.4f * dstX + 1f * (dstY - dstX);
	} 
	
	public static double distance(float x1, float y1, float x2, float y2) {
		// Max minus min gives the absolute difference on each axis.
		float xLength = Math.max(x1, x2) - Math.min(x1, x2);
		float yLength = Math.max(y1, y2) - Math.min(y1, y2);
		return Math.sqrt(xLength * xLength + yLength * yLength);
	}
	
	public static double distance(int x1, int y1, int x2, int y2) {
		float xLength = Math.max(x1, x2) - Math.min(x1, x2);
		float yLength = Math.max(y1, y2) - Math.min(y1, y2);
		return Math.sqrt(xLength * xLength + yLength * yLength);
	}
	
	public static double distance3D(float x1, float y1, float z1, float x2, float y2, float z2) {
		float xLength = Math.max(x1, x2) - Math.min(x1, x2);
		float yLength = Math.max(y1, y2) - Math.min(y1, y2);
		float zLength = Math.max(z1, z2) - Math.min(z1, z2);
		return Math.sqrt(xLength * xLength + yLength * yLength + zLength * zLength);
	}
	
	public static double turnToFace(float x, float y, float targetX, float targetY) {
		// atan2 takes the x difference first, so the angle is measured from the +y axis. A target
		// directly along +x gives 90 degrees.
		return Math.toDegrees(Math.atan2(targetX - x, targetY - y));
	}
	
	public static float calcDamage(int effectiveRange, int distance, int maxDamage) {
		int invert = effectiveRange - distance;
		// The factor is log10 of the remaining range scaled to 0..10. With a range of 50 and a
		// distance of 40, 10 units remain, which scales to 2 and gives about 0.301. A distance of
		// 0 gives 1.
		float scale10 = (10.0f / effectiveRange) * invert;
		return (float)Math.log10(scale10);
	}
	
	public static boolean lineCheck(int instance, int x1, int y1, int x2, int y2, int count) {
		BresenhamsLineAlgorithm line = BresenhamsLineAlgorithm.calculate(x1, y1, x2, y2);
		int clippedTiles = 0;
		for(Vector2<Integer> v : line.lineData) {
			// Counts the tiles for which getClipping returns false. The check fails once that
			// count reaches count.
			if(World.getInstance().getClipping(instance, v.x, v.y) == false) {
				clippedTiles++;
			}
		}
		if(clippedTiles >= count)
			return false;
		return true;
	}
	
	public static boolean lineCheck(int instance, float x1, float y1, float x2, float y2) {
		// Coordinates are truncated to ints, and three such tiles fail the check.
		return lineCheck(instance, (int)x1, (int)y1, (int)x2, (int)y2, 3);
	}

	public static float difference(float a, float b) {
		return Math.max(a, b) - Math.min(a, b);
	}
}
