package server.networking.packet.impl;

import server.model.players.Player;
import server.model.players.PlayerForging;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * The forge screen reports an item put in (1) or taken out (0); while one waits in the forge no
 * other item is forged.
 */
public class ForgeWeaponTrackerPacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		int itemId = packet.getInt();
		boolean putIn = packet.get() == 1;
		PlayerForging forging = player.getForging();
		forging.itemsTaken = putIn;
		forging.returnItemId = putIn ? itemId : -1;
	}
}
