package server.model.global;

/**
 * The divi waiting to be won in play-to-earn games; held in memory.
 */
public class PrizePool {

	private static PrizePool instance = new PrizePool();

	public static PrizePool getInstance() {
		return instance;
	}

	private int prizePool;

	public synchronized int getPrizePool() {
		return prizePool;
	}

	public synchronized void setPrizePool(int prizePool) {
		this.prizePool = prizePool;
	}

	public synchronized void add(int amount) {
		prizePool += amount;
	}
}
