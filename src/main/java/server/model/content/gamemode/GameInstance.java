/*
 * Runs one match: a fixed array of player ids with -1 for free slots, a private NPCManager, a
 * per-instance copy of the walkability grid, and tick and death counters. init must run before
 * players are added; update then ticks the NPCs, and addPlayerDeath ends a lost game once deaths
 * exceed maxPlayers. calculateRewards splits the instance's divi by damage, pays out the global
 * prize pool on a play-to-earn win, records highscores and saves each player. destruct stops
 * events, removes NPCs and ground items and strips item 32 from each player.
 */
package server.model.content.gamemode;

import server.DiscordBot.DiscordBot;
import server.database.DatabaseManager;
import server.event.EventManager;
import server.model.GameObject;
import server.model.content.ScoreBoard;
import server.model.global.PrizePool;
import server.model.items.GroundItemManager;
import server.model.items.TokenType;
import server.model.npc.NPCManager;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.world.PathFileLoader;

public class GameInstance implements GameObject {

	public int instanceId;
	private int playerCount;
	public int tickCount;

	public int maxPlayers;
	public int gameMode;
	public int deathCount;

	public NPCManager npcManager;

	// -1 is unused
	public int[] players;

	public boolean gameLost = false;
	public boolean winFlag = false;

	public int totalDamagePool = 0;

	private boolean requiresPayment = false;

	public int diviPrize = 0; // how much have they earned just now
	public int[] playerDiviRewards;

	private boolean rewardFlag = false; // prevents rewards being calculated twice

	protected boolean isPlaytoEarn = false;

	public boolean isStatic = false;

	protected int maxDeathsAllowed;

	public boolean[][] mapData;

	public GameInstance(int id, int maxPlayers, int gameMode, boolean requiresPayment) {
		this.instanceId = id;
		this.gameMode = gameMode;
		this.npcManager = new NPCManager(instanceId);
		this.maxPlayers = maxPlayers;
		this.deathCount = 0;
		// Slots start as 0 here; init resets them to -1, so addPlayer finds no free slot until
		// init has run.
		this.players = new int[maxPlayers];
		this.diviPrize = 0;
		this.requiresPayment = requiresPayment;
		this.isPlaytoEarn = requiresPayment;
		// The grid is copied cell by cell, so changes to this instance's mapData leave
		// PathFileLoader.mapData and other instances untouched.
		mapData = new boolean[1000][1000];
		for (int i = 0; i < 1000; i++) {
			for (int j = 0; j < 1000; j++) {
				mapData[i][j] = PathFileLoader.mapData[i][j];
			}
		}
	}

	public boolean requiresPayment() {
		return requiresPayment;
	}

