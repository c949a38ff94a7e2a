/*
 * Copies the client's per-frame state onto the player in one fixed field order, which must match
 * the client's writing order or every later field is misread.
 */
package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

/**
 * The client's state each frame: where the player is, where it looks and how it is animated.
 */
public class PlayerUpdatePacket implements PacketHandler {

	@Override
	public void processPacket(Player player, Packet packet) {
		player.x = packet.getFloat();
		player.y = packet.getFloat();
		player.z = packet.getFloat();
		player.rotationY = packet.getFloat();
		player.lookAngle = packet.getFloat();
		player.animX = packet.getFloat();
		player.animZ = packet.getFloat();
		player.magnitude = packet.getFloat();
		player.flags = packet.get();
		// Only a byte of exactly 1 counts as true; 0, 2 or any other value is false.
		player.aiming = packet.get() == 1;
		player.jumpTrigger = packet.get() == 1;
		player.isGrounded = packet.get() == 1;
		player.fallDistance = packet.getFloat();
		// Each string is preceded by one byte giving its length.
		player.fpsAnimation = packet.getString(packet.get());
		player.thirdPersonAnimation = packet.getString(packet.get());
	}
}
