package server.model.content.drops;

import server.model.items.GroundItemManager;
import server.model.items.ItemDef;
import server.model.players.PlayerManager;

public class DropTableManager {

	private static DropTableManager instance = new DropTableManager();

	public static DropTableManager getInstance() {
		if (instance == null) {
			instance = new DropTableManager();
		}
		return instance;
	}

	// Drop Tables
	public DropTable basicNPCDropTable;
	public DropTable bossDropTable;

	/**
	 * Must run before handleNPCDrop, which rolls these tables without a null check.
	 */
	public void init() {
		// load drop tables
		basicNPCDropTable = DropTableLoader.load("basicNPCDropTable");
		bossDropTable = DropTableLoader.load("bossNPCDropTable");
	}

	/**
	 * Types 0, 10, 11 and 13 use the basic table, and 1, 3 and 9 use the boss table. Any other
	 * type drops nothing.
	 */
	public void handleNPCDrop(int npcType, int x, int z, int killerId, int gameInstanceId) {
		int itemId = -1;
		switch (npcType) {
			case 0:
			case 10:
			case 11:
			case 13:
				itemId = basicNPCDropTable.roll();
				break;
			case 1:
			case 3:
			case 9:
				itemId = bossDropTable.roll();
				break;
		}

		if (itemId != -1) {
			// spawn item
			GroundItemManager.getInstance().addGroundItem(itemId, x, z, 1, killerId, gameInstanceId);
			String dropName = ItemDef.getInstance().getName(itemId);
			// killerId indexes the players array directly, so it must be a valid slot.
			String playerName = PlayerManager.getInstance().players[killerId].name;
			PlayerManager.getInstance().broadcastChatMessageInstanced(
					"An enemy has dropped one <b>[<color=orange>" + dropName + "</color>]</b>.", gameInstanceId);
		}
	}

}
