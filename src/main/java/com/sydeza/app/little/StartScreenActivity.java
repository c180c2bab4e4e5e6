package com.sydeza.app.little;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.traxsoft.billing.BillingService;
import com.traxsoft.billing.Consts;
import com.traxsoft.billing.PurchaseDatabase;
import com.traxsoft.billing.PurchaseObserver;
import com.traxsoft.billing.ResponseHandler;

import es.galdetra.gifmaker.ApplicationUtils;
import es.galdetra.gifmaker.GifMakerActivity;
import es.galdetra.gifmaker.SydezaGalleryActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class StartScreenActivity extends Activity implements View.OnClickListener {

	private static final String DB_INITIALIZED = "db_initialized";
	private Context context;
    private Cursor mOwnedItemsCursor;
    /**
     * The SKUs for the items in the inventory.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private ActivityPurchaseObserver mPurchaseObserver;
    private Handler mHandler;
    public static String PRO_MODE_ITEM_ID = "promode_item";
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class ActivityPurchaseObserver extends PurchaseObserver {
        public ActivityPurchaseObserver(Handler handler) {
            super(StartScreenActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                restoreDatabase();
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
            }
            // The value is captured in a final local so the posted Runnable can read it.
            final boolean isPurchased = purchaseState == Consts.PurchaseState.PURCHASED;
            mHandler.post(new Runnable() {
            	@Override
            	public void run() {
                    if (isPurchased) {
                    	Toast.makeText(StartScreenActivity.this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
                    }

                    // This runs after every state change, including non-purchase ones. Since
                    // mOwnedItems only grows, it can only enable pro mode, never revoke it.
                    handleOwnedItems();
            	}
            });
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
                if (responseCode == Consts.ResponseCode.RESULT_OK) {
                    // purchase was successfully sent to server
                } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                    // user canceled purchase
                } else {
                    // purchase failed
                }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // These are the activity's own private preferences, separate from the "PrefsFile"
                // preferences used in onResume.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // The flag is written only on RESULT_OK, so restoreDatabase keeps asking for a
                // restore on every billing-supported callback until one succeeds.
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }

    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// A window feature must be requested before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = StartScreenActivity.this;
        setContentView(R.layout.main);        
        
        ApplicationUtils.createGoogleAnalyticsTracker("UA-0000000-0", this);
        ApplicationUtils.getAnalyticsTracker().trackPageView("/StartScreenActivity");

        // Pro mode is switched off on every creation and switched on only by handleOwnedItems.
        // Nothing in this class turns it off again.
        ApplicationUtils.setAsProVersion(false);
        Button button_buy = (Button)findViewById(R.id.button_buy);
        button_buy.setOnClickListener(this);

        /////////////////////////////////////////////////
        // 
        // Set OnClickListener to Quick Gif Button
        // 
        ImageView buttonQuickGif = (ImageView) findViewById(R.id.buttonMainQuickGif);        
        buttonQuickGif.setOnClickListener(this);

        // 
        // Set OnClickListener to Advance Button
        // 
        ImageView buttonAdvance = (ImageView) findViewById(R.id.buttonMainAdvance);        
        buttonAdvance.setOnClickListener(this);

        // 
        // Set OnClickListener to Library Button
        // 
        ImageView buttonLibrary = (ImageView) findViewById(R.id.buttonMainLibrary);        
        buttonLibrary.setOnClickListener(this);

        mHandler = new Handler();
        mPurchaseObserver = new ActivityPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        // Check if billing is supported.
        mPurchaseDatabase = new PurchaseDatabase(this);
        // The observer is registered before the billing check, so it is in place when
        // onBillingSupported arrives.
        ResponseHandler.register(mPurchaseObserver);
        mBillingService.checkBillingSupported();
    }
    
    protected void onResume(){
    	super.onResume();
        SharedPreferences prefs = context.getSharedPreferences("PrefsFile", 0);
        // A missing count defaults to 60, so the first resume after install shows the dialog.
        // After that it shows on every 31st resume: the count is reset to 0, then climbs 1..30
        // before the check passes again.
        long kidCount = prefs.getLong("kidscube_count", 60);
        if(kidCount >= 30){
        	// The count is reset before the dialog is shown, so how the dialog is dismissed has no
        	// effect on the next prompt.
        	prefs.edit().putLong("kidscube_count", 0).commit();
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(getString(R.string.kids3dcube_title));
            ad.setCanceledOnTouchOutside(true);
            ad.setMessage(getString(R.string.kids3dcube_msg));
            ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.kids3dcube_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	String link = "market://details?id=com.example.kidscube";
                    Intent rIntent = new Intent(Intent.ACTION_VIEW);
                    rIntent.setData(Uri.parse(link));
                    rIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(rIntent);
                }
            });
            ad.show();     
        }else{
            prefs.edit().putLong("kidscube_count", kidCount+1).commit();
        }
    }    
    
	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.button_buy){			
    		onBuyProClick();
		}else if(R.id.buttonMainAdvance == view.getId()){
	        // quickMovieMode is a static field rather than an Intent extra. It is set before each
	        // launch and keeps whatever value the last launch set.
	        GifMakerActivity.quickMovieMode = false;
			Intent intent = new Intent(context, GifMakerActivity.class);
			startActivity(intent);
		}else if(view.getId()==R.id.buttonMainQuickGif){
	        GifMakerActivity.quickMovieMode = true;
    		Intent intent = new Intent(context, GifMakerActivity.class);
    		startActivity(intent);
		}else if(view.getId()==R.id.buttonMainLibrary){
			Intent intent = new Intent(context, SydezaGalleryActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This pairs with the unregister in onStop, so callbacks resume when the activity returns
		// to the foreground.
		ResponseHandler.register(mPurchaseObserver);
		// The owned-item set is reloaded from the purchase database on every start.
		initializeOwnedItems();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mPurchaseObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Unknown ids return null, so no dialog is shown.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, the user must press one of its buttons to close
        // it. OK has no listener and only dismisses.
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            // For example, with a default locale of en_US, "%lang%" becomes "en" and "%region%"
            // becomes "us". A locale without a country replaces "%region%" with an empty string.
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to get the list of purchased items
     * for this user. This is done only until a restore has succeeded.
     */
    private void restoreDatabase() {
        // The restore is requested only while DB_INITIALIZED is absent or false.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
            Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a background thread that reads the database and initializes the
     * set of owned items.
     */
    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    /**
     * Reads the set of purchased items from the database in a background thread
     * and then adds those items to the set of owned items in the main UI
     * thread.
     */
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor leaves mOwnedItems and the UI unchanged.
        if (cursor == null) {
            return;
        }

        final Set<String> ownedItems = new HashSet<String>();
        try {
            // The "_id" column holds the product id. It throws if the column is missing, and the
            // finally block still closes the cursor.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // We will add the set of owned items in a new Runnable that runs on
        // the UI thread so that we don't need to synchronize access to
        // mOwnedItems.
        mHandler.post(new Runnable() {
            public void run() {
                mOwnedItems.addAll(ownedItems);
                handleOwnedItems();
            }
        });
    }

    /**
     * Handles clicks on the buy button by starting a purchase request for the
     * pro mode item. Shows an error dialog if the request could not be sent.
     */
    public void onBuyProClick() {
    	// The developer payload is sent empty. A false return means the request could not be sent.
    	boolean requested = mBillingService.requestPurchase(PRO_MODE_ITEM_ID, "");
        if (! requested) {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
    }

    /**
     * Handles UI updates based on the current inventory of owned items.
     */
    private void handleOwnedItems() {
    	Log.i("SydezaLittle", "handleOwnedItems");
    	Iterator<String> i = mOwnedItems.iterator();
    	while(i.hasNext()){
    		String item_id = i.next();
    		// The comparison ignores case. The loop keeps iterating after a match, and repeated
    		// matches repeat the same idempotent steps.
    		if(item_id.equalsIgnoreCase(PRO_MODE_ITEM_ID)){
    			ApplicationUtils.setAsProVersion(true);
    	        Button button_buy = (Button)findViewById(R.id.button_buy);
    	        // No code path in this class makes the buy button visible again once it is gone.
    	        button_buy.setVisibility(View.GONE);
    		}
    	}
    }    
}
