package server.model.content;

import server.model.content.minigames.PrizeChest;
import server.model.items.ItemDef;
import server.model.players.Player;
import server.util.Misc;

/**
 * A random item from the prize chest's basic prizes.
 */
public class MysteryBox {

	/**
	 * False when the inventory has no room.
	 */
	public static boolean open(Player p) {
		if (!p.getInventory().hasSpace(1)) {
			p.getPP().sendMessage("You need at least 1 free inventory space.");
			return false;
		}
		int item = PrizeChest.BASIC_ITEM_PRIZE_IDS[Misc.random(PrizeChest.BASIC_ITEM_PRIZE_IDS.length)];
		p.getInventory().addItem(item);
		p.getPP().sendMessage("You open a mystery box and find: " + ItemDef.getInstance().getName(item));
		return true;
	}
}
