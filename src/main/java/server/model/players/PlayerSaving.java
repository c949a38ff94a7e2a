package server.model.players;

import server.database.DatabaseManager;
import server.util.Misc;

/**
 * Loads the player at login and saves it at logout, through DatabaseManager.
 */
public class PlayerSaving {

	private Player p;

	public PlayerSaving(Player p) {
		this.p = p;
	}

	/**
	 * A refused login sends its response at once and closes the session, since the player never
	 * reaches PlayerManager's push.
	 */
	public void loadPlayer(String clientRevision, String username, String password, String ipAddress) {
		int uuid = -1;
		if (DatabaseManager.getInstance().loadPlayer(username, password, p, ipAddress) == 1) {
			uuid = PlayerManager.getInstance().addPlayer(p);
		}
		if (uuid == -1) {
			p.getLogging().writeLoginAttempt("refused");
			p.getPP().pushOutStream();
			p.getSession().closeOnFlush();
			return;
		}
		p.getPA().lastLoginDate = Misc.dateAndTime();
		p.getPP().sendLoginResponse((byte) 0, (short) uuid, p.playerRights, p.x, p.y, p.z);
		p.getLogging().writeLoginAttempt("success");
		p.getTasks().refreshTasks();
	}

	public void savePlayer() {
		DatabaseManager.getInstance().savePlayer(p);
	}
}
