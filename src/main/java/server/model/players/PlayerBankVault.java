package server.model.players;

import java.util.ArrayList;

import server.model.items.Item;

/**
 * 100 slots are shown as MAX_PAGE_COUNT pages of 25, so MAX_PAGE_COUNT × 25 must not exceed the
 * array length. An empty slot is id -1 with amount 0.
 */
public class PlayerBankVault {

	public static final int MAX_PAGE_COUNT = 4;

	// The current page we are looking at.
	private int currentPage;

	/**
	 * Item storage for our bank.
	 */
	public Item[] bankVaultItems = new Item[100];

	/**
	 * Player.
	 */
	private Player p;

	/**
	 * Constructor.
	 * 
	 * @param p
	 */
	public PlayerBankVault(Player p) {
		this.p = p;
		this.currentPage = 0;
		for (int i = 0; i < bankVaultItems.length; i++) {
			bankVaultItems[i] = new Item(-1, 0);
		}

		// A new vault starts with one of item 1 in the first slot.
		bankVaultItems[0] = new Item(1, 1);

		updateRequired = true;
	}

	public boolean isEmpty() {
		boolean isempty = true;
		for (int i = 0; i < bankVaultItems.length; i++) {
			if (bankVaultItems[i].id != -1) {
				isempty = false;
			}
		}
		return isempty;
	}

	/**
	 * Sets the data for the bank vault.
	 * 
	 * @param ids
	 * @param amounts
	 */
	public void setData(ArrayList<Integer> ids, ArrayList<Integer> amounts) {
		// Entries are written from index 0, and slots past ids.size() keep what they held. More
		// than 100 ids overflow the array, and amounts needs at least as many entries as ids.
		for (int i = 0; i < ids.size(); i++) {
			bankVaultItems[i] = new Item(ids.get(i), amounts.get(i));
		}

		// Updates the items so we have no more than one space for an item.
		for (int i = 0; i < bankVaultItems.length; i++) {
			for (int j = 0; j < i; j++) {
				if (bankVaultItems[i].id == bankVaultItems[j].id) {
					bankVaultItems[j].amount += bankVaultItems[i].amount;
					bankVaultItems[i] = new Item(-1, 0);
				}
			}
		}

		// A logic for moving the items to the left if possible incase an item is
		// removed somehow.
		for (int i = 0; i < bankVaultItems.length; i++) {
			for (int j = 0; j < i; j++) {
				if (bankVaultItems[j].id == -1) {
					bankVaultItems[j] = bankVaultItems[i];
					bankVaultItems[i] = new Item(-1, 0);
				}
			}
		}

		updateRequired = true;
	}

	/**
	 * To be called when we pack the player (paint the bank vault).
	 * 
	 * @return
	 */
	public Item[] getBankVaultItemsForCurrentPage() {
		// Page n covers indices 25n to 25n+24, so page 2 gives 50–74.
		Item[] page = new Item[25];
		for (int i = 25 * currentPage, j = 0; i < (25 * currentPage) + 25; i++, j++) {
			page[j] = bankVaultItems[i];
		}
		return page;
	}