	/**
	 * Returns false when the instance is full, the id is already present, or no slot holds -1;
	 * playerCount rises only on success.
	 */
	public boolean addPlayer(int id) {
		if (playerCount >= maxPlayers) {
			return false;
		}
		if (containsPlayer(id)) {
			return false;
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i] == -1) {
				players[i] = id;
				playerCount++;
				return true;
			}
		}
		return false;
	}

	/**
	 * playerCount drops once for each matching slot, and an absent id changes nothing.
	 */
	public void removePlayer(int id) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == id) {
				players[i] = -1;
				playerCount--;
			}
		}
	}

	public boolean containsPlayer(int id) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == id) {
				return true;
			}
		}
		return false;
	}

	public int getPlayerWithSkinIdCount(int skinId) {
		int count = 0;
		for (int i = 0; i < players.length; i++) {
			if (PlayerManager.getInstance().getPlayerWithId(players[i]) == null) {
				continue;
			}
			if (PlayerManager.getInstance().getPlayerWithId(players[i]).chosenCharacterIndex == skinId) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the id of the first other player, in slot order, who is still alive, or -1 when
	 * there is none.
	 */
	public int findPlayerToSpectate(Player p) {
		for (int i = 0; i < players.length; i++) {
			if (PlayerManager.getInstance().getPlayerWithId(players[i]) == null) {
				continue;
			}
			if (players[i] != p.uuid) {
				if (PlayerManager.getInstance().getPlayerWithId(players[i]).isAlive()) {
					return players[i];
				}
			}
		}
		return -1;
	}

	/**
	 * The returned array lines up with the player slots by index.
	 */
	public Player[] getPlayers() {
		Player[] p = new Player[players.length];
		for (int i = 0; i < players.length; i++) {
			p[i] = PlayerManager.getInstance().getPlayerWithId(players[i]);
		}
		return p;
	}

	public int getPlayerCount() {
		return playerCount;
	}

	public boolean isOpen() {
		return playerCount < maxPlayers;
	}

	public void addPlayerDeath() {
		deathCount++;
		// The game ends on death number maxPlayers + 1. A duo ends on the third death, when
		// GetRemainingLives reaches -1.
		// A game already won or lost is not lost again, and the board goes out once.
		if (deathCount > maxPlayers && !gameLost && !winFlag) {
			gameLost = true;
			calculateRewards();
			npcManager.removeAllNPCS();
			EventManager.getInstance().stopEvents(this);
			ScoreBoard.getInstance().broadcastScoreboard(false, instanceId);
		}
	}

	public int GetRemainingLives() {
		return maxPlayers - deathCount;
	}

	public int getPlayerDeathCount() {
		return deathCount;
	}

	/**
	 * rewardFlag makes the payout, highscore update and save happen at most once per instance.
	 */
	public void calculateRewards() {
		if (rewardFlag) {
			return;
		}

		rewardFlag = true;
		// init rewards
		playerDiviRewards = new int[players.length];

		// redistribute prize pool by damage
		for (int i = 0; i < players.length; i++) {
			Player p = PlayerManager.getInstance().getPlayerWithId(players[i]);
			if (p == null) {
				continue;
			}
			// Each player's share of diviPrize follows their share of totalDamagePool and is
			// truncated: 30 damage out of 120 with a prize of 100 gives 25.
			float percentDamage = (float) p.damage / totalDamagePool;
			float diviReward = this.diviPrize * percentDamage;

			playerDiviRewards[i] = (int) diviReward;
			p.getPGD().diviReward = playerDiviRewards[i];
		}

		// If there is an remainder, it goes into the prize pool
		int remainder = diviPrize;
		// Truncation creates the remainder: three equal damage shares of a 100 prize each get 33,
		// and 1 goes to the pool.
		for (int i = 0; i < playerDiviRewards.length; i++) {
			remainder -= playerDiviRewards[i];
		}

		if (remainder < 0) {
			// then we have an error! the player's earned more rewards than the
			// instance prize
		} else {
			PrizePool.getInstance().add(remainder);
			if (remainder > 0) {
				DiscordBot.getInstance().sendUpdate(
						"The prize pool has been updated to " + PrizePool.getInstance().getPrizePool() + " Divi!");
			}
		}

		// reset just for precaution
		diviPrize = 0;

		// if this game is Play to Earn
		if (winFlag && isPlaytoEarn) {

			// split the prize pool between the player slots
			int jackpotPrize = PrizePool.getInstance().getPrizePool();
			// Integer split over every slot, empty ones included: a pool of 10 over 4 slots gives
			// a share of 2, and the pool is then set to 0.
			int share = jackpotPrize / players.length;
			for (int i = 0; i < players.length; i++) {
				Player p = PlayerManager.getInstance().getPlayerWithId(players[i]);
				if (p == null) {
					continue;
				}
				// Award player with their win prize!
				playerDiviRewards[i] += share;
				p.getPGD().diviReward = playerDiviRewards[i];

				p.getLogging().writePrizePoolWinner(share);
				DiscordBot.getInstance().sendUpdate(p.name + " has just won a prize of " + share + " Divi!");
			}
			// reset prize pool!
			PrizePool.getInstance().setPrizePool(0);
		}

		/**
		 * end of play to earn mode
		 **/

		// record individual stats
		for (int i = 0; i < players.length; i++) {
			Player p = PlayerManager.getInstance().getPlayerWithId(players[i]);
			if (p == null) {
				continue;
			}
			p.getHighscoreData().kills_per_game = Math.max(p.getHighscoreData().kills_per_game,
					p.getPGD().totalKillsPerGame);
			p.getHighscoreData().headshots_per_game = Math.max(p.getHighscoreData().headshots_per_game,
					p.getPGD().totalHeadshotsPerGame);
			p.getHighscoreData().damage_per_game = Math.max(p.getHighscoreData().damage_per_game, p.damage);
			p.getPA().highscoreCheck(gameMode, maxPlayers);

			// give player wallet rewards
			int diviPrize = p.fractionalDiviCollectedThisInstance;

			// Play To Earn Specifics
			if (isPlaytoEarn) {
				if (playerDiviRewards != null) {
					diviPrize += playerDiviRewards[i] * 100;
				}
			}
			// Wallet amounts are in hundredths: 50 collected plus a play-to-earn reward of 3
			// passes 350 to processMicroReward and recordDiviEarned.
			p.getWallet().processMicroReward(TokenType.DIVI, diviPrize);
			p.getWallet().processMicroReward(TokenType.CORE, p.fractionalCoreCollectedThisInstance);
			p.getPGD().recordDiviEarned(diviPrize);

			DatabaseManager.getInstance().savePlayer(p);
		}
	}

	@Override
	public void init() {
		this.playerCount = 0;
		this.tickCount = 0;
		this.npcManager.init();
		for (int i = 0; i < players.length; i++) {
			players[i] = -1;
		}
	}

	// Update
	@Override
	public void update() {
		this.tickCount++;
		npcManager.update();

	}

	@Override
	public void destruct() {
		EventManager.getInstance().stopEvents(this);
		npcManager.destruct();
		GroundItemManager.getInstance().destroyAllInInstance(instanceId);

		// Only occupied slots that still resolve to a player get item 32 removed and a final
		// highscore check.
		for (int i = 0; i < players.length; i++) {
			if (players[i] == -1) {
				continue;
			}
			Player p = PlayerManager.getInstance().getPlayerWithId(players[i]);
			if (p != null) {
				RemoveTacticianGrenades(p);
				p.getPA().highscoreCheck(gameMode, maxPlayers);
			}
		}
	}

	/**
	 * Clears item 32 from the weapon slot, then repeats removeItemId until it reports nothing
	 * removed, so every inventory copy is taken.
	 */
	private void RemoveTacticianGrenades(Player p) {
		if (p.getEquipment().getPlayerWeapon() == 32) {
			p.getEquipment().destroyWeapon();
		}
		while (p.getInventory().removeItemId(32)) {
		}
	}

	public int getMaxDeathsAllowed() {
		return maxDeathsAllowed;
	}

}
