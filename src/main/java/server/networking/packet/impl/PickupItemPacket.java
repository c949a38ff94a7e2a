/*
 * Picks up a ground item at the given coordinates. The player must be within 3 units and have a
 * free slot. If the item is there, the whole ground stack goes into the first empty slot, the
 * ground item is removed, and the pickup is announced in chat to the player's instance.
 */
package server.networking.packet.impl;

import server.model.items.GroundItemManager;
import server.model.items.ItemDef;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;
import server.util.MathUtil;

public class PickupItemPacket implements PacketHandler {

    @Override
    public void processPacket(Player player, Packet packet) {

        int itemId = packet.getInt();
        int x = packet.getInt();
        int y = packet.getInt();

        boolean error = false;

        // The packet's y is compared against player.z, the ground plane.
        if(MathUtil.distance(player.x, player.z, x, y) > 3) {
            error = true;
        }

        // Both checks run before returning, so a player who is too far away with a full inventory
        // still gets the space message.
        if(!player.getInventory().hasSpace(1)) {
            player.getPP().sendMessage("You don't have enough space!");
            error = true;
        }


        if(error) {
            return;
        }

        if(GroundItemManager.getInstance().itemExists(itemId, x, y)) {
            // The whole stack goes back into one slot, as it was dropped.
            int slot = player.getInventory().getInventoryItemIds().indexOf(-1);
            player.getInventory().addItem(itemId, slot);
            // The stack amount is read from the ground item before it is removed, so these two
            // calls must stay in this order.
            player.getInventory().inventoryItems[slot].amount = GroundItemManager.getInstance().find(itemId, x, y).amount;
            GroundItemManager.getInstance().removeGroundItem(itemId, x, y);
            player.getPP().sendSound("Pickup_Item");

            String itemName = ItemDef.getInstance().getName(itemId);
            String chatMessage = "<b>[</b><color=orange>" + player.name + "</color><b>]</b> picked up <b>[<color" +
                    "=orange>" + itemName + "</color><b>]</b>";

            // Only players in the same game instance see the pickup message.
            PlayerManager.getInstance().broadcastChatMessageInstanced(chatMessage, player.gameInstanceId);


        }

    }
}
