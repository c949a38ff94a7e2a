package server.model.content.gamemode.impl;

import server.model.content.gamemode.WaveGame;
import server.model.npc.NPC;

/**
 * Siege Worlds: ten waves of ever stronger enemies, the demon boss last.
 */
public class SiegeWorldsGame extends WaveGame {

	private static final int[] WAVES = { NPC.RED_DEMON, NPC.MUSHROOM_GRUNT, NPC.GREEN_TROLL_GRUNT, NPC.TROLL,
			NPC.GREEN_TROLL, NPC.RED_TROLL, NPC.MUTANT, NPC.STEAM_MECH, NPC.SLAYER_KNIGHT, NPC.DEMON_BOSS };

	public SiegeWorldsGame(int id, int maxPlayers, int gameMode, boolean requiresPayment) {
		super(id, maxPlayers, gameMode, requiresPayment, WAVES);
	}
}
