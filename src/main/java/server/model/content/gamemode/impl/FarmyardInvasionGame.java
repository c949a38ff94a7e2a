/*
 * Five pig-man waves; unlike the other wave games, its constructor takes no payment flag and
 * always passes false.
 */
package server.model.content.gamemode.impl;

import server.model.content.gamemode.WaveGame;
import server.model.npc.NPC;

/**
 * Farmyard Invasion: five waves of pig men.
 */
public class FarmyardInvasionGame extends WaveGame {

	private static final int[] WAVES = { NPC.PIG_MAN, NPC.PIG_MAN, NPC.PIG_MAN, NPC.PIG_MAN, NPC.PIG_MAN };

	public FarmyardInvasionGame(int id, int maxPlayers, int gameMode) {
		super(id, maxPlayers, gameMode, false, WAVES);
	}
}
