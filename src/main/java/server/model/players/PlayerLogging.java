/*
 * Writes one player's chat, commands, login attempts, button clicks, payments and prize wins to
 * three places each: a shared text file, a text file named after the player inside a per-kind
 * folder, and the database. Each line starts with the held player's name and IP address, read at
 * write time rather than at construction. Trade records name the buyer and seller passed in
 * instead, and each of them gets their own line.
 */
package server.model.players;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import server.database.DatabaseManager;
import server.model.items.ItemDef;
import server.util.FileUtil;

public class PlayerLogging {

	private Player p;
	
	public PlayerLogging(Player p) {
		this.p = p;
	}
	
	/**
	 * Resolves name + ".txt" inside folder, and writes only if the normalized result still lies
	 * inside the folder and is not the folder itself. Example: name "../x" under c:/sw_logs/chat/
	 * normalizes to c:/sw_logs/x.txt, so nothing is written.
	 */
	private static void appendToNamedLog(String folder, String name, String line) {
		try {
			Path base = Paths.get(folder).toAbsolutePath().normalize();
			Path file = base.resolve(name + ".txt").normalize();
			if (!file.startsWith(base) || file.equals(base)) {
				return;
			}
			FileUtil.appendLineToFile(file.toString(), line, true);
		} catch (InvalidPathException e) {
			// names that cannot form a file name only go to the shared logs
		}
	}
	
	public void writeChatLog(final String message) {
		FileUtil.appendLineToFile("c:/sw_logs/chat.txt",     "["+p.name+"]: [" + p.ipAddress + "] " + message, true);
		// The per-player copy comes after the shared file and before the database, and
		// appendToNamedLog swallows unusable names, so the database row is still written for them.
		appendToNamedLog("c:/sw_logs/chat/", p.name, "["+p.name+"]: [" + p.ipAddress + "] " + message);
		DatabaseManager.getInstance().logChat(p.name, p.ipAddress, message);
	}
	
	public void writeCommandLog(final String message) {
		FileUtil.appendLineToFile("c:/sw_logs/commands.txt",     "["+p.name+"]: [" + p.ipAddress + "] " +  message, true);
		appendToNamedLog("c:/sw_logs/commands/", p.name, "["+p.name+"]: [" + p.ipAddress + "] " +  message);
		DatabaseManager.getInstance().logCommand(p.name, p.ipAddress, message);
	}
	
	public void writeLoginAttempt(final String message) {
		FileUtil.appendLineToFile("c:/sw_logs/logins.txt",     "["+p.name+"]: [" + p.ipAddress + "] " +  message, true);
		appendToNamedLog("c:/sw_logs/logins/", p.name, "["+p.name+"]: [" + p.ipAddress + "] " +  message);
		DatabaseManager.getInstance().logLoginAttempt(p.name, p.ipAddress, message);
	}
	
	public void writeButtonClickLog(final String message) {
		FileUtil.appendLineToFile("c:/sw_logs/buttonClick.txt",     "["+p.name+"]: [" + p.ipAddress + "] " + message, true);
		appendToNamedLog("c:/sw_logs/buttonClick/", p.name, "["+p.name+"]: [" + p.ipAddress + "] " + message);
		DatabaseManager.getInstance().logButtonPress(p.name, p.ipAddress, message);
	}
	
	public void writePacketSent(final String packetType) {
		// no implementation
	}
	
	public void writePacketReceived(final String packetType) {
		// no implementation
	}
	
	public void writePaymentSent(int amount) {
		FileUtil.appendLineToFile("c:/sw_logs/payments.txt",     "["+p.name+"]: [" + p.ipAddress + "] " + amount, true);
		appendToNamedLog("c:/sw_logs/payments/", p.name, "["+p.name+"]: [" + p.ipAddress + "] " + amount);
		DatabaseManager.getInstance().logDiviPayment(p.name, p.ipAddress, amount);
	}
	
	public void writePrizePoolWinner(int amount) {
		FileUtil.appendLineToFile("c:/sw_logs/prizewinners.txt",     "["+p.name+"]: [" + p.ipAddress + "] " + amount, true);
		appendToNamedLog("c:/sw_logs/prizewinners/", p.name, "["+p.name+"]: [" + p.ipAddress + "] " + amount);
		DatabaseManager.getInstance().logPrizePoolWinner(p.name, p.ipAddress, amount);
	}
	
	public void writeTradeLog(int itemId, int amount, int price, String seller, String buyer) {
		String itemName = ItemDef.getInstance().getName(itemId);
		
		// The shared line is worded from the buyer's side with the price per item, while the
		// seller's and buyer's folders each get a line worded from their own side.
		FileUtil.appendLineToFile("c:/sw_logs/trades.txt", "["+buyer+"]: Bought  " + amount + " of " + itemName  + "["+itemId+"]"+ " from "+seller+" for " +price+" Divi each." , true);
		appendToNamedLog("c:/sw_logs/exchange_sell/", seller, "Sold "     +amount+" of "+itemName +"["+itemId+"]"+" to "   + buyer);
		appendToNamedLog("c:/sw_logs/exchange_buy/", buyer, "Bought "   +amount+" of "+itemName +"["+itemId+"]"+" from " + seller);
		DatabaseManager.getInstance().logExchange(itemId, itemName, amount, price, buyer, seller);
	}
	
}
