/*
 * Sends the end-of-game victory or defeat screen to one game instance. Each player in that
 * instance gets the result text and their own screen, while name, score, damage and reward rows
 * are broadcast to the whole instance in numbered slots, with unused slots up to four blanked.
 * Each listed player's per-game data is also finished here.
 */
package server.model.content;

import server.model.players.Player;
import server.model.players.PlayerManager;

public class ScoreBoard {

	public static ScoreBoard getInstance() {
		return instance;
	}

	private static ScoreBoard instance = new ScoreBoard();
	private int playerIDX = 0;

	/**
	 * Constructing another ScoreBoard replaces the shared instance that getInstance returns.
	 */
	public ScoreBoard() {
		instance = this;
	}

	public void broadcastScoreboard(boolean isVictory, int instanceId) {
		// playerIDX is a field shared across calls, so it is reset at the start of every
		// broadcast; rows are numbered from 1.
		playerIDX = 0;
		String winOrLose = "VICTORY";
		int screen = 1;
		if (!isVictory) {
			winOrLose = "DEFEAT";
			screen = 0;
		}
		PlayerManager.getInstance().broadcastInterfaceInstanced("VictoryOrDefeatCanvas", instanceId);
		// add players
		for (Player p : PlayerManager.getInstance().players) {
			if (p == null) {
				continue;
			}
			if (p.gameInstanceId == instanceId) {
				p.getPP().sendFrame("Win_Or_Lose", winOrLose);
				p.getPP().sendVictoryScreen(screen);
				playerIDX++;
				PlayerManager.getInstance().broadcastFrameInstanced("PlayerName" + playerIDX, p.name, instanceId);
				PlayerManager.getInstance().broadcastFrameInstanced("PlayerScore" + playerIDX,
						"" + p.overallScore, instanceId);
				PlayerManager.getInstance().broadcastFrameInstanced("PlayerDamage" + playerIDX,
						"" + p.damage, instanceId);
				float totalRewardEarned = p.getPGD().diviReward;
				// add any non awarded part of divi
				totalRewardEarned += (p.fractionalDiviCollectedThisInstance / 100.0f);
				// Fractional divi is counted in hundredths, so 50 collected on top of a reward of
				// 25 shows as 25.50000 DIVI.
				String sTotalRewardEarned = String.format("%.5f", totalRewardEarned);
				if (p.getGameInstance() != null) {
					PlayerManager.getInstance().broadcastFrameInstanced("PlayerReward" + playerIDX,
							sTotalRewardEarned + " DIVI", instanceId);
				}
				p.getPGD().onGameFinish(isVictory);
			}
		}

		// add empty slots
		while (playerIDX < 4) {
			// Pads the board to four rows: a duo fills rows 1 and 2, and rows 3 and 4 are sent
			// blank.
			playerIDX++;
			PlayerManager.getInstance().broadcastFrameInstanced("PlayerName" + playerIDX, "", instanceId);
			PlayerManager.getInstance().broadcastFrameInstanced("PlayerScore" + playerIDX, "", instanceId);
			PlayerManager.getInstance().broadcastFrameInstanced("PlayerDamage" + playerIDX, "", instanceId);
			PlayerManager.getInstance().broadcastFrameInstanced("PlayerReward" + playerIDX, "", instanceId);
		}

	}

}
