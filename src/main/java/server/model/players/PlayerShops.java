package server.model.players;

/**
 * The player's shops; no shop is defined yet.
 */
public class PlayerShops {

	public PlayerShops(Player p) {
	}
}
