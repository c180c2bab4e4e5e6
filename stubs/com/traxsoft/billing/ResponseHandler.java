// Stand-in for the billing library: hands the market's answers to the registered observer.
// Nothing in the app reports a purchase; only a test's own call to purchaseResponse does.
package com.traxsoft.billing;

public class ResponseHandler {

	private static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	public static synchronized void unregister(PurchaseObserver purchaseObserver) {
		if (observer == purchaseObserver) {
			observer = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (observer != null) {
			observer.onBillingSupported(supported);
		}
	}

	public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload) {
		if (observer != null) {
			observer.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
		}
	}
}
