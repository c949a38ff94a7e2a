package server.model.npc.impl;

/**
 * A green troll that swipes like the demon boss.
 */
public class GreenTroll extends DemonBoss {

	public static final int BASE_HP = 400;

	public GreenTroll() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 2;
	}
}
