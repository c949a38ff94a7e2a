package server.networking.packet;

import server.model.players.Player;

/**
 * Reads one client message of its type from the packet and acts on it for the player.
 */
public interface PacketHandler {

	void processPacket(Player player, Packet packet);
}
