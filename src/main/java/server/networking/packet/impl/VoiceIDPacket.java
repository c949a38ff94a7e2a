package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * The player's voice chat id, sent on with every player update.
 */
public class VoiceIDPacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		player.voiceChatID = packet.getString(packet.get());
	}
}
