/*
 * Drives the running game server end to end through test clients to check the wallet-linked
 * features: linking and verifying a number, balances, the operator's prize-pool commands, pool
 * updates after a lost game, the item exchange with payments and refunds, starters, the fountain,
 * daily tasks and the price check. The server is started once for all tests. Each test logs in its
 * own clients, sends chat commands or typed "!" messages, and waits on server replies or on state
 * the test services record, such as registered numbers, balances and posted webhooks. Waits that
 * depend on background work go through idle, which keeps pinging the clients while it polls.
 * register hands out a fresh number on every call from a counter shared by all tests.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.model.players.PlayerPackets.*;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.TestServer.Msg;
import server.TestServer.TestClient;
import server.event.EventManager;
import server.model.content.trading.ListingManager;
import server.model.content.trading.TradeListing;
import server.model.content.gamemode.GameInstance;
import server.model.global.CryptoPriceManager;
import server.model.global.PrizePool;
import server.model.players.PlayerManager;
import server.util.HTTP;

class WalletTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Pings the clients, so that they stay online, until the check passes.
	 */
	static void idle(Check done, TestClient... cs) throws Exception {
		// Checks before each round, so a check that already holds sends no ping. Gives up after 70
		// rounds of 500 ms, about 35 seconds, without failing, so callers assert afterwards.
		for (int i = 0; i < 70 && !done.ok(); i++) {
			for (TestClient c : cs) {
				// A one-byte message of type 48 with no fields, the ping.
				c.send("!48");
			}
			Thread.sleep(500);
		}
	}

	static boolean has(TestClient c, String text) throws Exception {
		// none with a zero wait reports that no matching MESSAGE has arrived, so the negation is
		// true once any received message contains the text.
		return !c.none(MESSAGE, m -> m.text().contains(text), 0);
	}

	static double balance(String number) {
		return TestServer.services.balance(number, "divi");
	}

	/**
	 * Seeded with the clock so numbers differ from earlier runs; each registration takes the next
	 * value.
	 */
	static long numbers = System.currentTimeMillis();

	static String register(TestClient c) throws Exception {
		// With the counter at 5000, this sends "/register +5000", returns "5000" without the plus,
		// and leaves 5001 for the next call.
		String n = "" + numbers++;
		c.send("/register +" + n);
		c.awaitMessage("You must pay 1 divi to verify your account.");
		return n;
	}

	/**
	 * An INTERFACE payload is a name string followed by one byte, where 1 means the interface
	 * opened.
	 */
	static boolean open(Msg m) {
		ByteBuffer b = m.fields();
		Msg.str(b);
		return b.get() == 1;
	}

	/**
	 * The payload is a one-byte entry count, then per entry a seller string and three ints: id,
	 * amount, price. The non-short-circuit & reads every field of an entry even after a mismatch,
	 * keeping the buffer aligned on the next entry.
	 */
	static boolean listed(Msg m, String seller, int id, int amount, int price) {
		ByteBuffer b = m.fields();
		for (int i = b.get(); i > 0; i--) {
			if (Msg.str(b).equals(seller) & b.getInt() == id & b.getInt() == amount & b.getInt() == price) {
				return true;
			}
		}
		return false;
	}

	@Test
	void registersAndConnectsANumber() throws Exception {
		TestClient c = TestClient.login(TestServer.newName());
		idle(() -> !c.none(INTERFACE, m -> m.text().equals("DiviGoCanvas"), 0), c);
		assertTrue(open(c.awaitInterface("DiviGoCanvas")));
		// linked is a second number, the registered one with 7 appended, sent to the wallet API's
		// link method as if the user had connected it outside the game.
		String n = register(c), linked = n + "7";
		HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
				"{\"method\":\"link\",\"user\":\"" + c.name + "\",\"number\":\"" + linked + "\"}");
		c.button("Connect_DiviGo");
		assertTrue(c.awaitFrame("url").endsWith("connect_wallet.php?user=" + c.name));
		// Waits both for the chat confirmation and for the test services to record the linked
		// number.
		idle(() -> has(c, "has now been connected") && TestServer.services.registered.contains(linked), c);
		c.awaitMessage("The number " + linked + " has now been connected to your account.");
		assertFalse(open(c.awaitInterface("DiviGoCanvas")));
		assertTrue(TestServer.services.registered.contains(n));
	}

	@Test
	void balancesAnswerWhatTheWalletHolds() throws Exception {
		TestClient c = TestClient.admin();
		String n = register(c);
		c.send("/givemedivi");
		c.send("/givemecore");
		// The grants arrive in the wallet asynchronously, so the test polls until it holds 0.5
		// divi and 0.1 core before asking for balances.
		idle(() -> balance(n) == 0.5 && TestServer.services.balance(n, "core") == 0.1, c);
		c.send("/balance");
		c.await(MESSAGE, m -> m.text().equals("0.5"));
		c.send("/corebalance");
		c.await(MESSAGE, m -> m.text().equals("0"));
	}

	@Test
	void theOperatorIsPaidAndSetsThePrizePool() throws Exception {
		TestClient op = TestClient.login("operator");
		String n = register(op);
		op.send("/payme 3");
		op.send("/setprize 40");
		op.awaitMessage("Prize pool set to 40");
		op.send("/prizepool");
		op.awaitMessage("Current prize pool: 40");
		// The payment lands in the wallet asynchronously, so its balance is polled before the
		// assertion.
		idle(() -> balance(n) == 3, op);
		assertEquals(3.0, balance(n));
	}

	@Test
	void aLostGamesRemainderGoesIntoThePoolAndIsPosted() throws Exception {
		TestClient c = TestClient.login(TestServer.newName());
		c.button("Join_Room_Solo_Button");
		c.await(JOINED_INSTANCE, m -> m.fields().get() == 1);
		GameInstance game = PlayerManager.getInstance().getPlayerWithId(c.uuid).getGameInstance();
		int pool = PrizePool.getInstance().getPrizePool();
		// A prize of 5, together with deathCount already at maxPlayers, makes the next death lose
		// the game. The 5 then goes into the pool, so a pool of 40 becomes 45, and the posted
		// webhook names 45.
		game.diviPrize = 5;
		game.deathCount = game.maxPlayers;
		c.send("/die");
		c.await(FRAME, m -> m.text2().equals("DEFEAT"));
		String update = "The prize pool has been updated to " + (pool + 5) + " Divi!";
		idle(() -> TestServer.services.webhooks.stream().anyMatch(w -> w.contains(update)), c);
		assertEquals(pool + 5, PrizePool.getInstance().getPrizePool());
		assertTrue(TestServer.services.webhooks.stream().anyMatch(w -> w.contains(update)));
	}

	@Test
	void listsSearchesDelistsAndAsksForThePayment() throws Exception {
		TestClient s = TestClient.admin(), b = TestClient.login(TestServer.newName());
		// Selling is refused until the account has registered a number.
		s.send("/sell 2 1 9");
		s.awaitMessage("You can't sell until you've registered with divi go.");
		register(s);
		s.send("/item 2");
		// Checks the three refusals in turn: item 32 cannot be sold, a price of 0, and a price of
		// 100000, which is over the cap.
		s.send("/sell 32 1 5");
		s.awaitMessage("You cannot sell this item.");
		s.send("/sell 2 1 0");
		s.awaitMessage("Price cannot be 0 or below.");
		s.send("/sell 2 1 100000");
		s.awaitMessage("You cannot sell for more than 100,000 divi.");
		s.send("/sell 2 1 9");
		s.await(SELLING_LIST, m -> listed(m, s.name, 2, 1, 9));
		// Typed message 41 with the text "open_exchange" and two zero ints opens the exchange
		// canvas for the buyer.
		b.send("!41 s:open_exchange i:0 i:0");
		assertTrue(open(b.awaitInterface("WeaponExchangeCanvas")));
		b.await(BUY_LIST, m -> listed(m, s.name, 2, 1, 9));
		b.send("/search rifle");
		b.await(BUY_LIST, m -> listed(m, s.name, 2, 1, 9));
		s.send("/listings");
		s.send("/searchitem 2");
		// Awaited twice, once for the /listings reply and once for the /searchitem reply.
		s.awaitMessage("1x item 2 sold by " + s.name + " for 9 each.");
		s.awaitMessage("1x item 2 sold by " + s.name + " for 9 each.");
		register(b);
		b.send("/buy " + s.name + " 2 1 9");
		b.awaitMessage("Please confirm the payment in your wallet");
		// Drops earlier messages, so the awaits below can only match updates sent after the
		// delist.
		s.clear();
		s.send("/delist 2 1 9");
		s.await(SELLING_LIST, m -> !listed(m, s.name, 2, 1, 9));
		s.await(INVENTORY, m -> m.itemIds().contains(2));
	}

	@Test
	void aFullExchangeSavesANewListingAndADelistTakesTheSellersOwn() throws Exception {
		TestClient s = TestClient.admin();
		register(s);
		s.send("/item 2");
		ListingManager exchange = ListingManager.getInstance();
		String other = "-";
		// Another seller's listings fill the file to just under 64000 bytes. Holding the event lock
		// keeps a pending purchase from reading the file meanwhile.
		synchronized (EventManager.getInstance()) {
			exchange.readListings();
			// Each listing is counted as 16 bytes plus 2 per character of the seller name, so a
			// filler with the one-character name "-" costs 18. If the existing listings take 1000
			// bytes, room is 62996 and 3499 copies are added.
			int room = 64000 - 4;
			for (TradeListing t : exchange.listings) {
				room -= 16 + 2 * t.sellerName.length();
			}
			exchange.listings.addAll(Collections.nCopies(Math.max(0, room / 18), new TradeListing(other, 2, 1, 9)));
			exchange.saveListings();
		}
		try {
			s.send("/sell 2 1 9");
			s.await(SELLING_LIST, m -> listed(m, s.name, 2, 1, 9));
			s.send("/delist 2 1 9");
			s.await(SELLING_LIST, m -> !listed(m, s.name, 2, 1, 9));
			s.await(INVENTORY, m -> m.itemIds().contains(2));
		} finally {
			// Reloads the file and strips every filler listing whatever the outcome, so later
			// tests start from the original listings.
			synchronized (EventManager.getInstance()) {
				exchange.readListings();
				exchange.listings.removeIf(t -> t.sellerName.equals(other));
				exchange.saveListings();
			}
		}
	}

	@Test
	void aPaidListingIsSoldOnceAndTheRestIsRefunded() throws Exception {
		TestClient s = TestClient.admin();
		String ns = register(s);
		s.send("/itemn 3 3");
		s.send("/sell 3 3 7");
		s.await(SELLING_LIST, m -> listed(m, s.name, 3, 3, 7));
		s.send("!2");
		TestClient[] b = { TestClient.login(TestServer.newName()), TestClient.login(TestServer.newName()),
				TestClient.login(TestServer.newName()) };
		String[] n = { register(b[0]), register(b[1]), register(b[2]) };
		// Orders for 2, 3 and 1 are placed against 3 in stock. The first is filled in full, the
		// second gets only the 1 left and 2 refunded, and the third finds nothing and is refunded
		// in full.
		int[] amounts = { 2, 3, 1 };
		// While paid is set, payment requests succeed; it is cleared in finally so other tests are
		// unaffected.
		TestServer.PayingServices.paid = true;
		try {
			for (int i = 0; i < 3; i++) {
				b[i].send("/buy " + s.name + " 3 " + amounts[i] + " 7");
				b[i].awaitMessage("Please confirm the payment in your wallet");
			}
			// Waits until the seller holds 21 and the last buyer's refund has arrived.
			idle(() -> balance(ns) == 21 && balance(n[2]) > 0, b);
		} finally {
			TestServer.PayingServices.paid = false;
		}
		b[0].await(INVENTORY, m -> Collections.frequency(m.itemIds(), 3) == 2);
		b[1].await(INVENTORY, m -> Collections.frequency(m.itemIds(), 3) == 1);
		assertTrue(b[2].none(INVENTORY, m -> m.itemIds().contains(3), 0));
		assertEquals(0.0, balance(n[0]));
		assertEquals(14.0, balance(n[1]), "2 x 7 unfilled, plus 5%, cut to whole divi");
		assertEquals(8.0, balance(n[2]), "7 plus 5%, charged and refunded as 8");
		assertEquals(21.0, balance(ns), "the seller gets 3 x 7");
		// All 3 items are sold, so a further order cannot be filled.
		b[0].send("/buy " + s.name + " 3 1 7");
		b[0].awaitMessage("This order cannot be filled.");
	}

	@Test
	void theStarterIsGivenOncePerNumber() throws Exception {
		TestClient c = TestClient.login(TestServer.newName()), d = TestClient.login(TestServer.newName());
		c.send("/starter");
		c.awaitMessage("You must gave a divigo wallet linked to your account.");
		String n = register(c);
		c.send("/starter");
		c.awaitMessage("You open a mystery box and find: ");
		c.send("/starter");
		c.awaitMessage("You've already received a starter!");
		// Registers the same number, without the plus sign, on a second account, which is refused,
		// so the starter is tied to the number and not to the account.
		d.send("/register " + n);
		d.send("/starter");
		d.awaitMessage("You've already received a starter!");
	}

	@Test
	void theFountainAsksForThePayment() throws Exception {
		TestClient c = TestClient.login(TestServer.newName());
		register(c);
		c.send("/fountain 5");
		c.awaitMessage("Please confirm the payment in your wallet");
	}

	@Test
	void miningAdvancesTheDailyTasksAndAFinishedOnePutsKeysInTheVault() throws Exception {
		TestClient c = TestClient.admin();
		c.button("ButtonStats_EscapeMenu");
		assertTrue(c.awaitFrame("Stats_Easy_Task").matches("Mine ore or buy on the exchange .*: 0%"));
		c.send("/clearinventory");
		c.send("/item 153");
		c.send("!45 i:153 i:0");
		// Sends up to 60 bursts of 20 "!53 i:0" messages, 200 ms apart, stopping once the
		// completion message has arrived.
		for (int i = 0; i < 60 && !has(c, "You have completed your easy task."); i++) {
			for (int j = 0; j < 20; j++) {
				c.send("!53 i:0");
			}
			Thread.sleep(200);
		}
		c.awaitMessage("1 chest key has been added to your bank vault.");
		// Item 152 is the chest key that completing the task puts in the bank.
		c.await(BANK, m -> m.itemIds().contains(152));
	}

	@Test
	void thePriceCheckSetsTheDiviPrice() throws Exception {
		// No clients are passed, so this only polls, for up to about 35 seconds, until the price
		// is no longer 0.
		idle(() -> CryptoPriceManager.getInstance().getDiviPrice() != 0);
		assertEquals(0.01f, CryptoPriceManager.getInstance().getDiviPrice());
	}
}
