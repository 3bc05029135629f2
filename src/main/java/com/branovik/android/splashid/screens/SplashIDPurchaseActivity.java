package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.branovik.android.splashid.billing.BillingHelper;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase screen that the upgrade prompt and the licence alert open (extra "pro", request
 * 17). It lists the plans and prices the billing client offers and subscribes yearly through
 * BillingHelper; a completed purchase's receipt goes to the server, and only the server's
 * acceptance answers RESULT_OK. Without a store, billing is unavailable and the screen says so.
 */
public class SplashIDPurchaseActivity extends LockBaseActivity implements BillingHelper.BillingListener, WebServiceCallback {

	BillingHelper billingHelper;
	TextView plansText;
	TextView statusText;
	Button subscribeButton;
	ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.purchase_screen);
		setResult(RESULT_CANCELED);
		((TextView) findViewById(R.id.tv_purchase_title)).setText(
				getIntent().getBooleanExtra("pro", false) ? R.string.purchase_title_pro : R.string.purchase_title);
		plansText = (TextView) findViewById(R.id.tv_purchase_plans);
		statusText = (TextView) findViewById(R.id.tv_purchase_status);
		subscribeButton = (Button) findViewById(R.id.btn_subscribe_yearly);
		subscribeButton.setEnabled(false);
		subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				billingHelper.subscribeYearly(1);
			}
		});
		billingHelper = new BillingHelper(this, this);
		billingHelper.connectToBillingService();
	}

	/** The billing library answers on its own thread; the screen takes each answer on the UI thread. */
	@Override
	public void onBillingSetupFinished(Activity activity, final BillingResult billingResult) {
		SplashIDUtils.SplashLog("SplashIDPurchase", "onBillingSetupFinished : " + billingResult.getDebugMessage());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The plans are asked for only once the billing client is ready.
				if (billingHelper.billingClient.isReady()) {
					billingHelper.getSKUList();
				} else {
					showUnavailable(billingResult.getDebugMessage());
				}
			}
		});
	}

	@Override
	public void onBillingServiceDisconnected(Activity activity) {
		SplashIDUtils.SplashLog("SplashIDPurchase", "onBillingServiceDisconnected");
		showUnavailable("The billing service was disconnected.");
	}

	/** Lists each plan with its price; subscribing is offered once there is one. */
	@Override
	public void onSkuDetailsResponse(Activity activity, final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPlans(billingResult, skuDetailsList);
			}
		});
	}

	void showPlans(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			statusText.setText("Error: " + billingResult.getDebugMessage());
			return;
		}
		StringBuilder plans = new StringBuilder();
		if (skuDetailsList != null) {
			for (SkuDetails skuDetails : skuDetailsList) {
				plans.append(skuDetails.getTitle()).append(": ").append(skuDetails.getPrice()).append('\n');
			}
		}
		plansText.setText(plans.length() > 0 ? plans.toString().trim() : "No plans are available.");
		// The store answered: subscribing asks it for the plan again.
		subscribeButton.setEnabled(true);
	}

	@Override
	public void onPurchasesUpdated(Activity activity, BillingResult billingResult, final Purchase purchase, final String message) {
		SplashIDUtils.SplashLog("SplashIDPurchase", "onPurchasesUpdated : " + billingResult.getDebugMessage());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (purchase != null) {
					sendReceiptToServer(purchase);
				} else {
					statusText.setText("The purchase was not completed. " + (message != null ? message : ""));
				}
			}
		});
	}

	@Override
	public void onPurchasesAcknowledge(Activity activity, BillingResult billingResult, final Purchase purchase, String message) {
		if (purchase != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendReceiptToServer(purchase);
				}
			});
		}
	}

	/** One receipt at a time, as on the home screen; the flag is cleared by the server's answer. */
	void sendReceiptToServer(Purchase purchase) {
		if (BillingHelper.isSendingPurchaseReceipt) {
			return;
		}
		BillingHelper.isSendingPurchaseReceipt = true;
		loadingDialog = SplashIDUtils.createLoadingDailog(this);
		loadingDialog.setMessage("Sending receipt details to server...");
		loadingDialog.show();
		new WebServiceManager().saveAndroidReceipt(purchase, this, this);
	}

	void showUnavailable(String detail) {
		subscribeButton.setEnabled(false);
		statusText.setText("In-app purchase is unavailable on this device. " + (detail != null ? detail : ""));
		showErrorAndFinish("Problem setting up In-App billing", detail);
	}

	/** The OK button closes the screen, which answers RESULT_CANCELED unless the receipt was accepted. */
	void showErrorAndFinish(String title, String message) {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

	void receiptFailed() {
		BillingHelper.isSendingPurchaseReceipt = false;
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		showErrorAndFinish("SplashID Safe",
				"An error occurred while sending purchase details to server. Please tap 'Purchase' again to complete the purchase.");
	}

	@Override
	public void onSuccess(Operation operation, int status, String message, Object result) {
		if (operation != Operation.SAVE_ANDROID_RECEIPT) {
			return;
		}
		if (result != null && ((User) result).getStatus() == 1) {
			BillingHelper.isSendingPurchaseReceipt = false;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			setResult(RESULT_OK);
			finish();
		} else {
			receiptFailed();
		}
	}

	@Override
	public void onSuccess(Operation operation, int status, String message, ArrayList<?> list) {
	}

	@Override
	public void onFailure(Operation operation, SplashIDException exception) {
		receiptFailed();
	}

	@Override
	public void onFailure(Operation operation, int status, String message) {
		receiptFailed();
	}
}
