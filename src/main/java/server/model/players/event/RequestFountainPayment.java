/*
 * Bills the player for a fountain donation as soon as the event is built. It then polls the wallet
 * each tick and adds the amount to fountainDonations once payment is seen, giving up after 20
 * ticks.
 */
package server.model.players.event;

import server.event.Event;
import server.event.EventContainer;
import server.model.players.Player;

public class RequestFountainPayment extends Event {

  public RequestFountainPayment(Player p, int amount) {
    this.p = p;
    this.amount = amount;
    p.getWallet().requestDiviPayment(amount, "Fountain of Fortune");
    p.getPP().sendMessage("Please confirm the payment in your wallet");
  }

  @Override
  public void process(EventContainer container) {
    ticks++;
    // Passing the limit only requests a stop, and the lines below still run, so this tick still
    // polls and checks for a payment.
    if(ticks > TIMEOUT){
      container.stop();
    }
    p.getWallet().checkPayment();
    if (p.getWallet().paymentCompleted){
      p.getWallet().paymentCompleted = false;
      p.getPGD().fountainDonations += amount;
      container.stop();
    }
  }

  @Override
  public void stop(EventContainer container) {
    p.getPP().sendMessage("The gods thank you.");
  }

  private Player p;
  private int amount = 0;
  int ticks = 0;
  final int TIMEOUT = 20;
}
