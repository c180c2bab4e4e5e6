// Stand-in for the billing library's purchase database: nothing is ever owned.
package com.traxsoft.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

public class PurchaseDatabase {

	public PurchaseDatabase(Context context) {
	}

	/** The owned items, one row each with the product id in "_id": always none. */
	public Cursor queryAllPurchasedItems() {
		return new MatrixCursor(new String[] { "_id" });
	}

	public void close() {
	}
}
