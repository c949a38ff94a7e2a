/*
 * Checks that the sent item really sits in the sent slot and that a building block is only placed
 * with the hammer as weapon, then moves one of it from that slot to the ground, tagged with the
 * player and their game instance.
 */
package server.networking.packet.impl;

import server.model.items.GroundItemManager;
import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * Places an item from an inventory slot into the world; a building block needs the hammer.
 */
public class PlaceItem implements PacketHandler {

	public static final int BUILDING_BLOCK = 151;
	public static final int HAMMER = 12;

	@Override
	public void processPacket(Player player, Packet packet) {
		int itemId = packet.getInt();
		int slot = packet.getInt();
		// Fractions are cut toward zero: 100.9 becomes 100 and -0.5 becomes 0.
		int x = (int) packet.getFloat();
		int z = (int) packet.getFloat();
		if (!player.getInventory().playerHasItem(itemId, slot)) {
			return;
		}
		if (itemId == BUILDING_BLOCK && player.getEquipment().getPlayerWeapon() != HAMMER) {
			player.getPP().sendMessage("You need to equip a hammer to build.");
			return;
		}
		// Removing from the slot before adding to the ground means a failed check above leaves
		// both untouched.
		player.getInventory().removeItem(slot);
		GroundItemManager.getInstance().addGroundItem(itemId, x, z, 1, player.uuid, player.gameInstanceId);
	}
}
