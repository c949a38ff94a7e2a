package server.model.content.quests;

import server.model.players.Player;

/**
 * Where quests hear of item and object clicks; no quest is defined yet.
 */
public class QuestManager {

	private static QuestManager instance = new QuestManager();

	public static QuestManager getInstance() {
		return instance;
	}

	public void itemClicked(Player p, int itemId, int slot) {
	}

	public void objectClicked(Player p, String objectName, int x, int y) {
	}
}
