/*
 * Red demon NPC with 160 hit points that starts at speed 2. Its attack is a 250-damage swipe that
 * lands after a delay of 7 within range 3. Being hit sets its speed to 7 and makes the attacker
 * its target after a delay of 10. The speed drops to 3 once more than 12000 ms have passed since
 * lastShotTime.
 */
package server.model.npc.impl;

import server.event.Event;
import server.event.EventContainer;
import server.event.EventManager;
import server.model.npc.NPC;
import server.model.npc.event.PlayerDelayedHit;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.util.MathUtil;
import server.util.Vector2;

public class RedDemon extends NPC {

	public static final int BASE_HP = 160;
	int damageEntryTick = -1;
	int dyingEntryTick = -1;
	int targetGateId = -1;
	private long timer;

	public RedDemon() {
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
		// The check after the switch can replace this speed with 3, so 2 only holds while that
		// check does not trigger.
		movementSpeed = 2;
	}

	@Override
	public void update() {
		super.update();
		switch (state) {
		case STATE_FIND_TARGET:
		{
			if (targetPlayerIndex != -1) {
				Player p = PlayerManager.getInstance().players[targetPlayerIndex];
				if (p != null) {
					double distance = MathUtil.distance(p.x, p.z, x, z);
					if (distance < 3) {
						setState(STATE_ATTACK_PLAYER);
					}
				}
			}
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
			if(tickCount - dyingEntryTick > 30) {
				setState(STATE_DEAD);
			}
			break;
		}
		case STATE_ATTACK_PLAYER: {		
			if(targetPlayerIndex == -1) {
				setState(STATE_FIND_TARGET);
				return;
			}
			if(System.currentTimeMillis() - timer > 3000) {
				timer = System.currentTimeMillis();
				Player p = PlayerManager.getInstance().players[targetPlayerIndex];
				if (p != null && hitPoints > 0) {
					double distance = MathUtil.distance(p.x, p.z, x, z);
					if (distance < 3) {
						if(heightDifference(p) < 5) {
							if (p.isAlive()) {
								setAnimation("Swipe");
								p.getPP().sendSound("demon_attack");
								// The landing range of 3.0 equals the range needed to swing, so
								// any step away during the delay avoids the hit.
								EventManager.getInstance().addEvent(p, new PlayerDelayedHit(this, 250, 3.0f, true), 7);
								setState(STATE_FIND_TARGET);
							}
						}
					}
					// Returns to chasing only when the target player exists. Otherwise it stays in
					// STATE_ATTACK_PLAYER and retries after the next 3000 ms.
					setState(STATE_FIND_TARGET);
				}
			}
			break;
		}}

		// Runs on every update in every state. For example, a demon hit at time t moves at speed 7
		// until t + 12000 ms, then falls to 3, not to its starting 2.
		long timeSinceHit = (System.currentTimeMillis() - lastShotTime);
		if(timeSinceHit > 12000) {
			movementSpeed = 3;
		}
	}

	@Override
	public void onHit(Player attacker) {
		EventManager.getInstance().addEvent(this, new Event() {
			
			@Override
			public void process(EventContainer container) {
				container.stop();
			}
			
			@Override
			public void stop(EventContainer container) {
				RedDemon rd = (RedDemon)container.getOwner();
				rd.lastShotTime = System.currentTimeMillis();
				// Speed 7 makes handleWalking step far more often than the speed of 3 it falls
				// back to.
				rd.movementSpeed = 7;
				rd.targetPlayerIndex = attacker.uuid;
			}
		}, 10);
	}
	
}
