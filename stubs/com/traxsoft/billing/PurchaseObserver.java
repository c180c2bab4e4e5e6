// Stand-in for the billing library: the callbacks an activity receives about purchases.
package com.traxsoft.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	/**
	 * Both arguments are ignored here. The billing library's observer keeps them and uses the
	 * handler to post purchase changes onto the activity's thread.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
