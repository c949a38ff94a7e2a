package server.model.json;

/**
 * The wallet's answer to a payment request.
 */
public class PaymentRequest {

	public String error;
	public String code;
}
