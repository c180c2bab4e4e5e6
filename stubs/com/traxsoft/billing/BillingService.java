// Stand-in for the billing library's market service: billing is never supported here, so
// nothing is owned and no purchase request is sent.
package com.traxsoft.billing;

import android.content.Context;

public class BillingService {

	/** A purchase request, as handed back to the observer. */
	public class RequestPurchase {
	}

	/** A restore-transactions request, as handed back to the observer. */
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	/** Tells the registered observer that billing is not supported. */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(false);
		return false;
	}

	/** The request is not sent: returns false. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	/** The request is not sent: returns false. */
	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
	}
}
