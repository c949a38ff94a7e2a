package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * Moves an item between two inventory slots, or between two slots of the open bank vault page.
 */
public class MoveItemPacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		int from = packet.getInt();
		int to = packet.getInt();
		if (player.getBankVault().bankVaultOpen) {
			player.getBankVault().swap(from, to);
		} else {
			player.getInventory().moveItem(from, to);
		}
	}
}
