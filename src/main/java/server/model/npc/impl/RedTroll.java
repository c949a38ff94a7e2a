package server.model.npc.impl;

/**
 * A red troll that swipes like the demon boss.
 */
public class RedTroll extends DemonBoss {

	public static final int BASE_HP = 600;

	public RedTroll() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 3;
	}
}
