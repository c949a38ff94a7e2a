/*
 * Holds the basic and boss drop tables loaded by init and turns an NPC kill into a ground item.
 * The NPC type picks the table, and a successful roll spawns one item for the killer in the
 * killer's game instance. A chat message then tells the instance what dropped.
 */
package server.model.content.drops;

import server.model.items.GroundItemManager;
import server.model.items.ItemDef;
import server.model.npc.NPC;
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
	 * Must run before handleNPCDrop, because both tables stay null until they are loaded.
	 */
	public void init() {
		// load drop tables
		basicNPCDropTable = DropTableLoader.load("basicNPCDropTable");
		bossDropTable = DropTableLoader.load("bossNPCDropTable");
	}

	/**
	 * Types without a table drop nothing.
	 */
	public void handleNPCDrop(int npcType, int x, int z, int killerId, int gameInstanceId) {
		int itemId = -1;
		switch (npcType) {
			case NPC.RED_DEMON:
			case NPC.MUTANT:
			case NPC.PIG_MAN:
			case NPC.ZOMBIE:
				itemId = basicNPCDropTable.roll();
				break;
			case NPC.DEMON_BOSS:
			case NPC.SLAYER_KNIGHT:
			case NPC.STEAM_MECH:
				itemId = bossDropTable.roll();
				break;
		}

		// -1 covers both an NPC type with no table and a roll that matched no entry.
		if (itemId != -1) {
			// spawn item
			GroundItemManager.getInstance().addGroundItem(itemId, x, z, 1, killerId, gameInstanceId);
			String dropName = ItemDef.getInstance().getName(itemId);
			String playerName = PlayerManager.getInstance().players[killerId].name;
			PlayerManager.getInstance().broadcastChatMessageInstanced(
					"An enemy has dropped one <b>[<color=orange>" + dropName + "</color>]</b>.", gameInstanceId);
		}
	}

}
