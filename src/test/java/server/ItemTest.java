/*
 * Exercises item handling through a logged-in client: moving, equipping, dropping and picking up,
 * potions and ammo, the bank vault, forging, mining, the crate and prize chest, and admin item
 * commands. Most tests use a fresh admin account (rights 4). They assert on INVENTORY, BANK and
 * APPEARANCE messages through slots and wears. Each of these takes the first matching message and
 * leaves earlier ones in the inbox, so a message that was skipped can still match a later wait.
 * Inventory and bank bodies hold a count byte, then an id and count int for each slot.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.model.players.PlayerPackets.*;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.model.Filters;

import server.TestServer.Msg;
import server.TestServer.TestClient;
import server.util.Misc;

class ItemTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Waits for an inventory or bank message whose first slots hold these ids.
	 */
	static List<Integer> slots(TestClient c, int opcode, Integer... ids) throws InterruptedException {
		// Only the first ids.length slots are compared, and -1 stands for an empty slot. For
		// example, slots(c, INVENTORY, -1, 32) matches any inventory whose slot 0 is empty and
		// whose slot 1 holds item 32.
		return c.await(opcode, m -> m.itemIds().subList(0, ids.length).equals(List.of(ids))).itemIds();
	}

	static void wears(TestClient c, int weapon) throws InterruptedException {
		// Appearance layout as read here: a player id int (-1 for the client's own), a string, an
		// int and a byte, then the weapon int. It matches the own appearance wearing that weapon,
		// with -1 meaning none.
		c.await(APPEARANCE, m -> {
			ByteBuffer b = m.fields();
			boolean own = b.getInt() == -1;
			Msg.str(b);
			b.getInt();
			b.get();
			return own && b.getInt() == weapon;
		});
	}

	@Test
	void movesEquipsAndUnequips() throws Exception {
		TestClient c = TestClient.admin();
		c.send("/item 2");
		slots(c, INVENTORY, 2);
		// Moves slot 0 to slot 5. Equipping from slot 5 then leaves item id 0 in that slot, and
		// unequipping puts item 2 into slot 0.
		c.send("!44 i:0 i:5");
		slots(c, INVENTORY, -1, -1, -1, -1, -1, 2);
		c.send("!45 i:2 i:5");
		wears(c, 2);
		slots(c, INVENTORY, -1, -1, -1, -1, -1, 0);
		c.send("!47 i:0");
		wears(c, -1);
		slots(c, INVENTORY, 2, -1, -1, -1, -1, 0);
	}

	@Test
	void dropsAndPicksUpWithinThreeTiles() throws Exception {
		String name = TestServer.newName();
		TestServer.createAccount(name, "secret", 4);
		// The stored inventory is set before login, to one stack of item 3 with count 3.
		TestServer.players().updateOne(Filters.eq("username", name), new Document("$set",
				new Document("inventory_item_ids", List.of(3)).append("inventory_item_counts", List.of(3))));
		TestClient c = TestClient.login(name);
		c.moveTo(321, 0, 654);
		c.send("/item 32");
		slots(c, INVENTORY, 3, 32);
		// Drops item 3 from slot 0.
		c.send("!42 i:3 i:0");
		c.await(GROUND_ITEMS, m -> {
			ByteBuffer b = m.fields();
			for (int n = b.getInt(); n > 0; n--) {
				// Ground entries are four ints: id, x, z and count. The non-short-circuit & reads
				// all four for every entry, keeping the buffer aligned even when the id differs.
				// The expected entry is item 3 at 321, 654 with count 3.
				if (b.getInt() == 3 & b.getInt() == 321 & b.getInt() == 654 & b.getInt() == 3) {
					return true;
				}
			}
			return false;
		});
		slots(c, INVENTORY, -1, 32);
		c.send("!42 i:32 i:1");
		// Item 32 is refused when dropped.
		c.awaitMessage("You cannot drop this item.");
		c.clear();
		// From x 325, 4 tiles off, picking up brings no inventory change within 500 ms. From 323,
		// 2 tiles off, it works.
		c.moveTo(325, 0, 654);
		c.send("!46 i:3 i:321 i:654");
		assertTrue(c.none(INVENTORY, m -> m.itemIds().get(0) == 3, 500));
		c.moveTo(323, 0, 654);
		c.send("!46 i:3 i:321 i:654");
		// The absolute read at byte 5 skips the count byte and slot 0's id, giving the stack's
		// count: all 3 come back.
		assertEquals(3, c.await(INVENTORY, m -> m.itemIds().subList(0, 2).equals(List.of(3, 32))).fields().getInt(5));
	}

	@Test
	void drinksPotionsAndUsesAmmoOnlyInAGame() throws Exception {
		TestClient c = TestClient.admin();
		c.send("/item 8");
		slots(c, INVENTORY, 8);
		c.send("!45 i:8 i:0");
		// At full health the potion is refused. After the Character_3 button the same use succeeds
		// and the potion leaves the inventory.
		c.awaitMessage("Your health is already full.");
		c.button("Character_3");
		c.clear();
		c.send("!45 i:8 i:0");
		c.awaitMessage("The potion restores your health.");
		slots(c, INVENTORY, -1);
		c.send("/item 22");
		c.send("/item 21");
		c.send("!45 i:22 i:0");
		c.send("!45 i:21 i:1");
		// In the lobby both ammo items are refused with their own messages. Inside a solo game the
		// rocket frame then shows a total out of 4, and both slots empty.
		c.awaitMessage("You cannot claim Ammo outside of a game instance.");
		c.awaitMessage("You cannot use Rocket Ammo in the Lobby.");
		c.button("Join_Room_Solo_Button");
		c.await(JOINED_INSTANCE, m -> true);
		c.clear();
		c.send("!45 i:22 i:0");
		c.send("!45 i:21 i:1");
		c.await(FRAME, m -> m.text().equals("Rocket_Amount") && m.text2().endsWith("/4"));
		slots(c, INVENTORY, -1, -1);
	}

	@Test
	void bankVaultKeepsItemsAcrossALogout() throws Exception {
		TestClient c = TestClient.admin();
		c.send("/item 5");
		c.send("/item 6");
		c.send("/item 7");
		slots(c, INVENTORY, 5, 6, 7);
		// vault_trigger opens the vault. Using item 5 there moves it into the bank after the item
		// 1 the bank already holds.
		c.send("!41 s:vault_trigger i:0 i:0");
		c.awaitInterface("BankVaultCanvas");
		c.send("!45 i:5 i:0");
		slots(c, BANK, 1, 5, -1);
		c.button("BankVault_DepositAll_Button");
		slots(c, BANK, 1, 5, 6, 7);
		slots(c, INVENTORY, -1, -1, -1);
		// With the vault open, this swaps bank slots 0 and 3: 1, 5, 6, 7 becomes 7, 5, 6, 1.
		c.send("!44 i:0 i:3");
		slots(c, BANK, 7, 5, 6, 1);
		c.button("BankVault_Button_Next");
		// Four items need four pages, so the page text reads n/4.
		assertEquals("2/4", c.awaitFrame("BankVault_Page_Text"));
		c.button("BankVault_Button_Previous");
		assertEquals("1/4", c.awaitFrame("BankVault_Page_Text"));
		// Withdraws bank slot 1, item 5, into inventory slot 0 and leaves a hole at bank slot 1.
		c.send("!18 i:1");
		slots(c, BANK, 7, -1, 6, 1);
		slots(c, INVENTORY, 5);
		c.button("BankVault_ExitVault_Button");
		c.send("!45 i:5 i:0");
		wears(c, 5);
		c.send("!2");
		c.awaitClosed();
		c = TestClient.login(c.name);
		// After the new login the bank comes back compacted, 7, 6, 1, with the hole closed.
		// Inventory slot 0 holds item id 0, the same as after equipping in movesEquipsAndUnequips.
		slots(c, BANK, 7, 6, 1, -1);
		slots(c, INVENTORY, 0);
	}

	@Test
	void aLoadedVaultMergesTheWholeAmountOfARepeatedItem() throws Exception {
		String name = TestServer.newName();
		// Item 5 is stored twice, with counts 1 and 3.
		TestServer.players().insertOne(new Document("username", name).append("password", Misc.MD5("secret"))
				.append("bank_item_ids", List.of(5, 9, 5)).append("bank_item_counts", List.of(1, 1, 3)));
		TestClient c = TestClient.login(name);
		c.await(BANK, m -> {
			ByteBuffer b = m.fields();
			b.get();
			// Loading merges the repeats: the first entry is item 5 with count 4 (1 + 3), then
			// item 9 with count 1. & keeps every read happening.
			return b.getInt() == 5 & b.getInt() == 4 & b.getInt() == 9 & b.getInt() == 1;
		});
	}

	@Test
	void forgesFourIntoTheNextTier() throws Exception {
		TestClient c = TestClient.admin();
		c.send("!41 s:open_forge i:0 i:0");
		c.awaitInterface("ForgeCanvas");
		// Three of item 0 are refused with a message, and a fourth makes the forge replace all
		// four with item 33.
		c.send("/itemn 0 3");
		slots(c, INVENTORY, 0, 0, 0, -1);
		c.send("/forge 0");
		c.awaitMessage("You need 4 of this item to forge.");
		c.send("/item 0");
		c.send("/forge 0");
		c.awaitMessage("upgrading to item 33");
		slots(c, INVENTORY, 33, -1);
	}

	@Test
	void minesOreWithAStrongEnoughPickaxe() throws Exception {
		TestClient c = TestClient.admin();
		c.send("/item 153");
		c.send("!45 i:153 i:0");
		wears(c, 153);
		// With pickaxe 153 worn, rock 1 and rock -153 are both refused.
		c.send("!53 i:1");
		c.awaitMessage("You need a better pickaxe to mine this rock.");
		c.send("!53 i:-153");
		c.awaitMessage("You need a better pickaxe to mine this rock.");
		// Repeated attempts on rock 0 end with the ore, item 160, in slot 23, and the stats menu
		// then shows a nonzero count.
		for (int i = 0; i < 51; i++) {
			c.send("!53 i:0");
		}
		c.awaitMessage("You get some ore.");
		c.await(INVENTORY, m -> m.itemIds().get(23) == 160);
		c.button("ButtonStats_EscapeMenu");
		assertNotEquals("0", c.awaitFrame("Stats_Rocks_Mined"));
	}

	@Test
	void crateAndPrizeChestGiveOneItemEach() throws Exception {
		TestClient c = TestClient.admin();
		c.send("!41 s:prizechest i:0 i:0");
		c.awaitMessage("You need a key to open this chest.");
		// Twenty-four keys (item 152) fill the inventory, so the chest is refused for lack of
		// space.
		c.send("/itemn 152 24");
		slots(c, INVENTORY, Collections.nCopies(24, 152).toArray(new Integer[0]));
		c.clear();
		c.send("!41 s:prizechest i:0 i:0");
		c.awaitMessage("You need at least 1 free inventory space");
		// With 0 ms this checks only what arrived since clear: no inventory update followed the
		// refusal.
		assertTrue(c.none(INVENTORY, m -> true, 0));
		c.send("/clearinventory");
		c.send("/item 152");
		c.send("!41 s:raygun_crate i:0 i:0");
		c.moveTo(100, 30, 300);
		// At 100, 300 the crate gives a ray gun, item 7. A second try within 300 ms gives no
		// second one.
		c.send("!41 s:raygun_crate i:100 i:300");
		c.awaitMessage("you get a ray gun!");
		c.send("!41 s:raygun_crate i:100 i:300");
		slots(c, INVENTORY, 152, 7, -1);
		assertTrue(c.none(MESSAGE, m -> m.text().equals("you get a ray gun!"), 300));
		c.send("!41 s:prizechest i:0 i:0");
		ByteBuffer list = c.await(PRIZE_CHEST, m -> true).fields();
		// An absolute read skips one leading byte and takes the 40th int of the prize list as the
		// prize.
		int prize = list.getInt(1 + 39 * 4);
		// Opening the chest uses up the key, so slot 0 empties.
		slots(c, INVENTORY, -1, 7, -1);
		for (int i = 0; i < 17; i++) {
			Thread.sleep(1000);
			c.send("!48");
		}
		// The prize lands in the key's old slot 0 beside the ray gun, and the inventory holds
		// exactly two items.
		List<Integer> after = c.await(INVENTORY, m -> m.itemIds().contains(prize)).itemIds();
		assertEquals(List.of(prize, 7, -1), after.subList(0, 3));
		assertEquals(2, after.stream().filter(id -> id != -1).count());
	}

	@Test
	void adminItemCommands() throws Exception {
		TestClient admin = TestClient.admin();
		TestClient other = TestClient.login(TestServer.newName());
		other.send("/item 4");
		admin.send("/giveitem 4 " + other.name + " 2");
		admin.awaitMessage("Success.");
		// The match needs exactly two of item 4 followed by an empty slot.
		slots(other, INVENTORY, 4, 4, -1);
		admin.send("/itemn 4 11");
		slots(admin, INVENTORY, Collections.nCopies(11, 4).toArray(new Integer[0]));
		admin.send("/dropall");
		// After /dropall of eleven items, slot 10 still holds item 4.
		slots(admin, INVENTORY, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, -1);
		admin.clear();
		admin.send("/clearinventory");
		slots(admin, INVENTORY, Collections.nCopies(24, -1).toArray(new Integer[0]));
		admin.send("/clearbank");
		slots(admin, BANK, -1);
		admin.send("/clearequipment");
		wears(admin, -1);
		admin.send("/itemn 4 2");
		admin.send("!45 i:4 i:0");
		wears(admin, 4);
		slots(admin, INVENTORY, -1, 4);
		admin.clear();
		// /clearall empties both the equipment and the inventory at once.
		admin.send("/clearall");
		wears(admin, -1);
		slots(admin, INVENTORY, -1, -1);
	}
}
