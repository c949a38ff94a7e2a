/*
 * Golem NPC with 250 hit points that attacks once and is used up by it. Chasing and dying work as
 * in the other NPCs. When its target is within 2.5 units with a height difference under 4, it
 * damages nearby players and NPCs and removes itself. Being hit schedules an event that, after a
 * delay of 10, raises its speed to 5 and makes the attacker its target.
 */
package server.model.npc.impl;

import server.event.Event;
import server.event.EventContainer;
import server.event.EventManager;
import server.model.content.gamemode.GameInstanceManager;
import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.world.World;
import server.util.MathUtil;
import server.util.Vector2;

public class Golem extends NPC {

	public static final int BASE_HP = 250;
	int damageEntryTick = -1;
	int dyingEntryTick = -1;
	int targetGateId = -1;
	private long timer;

	public Golem() {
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
			if (targetPlayerIndex != -1) {
				Player p = PlayerManager.getInstance().players[targetPlayerIndex];
				if (p != null) {
					double distance = MathUtil.distance(p.x, p.z, x, z);
					// The golem enters the attack state under 2 units but fires under 2.5, which
					// leaves 0.5 of slack for movement during the 3000 ms wait.
					if (distance < 2) {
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
			// Without a target there is no player slot to read, so the golem goes back to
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
					if (distance < 2.5) {
						if(heightDifference(p) < 4) {
							if (p.isAlive()) {
								setAnimation("Attack_A");
								p.getPP().sendSound("rock_burst");
								// The smoke effect is placed at the golem's position, at the
								// ground height of that tile.
								PlayerManager.getInstance().broadcastGfxInstanced("green_smoke", x, World.getInstance().getHeight((int)x, (int)z), z, -1, gameInstanceId);
								// Every player in this instance within 4 units takes 250,
								// including the target. Only the target is held to the height
								// check.
								for(Player p2: PlayerManager.getInstance().players) {
									if(p2 == null) continue;
									if(MathUtil.distance(x, z, p2.x, p2.z) < 4 && p2.gameInstanceId == gameInstanceId) {
										p2.getPA().dealDamage(250);
										p2.getPP().sendSound("player_hit");
										p2.getPP().sendInterface("ScreenFlash", 1);
									}
								}
								// Other NPCs within 3 units take 100, credited to the target
								// player as the attacker.
								for(NPC npc: GameInstanceManager.getInstance(gameInstanceId).npcManager.npcs) {
									if(npc == null) continue;
									if(npc == this) continue;
									if(MathUtil.distance(x, z, npc.x, npc.z) < 3) {
										npc.applyDamage(p, 100);
									}
								}
								// The golem is consumed by its attack. It goes straight to
								// STATE_DEAD, skipping the 30-tick STATE_DYING.
								x = 0; z = 0; movementSpeed = -1;
								PlayerManager.getInstance().sendRemoveEntityInstanced(gameInstanceId, id + 3194);
								setState(STATE_DEAD);
								return;
							}
						}
					}
					// Out of range, too high or dead target: the golem goes back to chasing, and
					// its timer has already restarted.
					setState(STATE_FIND_TARGET);
				}
				setState(STATE_FIND_TARGET);
			}
			break;
		}}
	}

	@Override
	public void onHit(Player attacker) {
		// process only stops the container; the speed and target changes are made in stop(), after
		// the delay of 10.
		EventManager.getInstance().addEvent(this, new Event() {
			
			@Override
			public void process(EventContainer container) {
				container.stop();
			}
			
			@Override
			public void stop(EventContainer container) {
				Golem golem = (Golem)container.getOwner();
				golem.lastShotTime = System.currentTimeMillis();
				golem.movementSpeed = 5;
				golem.targetPlayerIndex = attacker.uuid;
			}
		}, 10);
	}
	
}
