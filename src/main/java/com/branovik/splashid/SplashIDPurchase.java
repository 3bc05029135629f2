/*
 * Runs a purchase screen that either sets up billing or starts or resends one of three product
 * purchases. In onCreate, a second helper from c.a decides the path: when its c flag is false,
 * startSetup runs; otherwise the wifi_sync, local_sync or cloud_sync extra picks the product. Each
 * start method passes billingHelper a product id, a type string, request code 10001,
 * purchaseListener and a payload of sessionKey, a hyphen and the product id; isValidPayload
 * rebuilds that same string to check a purchase. A receipt goes out through
 * ServerRequest.saveReceipt, and onTaskComplete reads the reply and finishes the activity.
 */
package com.branovik.splashid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.a.a.c;
import com.android.vending.a.a.e;
import com.android.vending.a.a.f;
import com.android.vending.a.a.h;
import com.android.vending.a.a.j;
import com.branovik.splashid.util.DialogFactory;
import com.branovik.splashid.util.Logger;
import com.branovik.splashid.util.ResultListener;
import com.branovik.splashid.util.ServerResponse;
import com.splashidandroid.R;

public class SplashIDPurchase extends BaseActivity implements ResultListener{

	c billingHelper;
	// Base64 licence key of the app at Google Play
	String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	ProgressDialog progressDialog = null;
	/**
	 * Static, so it outlives this activity instance; onCreate compares its c() value with a
	 * product id to choose between resending its receipt and buying again.
	 */
	static j pendingPurchase = null;

	h inventoryListener = new InventoryListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithCustomTitle(R.layout.purchase_screen);	
		
		// Result 0 is RESULT_CANCELED, so a caller sees a cancel unless a later path sets
		// RESULT_OK.
		this.setResult(0);
		
		billingHelper = c.a(this, publicKey);
		billingHelper.a(true);
		