	/**
	 * Get the next free slot.
	 * 
	 * @return
	 */
	public int getNextFreeSlot() {
		// This searches every page, not just the current one. -1 means the vault is full.
		for (int i = 0; i < bankVaultItems.length; i++) {
			if (bankVaultItems[i].id == -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Deposit item.
	 * 
	 * @param id
	 */
	public void depositItem(int id) {
		// A logic for adding more items to an already existing item.
		for (int i = 0; i < bankVaultItems.length; i++) {
			if (bankVaultItems[i].id == id) {
				if (p.getInventory().removeItemId(id)) {
					bankVaultItems[i].amount += 1;
					updateRequired = true;
					return;
				}
			}
		}

		int slot = getNextFreeSlot();
		if (slot == -1) {
			p.getPP().sendMessage("Your bank vault is too full.");
		} else if (p.getInventory().removeItemId(id)) {
			System.out.println("item " + id + " deposited in slot " + slot);
			bankVaultItems[slot] = new Item(id, 1);

			updateRequired = true;
		}
	}

	public void clear() {
		for (int i = 0; i < bankVaultItems.length; i++) {
			// Cash out is Item Id 27.
			if (bankVaultItems[i].id != 27) {
				bankVaultItems[i] = new Item(-1, 0);
				updateRequired = true;
			}
		}
	}

	/**
	 * Withdraw an item from the bank vault.
	 * 
	 * @param slot
	 */
	public void withdrawItem(int slot) {
		// slot is relative to the current page (0–24) and is mapped to the array through
		// SlotToArrayIndex.
		if (slot < 0 || slot >= 25) {
			return;
		}

		Item item = bankVaultItems[SlotToArrayIndex(slot)];
		if (item.id == -1 || item.amount <= 0) {
			return;
		}

		if (p.getInventory().hasSpace(1)) {
			p.getInventory().addItem(item.id);
			p.getPP().sendSound("Vault_Withdraw");
		} else {
			p.getPP().sendMessage("Your inventory is already full.");
			return;
		}

		// One unit leaves per withdrawal; the slot reverts to empty at zero.
		bankVaultItems[SlotToArrayIndex(slot)].amount -= 1;
		if (bankVaultItems[SlotToArrayIndex(slot)].amount <= 0) {
			bankVaultItems[SlotToArrayIndex(slot)] = new Item(-1, 0);
		}
		updateRequired = true;
	}

	/**
	 * Removes a certain amount of items.
	 * 
	 * @param amount
	 */
	public void removeItem(int itemId, int amount) {
		// Only the first slot holding the id is reduced. An amount at or below zero empties it.
		for (int j = 0; j < bankVaultItems.length; j++) {
			if (bankVaultItems[j].id == itemId) {
				bankVaultItems[j].amount -= amount;
				if (bankVaultItems[j].amount <= 0) {
					bankVaultItems[j] = new Item(-1, 0);
				}
				updateRequired = true;
				return;
			}
		}
	}

	/**
	 * Swaps two items on the current page.
	 * 
	 * @param slot1
	 * @param slot2
	 */
	public void swap(int slot1, int slot2) {
		// Both slots refer to the current page.
		if (slot1 < 0 || slot1 >= 25 || slot2 < 0 || slot2 >= 25) {
			return;
		}

		int index1 = SlotToArrayIndex(slot1);
		int index2 = SlotToArrayIndex(slot2);
		Item temp = bankVaultItems[index2];
		bankVaultItems[index2] = bankVaultItems[index1];
		bankVaultItems[index1] = temp;
		updateRequired = true;
	}

	/**
	 * Slot to array index.
	 * 
	 * @param slot
	 * @return
	 */
	private int SlotToArrayIndex(int slot) {
		return (currentPage * 25) + slot;
	}

	/**
	 * Index-aligned with getBankVaultCounts; together they have the shape setData reads back.
	 */
	public ArrayList<Integer> getBankVaultIds() {
		ArrayList<Integer> ids = new ArrayList<>();
		for (int i = 0; i < bankVaultItems.length; i++) {
			ids.add(bankVaultItems[i].id);
		}
		return ids;
	}

	public ArrayList<Integer> getBankVaultCounts() {
		ArrayList<Integer> counts = new ArrayList<>();
		for (int i = 0; i < bankVaultItems.length; i++) {
			counts.add(bankVaultItems[i].amount);
		}
		return counts;
	}

	/**
	 * Next page up.
	 * 
	 */
	public void nextPage() {
		// Wraps from the last page to the first. The label is 1-based, e.g. "1/4".
		currentPage += 1;
		currentPage %= MAX_PAGE_COUNT;
		updateRequired = true;

		p.getPP().sendFrame("BankVault_Page_Text", "" + (currentPage + 1) + "/" + MAX_PAGE_COUNT);
	}

	/**
	 * Go to the previous page downwards.
	 * 
	 */
	public void previousPage() {
		// Wraps from the first page to the last.
		currentPage -= 1;
		if (currentPage < 0) {
			currentPage = MAX_PAGE_COUNT - 1;
		}
		updateRequired = true;

		p.getPP().sendFrame("BankVault_Page_Text", "" + (currentPage + 1) + "/" + MAX_PAGE_COUNT);
	}

	/**
	 * Deposit all items in our inventory.
	 * 
	 * @require enough space in our bank vault.
	 */
	public void bankAll() {
		// Deposits one unit per occupied inventory slot. The sound plays even if nothing moved.
		for (int i = 0; i < p.getInventory().inventoryItems.length; i++) {
			if (p.getInventory().inventoryItems[i].id != -1) {
				depositItem(p.getInventory().inventoryItems[i].id);
			}
		}
		p.getPP().sendSound("Vault_Deposit");
	}

	public boolean containsItem(int id) {
		for (int i = 0; i < bankVaultItems.length; i++) {
			if (bankVaultItems[i].id == id) {
				return true;
			}
		}
		return false;
	}

	public int getItemCount(int id) {
		// Returns the amount in the first matching slot only.
		for (int i = 0; i < bankVaultItems.length; i++) {
			if (bankVaultItems[i].id == id) {
				return bankVaultItems[i].amount;
			}
		}
		return 0;
	}

	/**
	 * Can we update the bank vault?
	 */
	public boolean updateRequired = false;

	public boolean bankVaultOpen = false;
}
