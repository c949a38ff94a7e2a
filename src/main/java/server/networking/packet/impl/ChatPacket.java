package server.networking.packet.impl;

import server.model.players.Player;
import server.model.players.PlayerManager;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * A chat line: a command when it starts with "/", otherwise logged and shown to the players of
 * the sender's instance.
 */
public class ChatPacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		int length = packet.getInt();
		String message = packet.getString(length);
		if (message.startsWith("/")) {
			player.getCommands().handleCommand(message);
			return;
		}
		player.getLogging().writeChatLog(message);
		PlayerManager.getInstance().broadcastChatMessageInstanced(player.name + ": " + message, player.gameInstanceId);
	}
}
