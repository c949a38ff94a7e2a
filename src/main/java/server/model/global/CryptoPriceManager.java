package server.model.global;

/**
 * The last divi price the price check fetched.
 */
public class CryptoPriceManager {

	private static CryptoPriceManager instance = new CryptoPriceManager();

	public static CryptoPriceManager getInstance() {
		return instance;
	}

	private volatile float diviPrice;

	public float getDiviPrice() {
		return diviPrice;
	}

	public void setDiviPrice(float diviPrice) {
		this.diviPrice = diviPrice;
	}
}
