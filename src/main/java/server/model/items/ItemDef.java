/*
 * Loads every item definition from a JSON array once, when the singleton is built, into an array
 * indexed by item id, and answers each property lookup from it. Ids that are negative, past the
 * end or absent from the file get a shared default whose fields hold Java defaults, with an empty
 * name, an empty projectile and fire sound, and tradable true. If the file cannot be read, the
 * error is logged and every lookup returns that default.
 */
package server.model.items;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import com.google.gson.Gson;

import server.Server;

/**
 * The definitions of every item, loaded from data/items.json. Unknown ids read as a plain item
 * worn in the weapon slot.
 */
public class ItemDef {

	public static final String ITEM_FILE = "data/items.json";

	/**
	 * One more than the highest item id loaded.
	 */
	public static int totalItemsLoaded;

	private static ItemDef instance = new ItemDef();

	public static ItemDef getInstance() {
		return instance;
	}

	private static class Definition {
		int id;
		String name = "";
		boolean wearable;
		boolean tradable = true;
		int slot;
		int type;
		int maxDamage;
		int effectiveRange;
		int clipCapacity;
		float explosionRadius;
		boolean rocketLauncher;
		String projectile = "";
		String fireSound = "";
	}

	private static final Definition NONE = new Definition();

	private Definition[] definitions = new Definition[0];

	private ItemDef() {
		try (Reader reader = new FileReader(ITEM_FILE)) {
			Definition[] loaded = new Gson().fromJson(reader, Definition[].class);
			for (Definition d : loaded) {
				// For example, ids 0, 3 and 7 give a length of 8, which leaves indexes 1, 2, 4, 5
				// and 6 null.
				totalItemsLoaded = Math.max(totalItemsLoaded, d.id + 1);
			}
			definitions = new Definition[totalItemsLoaded];
			for (Definition d : loaded) {
				// A repeated id keeps the later entry.
				definitions[d.id] = d;
			}
			Server.logger.info("Loaded " + loaded.length + " item definitions.");
		} catch (IOException e) {
			Server.logger.severe("Could not load " + ITEM_FILE + ": " + e);
		}
	}

	private Definition get(int id) {
		// These checks send every unknown id to NONE, so callers never get null or an index error.
		if (id < 0 || id >= definitions.length || definitions[id] == null) {
			return NONE;
		}
		return definitions[id];
	}

	public String getName(int id) {
		return get(id).name;
	}

	public boolean isWearable(int id) {
		return get(id).wearable;
	}

	public boolean isTradable(int id) {
		return get(id).tradable;
	}

	public int getItemSlot(int id) {
		return get(id).slot;
	}

	/**
	 * 0 for a gun or tool, 1 for an item that is thrown from the weapon slot.
	 */
	public int getItemType(int id) {
		return get(id).type;
	}

	public int getMaxDamage(int id) {
		return get(id).maxDamage;
	}

	public int getEffectiveRange(int id) {
		return get(id).effectiveRange;
	}

	public int getMaxClipCapacity(int id) {
		return get(id).clipCapacity;
	}

	public float getExplosionRadius(int id) {
		return get(id).explosionRadius;
	}

	public boolean isRocketLauncher(int id) {
		return get(id).rocketLauncher;
	}

	public String getProjectile(int id) {
		return get(id).projectile;
	}

	public String getFireSound(int id) {
		return get(id).fireSound;
	}
}
