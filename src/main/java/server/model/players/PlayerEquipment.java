package server.model.players;

import java.util.ArrayList;

import server.model.items.ItemDef;

/**
 * Six slots held as parallel arrays, with ids in equipment (-1 is empty) and counts in equipmentN.
 * Slot 0 is the weapon and slot 1 the aura.
 */
public class PlayerEquipment {

    /**
     * Slots when wearing items.
     */
    public static final int TOTAL_SLOTS = 6;

    /**
     * Keeps track of the players character weapon.
     */
    public static final int PLAYER_WEAPON = 0;

    /**
     * Keeps track of players visual aura.
     */
    public static final int PLAYER_AURA = 1;

    /**
     * Wearable items for the player.
     */
    public int[] equipment = new int[TOTAL_SLOTS];

    /**
     * Wearable counts.
     */
    public int[] equipmentN = new int[TOTAL_SLOTS];

    /**
     * Keeps track of the last player weapon which was uses.
     */
    public int lastWeaponId;

    /**
     * Player.
     */
    private Player p;

    /**
     * Default constructor.
     * 
     * @param p
     */
    public PlayerEquipment(Player p) {
        this.p = p;

        lastWeaponId = -1;

        for (int i = 0; i < TOTAL_SLOTS; i++) {
            equipment[i] = -1;
            equipmentN[i] = 0;
        }
    }

    /**
     * Unequips the item in the given equipment slot into the inventory.
     * 
     * @param slot
     */
    public void unEquipItem(int slot) {
        if (slot < 0 || slot >= TOTAL_SLOTS) {
            return;
        }

        if (equipment[slot] == -1) {
            return;
        }

        // With a full inventory the item stays equipped, yet both update flags are still raised.
        if (p.getInventory().hasSpace(1)) {
            p.getInventory().addItem(equipment[slot]);
            equipment[slot] = -1;
            equipmentN[slot] = 0;
        }

        p.appearenceUpdateRequired = true;

        p.getInventory().updateRequired = true;
    }

    /**
     * Removes all equipped items.
     * 
     */
    public void clear() {
        for (int i = 0; i < equipment.length; i++) {
            equipment[i] = -1;
        }

        p.appearenceUpdateRequired = true;

        p.getInventory().updateRequired = true;
    }

    /**
     * Equips an item into the slot defined for it.
     * 
     * @param id
     * @param amount
     * @param equipmentSlot
     */
    public void wearItem(int id, int amount, int equipmentSlot) {
        // Recorded before any change, whichever slot the new item goes to.
        lastWeaponId = getPlayerWeapon();
        // The target slot comes from the item definition, not from equipmentSlot. equipmentSlot is
        // only passed with the displaced id to the inventory's addItem.
        int slot = ItemDef.getInstance().getItemSlot(id);
        if (equipment[slot] != -1) {
            p.getInventory().addItem(equipment[slot], equipmentSlot);
        }

        equipment[slot] = id;
        equipmentN[slot] = amount;

        // An id of -1 empties the slot without a sound.
        if (id != -1) {
            p.getPP().sendSound("wear_item");
        }

        // Reload the weapon.
        p.getPA().resetAmmo();
        p.appearenceUpdateRequired = true;
    }

    /**
     * Retrieve the weapon id.
     * 
     * @return
     */
    public int getPlayerWeapon() {
        return equipment[PLAYER_WEAPON];
    }

    /**
     * Grabs a list of wearable ids.
     * 
     * @return
     */
    public ArrayList<Integer> getEquipmentIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < equipment.length; i++) {
            ids.add(equipment[i]);
        }
        return ids;
    }

    /**
     * Grabs the wearable counts.
     * 
     * @return
     */
    public ArrayList<Integer> getEquipmentCounts() {
        ArrayList<Integer> counts = new ArrayList<>();
        for (int i = 0; i < equipmentN.length; i++) {
            counts.add(equipmentN[i]);
        }
        return counts;
    }

    /**
     * Sets the data for our wearables.
     * 
     * @param ids
     * @param amounts
     */
    public void setData(ArrayList<Integer> ids, ArrayList<Integer> amounts) {
        // Index-aligned with getEquipmentIds and getEquipmentCounts. ids may hold at most
        // TOTAL_SLOTS entries, and amounts needs at least as many as ids.
        for (int i = 0; i < ids.size(); i++) {
            equipment[i] = ids.get(i);
            equipmentN[i] = amounts.get(i);
        }
    }

    /**
     * Destroys the weapon.
     * 
     */
    public void destroyWeapon() {
        equipment[PLAYER_WEAPON] = -1;
        equipmentN[PLAYER_WEAPON] = 0;
    }

    /**
     * Removes a specified item.
     * 
     * @param itemId
     */
    public void removeItem(int itemId) {
        // Clears every slot holding the id, not just the first.
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] == itemId) {
                equipment[i] = -1;
                equipmentN[i] = 0;
            }
        }
    }

    /**
     * Checks to see if whether we have the specified item equipped or not.
     * 
     * @param itemId
     * @return
     */
    public boolean hasItem(int itemId) {
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] == itemId) {
                return true;
            }
        }
        return false;
    }
}
