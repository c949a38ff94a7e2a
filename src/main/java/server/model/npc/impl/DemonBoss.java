/*
 * Boss NPC with 2000 hit points and a movement speed of 3. It starts an attack when the target is
 * under 5 units away with a height difference under 5. A swing schedules a 600-damage
 * PlayerDelayedHit with range 6 and then returns to chasing.
 */
package server.model.npc.impl;

import server.event.EventManager;
import server.model.npc.NPC;
import server.model.npc.event.PlayerDelayedHit;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.MathUtil;
import server.util.Vector2;

/**
 * Chases in STATE_FIND_TARGET, swipes in STATE_ATTACK_PLAYER, and goes from STATE_DYING to
 * STATE_DEAD.
 */
public class DemonBoss extends NPC {

	public static final int BASE_HP = 2000;
	int damageEntryTick = -1;
	int dyingEntryTick = -1;
	int targetGateId = -1;
	/**
	 * Time of the last attack check in ms. Reset in init, so the first swing comes at least 3000
	 * ms after spawn.
	 */
	private long timer;

	public DemonBoss() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		damageEntryTick = -1;
		dyingEntryTick = -1;
		state = STATE_FIND_TARGET;
		timer = System.currentTimeMillis();
		movementSpeed = 3;
	}

	@Override
	public void update() {
		super.update();
		switch (state) {
		case STATE_FIND_TARGET:
		{
			// Uses the target chosen on the previous update. Even after switching to attack, the
			// boss still walks one step this tick.
			if (targetPlayerIndex != -1) {
				Player p = PlayerManager.getInstance().players[targetPlayerIndex];
				if (p != null) {
					double distance = MathUtil.distance(p.x, p.z, x, z);
					if (distance < 5) {
						if (heightDifference(p) < 5) {
							setState(STATE_ATTACK_PLAYER);
						}
					}
				}
			}
			// findTargetLocation also sets targetPlayerIndex to the closest player, which the next
			// update checks.
			Vector2<Integer> target = getAssistant().findTargetLocation();
			if (target != null) {
				targetX = target.x;
				targetY = target.y;
				getAssistant().handleWalking();
			}
			break;
		}
		case STATE_DYING: {
			if(dyingEntryTick == -1) {
				dyingEntryTick = tickCount;
			}
			// Dying lasts more than 30 ticks, then STATE_DEAD lets the manager free the slot.
			if(tickCount - dyingEntryTick > 30) {
				setState(STATE_DEAD);
			}
			break;
		}
		case STATE_ATTACK_PLAYER: {			
			// Once 3000 ms have passed, the timer restarts and the state returns to
			// STATE_FIND_TARGET whether or not a swing happened. Each attack round therefore costs
			// a full wait.
			if(System.currentTimeMillis() - timer > 3000) {
				timer = System.currentTimeMillis();
				Player p = PlayerManager.getInstance().players[targetPlayerIndex];
				if (p != null && hitPoints > 0) {
					double distance = MathUtil.distance(p.x, p.z, x, z);
					if (distance < 5) {
						if (p.isAlive()) {
							setAnimation("Swipe");
							p.getPP().sendSound("demon_attack");
							// The hit resolves after a delay of 5 with range 6. That is one unit
							// more than the 5 needed to start the swing, so a small step back
							// still gets hit.
							EventManager.getInstance().addEvent(p, new PlayerDelayedHit(this, 600, 6.0f, true), 5);
							setState(STATE_FIND_TARGET);
						}
					}
				}
				setState(STATE_FIND_TARGET);
			}
			break;
		}}
	}

}
