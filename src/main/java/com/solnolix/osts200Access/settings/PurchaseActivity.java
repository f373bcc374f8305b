/*
 * Buys an in-app product through the platform's in-app billing service, using API version 3 and
 * the "inapp" type, and sends the purchase for cloud validation. onCreate reads the purchasing
 * type and access account id from the starting intent, binds the billing service and registers an
 * "IAP_VALIDATE" receiver. Once connected, the service queries details for two SKUs, which sets
 * the response code that gates the purchase button, and it consumes each owned purchase. The
 * button starts the buy flow with request code 1001. onActivityResult consumes the new purchase
 * and passes its data to CloudUtil.validateGlIAP. The receiver closes the screen when a statusCode
 * arrives.
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {
	public static final String TAG = "PurchaseActivity";
	Activity activity;

	/**
	 * Read from the "purchasing_type" extra, or -1 if absent. A value of 2 or 3 buys the access
	 * SKU, and any other value buys the main SKU. After a successful validation, a value of 3 also
	 * opens AddAccountActivity.
	 */
	int puchasing_type  = -1;
	String access_account_id = "";
	/**
	 * Null until onServiceConnected and again after a disconnect. The purchase button and
	 * onActivityResult call it directly, so they need the connection to be up.
	 */
	IInAppBillingService mService;
	Context that;
	/**
	 * Starts at 0 and is replaced by the RESPONSE_CODE from getSkuDetails. The purchase button
	 * starts a buy only while it is 0.
	 */
	int googleResponseCode = 0;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("PAY", "onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			Log.e("PAY", "onServiceConnected-1");
			// asInterface wraps the binder as the billing service proxy. Every later billing call
			// goes through mService.
			mService = IInAppBillingService.Stub.asInterface(service);
			ArrayList<String> skuList = new ArrayList<> ();

			skuList.add("com.solnolix.sts200access");
			skuList.add("com.solnolix.sts200main");

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				// Asks for the SKUs in ITEM_ID_LIST. RESPONSE_CODE 0 means success, and each
				// DETAILS_LIST entry is a JSON string whose productId and price are only logged.
				Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				googleResponseCode = skuDetails.getInt( "RESPONSE_CODE");
				if (googleResponseCode == 0) {
					ArrayList<String> responseList = skuDetails.getStringArrayList( "DETAILS_LIST");

					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						Log.e("PAY", object.toString());
						String sku = object.getString("productId");
						String price = object.getString("price");
						Log.e("PAY", "sku: "+sku+",price: "+object.getString("price_currency_code")+" "+price);

					}
				}
				Log.e("PAY", "first response: "+googleResponseCode);

				// consume purchases that are still owned
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				// getPurchases with a null continuation token returns the first page of owned
				// items. Consuming each one lets its SKU be bought again, because an in-app item
				// can't be bought while it is still owned.
				int response = ownedItems.getInt("RESPONSE_CODE");
				Log.e("PAY", "owned responseCode: "+response);
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST");
					Log.e("PAY", "purchaseDataList: "+purchaseDataList.size());

					for (String purchaseData : purchaseDataList) {
						JSONObject object = new JSONObject(purchaseData);
						Log.e("PAY", " purchased  consume: "+object.toString());
						// Takes the "token" field if present, otherwise "purchaseToken", otherwise
						// the empty string returned by optString.
						String purchaseToken = object.optString("token", object.optString("purchaseToken"));
						int sig = mService.consumePurchase(3, getPackageName(), purchaseToken);
						Log.e("PAY", " consume : "+sig);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		that = this;


		Util.makeWindowAlwaysActive(getWindow());



		Intent intent = getIntent();
		access_account_id = intent.getStringExtra("access_account");
		// Defaults to -1 when the extra is missing, which then selects the main SKU.
		puchasing_type =  intent.getIntExtra("purchasing_type", -1);

		TextView labelPurchase = (TextView) findViewById(R.id.label_purchase);
		FontUtil.setFont(this, labelPurchase, FontUtil.FontType.BOLD, 26.0F, "#000000");
		// google play purchase
		Button btnGooglePlay = (Button) findViewById(R.id.google);
		FontUtil.setFont(this, btnGooglePlay, FontUtil.FontType.REGULAR, 20.0F);
		btnGooglePlay.setOnClickListener(btnGoogleClickListener);

		Button btnCancel = (Button) findViewById(R.id.cancel);
		FontUtil.setFont(this, btnCancel, FontUtil.FontType.REGULAR, 20.0F);
		btnCancel.setOnClickListener(btnCancelClickListener);

		 // purchase button backgrounds
		LinearLayout btnPurchase1Layout = (LinearLayout) findViewById(R.id.button_purchase_1);
		LinearLayout btnPurchase3Layout = (LinearLayout) findViewById(R.id.button_purchase_3);

		// Theme 0 is pink, 1 is green and 2 is purple. Any other value leaves the layout's own
		// background.
		int theme = AppApplication.getInstance().getThemeColor();
		if(theme == 0){
			btnPurchase1Layout.setBackgroundResource(R.drawable.layout_round_corner_pink);
			btnPurchase3Layout.setBackgroundResource(R.drawable.layout_round_corner_pink);
		}else if(theme == 1){
			btnPurchase1Layout.setBackgroundResource(R.drawable.layout_round_corner_green);
			btnPurchase3Layout.setBackgroundResource(R.drawable.layout_round_corner_green);
		}else if(theme == 2){
			btnPurchase1Layout.setBackgroundResource(R.drawable.layout_round_corner_purple);
			btnPurchase3Layout.setBackgroundResource(R.drawable.layout_round_corner_purple);
		}

		activity = this;

			Intent serviceIntent =
					new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// setPackage makes the intent explicit. Since Android 5.0, bindService rejects
			// implicit service intents.
			serviceIntent.setPackage("com.android.vending");

			Log.e("PAY", "bindService-1");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		// Registered once here and unregistered in onDestroy, so the receiver stays active while
		// the screen is paused.
		registerReceiver(broadcastReceiver, new IntentFilter("IAP_VALIDATE"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("PAY", "HERE 2");

		// 1001 matches the request code that the purchase button passes to
		// startIntentSenderForResult.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Only RESULT_OK continues. A canceled flow consumes nothing and sends nothing.
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					try {
						// Consumes the purchase first, then sends its productId, token, signature,
						// purchaseTime, developerPayload and the raw JSON, together with the main
						// account and the access account id. developerPayload carries the main
						// account id passed to getBuyIntent.
						int sig = mService.consumePurchase(3, getPackageName(), jo.getString("purchaseToken"));

						AppApplication app = AppApplication.getInstance();
						CloudUtil cloudUtil = CloudUtil.getInstance(PurchaseActivity.this);
						cloudUtil.validateGlIAP(app.getMainAccount(), app.getMainPassword(), access_account_id, jo.getString("productId"), jo.getString("purchaseToken"), dataSignature, jo.getLong("purchaseTime"), puchasing_type, jo.getString("developerPayload"), purchaseData);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}


				}
				catch (JSONException e) {
					Log.e("PAY","Failed to parse purchase data.");
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while mService is non-null, that is, after a connection and before any
		// disconnect.
		if (mService != null) {
			unbindService(mServiceConn);
		}
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiver);
	}


	private void updateTheme() {
		Util.updateThemePopup((LinearLayout) findViewById(R.id.layout_round_corner), (LinearLayout) findViewById(R.id.layout_rectangle_corner));
	}

	View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener btnGoogleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (googleResponseCode == 0) {
				try {
					String sku = "";
					// Example: purchasing_type 3 buys the access SKU, while 1 or the default -1
					// buys the main SKU.
					if(puchasing_type == 2 ||puchasing_type == 3){
						sku = "com.solnolix.sts200access";
					}
					else {
							sku = "com.solnolix.sts200main";
					}

					// The main account id goes in as developer payload, so it comes back in the
					// purchase JSON that onActivityResult reads.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, "inapp", AppApplication.getInstance().getMainAccountId());
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
					// Request code 1001 routes the result to onActivityResult. The three zeros
					// mean no fill-in flag mask, no flag values and no extra flags.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			} else {
				// Any non-zero response from the SKU query ends up here, and the message is fixed
				// text, not a string resource.
				Util.initializeAlertLayoutForWizardSetup(PurchaseActivity.this, "Purchase Error. Please sign in google account in Android Settings").setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Left empty, so the back key does nothing and the cancel button is the way out.
	 */
	@Override
	public void onBackPressed() {
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("PAY", "broadcastReceiver");
				 // A missing statusCode counts as -1. Every branch finishes the activity. On
				 // success, type 3 first opens AddAccountActivity, while types 1 and 2 only close.
				 int result = intent.getIntExtra("statusCode", -1);
				if(result==0){
					Log.e("PAY", "broadcastReceiver1");
					if(puchasing_type == 1) {
					}
					else if (puchasing_type == 2) {

					}
					else if  (puchasing_type == 3) {
						Log.e("PAY", "broadcastReceiver2");
						Intent loginIntent = new Intent(PurchaseActivity.this, AddAccountActivity.class);
						startActivity(loginIntent);
					}
					finish();
				}
				else if(result == -1){
					Log.e("PurchaseActivity","FAILED -1");
					final LinearLayout noticeLayout = (LinearLayout) Util.initializeAlertLayoutForWizardSetup(PurchaseActivity.this, getResources().getString(R.string.network_error));
					noticeLayout.setVisibility(View.VISIBLE);
					finish();

				} else {
					Log.e("PurchaseActivity","FAILED exception");
					final LinearLayout noticeLayout = (LinearLayout) Util.initializeAlertLayoutForWizardSetup(PurchaseActivity.this, getResources().getString(R.string.purchase_invalid));
					noticeLayout.setVisibility(View.VISIBLE);
					finish();
				}
			}
		};
}
