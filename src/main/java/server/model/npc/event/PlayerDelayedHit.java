/*
 * Fires once, scheduled on a player, to land an NPC attack after a delay. It applies damage, a
 * screen flash, a hit sound and optional knockback only if the player is alive, in the NPC's
 * instance, within range and not in god mode. It stops its container on every path.
 */
package server.model.npc.event;

import server.event.Event;
import server.event.EventContainer;
import server.model.npc.NPC;
import server.model.players.Player;
import server.util.MathUtil;

public class PlayerDelayedHit extends Event {

	private NPC npc;
	private int damage;
	private float distance;
	
	public PlayerDelayedHit(NPC npc, int damage, float distance, boolean knockback) {
		this.npc = npc;
		this.damage = damage;
		this.distance = distance;
		this.knockback = knockback;
	}
	
	@Override
	public void process(EventContainer container) {
		Player p = (Player)container.getOwner();
		// Does nothing if the player has left every instance, has died, or is now in a different
		// instance from the NPC.
		if(p.gameInstanceId == -1 || !p.isAlive() || p.gameInstanceId != npc.gameInstanceId) {
			container.stop();
			return;
		}
		// Range is checked again when the event fires, so a player who moved away during the delay
		// takes no hit.
		if(MathUtil.distance(p.x, p.z, npc.x, npc.z) < distance) {
			if(p.godMode) {
				container.stop();
				return;
			}
			// no damage while the npc is dying or being removed
			if(npc.getState() != NPC.STATE_DYING && npc.getState() != NPC.STATE_DEAD) {
				p.getPP().sendInterface("ScreenFlash", 1);
			    p.getPA().dealDamage(damage);
			    p.getPP().sendSound("player_hit");
			    if(knockback) {
					// The push angle is worked out from the NPC's position toward the player's.
					double knockBackAngle = MathUtil.turnToFace(npc.x, npc.z, p.x, p.z);
					p.getPA().KnockPlayerBack(new int[] {21, 9}, (float)knockBackAngle, 1.0f);
				}
			}
		}
		container.stop();
	}

	@Override
	public void stop(EventContainer container) {
		
	}

	/**
	 * Set by the constructor; stays false unless knockback is requested.
	 */
	private boolean knockback = false;
	
}
