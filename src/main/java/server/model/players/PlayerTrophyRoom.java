package server.model.players;

/**
 * The player's trophy room, reached with /trophyroom; it holds nothing yet.
 */
public class PlayerTrophyRoom {

	public PlayerTrophyRoom(Player p) {
	}
}
