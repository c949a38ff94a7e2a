/*
 * Zombie NPC with 50 hit points and a speed of 3, chasing the closest player. In
 * STATE_ATTACK_PLAYER it swings at most once per 3000 ms, if the target is within 3 units with a
 * height difference under 3. It plays a spin or kick chosen at random while chasing, with no
 * sound. Being hit makes the attacker its target after a delay of 10.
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
import server.util.Misc;
import server.util.Vector2;

public class Zombie extends NPC {

	public static final int BASE_HP = 50;
	int damageEntryTick = -1;
	int dyingEntryTick = -1;
	int targetGateId = -1;
	private long timer;
	/**
	 * 0 picks the spin attack for 200 damage; any other value picks the kick for 0 damage.
	 */
	int attackState;

	public Zombie() {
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
			// Rerolled on every chasing tick, so the value held when the state switches decides
			// the next swing.
			attackState = Misc.random(2);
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
			// Without a target there is no player slot to read, so the zombie goes back to
			// searching.
			if(targetPlayerIndex == -1) {
				setState(STATE_FIND_TARGET);
				return;
			}
			if(System.currentTimeMillis() - timer > 3000) {
				timer = System.currentTimeMillis();
				Player p = PlayerManager.getInstance().players[targetPlayerIndex];
				if (p != null) {
					double distance = MathUtil.distance(p.x, p.z, x, z);
					if (distance < 3) {
						if (hitPoints > 0) {
							if(heightDifference(p) < 3) {
								if (p.isAlive()) {
									setAnimation(attackState == 0 ? "Spin_Attack" : "Kick_Attack");
									int damage = attackState == 0 ? 200 : 0;
									// The hit resolves after a delay of 6 with range 4. A 0-damage
									// kick still flashes the screen and knocks the player back.
									EventManager.getInstance().addEvent(p, new PlayerDelayedHit(this, damage, 4.0f, true), 6);
									setState(STATE_FIND_TARGET);
								}
							}
						}
					}
				}
				// Every round ends back in chasing, and the timer has already restarted for the
				// next 3000 ms.
				setState(STATE_FIND_TARGET);
			}
			break;
		}}
	}

	@Override
	public void onHit(Player attacker) {
		// process only stops the container; the attacker becomes the target in stop(), after the
		// delay of 10.
		EventManager.getInstance().addEvent(this, new Event() {
			
			@Override
			public void process(EventContainer container) {
				container.stop();
			}
			
			@Override
			public void stop(EventContainer container) {
				Zombie zombie = (Zombie)container.getOwner();
				zombie.lastShotTime = System.currentTimeMillis();
				zombie.targetPlayerIndex = attacker.uuid;
			}
		}, 10);
	}
	
}
