/*
 * Adds one unit of an item per slot and empties one slot per removal, so holding several of an
 * item takes several slots. Free slots are found by scanning from the front or, for
 * addItemReverse, from the back. Every change sets updateRequired, which nothing here clears.
 */
package server.model.players;

import java.util.ArrayList;

import server.model.items.Item;

/**
 * 24 slots of one item each; an empty slot is id -1 with amount 0.
 */
public class PlayerInventory {

	public static final int SIZE = 24;

	public Item[] inventoryItems = new Item[SIZE];

	public boolean updateRequired = true;

	private Player p;

	public PlayerInventory(Player p) {
		this.p = p;
		// Fills every slot with an empty Item first; the other methods read .id of each slot and
		// would fail on the array's initial nulls.
		clear();
	}

	public void addItem(int id) {
		addItem(id, freeSlot(0, 1));
	}

	/**
	 * Puts the item in the slot, or in the first free one when that slot is taken.
	 */
	public void addItem(int id, int slot) {
		// A taken or out-of-range slot falls back to the first free one; addItem(id) on a full
		// inventory passes -1, lands here, and is then reported full below.
		if (slot < 0 || slot >= SIZE || inventoryItems[slot].id != -1) {
			slot = freeSlot(0, 1);
		}
		if (slot == -1) {
			p.getPP().sendMessage("Your inventory is full.");
			return;
		}
		inventoryItems[slot] = new Item(id, 1);
		updateRequired = true;
	}

	/**
	 * Adds the item to the last free slot.
	 */
	public void addItemReverse(int id) {
		addItem(id, freeSlot(SIZE - 1, -1));
	}

	private int freeSlot(int from, int step) {
		// Walks up from slot 0 with step 1 or down from SIZE - 1 with step -1, stopping at either
		// end; -1 means no empty slot.
		for (int i = from; i >= 0 && i < SIZE; i += step) {
			if (inventoryItems[i].id == -1) {
				return i;
			}
		}
		return -1;
	}

	public void removeItem(int slot) {
		if (slot >= 0 && slot < SIZE) {
			inventoryItems[slot] = new Item(-1, 0);
			updateRequired = true;
		}
	}

	public boolean removeItemId(int id) {
		for (int i = 0; i < SIZE; i++) {
			if (inventoryItems[i].id == id) {
				removeItem(i);
				return true;
			}
		}
		return false;
	}

	public void removeItemIdAmount(int id, int amount) {
		// The empty loop stops after amount removals or when removeItemId finds none: asking for 3
		// of an item held twice removes 2.
		for (int i = 0; i < amount && removeItemId(id); i++) {
		}
	}

	/**
	 * Swaps the items of two slots.
	 */
	public void moveItem(int from, int to) {
		if (from < 0 || from >= SIZE || to < 0 || to >= SIZE) {
			return;
		}
		Item item = inventoryItems[from];
		inventoryItems[from] = inventoryItems[to];
		inventoryItems[to] = item;
		updateRequired = true;
	}

	public boolean playerHasItem(int id) {
		return playerHasItemCount(id, 1);
	}

	public boolean playerHasItem(int id, int slot) {
		return slot >= 0 && slot < SIZE && inventoryItems[slot].id == id;
	}

	public boolean playerHasItemCount(int id, int amount) {
		return id != -1 && count(id) >= amount;
	}

	public boolean hasSpace(int slots) {
		// count(-1) counts empty slots, which is why playerHasItemCount excludes id -1.
		return count(-1) >= slots;
	}

	private int count(int id) {
		int count = 0;
		for (Item item : inventoryItems) {
			if (item.id == id) {
				count++;
			}
		}
		return count;
	}

	public void clear() {
		for (int i = 0; i < SIZE; i++) {
			inventoryItems[i] = new Item(-1, 0);
		}
		updateRequired = true;
	}

	public void setData(ArrayList<Integer> ids, ArrayList<Integer> amounts) {
		// Fills slots from 0 up to the shorter of ids and SIZE; amounts needs at least as many
		// entries, and slots past ids.size() keep their items.
		for (int i = 0; i < ids.size() && i < SIZE; i++) {
			inventoryItems[i] = new Item(ids.get(i), amounts.get(i));
		}
		updateRequired = true;
	}

	public ArrayList<Integer> getInventoryItemIds() {
		ArrayList<Integer> ids = new ArrayList<>();
		for (Item item : inventoryItems) {
			ids.add(item.id);
		}
		return ids;
	}

	public ArrayList<Integer> getInventoryItemCounts() {
		ArrayList<Integer> counts = new ArrayList<>();
		for (Item item : inventoryItems) {
			counts.add(item.amount);
		}
		return counts;
	}
}
