/*
 * Keeps a single list of items on the ground, each tagged with the game instance it lies in, and
 * raises updateRequired on each change so the player manager can resend them. Items are looked up
 * by id and position only.
 */
package server.model.items;

import java.util.ArrayList;
import java.util.List;

import server.model.players.Player;

/**
 * Items lying on the ground, each in one game instance (-1 is the lobby).
 */
public class GroundItemManager {

	private static GroundItemManager instance = new GroundItemManager();

	public static GroundItemManager getInstance() {
		return instance;
	}

	public static class GroundItem {
		public int id, x, z, amount, ownerId, instanceId;

		GroundItem(int id, int x, int z, int amount, int ownerId, int instanceId) {
			this.id = id;
			this.x = x;
			this.z = z;
			this.amount = amount;
			this.ownerId = ownerId;
			this.instanceId = instanceId;
		}
	}

	private final List<GroundItem> items = new ArrayList<>();

	/**
	 * Raised on every change; PlayerManager sends the items and clears it once per tick.
	 */
	public boolean updateRequired;

	public void addGroundItem(int id, int x, int z, int amount, int ownerId, int instanceId) {
		items.add(new GroundItem(id, x, z, amount, ownerId, instanceId));
		updateRequired = true;
	}

	public boolean itemExists(int id, int x, int z) {
		return find(id, x, z) != null;
	}

	public void removeGroundItem(int id, int x, int z) {
		// find returns null when nothing matches, and removing null from the list returns false,
		// so a missing item changes nothing.
		if (items.remove(find(id, x, z))) {
			updateRequired = true;
		}
	}

	public GroundItem find(int id, int x, int z) {
		for (GroundItem item : items) {
			// The first match in insertion order wins, whatever its instance.
			if (item.id == id && item.x == x && item.z == z) {
				return item;
			}
		}
		return null;
	}

	public void sendGroundItems(Player p) {
		List<GroundItem> visible = new ArrayList<>();
		for (GroundItem item : items) {
			if (item.instanceId == p.gameInstanceId) {
				visible.add(item);
			}
		}
		p.getPP().sendGroundItems(visible);
	}

	public void destroyAllInInstance(int instanceId) {
		if (items.removeIf(item -> item.instanceId == instanceId)) {
			updateRequired = true;
		}
	}
}
