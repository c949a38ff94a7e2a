package server.model.world;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedList;

import server.model.npc.NPC;

/**
 * Breadth-first search over the walkable tiles of the NPC's instance, within RADIUS tiles of
 * the NPC. A diagonal step needs both tiles beside it walkable.
 */
public class PathFinder {

	public static final int RADIUS = 32;
	private static final int SIZE = RADIUS * 2 + 1;
	private static final int[][] STEPS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 },
			{ -1, -1 } };

	/**
	 * Gives the NPC a walking queue to the destination area (xLength by yLength tiles), or, with
	 * moveNear, to the reachable tile closest to it. The queue is left empty when there is no route.
	 */
	public static void findRoute(NPC npc, int destX, int destY, boolean moveNear, int xLength, int yLength) {
		World world = World.getInstance();
		int startX = (int) npc.x;
		int startY = (int) npc.z;
		int[] previous = new int[SIZE * SIZE];
		Arrays.fill(previous, -1);
		int start = index(RADIUS, RADIUS);
		previous[start] = start;
		ArrayDeque<Integer> open = new ArrayDeque<>();
		open.add(start);
		int end = -1;
		int nearest = start;
		double nearestDistance = Double.MAX_VALUE;

		while (!open.isEmpty()) {
			int tile = open.poll();
			int x = startX + tile % SIZE - RADIUS;
			int y = startY + tile / SIZE - RADIUS;
			if (x >= destX && x < destX + xLength && y >= destY && y < destY + yLength) {
				end = tile;
				break;
			}
			double distance = Math.hypot(destX - x, destY - y);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = tile;
			}
			for (int[] step : STEPS) {
				int nx = x + step[0];
				int ny = y + step[1];
				int local = index(nx - startX + RADIUS, ny - startY + RADIUS);
				if (local == -1 || previous[local] != -1 || !world.getClipping(npc.gameInstanceId, nx, ny)) {
					continue;
				}
				if (step[0] != 0 && step[1] != 0 && (!world.getClipping(npc.gameInstanceId, nx, y)
						|| !world.getClipping(npc.gameInstanceId, x, ny))) {
					continue;
				}
				previous[local] = tile;
				open.add(local);
			}
		}
		if (end == -1 && moveNear) {
			end = nearest;
		}

		LinkedList<Integer> route = new LinkedList<>();
		for (int tile = end; tile != -1 && tile != start; tile = previous[tile]) {
			route.addFirst(tile);
		}
		npc.resetWalkingQueue();
		for (int tile : route) {
			npc.addToWalkingQueue(startX + tile % SIZE - RADIUS, startY + tile / SIZE - RADIUS);
		}
	}

	private static int index(int localX, int localY) {
		if (localX < 0 || localY < 0 || localX >= SIZE || localY >= SIZE) {
			return -1;
		}
		return localY * SIZE + localX;
	}
}
