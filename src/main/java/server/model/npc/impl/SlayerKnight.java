package server.model.npc.impl;

/**
 * An armed knight with the demon boss's swipe; drops from the boss table.
 */
public class SlayerKnight extends DemonBoss {

	public static final int BASE_HP = 1200;

	public SlayerKnight() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 3;
	}
}
