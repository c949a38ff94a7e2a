/*
 * Polls the wallet API once per cycle for a number newly linked to this player. It ends when a
 * candidate longer than 5 characters differs from the registered number, or after 18 cycles. On
 * stop a remaining candidate is registered and announced; otherwise the player is told no number
 * was found.
 */
package server.model.players.event;

import server.event.Event;
import server.event.EventContainer;
import server.model.players.Player;

public class RegisterMobileNumber extends Event {

  public RegisterMobileNumber(Player p) {
    this.p = p;
  }

  @Override
  public void process(EventContainer container) {
    cycles++;
    // The lookup runs asynchronously, so this cycle's check may still see the previous result.
    p.getWallet().checkForRegisteredNumber();
    if (p.getWallet().newWalletMobileNumber.length() > 5) {
      if(!p.getWallet().newWalletMobileNumber.equalsIgnoreCase(p.getWallet().getRegisteredNumber())) {
        container.stop();
      }
    }
    if (cycles >= TIMEOUT) {
      p.getWallet().newWalletMobileNumber = "";
      container.stop();
    }
  }

  @Override
  public void stop(EventContainer container) {
    if (p.getWallet().newWalletMobileNumber.length() > 5) {
      p.getPP().sendMessage("The number " + p.getWallet().newWalletMobileNumber + " has now been connected to your account.");
      p.getWallet().setRegisteredNumber(p.getWallet().newWalletMobileNumber);
      p.getWallet().newWalletMobileNumber = "";
    } else {
      p.getPP().sendMessage("No new number was detected, please try again.");
    }
    p.getPP().sendInterface("DiviGoCanvas", 0);
  }

  public final int TIMEOUT = 18;
  int cycles = 0;
  private Player p;

}
