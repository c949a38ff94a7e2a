package server.model.npc.impl;

/**
 * A quick grunt with the pig man's spin and kick.
 */
public class GreenTrollGrunt extends PigMan {

	public static final int BASE_HP = 120;

	public GreenTrollGrunt() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 4;
	}
}
