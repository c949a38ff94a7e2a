package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * Takes one item from a slot of the open bank vault page.
 */
public class WithdrawBankItem implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		player.getBankVault().withdrawItem(packet.getInt());
	}
}
