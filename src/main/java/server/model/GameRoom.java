/*
 * Tracks a pre-game room's fixed-size roster of player ids: two slots for DUO and four for SQUADS,
 * with -1 marking a free slot and slot 0 holding the owner. Joins fill the first free slot and
 * ignore duplicates, and leaves clear every matching slot. Count, fullness and owner queries scan
 * the array, and the owner's name is looked up through PlayerManager.
 */
package server.model;

import server.model.players.PlayerManager;

public class GameRoom {

	public static final int DUO = 0;
	public static final int SQUADS = 1;

	private int gameType;
	private int[] players;

	/**
	 * The owner is written after the -1 fill, so slot 0 is the only occupied slot at the start.
	 */
	public GameRoom(int gameType, int ownerId) {
		this.gameType = gameType;
		if (gameType == DUO) {
			players = new int[2];
		} else if (gameType == SQUADS) {
			players = new int[4];
		}

		// set all empty
		for (int i = 0; i < players.length; i++) {
			players[i] = -1;
		}

		// set owner
		players[0] = ownerId;
	}

	public int[] getPlayers() {
		return players;
	}

	public int getGameType() {
		return gameType;
	}

	public int getPlayerCount() {
		int count = 0;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != -1) {
				count++;
			}
		}
		return count;
	}

	public boolean containsPlayer(int playerId) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == playerId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A full room ignores the join silently, and there is no result for the caller to check.
	 */
	public void addPlayer(int playerId) {
		if (containsPlayer(playerId)) {
			return;
		}

		// add player to first free slot
		for (int i = 0; i < players.length; i++) {
			if (players[i] == -1) {
				players[i] = playerId;
				return;
			}
		}
	}

	public void removePlayer(int playerId) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == playerId) {
				players[i] = -1;
			}
		}
	}

	public boolean isFull() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == -1) {
				return false;
			}
		}
		return true;
	}

	public int getOwner() {
		return players[0];
	}

	public String getOwnerName() {
		return PlayerManager.getInstance().getPlayerWithId(players[0]).name;
	}

}
