package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * The player logs out; PlayerManager destructs and saves it on its next update.
 */
public class LogoutPacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		player.isConnected = false;
	}
}
