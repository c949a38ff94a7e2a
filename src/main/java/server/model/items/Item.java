package server.model.items;

/**
 * An item id and how many; an empty slot is id -1 with amount 0.
 */
public class Item {

	public int id;
	public int amount;

	public Item(int id, int amount) {
		this.id = id;
		this.amount = amount;
	}
}
