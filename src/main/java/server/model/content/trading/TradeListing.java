package server.model.content.trading;

/**
 * An offer on the exchange: amount of one item, at a price in divi each.
 */
public class TradeListing {

	public String sellerName;
	public int itemId;
	public int amount;
	public int price;

	public TradeListing(String sellerName, int itemId, int amount, int price) {
		this.sellerName = sellerName;
		this.itemId = itemId;
		this.amount = amount;
		this.price = price;
	}
}
