/*
 * Connects one player to an external wallet HTTP API, where each request body carries a "method"
 * field that picks the action. Every HTTP call except requestDiviPayment's runs on the Scheduler
 * with zero delay and ignores or handles its reply there, while requestDiviPayment waits for its
 * reply and keeps the returned code. A bill is paid in steps: requestDiviPayment stores
 * paymentCode, repeated checkPayment calls set paymentCompleted, and the payment events read and
 * reset that flag. Registering a number also takes two steps, first checkForRegisteredNumber,
 * which fills newWalletMobileNumber, then setRegisteredNumber. processPayment and
 * processMicroReward tally DIVI awards in GlobalStats in hundredths.
 */
package server.model.players;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import server.Config;
import server.database.DatabaseManager;
import server.model.global.GlobalStats;
import server.model.items.TokenType;
import server.model.json.PaymentRequest;
import server.util.HTTP;
import server.util.Misc;
import server.util.Scheduler;

public class PlayerWallet {

  /**
   * Static and addressed by a number passed in, so a seller found by name can be paid without a
   * PlayerWallet; the reply is ignored.
   */
  public static void processExternalPayment(String number, int amount, String message) {
    System.out.println("processing payment for " + number + " " + amount + " DIVI");
    Scheduler.getScheduler().schedule(() -> {
      HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
        "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"award\", \"route\": \"telegram\", \"number\": " + jsonString(number) + ", \"coin\": \"divi\", \"message\": " +
        jsonString(message) + ", \"amount\": " + amount + "}");
    }, 0, TimeUnit.SECONDS);
  }

  public PlayerWallet(Player p) {
    this.p = p;
  }

  public void init() {
    paymentCode = "";
  }

  public void requestDiviPayment(int diviAmount, String message) { //creates bill to be paid at specified amount
    message.replaceAll(" ", "%20");
    // Amount, flag and code are reset before the id checks, so a skipped request leaves no code or
    // completed flag from an earlier bill.
    paymentAmount = diviAmount;
    paymentCompleted = false;
    paymentCode = "";
    System.out.println("requesting payment : " + p.name + " mobile " + telegramUserId);
    // With no id, or one under 5 characters, no bill is sent and paymentCode stays empty, so
    // checkPayment makes no requests.
    if(telegramUserId == null) { return; }
    if(telegramUserId.length() < 5) { return; }
    // Runs on the caller's thread and waits for the reply, since the code it returns must exist
    // before polling can start.
    String response = HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
      "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"request\", \"route\": \"telegram\", \"coin\": \"divi\", \"number\": " + jsonString(telegramUserId) + ", \"amount\": " + diviAmount + ", \"destination\": \"siegeworlds\", \"company\": \"Siege Worlds\", \"subject\": " + jsonString(message) + " }");

    try {
      // A reply Gson cannot turn into a PaymentRequest lands in the catch block with paymentCode
      // still empty.
      PaymentRequest pr = new Gson().fromJson(response, PaymentRequest.class);
      System.out.println("payment code: " + pr.error + " " + pr.code);
      paymentCode = pr.code;
    } catch (Exception e) {
      System.out.println("error parsing payment request" + response);
    }
  }

  public void checkPayment(){
    if(paymentCode == "") { return; }
    Scheduler.getScheduler().schedule(() -> {
        String response = HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
          "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"check\", \"route\": \"telegram\", \"code\": " + jsonString(paymentCode) + "}");
        // A paid bill shows as a reply that is a quoted JSON string rather than false. Clearing
        // paymentCode stops further polls, and the flag set on the scheduler thread is read by the
        // payment events on a later tick.
        if(!response.equalsIgnoreCase("false") && response.startsWith("\"")) {
          paymentCompleted = true;
          paymentCode = "";
        }
    }, 0, TimeUnit.SECONDS);
  }

  public String getRegisteredNumber(){
    if(telegramUserId == null){ return "";}
    return telegramUserId;
  }

  public void login(String number){
    // Issues a fresh 6-character secret on each call and stores it with the player's name in the
    // database.
    p.loginSecret = Misc.generateRandomString(6);
    DatabaseManager.getInstance().insertPlayerLogin(p.name, p.loginSecret);
  }

  public void setRegisteredNumber(String number){
    Scheduler.getScheduler().schedule(() -> {
      HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
          "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"register\",   \"phone\": " + jsonString(number) + ", \"referral\": " + jsonString(String.valueOf(p.referral)) + "}");
    }, 0, TimeUnit.SECONDS);

    // The local id changes at once, before the scheduled register call runs, and the confirmed
    // counter goes back to 0.
    telegramUserId = number;
    telegramUserIdConfirmed = 0;
  }

  public void checkWalletNFTs(){
    //get weapon balances from wallet
    Scheduler.getScheduler().schedule(() -> {
        String response = HTTP.sendGetRequest(Config.WALLET_API_URL + "/lwGetWeaponIds/" + p.name);
        int [] ids = new Gson().fromJson(response, int[].class);
        for(int i = 0; i < ids.length; i++){
        }
    }, 0, TimeUnit.SECONDS);
  }

  public void checkForRegisteredNumber(){
    Scheduler.getScheduler().schedule(() -> {
      String response = HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
          "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"gameuser\", \"route\": \"telegram\", \"user\": " + jsonString(p.name) + "}");
      // Takes the third colon-separated piece and cuts it at the first comma. For
      // {"a":1,"b":12345,"c":2} the pieces are {"a", 1,"b", 12345,"c" and 2}, giving 12345. A
      // reply with fewer than two colons throws inside the task, and a literal null keeps any
      // earlier candidate.
      String number = response.split(":")[2];
      number = number.split(",")[0];
      System.out.println(response);
      System.out.println(number);
      if(!number.equalsIgnoreCase("null")){
        newWalletMobileNumber = number;
      }
    }, 0, TimeUnit.SECONDS);
  }

  /**
   * Sends whole tokens with a fixed message and, unlike processPayment, adds nothing to
   * GlobalStats.
   */
  public void processReward(int tokenType, int amount) { //sends tokens to the player's wallet
    System.out.println("processing reward for " + telegramUserId + " " + amount + " DIVI");
    p.getLogging().writePaymentSent(amount);
    Scheduler.getScheduler().schedule(() -> {
      HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
        "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"award\", \"route\": \"telegram\", \"number\": " + jsonString(telegramUserId) + ", \"coin\": " + jsonString(TokenType.toString(tokenType)) +
        ", \"message\": \"Siege Worlds\", \"amount\": " + amount + "}");
    }, 0, TimeUnit.SECONDS);
  }

  public void processPayment(int tokenType, int amount, String message) { //sends tokens to the player's wallet
    if(tokenType == TokenType.DIVI){
      // GlobalStats counts hundredths, so 3 whole tokens adds 300. Only DIVI is counted.
      GlobalStats.diviRewarded += (amount * 100);
    }
    System.out.println("processing payment for " + telegramUserId + " " + amount + " DIVI");
    p.getLogging().writePaymentSent(amount);
    Scheduler.getScheduler().schedule(() -> {
        HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
          "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"award\", \"route\": \"telegram\", \"number\": " + jsonString(telegramUserId) + ", \"coin\": " + jsonString(TokenType.toString(tokenType)) +
          ", \"message\": " + jsonString(message) + ", \"amount\": " + amount + "}");
    }, 0, TimeUnit.SECONDS);
  }

  /**
   * The raw reply reaches the player as a chat message, and the method returns 0 before that reply
   * arrives.
   */
  public int getDiviBalance(){
    Scheduler.getScheduler().schedule(() -> {
      String response = HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
          "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"balance\", \"route\": \"telegram\", \"coin\": \"DIVI\", \"number\": " + jsonString(telegramUserId) + "}");
      p.getPP().sendMessage(response);
    }, 0, TimeUnit.SECONDS);
    return 0;
  }

  public void processMicroReward(int tokenType, int unitAmount) { //sends hundredths of a token to the player's wallet
    if(tokenType == TokenType.DIVI){
      GlobalStats.diviRewarded += unitAmount;
    }
    // unitAmount counts hundredths, so 250 becomes 2.5 and is sent as 2.50000, while GlobalStats
    // gains 250 directly. That is the same scale processPayment reaches by multiplying by 100.
    float diviAmount = unitAmount / 100f;
    String sDiviAmount = String.format("%.5f", diviAmount);
    System.out.println("processing reward for " + telegramUserId + " " + sDiviAmount + " " + TokenType.toString(tokenType));
    Scheduler.getScheduler().schedule(() -> {
      HTTP.sendPostRequest(Config.WALLET_API_URL + "/api",
        "{\"secret\": \"YOUR_API_SECRET\", \"method\": \"award\", \"route\": \"telegram\", \"number\": " + jsonString(telegramUserId) + ", \"coin\": " + jsonString(TokenType.toString(tokenType)) +
        ", \"message\": \"Siege Worlds\", \"amount\": " + sDiviAmount + "}");
    }, 0, TimeUnit.SECONDS);
  }

  public boolean validMobileNumber(){
    return telegramUserId != null && telegramUserId.length() > 5;
  }

  private static String jsonString(String value) {
    // Gson writes a String as a quoted, escaped JSON literal, so a"b becomes "a\"b" before it is
    // spliced into a request body. A null becomes the quoted text "null", not JSON null.
    return new Gson().toJson(value == null ? "null" : value);
  }

  private Player p;
  private String telegramUserId = "";
  /**
   * Candidate number written by checkForRegisteredNumber's scheduled task and consumed by
   * RegisterMobileNumber.
   */
  public String newWalletMobileNumber = "";
  public int telegramUserIdConfirmed = 0;

  public int paymentAmount = -1;
  public boolean paymentCompleted = false;
  public String paymentCode = "";
}
