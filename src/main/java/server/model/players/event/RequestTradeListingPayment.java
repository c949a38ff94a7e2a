/*
 * Charges a buyer for a trade listing through a wallet bill, and once paid fills the order,
 * refunds any unfilled part, hands over the items and pays the seller. The constructor sends the
 * bill. process polls for up to 20 ticks and does all settlement in the tick that sees
 * paymentCompleted, and stop refreshes the exchange interface.
 */
package server.model.players.event;

import server.database.DatabaseManager;
import server.event.Event;
import server.event.EventContainer;
import server.model.content.trading.ListingManager;
import server.model.content.trading.TradeListing;
import server.model.items.ItemDef;
import server.model.items.TokenType;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.model.players.PlayerWallet;

public class RequestTradeListingPayment extends Event {

  public RequestTradeListingPayment(Player p, TradeListing t) {
    this.p = p;
    this.t = t;
    // Adds a 5% fee, then truncates and adds 1, so 3 units at 10 give 31.5, billed as 32.
    float price = (t.amount * t.price * 1.05f);
    p.getWallet().requestDiviPayment((int)price+1, "Siege Worlds Purchase: " + t.amount + "x " + ItemDef.getInstance().getName(t.itemId));
    p.getPP().sendMessage("Please confirm the payment in your wallet");
  }

  @Override
  public void process(EventContainer container) {
    ticks++;
    if(ticks > TIMEOUT){
      container.stop();
    }
    p.getWallet().checkPayment();
    if (p.getWallet().paymentCompleted){
      p.getTasks().processTasks();
      p.getWallet().paymentCompleted = false;
      numberPurchased = ListingManager.getInstance().processBuyOrder(t);
      if(numberPurchased == 0){
        // When nothing fills, the refund is worked out like the bill, so the buyer gets back the
        // full 32 of that example.
        float refundAmount = t.amount * t.price * 1.05f;
        p.getWallet().processPayment(TokenType.DIVI, (int)refundAmount+1, "Refund - Your oder could not be filled");
      } else if(numberPurchased < t.amount){
        // A partial fill refunds only the unfilled units with the fee, truncated without the extra
        // 1. With 2 of 3 filled at 10, the refund is 1 × 10 × 1.05 = 10.5, sent as 10.
        float refundAmount = (t.amount - numberPurchased) * t.price * 1.05f;
        p.getWallet().processPayment(TokenType.DIVI, (int)refundAmount, "Refund - Your oder was only partially completed");
      }
      // The seller gets the base price for each filled unit, with no fee, so 2 units at 10 pay 20.
      diviPayoutToSeller = numberPurchased * t.price;
      for (int i = 0; i < numberPurchased; i++){
        p.getInventory().addItem(t.itemId);
      }
      String number = DatabaseManager.getInstance().findTelegramIdFromName(t.sellerName);
      PlayerWallet.processExternalPayment(number, diviPayoutToSeller,
        "Siege Worlds. You sold " + numberPurchased + "x " + ItemDef.getInstance().getName(t.itemId));
      p.getLogging().writeTradeLog(t.itemId, numberPurchased, t.price, t.sellerName, p.name);
      container.stop();
    }
  }

  @Override
  public void stop(EventContainer container) {
    PlayerManager.getInstance().updateExchangeInterface();
  }

  private Player p;
  private TradeListing t;
  private int diviPayoutToSeller = 0;
  private int numberPurchased;
  int ticks = 0;
  final int TIMEOUT = 20;
}
