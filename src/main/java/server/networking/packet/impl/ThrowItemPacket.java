/*
 * Handles a thrown item: it takes the weapon's projectile, removes the thrown item, sends the
 * throw to every player in the thrower's instance, and blocks equipment changes until a delayed
 * event puts the last weapon back. Each successful removal increments grenadesInFlight.
 * ThrowableExplosionPacket consumes that count one explosion at a time.
 */
package server.networking.packet.impl;

import server.event.Event;
import server.event.EventContainer;
import server.event.EventManager;
import server.model.items.ItemDef;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

public class ThrowItemPacket implements PacketHandler {
	@Override
	public void processPacket(Player player, Packet packet) {
		float directionX = packet.getFloat();
		float directionY = packet.getFloat();
		float directionZ = packet.getFloat();
		
		// The projectile is read before the thrown item is removed.
		String projectile = ItemDef.getInstance().getProjectile(player.getEquipment().getPlayerWeapon());
		//Remove the thrown item
		if(ItemDef.getInstance().getItemType(player.getEquipment().getPlayerWeapon()) != 1) {
			// For weapons whose type is not 1, item 32 is removed if held, otherwise item 23. The
			// in-flight count rises only if one of them was removed.
			boolean tactGrenade = player.getInventory().removeItemId(32);
			if(tactGrenade || player.getInventory().removeItemId(23))
				player.getPA().grenadesInFlight++;
		} else {
			// A type-1 weapon is itself the thrown item, so it is destroyed and counted without
			// any inventory check.
			player.getEquipment().destroyWeapon();
			player.getPA().grenadesInFlight++;
		} 
		
		for(int i = 0; i < PlayerManager.getInstance().players.length; i++) {
			Player p = PlayerManager.getInstance().players[i];
			// The thrower is included here, unlike in ShootPacket.
			if(p == null || p.gameInstanceId != player.gameInstanceId)
				continue;
			p.getPP().sendProjectileFire(player.uuid, directionX, directionY, directionZ, projectile);
		}
		
		player.canEquipItems = false;
		EventManager.getInstance().addEvent(this,
		new Event() {
			@Override
			public void process(EventContainer container) {
				// Stopping on the first run makes stop() perform the restore after the delay of 3.
				container.stop();
			}

			@Override
			public void stop(EventContainer container) {
				// If lastWeaponId is in the inventory, it moves back to the equipment; otherwise
				// the weapon slot is set to -1.
				if(player.getInventory().playerHasItem(player.getEquipment().lastWeaponId)) {
					player.getInventory().removeItemId(player.getEquipment().lastWeaponId);
					player.getEquipment().wearItem(player.getEquipment().lastWeaponId, 1, 0);		
				} else {
					player.getEquipment().wearItem(-1, 1, 0);	
				}
				player.canEquipItems = true;
			}
		}, 3);	
		
	}

}
