/*
 * Weighted item pick: the roll is compared with running chance totals, so weights 10 and 30 map
 * rolls 0 to 9 to the first id and 10 to 39 to the second.
 */
package server.model.content.drops;

import server.util.Misc;

public class DropTable {

	public String[] names;
	public int[] itemId;
	public int[] chance;

	public int roll() {
		int totalChance = 0;
		for (int i = 0; i < chance.length; i++) {
			totalChance += chance[i];
		}
		int dropRoll = Misc.random(totalChance);
		int currentTotal = 0;
		for (int i = 0; i < chance.length; i++) {
			currentTotal += chance[i];
			if (dropRoll < currentTotal) {
				return itemId[i];
			}
		}
		return -1;
	}

}
