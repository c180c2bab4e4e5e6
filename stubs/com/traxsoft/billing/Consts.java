// Stand-in for the billing library: the purchase states and response codes of the market.
package com.traxsoft.billing;

public class Consts {

	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
