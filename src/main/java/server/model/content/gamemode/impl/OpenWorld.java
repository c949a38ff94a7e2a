package server.model.content.gamemode.impl;

import server.model.content.gamemode.GameInstance;
import server.model.npc.NPC;
import server.model.world.World;
import server.util.Misc;

/**
 * The open world: enemies keep roaming it, it never ends, and a death sends the player back to
 * the lobby.
 */
public class OpenWorld extends GameInstance {

	public static final int ROAMING_ENEMIES = 10;

	private static final int[] ENEMIES = { NPC.RED_DEMON, NPC.TROLL, NPC.GREEN_TROLL_GRUNT, NPC.MUSHROOM_GRUNT,
			NPC.MUTANT, NPC.ZOMBIE };

	public OpenWorld(int id, int maxPlayers, int gameMode, boolean requiresPayment) {
		super(id, maxPlayers, gameMode, requiresPayment);
		this.maxDeathsAllowed = -1;
	}

	@Override
	public void update() {
		super.update();
		if (npcManager.getNpcCount() < ROAMING_ENEMIES && tickCount % 10 == 0) {
			int[] spawn = Misc.random(2) == 0 ? World.NORTH_BEACH_SPAWN : World.SOUTH_BEACH_SPAWN;
			npcManager.addNPC(NPC.create(spawn[0], World.getInstance().getHeight(spawn[0], spawn[1]), spawn[1],
					ENEMIES[Misc.random(ENEMIES.length)], 1));
		}
	}

	/**
	 * Deaths never end the open world.
	 */
	@Override
	public void addPlayerDeath() {
	}
}
