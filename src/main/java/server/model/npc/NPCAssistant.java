/*
 * Runs the movement and death steps for one NPC. findTargetLocation picks an open tile near the
 * closest player and records that player as the NPC's target. The NPC subclasses copy that tile
 * into targetX/targetY and then call handleWalking, which asks PathFinder for a route and moves
 * one tile along walkingQueue. The World clipping map is shared with other NPCs: the tile an NPC
 * stands on is set to false and set back to true once it leaves, so other NPCs treat it as
 * blocked.
 */
package server.model.npc;

import server.model.content.drops.DropTableManager;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.world.PathFinder;
import server.model.world.World;
import server.util.MathUtil;
import server.util.Misc;
import server.util.Vector2;

public class NPCAssistant {
	
	private NPC npc;
	
	public NPCAssistant(NPC npc) {
		this.npc = npc;
	}
	
	public Vector2<Integer> findTargetLocation() {
		// (10000, 10000) marks "no tile found yet". Any open tile nearer the player replaces it,
		// and the check at the end tells whether one was found.
		Vector2<Integer> target = new Vector2<Integer>(10000, 10000);
		int closePlayer = PlayerManager.getInstance().findClosePlayer(npc.x, npc.z, npc.gameInstanceId);
		if(closePlayer != -1) {
			npc.targetPlayerIndex = closePlayer;
			Player p = PlayerManager.getInstance().players[closePlayer];
			
			// Scans a 32x32 window from -16 to +15 on each axis around the NPC and keeps the open
			// tile nearest the player. For an NPC at (100, 50), x runs 84..115 and y runs 34..65.
			// Because the comparison is strict, the first tile scanned wins a tie.
			for(int i=0;i<32;i++) {
				for(int j=0;j<32;j++) {
					int x = (int) (npc.x-16+j);
					int y = (int) (npc.z-16+i);
					if(World.getInstance().getClipping(npc.gameInstanceId, x, y)) {
						if(MathUtil.distance(x, y, p.x, p.z) < MathUtil.distance(target.x, target.y, p.x, p.z)) {
							target.x = x;
							target.y = y;
						}
					}
				}
			}
			if(target.x != 10000) {
				return target;
			}
		}
		return null;
	}
	
	public void handleWalking() {
		// The NPC only steps on ticks that are multiples of 10 / speed. For example, a speed of 2
		// gives a step every 5th tick, so a higher speed means more frequent steps.
		if(npc.tickCount % (10/npc.getMovementSpeed()) != 0) return;
		npc.updateRequired = true;
		int oldX = (int) npc.x;
		int oldY = (int) npc.z;
		// The route is rebuilt before every step, so the queue follows a target that keeps moving.
		npc.getAssistant().findPath(npc.targetX, npc.targetY);
		if(!npc.walkingQueue.isEmpty()) {
			int x = (int) npc.x;
			int y = (int) npc.z;
			int targetX = npc.walkingQueue.peek().x;
			int targetY = npc.walkingQueue.peek().y;
			// Each axis moves at most one tile toward the next waypoint, so diagonal steps are
			// possible.
			if(targetX > x) {
				npc.x++;
			} else if(targetX < x) {
				npc.x--;
			}
			if(targetY > y) {
				npc.z++;
			} else if(targetY < y) {
				npc.z--;
			}
			// If the new tile is not open, the NPC goes back to its old tile and the waypoint
			// stays queued for the next try.
			if(!World.getInstance().getClipping(npc.gameInstanceId, (int)npc.x, (int)npc.z)) {
				npc.x = oldX;
				npc.z = oldY;
			}
			x = (int) npc.x;
			y = (int) npc.z;
			// The old tile is reopened only if the NPC actually moved. The current tile is closed
			// in either case, so an NPC standing still keeps its own tile blocked.
			if(oldX != x || oldY != y) {
				World.getInstance().setClipping(npc.gameInstanceId, oldX, oldY, true);
			}
			World.getInstance().setClipping(npc.gameInstanceId, x, y, false);
			
			// A waypoint is removed only when the NPC lands on it exactly.
			if(x == targetX && y == targetY) {
				npc.walkingQueue.remove();
			}
		}
	}
	
	public void setLocalPathfinding() {
		// bit 0 of the flags marks local pathfinding
		npc.flags = Misc.setBit(npc.flags, 0);
	}
	
	public boolean localPathFinding() {
		return Misc.getBit(npc.flags, 0);	
	}

	
	public void findPath(int x, int y) {
		PathFinder.findRoute(npc, x, y, true, 1, 1);
	}

	public void applyDead(Player killer) {
		// Reopens the tile the NPC died on so that others can walk onto it.
		World.getInstance().setClipping(npc.gameInstanceId, (int)npc.x, (int)npc.z, true);
		DropTableManager.getInstance().handleNPCDrop(npc.npcType, (int)npc.x, (int)npc.z, npc.killerId, npc.gameInstanceId);
		PlayerManager.getInstance().getPlayerWithId(npc.killerId);
	}
}
