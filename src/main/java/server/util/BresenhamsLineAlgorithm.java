/*
 * Steps from the first point toward the second, using an error term to move in x, y or both, and
 * records every visited tile.
 */
package server.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiles a straight line crosses, from the first point to the second, both included.
 */
public class BresenhamsLineAlgorithm {

	public final List<Vector2<Integer>> lineData = new ArrayList<>();

	public static BresenhamsLineAlgorithm calculate(int x1, int y1, int x2, int y2) {
		BresenhamsLineAlgorithm line = new BresenhamsLineAlgorithm();
		int dx = Math.abs(x2 - x1);
		int dy = -Math.abs(y2 - y1);
		int stepX = x1 < x2 ? 1 : -1;
		int stepY = y1 < y2 ? 1 : -1;
		int error = dx + dy;
		while (true) {
			line.lineData.add(new Vector2<>(x1, y1));
			if (x1 == x2 && y1 == y2) {
				return line;
			}
			// For (0,0) to (3,1) the tiles are (0,0), (1,0), (2,1), (3,1); equal points give one
			// tile.
			int error2 = 2 * error;
			if (error2 >= dy) {
				error += dy;
				x1 += stepX;
			}
			if (error2 <= dx) {
				error += dx;
				y1 += stepY;
			}
		}
	}
}
