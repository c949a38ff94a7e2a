package server.model.npc.impl;

/**
 * A fast mutant with the pig man's spin and kick.
 */
public class Mutant extends PigMan {

	public static final int BASE_HP = 300;

	public Mutant() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 5;
	}
}
