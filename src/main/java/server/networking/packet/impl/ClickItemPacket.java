/*
 * Handles a click on an inventory item. It first checks that the clicked item really sits in the
 * given slot. While the bank vault is open, a click only deposits the item. Otherwise the quest
 * manager is told of the click, a wearable item is equipped when equipping is allowed, and the
 * item id then chooses any consumable effect: rockets, the healing potion, the building block
 * notice or an ammo box.
 */
package server.networking.packet.impl;

import server.model.content.quests.QuestManager;
import server.model.items.ItemDef;
import server.model.players.Player;
import server.model.players.PlayerInventory;
import server.model.players.PlayerManager;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

public class ClickItemPacket implements PacketHandler {

    @Override
    public void processPacket(Player player, Packet packet) {
        int itemId = packet.getInt();
        int slot = packet.getInt();

        // The slot is checked for range before any inventory lookup, so a bad slot from the client
        // cannot index outside the inventory.
        if(slot < 0 || slot >= PlayerInventory.SIZE) {
            return;
        }

        if(!player.getInventory().playerHasItem(itemId, slot)) {
            return;
        }

        if(player.getBankVault().bankVaultOpen) {

            // Item 32 is never deposited into the vault.
            if(itemId == 32) {
                return;
            }
            player.getBankVault().depositItem(itemId);
            player.getPP().sendSound("Vault_Deposit");
            // The early return means a vault deposit never also equips the item or triggers its
            // effect.
            return;
        }

        QuestManager.getInstance().itemClicked(player, itemId, slot);

        if(ItemDef.getInstance().isWearable(itemId) && player.canEquipItems) {

            // The item leaves its slot before wearItem is given that same slot. A wearable item
            // still goes on to the id switch below.
            player.getInventory().removeItem(slot);
            player.getEquipment().wearItem(itemId, 1,slot);
        }


        switch(itemId) {
            case 21: {
                if(player.gameInstanceId == -1) {
                    player.getPP().sendMessage("You cannot use Rocket Ammo in the Lobby.");
                    break;
                }

                // Each rocket item adds 4 stored rockets. removeItemId removes by id, not by the
                // clicked slot.
                player.getPA().rocketsStored += 4;
                player.getInventory().removeItemId(21);
                player.getPA().refreshAmmoInterface();

                // Reloads on its own when no rocket is loaded and weapon 14 is in hand.
                if(player.getPA().rocketInWeapon == 0  && player.getEquipment().getPlayerWeapon() == 14) {
                    player.getCommands().handleCommand("/reload");
                }
                break;
            }


            case 8:
                // A dead player, or one at 0 HP, cannot drink.
                if(!player.isAlive() || player.hitPoints <= 0) {
                    return;
                }

                if(player.hitPoints == player.getPA().maxHP) {
                    player.getPP().sendMessage("Your health is already full.");

                } else {
                    player.getPP().sendMessage("The potion restores your health.");
                    player.hitPoints += player.getPA().AddHPBasedOnCharacter();
                    if(player.hitPoints >= player.getPA().maxHP) {
                        // The heal is clamped to max HP. For example, 900 HP plus a heal of 200
                        // with a max of 1000 gives 1000.
                        player.hitPoints = (int) player.getPA().maxHP;
                    }

                    // Characters 26 and 13 also give 100 HP, clamped to each player's max, to
                    // every player listed in the current game instance.
                    if(player.chosenCharacterIndex == 26 || player.chosenCharacterIndex == 13) {
                        if(player.gameInstanceId != -1) {
                            for(int i = 0; i < player.getGameInstance().players.length; i++) {
                                Player p = PlayerManager.getInstance().getPlayerWithId(player.getGameInstance().players[i]);
                                p.hitPoints += 100;
                                p.getPP().sendMessage("A team mate grants you HP!");
                                if(p.hitPoints >= p.getPA().maxHP) {
                                    p.hitPoints = (int) p.getPA().maxHP;
                                }
                            }

                        }


                    }
                    // The heal effect is shown only to players in the same instance.
                    PlayerManager.getInstance().broadcastGfxInstanced("heal", player.x, player.y, player.z,
                            player.uuid, player.gameInstanceId);
                    player.getPP().sendSound("drink_potion");
                    player.getInventory().removeItemId(8);
                }

                break;
            case PlaceItem.BUILDING_BLOCK:
                player.getPP().sendMessage("You need to equip a hammer to build.");

                break;

            case 22:
                if(player.gameInstanceId == -1) {
                    player.getPP().sendMessage("You cannot claim Ammo outside of a game instance.");
                    break;
                }
                // The ammo box gives 150 rounds. It fills the clip first and the rest goes to
                // storage. With a capacity of 30 and 10 loaded, 20 go to the clip and 130 are
                // stored.
                int ammoGiven = 150;
                int playerWeapon = player.getEquipment().getPlayerWeapon();
                int weaponCapacity = ItemDef.getInstance().getMaxClipCapacity(playerWeapon);
                int ammoInWeapon = player.getPA().ammoInWeapon;
                if(ammoInWeapon < weaponCapacity) {
                    int difference = weaponCapacity - ammoInWeapon;
                    ammoGiven -= difference;
                    player.getPA().ammoInWeapon = weaponCapacity;
                    player.getPA().ammoStored += ammoGiven;
                } else {
                    player.getPA().ammoStored += ammoGiven;
                }
                player.getInventory().removeItemId(22);
                player.getPA().refreshAmmoInterface();
                break;
        }



    }
}
