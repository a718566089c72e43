package unnamed;

/** SMS charge order, built by SmsPaymentHelper.createOrder and kept by RecordStoreUtil. */
public final class PaymentOrder {
	public int extraA;
	public int unitPrice;
	public String chargeNumber;
	public String chargeContent;
	public String chargeHint;
	public int chargeCount;
	public String freeNumber;
	public String freeContent;
	public boolean enabled;
	public int extraB;
	public long timestamp;
}
