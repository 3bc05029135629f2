/*
 * Checks that a free account stays free across the purchase and subscription flows: setUp starts
 * the local cloud server from AppTestSupport, signs up and logs in USER, and confirms the account
 * is not Pro, and tearDown stops the server. The tests open the upgrade prompt and the purchase
 * screen where nothing is on sale, drive HomeScreenActivity.onPurchasesUpdated with unlicensed and
 * expired user types, and feed BillingHelper a paid purchase whose receipt the server refuses.
 * Each ends either with assertStillFree logging in again or with the purchase screen being started
 * once more.
 */
package com.branovik.android.splashid.screens;

import static com.branovik.android.splashid.screens.AppTestSupport.idle;
import static com.branovik.android.splashid.screens.AppTestSupport.session;
import static com.branovik.android.splashid.screens.AppTestSupport.signUp;
import static com.branovik.android.splashid.screens.AppTestSupport.start;
import static com.branovik.android.splashid.screens.AppTestSupport.startServer;
import static com.branovik.android.splashid.screens.AppTestSupport.stopServer;
import static com.branovik.android.splashid.screens.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.branovik.android.splashid.billing.BillingHelper;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.branovik.android.splashid.stubserver.CloudServer;
import com.splashidandroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Purchase and subscription: the store's billing service (stand-in) has nothing on sale and no
 * purchase, and no purchase makes an account of the cloud service stand-in paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	static final String USER = "free@mail.example", PASSWORD = "secret-1";
	Context context;
	CloudServer cloud;

	@Before
	public void setUp() throws Exception {
		context = session();
		cloud = startServer();
		// The static flag can carry over from an earlier test; clearing it lets the receipt test
		// watch it go true and back to false.
		BillingHelper.isSendingPurchaseReceipt = false;
		signUp(context, USER, PASSWORD);
		// The account as the server answers a new one: a trial on the free plan.
		SplashIDSharedPreferences.setUserName(context, USER);
		// Login must succeed; it brings in the plan the server holds for the new account.
		assertNotNull(new WebServiceManager().login(PASSWORD, context));
		assertFalse(SplashIDUtils.isProUser(context));
		SplashIDSharedPreferences.setOptOutValidated(context, "1");
		SplashIDSharedPreferences.setSyncMethod(context, 3);
		SplashIDSharedPreferences.setReadoutTime(context, 0);
	}

	@After
	public void tearDown() {
		stopServer(cloud);
	}

	/** The account as the server now answers it stays free. */
	void assertStillFree() {
		// A fresh login reads the plan back from the server before the free state and the "Upgrade
		// to Pro" label are checked.
		assertNotNull(new WebServiceManager().login(PASSWORD, context));
		assertFalse(SplashIDUtils.isProUser(context));
		assertEquals("Upgrade to Pro", SplashIDSharedPreferences.getUserPlan(context));
	}

	SplashIDPurchaseActivity openPurchase(Intent intent) {
		// The looper is drained after setup so work posted while the screen started has run before
		// the test reads it.
		SplashIDPurchaseActivity purchase = Robolectric.buildActivity(SplashIDPurchaseActivity.class, intent).setup().get();
		idle();
		return purchase;
	}

	@Test
	public void theUpgradePromptOpensThePurchaseScreenWhereNothingIsOnSale() {
		HomeScreenActivity home = start(false).get();
		// Tapping the account info shows the Pro dialog held in SplashIDUtils.mProDialog, whose
		// upgrade button is pressed next.
		home.findViewById(R.id.ll_account_info).performClick();
		idle();
		SplashIDUtils.mProDialog.findViewById(R.id.btn_upgrade).performClick();
		// Upgrade starts the purchase screen for a result with the "pro" extra and request code
		// 17.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SplashIDPurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getBooleanExtra("pro", false));
		assertEquals(17, started.requestCode);

		SplashIDPurchaseActivity purchase = openPurchase(started.intent);
		TextView plans = purchase.findViewById(R.id.tv_purchase_plans);
		// The store's billing service (stand-in) answers, with nothing on sale.
		waitFor(() -> plans.getText().toString().equals("No plans are available."));
		// With no product to buy, subscribing only shows a toast and the screen stays open.
		purchase.subscribeButton.performClick();
		waitFor(() -> "Subscription item not Found".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(purchase.isFinishing());
		// The purchase is cancelled back to home before the account is checked.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertStillFree();
	}

	@Test
	public void withoutASubscriptionTheLicenceAlertNamesTheStateAndOffersThePurchase() {
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		idle();
		// An OK result with a null purchase list is the store reporting no subscription.
		BillingResult none = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// The account as the server answers it once the trial has run out (set here in the test only); the
		// store finds no subscription.
		SplashIDSharedPreferences.setUserType(context, 14);
		// With user type 14 the alert is titled "SplashID Not Licensed", and its negative button
		// dismisses it.
		home.onPurchasesUpdated(home, none, null, "No subscription done yet");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SplashID Not Licensed", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(alert.isShowing());

		// With user type 16 the title is "SplashID Subscription Expired", and the positive button
		// starts the purchase screen.
		SplashIDSharedPreferences.setUserType(context, 16);
		home.onPurchasesUpdated(home, none, null, "No subscription done yet");
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SplashID Subscription Expired", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult started;
		// Skips other screens started for a result until request code 17; if none is found,
		// started becomes null and the test fails with an exception.
		do {
			started = shadowOf(home).getNextStartedActivityForResult();
		} while (started.requestCode != 17);
		assertEquals(SplashIDPurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
	}

	@Test
	public void aPaidPurchaseSendsItsReceiptWhichTheServerRefuses() throws Exception {
		SplashIDPurchaseActivity purchase = openPurchase(
				new Intent(context, SplashIDPurchaseActivity.class).putExtra("pro", true));
		// The store stand-in set to paid, in the test only.
		Purchase paid = new Purchase("{\"orderId\":\"GPA.0001\",\"packageName\":\"com.splashidandroid\","
				+ "\"productId\":\"Yearly\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
				+ "\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "signature");
		// Calls the billing listener directly with an OK result holding the paid purchase.
		purchase.billingHelper.onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(paid));
		// The flag is already true on return, so sending starts at once; the wait then lasts until
		// the server has answered.
		assertTrue(BillingHelper.isSendingPurchaseReceipt);
		waitFor(() -> !BillingHelper.isSendingPurchaseReceipt);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The server refuses the receipt, so an error dialog appears; its neutral button closes
		// the screen with RESULT_CANCELED.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("An error occurred while sending purchase details"));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(purchase.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
		assertStillFree();
	}
}
