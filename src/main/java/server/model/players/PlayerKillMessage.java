package server.model.players;

/**
 * The fanfare of a good shot: a headshot (hit flag 100) or a bullseye (200).
 */
public class PlayerKillMessage {

	private Player p;

	public PlayerKillMessage(Player p) {
		this.p = p;
	}

	public void checkShot(int hitFlag) {
		if (hitFlag == 100) {
			p.getPP().sendFanfair("HEADSHOT!");
		} else if (hitFlag == 200) {
			PlayerManager.getInstance().broadcastKillMessageInstanced(p.name + " hit a BULLSEYE!", p.gameInstanceId);
		}
	}
}
