/*
 * Turns four copies of an item into one copy of the next item in its upgrade row. forgeItem checks
 * the waiting-claim flag and the held count first, then scans the table for the id and swaps the
 * items in the player's inventory.
 */
package server.model.players;

public class PlayerForging {
	
	public static final int FORGE_ITEM_COUNT_REQUIRED = 4;
	
	/**
	 * Each row is a chain of seven item ids in upgrade order: a match in columns 0 to 5 forges
	 * into the column to its right, and column 6 ends the chain.
	 */
	private static final int[][] FORGING_DATA = {
			{0,  33,   34,   35,   36,   37,   38},
			{1,  39,   40,   41,   42,   43,   44},
			{2,  45,   46,   47,   48,   49,   50},
			{3,  51,   52,   53,   54,   55,   56},
			{4,  57,   58,   59,   60,   61,   62},
			{5,  63,   64,   65,   66,   67,   68},
			{6,  69,   70,   71,   72,   73,   74},
			{12, 75,   76,   77,   78,   79,   80},
			{14, 81,   82,   83,   84,   85,   86},
			{15, 87,   88,   89,   90,   91,   92},
			{17, 93,   94,   95,   96,   97,   98},
			{18, 99,   100,  101,  102,  103,  104},
			{19, 105,  106,  107,  108,  109,  110},
			{20, 111,  112,  113,  114,  115,  116},
			{24, 117,  118,  119,  120,  121,  122},
			{25, 123,  124,  125,  126,  127,  128},
			{26, 129,  130,  131,  132,  133,  134},
			{153,154,  155,  156,  157,  158,  159},
	};
	
	private Player p;
	
	public boolean itemsTaken = false;
	public int returnItemId = -1;

	public PlayerForging(Player p) {
		this.p = p;
	}
	
	/**
	 * Example: id 35 sits in row 0, column 3, so four 35s are removed and one 36 added. An id
	 * outside the table or in column 6 passes both checks but changes nothing and sends no
	 * message.
	 */
	public void forgeItem(int id) {
		if(itemsTaken)  {
			p.getPP().sendMessage("You already have an item waiting to be claimed.");
			return;
		}
		if(!p.getInventory().playerHasItemCount(id, FORGE_ITEM_COUNT_REQUIRED)) {
			p.getPP().sendMessage("You need 4 of this item to forge.");
			return;
		}
		
		for(int i = 0; i < FORGING_DATA.length; i++) {
			for(int level = 0; level < 7; level++) {
				// the last level has no upgrade
				if(FORGING_DATA[i][level] == id && level < 6) {
					int currentItem = FORGING_DATA[i][level];
					int newItemId = FORGING_DATA[i][level+1];
					p.getPP().sendMessage("Item detected "+currentItem+" upgrading to item "+newItemId);
					p.getInventory().removeItemIdAmount(currentItem, FORGE_ITEM_COUNT_REQUIRED);
					p.getInventory().addItem(newItemId);
				}
			}
		}
		
	}

}
