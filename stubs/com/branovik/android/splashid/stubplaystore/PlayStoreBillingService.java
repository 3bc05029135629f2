/*
 * Stand-in for the Play Store's billing service on the phone (the service that the intent
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending, binds to), which only a
 * phone with the store has. The served billing library talks to it as to the store: it reports billing and
 * subscriptions as supported, holds no purchases (every purchase and history query answers an empty list),
 * has nothing on sale (every SKU query answers an empty list, so a purchase can't start) and owns nothing to
 * consume or acknowledge. It never reports a purchase, and nothing makes it do so. The start and the tests
 * hand it to bindService for that intent, as the device would have it, before the app runs.
 */
package com.branovik.android.splashid.stubplaystore;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public class PlayStoreBillingService extends Binder {

	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	// The store's answers, as the billing library reads them.
	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	// The calls, by transaction code.
	static final int IS_BILLING_SUPPORTED = 1, GET_SKU_DETAILS = 2, GET_BUY_INTENT = 3, GET_PURCHASES = 4,
			CONSUME_PURCHASE = 5, GET_BUY_INTENT_EXTRA = 8, GET_PURCHASE_HISTORY = 9, IS_BILLING_SUPPORTED_EXTRA = 10,
			GET_PURCHASES_EXTRA = 11, CONSUME_PURCHASE_EXTRA = 12, GET_SKU_DETAILS_EXTRA = 901, ACKNOWLEDGE_PURCHASE = 902;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == INTERFACE_TRANSACTION) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(DESCRIPTOR);
		reply.writeNoException();
		switch (code) {
			case IS_BILLING_SUPPORTED:
			case IS_BILLING_SUPPORTED_EXTRA: {
				data.readInt();
				data.readString();
				String type = data.readString();
				reply.writeInt("inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE);
				return true;
			}
			case CONSUME_PURCHASE:
				reply.writeInt(ITEM_NOT_OWNED);
				return true;
			case GET_SKU_DETAILS:
			case GET_SKU_DETAILS_EXTRA: {
				Bundle answer = answer(OK);
				answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
				writeBundle(reply, answer);
				return true;
			}
			case GET_PURCHASES:
			case GET_PURCHASES_EXTRA:
			case GET_PURCHASE_HISTORY: {
				Bundle answer = answer(OK);
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				writeBundle(reply, answer);
				return true;
			}
			case GET_BUY_INTENT:
			case GET_BUY_INTENT_EXTRA:
				writeBundle(reply, answer(ITEM_UNAVAILABLE));
				return true;
			case CONSUME_PURCHASE_EXTRA:
			case ACKNOWLEDGE_PURCHASE:
				writeBundle(reply, answer(ITEM_NOT_OWNED));
				return true;
			default:
				writeBundle(reply, answer(BILLING_UNAVAILABLE));
				return true;
		}
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		answer.putString("DEBUG_MESSAGE", "");
		return answer;
	}

	private static void writeBundle(Parcel reply, Bundle bundle) {
		reply.writeInt(1);
		bundle.writeToParcel(reply, 0);
	}
}
