/*
 * Wraps the Play billing client to sell and check a subscription, and reports every outcome
 * through a BillingListener. The constructor only builds the client, so a caller must first
 * connect (connectToBillingService, getSKUList or subscribeYearly) before SKU or purchase queries
 * can succeed. subscribeYearly looks up the subscription SKUs and launches the purchase screen for
 * the first one returned. The billing library then calls onPurchasesUpdated, which passes each
 * purchase to handlePurchase; queryPurchase feeds already-owned subscriptions through the same
 * path. All paths share the billingClient field, and querySkuDetails also writes a display price
 * into a static constant.
 */
package com.branovik.android.splashid.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the client's purchases-updated listener in the constructor, so the result of any
 * billing flow launched here comes back through onPurchasesUpdated below.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private Activity activity;
    /**
     * Public and replaceable: subscribeYearly swaps in a new client when this one is not ready. A
     * caller holding the old reference would then be using a client this helper no longer uses.
     */
    public BillingClient billingClient;

    public static boolean isSendingPurchaseReceipt;
    /**
     * Subscription SKU id, sent in both SKU detail queries along with "splashid_pro_plan".
     */
    String yearlySku = "Yearly";
    ArrayList<String> skuList = new ArrayList<>();
    /**
     * May be null; every callback checks it before calling it.
     */
    private BillingListener listener;


    /**
     * Builds the client but does not connect it.
     */
    public BillingHelper(Activity activity, BillingListener listener) {
        skuList.add(yearlySku);
        this.listener = listener;
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                .setListener(this).build();
    }

    /**
     * Only purchases in the PURCHASED state produce callbacks; other states, such as pending, are
     * ignored here. A purchase that is not yet acknowledged can give the listener two callbacks:
     * onPurchasesUpdated right away, and onPurchasesAcknowledge later when the asynchronous
     * acknowledge call returns. The billingResult passed in is the result of the outer update or
     * query, not of the acknowledgement.
     */
    private void handlePurchase(BillingResult billingResult , final Purchase purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement is keyed by the purchase token.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (listener != null) {
                                        listener.onPurchasesAcknowledge(activity, billingResult, purchase, "New subscription acknowledged successfully");
                                    }
                                } else {
                                    if (listener != null) {
                                        // On failure the listener gets a null purchase and the
                                        // library's debug message instead of the purchase.
                                        listener.onPurchasesAcknowledge(activity, billingResult, null, billingResult.getDebugMessage());
                                    }
                                }
                            }
                        });
            }

            // This tests the outer result. For purchases from queryPurchase, it is the query's
            // result.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (listener != null) {
                    listener.onPurchasesUpdated(activity, billingResult, purchase, "Subscription done successfully");
                }
            } else {
                if (listener != null) {
                    listener.onPurchasesUpdated(activity, billingResult, null, billingResult.getDebugMessage());
                }
            }
        }
    }

    /**
     * Assumes the client is already connected. Results go to the listener first, then set the
     * price text. For example, a first SKU priced "$9.99" stores "Yearly: $9.99". Unlike
     * subscriptionYearly and queryPurchase, this callback does not post to the UI thread.
     */
    private void querySkuDetails(){
        List<String> skuList = new ArrayList<String>();
        skuList.add("splashid_pro_plan");
        skuList.add(yearlySku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if(listener != null) {
                            listener.onSkuDetailsResponse(activity, billingResult, skuDetailsList);
                        }
                        if(skuDetailsList != null){
                            // Only the first returned SKU sets the displayed price.
                            for (Object skuDetails:skuDetailsList) {
                                SplashIDConstants.YEARLY_PLAN_PRICE="Yearly: "+((SkuDetails) skuDetails).getPrice();
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Connects only when the client is not ready. If it is already ready, no callback fires, so
     * the listener hears nothing. Setup results, including failures, are forwarded unchanged.
     */
    public void connectToBillingService(){
        if(!billingClient.isReady()){
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if(listener != null) {
                        listener.onBillingSetupFinished(activity, billingResult);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    if(listener != null) {
                        listener.onBillingServiceDisconnected(activity);
                    }
                }
            });
        }
    }

    public void getSKUList(){
        SplashIDUtils.SplashLog("Connection State", billingClient.isReady()+ " : "+ billingClient.getConnectionState());
        // A ready client is queried at once. Otherwise the query runs only after setup returns OK,
        // and a failed setup just shows a toast.
        if(billingClient.isReady()){
            querySkuDetails();
        } else {
             if(billingClient == null) {
                 billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                         .setListener(this).build();
             }

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready.
                        querySkuDetails();

                    } else {
                        Toast.makeText(activity, "Error "+billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect is only logged and toasted; no reconnect or retry happens here.
                    SplashIDUtils.SplashLog("Service State", "IAB Service Disconnected ");
                    Toast.makeText(activity, "Service Disconnected ", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Checks subscription support synchronously before the asynchronous SKU query. On an
     * unsupported device it shows a toast and makes no query.
     */
    private void subscriptionYearly(int plan){
        List<String> skuList = new ArrayList<String>();

        skuList.add("splashid_pro_plan");

        skuList.add(yearlySku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        if(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {

            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                            // The billing library answers on its own thread; the flow and the toasts need the UI thread.
                            activity.runOnUiThread(new Runnable() { public void run() {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if(skuDetailsList != null && skuDetailsList.size() > 0) {
                                    // The flow is launched with the first returned SKU. Which of
                                    // the two requested SKUs that is depends on the order the
                                    // library returns them.
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                    // The launch result, not the query result, is what the
                                    // listener receives in onSkuDetailsResponse. The purchase
                                    // outcome arrives later in onPurchasesUpdated.
                                    BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
                                    if(listener != null) {
                                        listener.onSkuDetailsResponse(activity, responseCode, skuDetailsList);
                                    }
                                } else {
                                    Toast.makeText(activity, "Subscription item not Found", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(activity, " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                            }
                            }});
                        }
                    });
        } else {
            Toast.makeText(activity, "Sorry Subscription not Supported. Please Update Play Store", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list falls through to the final else branch.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                 handlePurchase(billingResult, purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if(listener != null) {
                listener.onPurchasesUpdated(activity, billingResult, null, billingResult.getDebugMessage());
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if(listener != null) {
                listener.onPurchasesUpdated(activity, billingResult, null, billingResult.getDebugMessage());
            }
        } else {
            if(listener != null) {
                listener.onPurchasesUpdated(activity, billingResult, null, billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Queries owned subscriptions and assumes the client is already connected.
     */
    public void queryPurchase(){

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
                // The billing library answers on its own thread; the listener updates views and shows alerts.
                activity.runOnUiThread(new Runnable() { public void run() {
                // An empty or null list reports "No subscription done yet" along with the query's
                // result. Otherwise each purchase goes through handlePurchase, so an OK query
                // reports "Subscription done successfully" for each PURCHASED item.
                if (purchases != null && purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(billingResult, purchase);
                    }
                } else {
                    if (listener != null) {
                        listener.onPurchasesUpdated(activity, billingResult, null, "No subscription done yet");
                    }
                }
                }});
            }
        });
    }

    /**
     * If the client is ready, the purchase starts at once. Otherwise a new client replaces the
     * field and the purchase starts only after setup returns OK.
     */
    public void subscribeYearly(final int  plan){
        if(billingClient.isReady()) {
             subscriptionYearly(plan);
        } else {
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                    .setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready.
                        subscriptionYearly(plan);
                    } else {
                        Toast.makeText(activity, "Error "+billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    SplashIDUtils.SplashLog("Service State", "IAB Service Disconnected ");
                    Toast.makeText(activity, "Service Disconnected ", Toast.LENGTH_SHORT).show();
                }
            });
        }
   }

    /**
     * Each callback receives the helper's activity. The purchase argument is null whenever the
     * reported result is a failure.
     */
    public interface BillingListener{
        void onBillingSetupFinished(final Activity activity, BillingResult billingResult);

        void onBillingServiceDisconnected(final Activity activity);

        void onSkuDetailsResponse(final Activity activity, BillingResult billingResult, List<SkuDetails> skuDetailsList);

        void onPurchasesUpdated(final Activity activity, BillingResult billingResult, Purchase purchases, final String message);

        void onPurchasesAcknowledge(final Activity activity, BillingResult billingResult, Purchase purchases, final String message);
    }

}
