/*
 * A wave game of ten zombie waves; WaveGame spawns currentWave times maxPlayers plus one zombies
 * per wave, so a solo first wave has 2, and wins after the tenth.
 */
package server.model.content.gamemode.impl;

import server.model.content.gamemode.WaveGame;
import server.model.npc.NPC;

/**
 * Dawn of the Undead: ten waves of zombies.
 */
public class DawnUndeadGame extends WaveGame {

	private static final int[] WAVES = { NPC.ZOMBIE, NPC.ZOMBIE, NPC.ZOMBIE, NPC.ZOMBIE, NPC.ZOMBIE, NPC.ZOMBIE,
			NPC.ZOMBIE, NPC.ZOMBIE, NPC.ZOMBIE, NPC.ZOMBIE };

	public DawnUndeadGame(int id, int maxPlayers, int gameMode, boolean requiresPayment) {
		super(id, maxPlayers, gameMode, requiresPayment, WAVES);
	}
}
