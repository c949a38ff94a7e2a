package server.model.npc.impl;

/**
 * A slow troll that swipes like the demon boss.
 */
public class Troll extends DemonBoss {

	public static final int BASE_HP = 500;

	public Troll() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 2;
	}
}