		c bHelper = c.a(this, publicKey);
		// Only this second instance's c flag chooses the path, and when setup runs, onCreate
		// starts no purchase.
		if(!bHelper.c)
			startSetup();
		else{
			Logger.debug("SplashIDPurchase", "IAB Setup already done. ");
			// A purchase whose receipt was not sent yet is sent again instead of being bought anew
			if(getIntent().getBooleanExtra("wifi_sync", false)){
				// For example, with wifi_sync true and a pending purchase whose c() is
				// "wifi_sync_license_", only the receipt is sent; a pending purchase for any other
				// product still leads to startWifiSyncPurchase.
				if(pendingPurchase != null && "wifi_sync_license_".equals(pendingPurchase.c()))
					sendReceiptToServer(pendingPurchase);
				else
					startWifiSyncPurchase();
			}
			else if(getIntent().getBooleanExtra("local_sync", false)){
				// The extras are tested in the order wifi_sync, local_sync, cloud_sync, so only
				// the first one set counts; local_sync maps to product "no_sync_license_".
				if(pendingPurchase != null && "no_sync_license_".equals(pendingPurchase.c()))
					sendReceiptToServer(pendingPurchase);
				else
					startNoSyncPurchase();
			}
			else if(getIntent().getBooleanExtra("cloud_sync", false)){
				if(pendingPurchase != null && "cloud_yearly_license_".equals(pendingPurchase.c()))
					sendReceiptToServer(pendingPurchase);
				else
					startCloudSyncPurchase();
			}
				
		}
	}

	public void startSetup(){
		Logger.debug("SplashIDPurchase", "Starting setup.");
		billingHelper.a(new SetupFinishedListener(this));
	}

	f purchaseListener = new PurchaseFinishedListener(this);

	e consumeListener = new ConsumeFinishedListener(this);

	/**
	 * True only when f() equals sessionKey, a hyphen and c(); with session key "k1" and c()
	 * "no_sync_license_", f() must be "k1-no_sync_license_". A null f() gives false.
	 */
	boolean isValidPayload(j purchase){
		boolean result = false;
		String developerPayload = purchase.f();
		String sureApiKey = SplashID.sessionKey+"-"+purchase.c();
		if(sureApiKey.equals(developerPayload)){
			result = true;
		}
		
		return result;
	}

	/**
	 * progressDialog is kept in the field so that onTaskComplete can dismiss it when the request
	 * reports back.
	 */
	private void sendReceiptToServer(j purchase) {
		progressDialog = DialogFactory.createProgressDialog(this);
		progressDialog.setMessage("Sending receipt details to server...");
		progressDialog.show();
		new ServerRequest(this).saveReceipt(purchase);
	}

	void showPurchaseError(String message){
		Logger.error("SplashIDPurchase", "**** Purchase Error: " + message);
		showMessageDialog("Error: " + message);
	}

	void showMessageDialog(String message){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.debug("LOGIC TEST","ON ACTIVITY RESULT");
		// A child that returns RESULT_OK with the result extra "false" ends this activity at once
		// and passes the same data on as its own result; the lock and billing handling below is
		// then skipped.
		if(resultCode == RESULT_OK && data != null)
		{
			String result = data.getStringExtra("result");
			if(result!=null)
			{
				if(result.equals("false")){
					super.onActivityResult(requestCode, resultCode, data);
					this.setResult(RESULT_OK, data);
					finish();
					return;
				}
			}
		}
		if(requestCode == 9){
			super.onActivityResult(requestCode, resultCode, data);
			// Back from the lock screen: rebuild the cipher from the entered password
			if(data != null)
			{
				Logger.debug("LOGIC TEST","ON ACTIVITY RESULT 2");
				SplashID.password = data.getStringExtra("password");
				String pwd = SplashID.password;
				// EmptyCipherKey stays in CipherHolder.cipher when encrypt returns null or at most
				// one byte; otherwise a PasswordHasher keyed with deriveKey of the trimmed
				// decrypted text replaces it.
				CipherKey cipher = new EmptyCipherKey();
				byte[] encryptedPassword = PasswordHasher.encrypt(pwd);
				if( encryptedPassword != null && encryptedPassword.length > 1 )
				{
					PasswordHasher hasher = new PasswordHasher();
					cipher = hasher;
					byte[] decryptedPassword = PasswordHasher.decrypt(encryptedPassword);
					hasher.setKey(DatabaseHelper.deriveKey((new String(decryptedPassword)).trim()));
				}
				CipherHolder.cipher = cipher;
			}
			// After unlocking, a SyncTask starts only when sync is not suspended, the network is
			// available and sync is enabled.
			if (!AppPreferences.isSyncSuspended(this) && NetworkUtil.isNetworkAvailable(this) &&
					AppPreferences.isSyncEnabled(this)) {
				new SyncTask().execute(this);
			}
		}
		// Every result that gets this far, request code 9 included, is offered to billingHelper.a;
		// super runs here only when that call returns false.
		if (!billingHelper.a(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);

		}
	}

	/**
	 * Request code 10001 is the one shared by all three start methods; any exception is printed
	 * and otherwise ignored.
	 */
	public void startWifiSyncPurchase(){
		Logger.debug("LOGIC TEST","START WIFI SYNC PURCHASE");
		String payloadString = SplashID.sessionKey+"-"+"wifi_sync_license_";

		try {
			billingHelper.a(this, "wifi_sync_license_", "inapp", 10001, purchaseListener, payloadString);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same call as startWifiSyncPurchase, but with product "cloud_yearly_license_" and type "subs"
	 * in place of "inapp".
	 */
	public void startCloudSyncPurchase(){
		Logger.debug("LOGIC TEST","START CLOUD SYNC PURCHASE");
		String payloadString = SplashID.sessionKey+"-"+"cloud_yearly_license_";
		try{
			billingHelper.a(this, "cloud_yearly_license_", "subs", 10001, purchaseListener, payloadString);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same call with product "no_sync_license_" and type "inapp"; the local_sync extra leads here.
	 */
	public void startNoSyncPurchase(){
		Logger.debug("LOGIC TEST","START NO SYNC PURCHASE");
		String payloadString = SplashID.sessionKey+"-"+"no_sync_license_";
		try{
			billingHelper.a(this, "no_sync_license_", "inapp", 10001, purchaseListener , payloadString);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Error code 0 shows a message and finishes with the result still 0. Code 1 finishes with
	 * RESULT_OK. Any other code, or a null response, leaves the activity open with only the
	 * progress dialog gone.
	 */
	@Override
	public void onTaskComplete(ServerResponse response, RequestType mRequestType) {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		switch(mRequestType)
		{
		case SAVE_ANDROID_RECEIPT:
			if(response != null)
			{
				int errorCode = response.getErrorCode();
				if(errorCode == 0){
					showMessageDialog("An error occurred while sending purchase details to server. Please tap 'Purchase' again to complete the purchase.");
					finish();
				}
				else if(errorCode == 1){
					this.setResult(RESULT_OK);
					finish();
				}
			}
			break;
		}
	}
}
