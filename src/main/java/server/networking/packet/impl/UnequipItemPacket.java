package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * Takes off the item worn in an equipment slot.
 */
public class UnequipItemPacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		player.getEquipment().unEquipItem(packet.getInt());
	}
}
