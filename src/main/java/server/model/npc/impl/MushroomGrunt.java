package server.model.npc.impl;

/**
 * A grunt that spins and kicks like the zombie.
 */
public class MushroomGrunt extends Zombie {

	public static final int BASE_HP = 80;

	public MushroomGrunt() {
		hitPoints = BASE_HP;
		maxHitPoints = hitPoints;
	}

	@Override
	public void init() {
		super.init();
		movementSpeed = 3;
	}
}
