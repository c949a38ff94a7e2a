package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * Keep-alive: Packet.process has already reset the player's update count.
 */
public class PingPacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
	}
}
