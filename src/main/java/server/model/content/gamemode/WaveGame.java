package server.model.content.gamemode;

import server.event.EventManager;
import server.model.content.ScoreBoard;
import server.model.npc.NPC;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.world.World;

/**
 * A game of waves: each wave comes from the beach spawns once the last one is dead, and clearing
 * the last wave wins the game. Each player has as many lives as the game has players.
 */
public abstract class WaveGame extends GameInstance {

	/**
	 * Ticks before the first wave.
	 */
	public static final int START_DELAY = 50;

	/**
	 * The enemy type of each wave, in order.
	 */
	private final int[] waves;

	public int currentWave;

	public WaveGame(int id, int maxPlayers, int gameMode, boolean requiresPayment, int[] waves) {
		super(id, maxPlayers, gameMode, requiresPayment);
		this.waves = waves;
		this.maxDeathsAllowed = maxPlayers;
	}

	@Override
	public void update() {
		super.update();
		if (gameLost || winFlag || tickCount < START_DELAY || npcManager.getNpcCount() > 0) {
			return;
		}
		if (currentWave == waves.length) {
			victory();
		} else {
			startWave(waves[currentWave++]);
		}
	}

	private void startWave(int npcType) {
		int enemies = currentWave * maxPlayers + 1;
		for (int i = 0; i < enemies; i++) {
			int[] spawn = i % 2 == 0 ? World.NORTH_BEACH_SPAWN : World.SOUTH_BEACH_SPAWN;
			npcManager.addNPC(NPC.create(spawn[0] + i / 2, World.getInstance().getHeight(spawn[0], spawn[1]), spawn[1],
					npcType, 1));
		}
		for (Player p : getPlayers()) {
			if (p != null) {
				p.currentWave = currentWave;
			}
		}
		PlayerManager.getInstance().broadcastFrameInstanced("waveinfo_message_1", "WAVE " + currentWave + " OF " + waves.length, instanceId);
		PlayerManager.getInstance().broadcastFrameInstanced("waveinfo_message_2", enemies + " enemies are coming!", instanceId);
		PlayerManager.getInstance().broadcastSound("wave_start", instanceId);
	}

	private void victory() {
		winFlag = true;
		calculateRewards();
		EventManager.getInstance().stopEvents(this);
		ScoreBoard.getInstance().broadcastScoreboard(true, instanceId);
	}
}
