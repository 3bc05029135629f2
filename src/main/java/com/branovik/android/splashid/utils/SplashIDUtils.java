/*
 * Gathers static helpers used across the app: logging gated by a constant, builders for alert,
 * confirmation, progress and upgrade dialogs, device, network and time queries, checks on group
 * names and text, hex conversion, and account-state checks that read SplashIDSharedPreferences.
 * The upgrade dialog helpers and sendGoogleAnalytics cast the given Context to Activity, so they
 * need an activity context. The two upgrade dialogs keep their builder and dialog in static fields
 * that each call overwrites. Their button listeners dismiss whichever dialog those fields hold
 * when the click arrives. sendGoogleAnalytics reaches the tracker through the activity's
 * application, which must be a SplashIDApplication.
 */
package com.branovik.android.splashid.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.branovik.android.splashid.controller.ProDialog;
import com.branovik.android.splashid.encryptionhandler.AESEncryption;
import com.branovik.android.splashid.encryptionhandler.BinConverter;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.splashidandroid.R;

import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class SplashIDUtils {

	/**
	 * Logs at error level when IS_LOG_ENABLED is true and does nothing otherwise. The first
	 * argument is used as the log tag.
	 */
	public static void SplashLog(String tag, String msg) {
		if (SplashIDConstants.IS_LOG_ENABLED)
			Log.e(tag, msg);
	}

	/**
	 * Builds the dialog but does not show it, so the caller must call show. The title is always
	 * the error string, and because the listener is null the OK button only closes the dialog.
	 */
	public static AlertDialog createAlertDialog(String msg, Context context) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setPositiveButton(context.getString(android.R.string.ok), null);
		alertBuilder.setTitle(context.getString(R.string.error));
		alertBuilder.setMessage(msg);
		return alertBuilder.create();
	}

	/**
	 * Same as the two-argument form, except that listener receives the OK click.
	 */
	public static AlertDialog createAlertDialog(String msg, Context context,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setPositiveButton(context.getString(android.R.string.ok), listener);
		alertBuilder.setTitle(context.getString(R.string.error));
		alertBuilder.setMessage(msg);
		return alertBuilder.create();
	}

	/**
	 * Returns a spinner dialog that is not yet shown and cannot be cancelled. The key listener
	 * consumes the search key. Every other key returns false and falls to default handling, which
	 * ignores back because the dialog is not cancelable.
	 */
	public static ProgressDialog createLoadingDailog(Context context) {
		ProgressDialog progressDlg = new ProgressDialog(context);
		progressDlg.setMessage(context.getString(R.string.loading_msg));
		progressDlg.setIcon(R.drawable.ic_launcher);
		progressDlg.setTitle(context.getString(R.string.app_name));
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCancelable(false);
		progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		return progressDlg;
	}

	/**
	 * Returns the first non-empty identifier in a fixed order: the telephony device ID, then the
	 * Android ID, then the Wi-Fi MAC address. The last resort is a random UUID kept in
	 * preferences, so later calls get the same value.
	 */
	public static String getDeviceId(Context context) {
		String ur = null;
		TelephonyManager telephonyService = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without the phone state permission the Android ID is used directly
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Returned as is, without the empty check that the later Android ID fallback applies.
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		// Any exception from the call leaves ur null, so the next source is tried.
		try {
			ur = telephonyService.getDeviceId();
		} catch (Exception e) {
		}

		if (ur != null && !ur.isEmpty()) {
			// The identifier is passed as the log tag and the source name as the message.
			SplashIDUtils.SplashLog(ur, "Telephony Service");
			return ur;
		}

		ur = null;

		try {
			ur = android.provider.Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		if (ur != null && !ur.isEmpty()) {
			SplashIDUtils.SplashLog(ur, "Secure AndroidID");
			return ur;
		}

		ur = null;

		WifiManager wpmWifiManager = (WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			ur = wpmWifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
		}

		if (ur != null && !ur.isEmpty()) {
			SplashIDUtils.SplashLog(ur, "WIFI Service");
			return ur;
		}

		ur = null;

		// The UUID is generated only when nothing is stored and is saved at once, so every later
		// call returns the saved value.
		String prefVal = SplashIDSharedPreferences.getRandomDeviceID(context);
		if (prefVal.isEmpty()) {
			UUID uuid = UUID.randomUUID();
			ur = uuid.toString();

			SplashIDUtils.SplashLog(ur, "Random UUID");
			SplashIDSharedPreferences.setRandomDeviceID(context, ur);
		} else {
			ur = prefVal;
		}
		return ur;
	}

	/**
	 * True whenever an active network is reported, without checking whether it is connected.
	 * Returns false when the service or the active network is missing.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return false;
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return (activeNetworkInfo != null);
	}

	public static long getCurrentTime() {
		// Unix time in whole seconds, because integer division drops the milliseconds.
		return (System.currentTimeMillis() / 1000);
	}

	public static int getRawOffset() {
		// Standard offset in seconds, ignoring daylight saving. For example, UTC+5:30 gives
		// 19800000 ms / 1000 = 19800.
		return (TimeZone.getDefault().getRawOffset() / 1000);
	}

	public static String getUniqueIDString(Context context) {
		UID uid = new UID(context);
		return uid.getUID();
	}

	public static long getUniqueLongID(Context context) {
		UID uid = new UID(context);
		// Long.parseLong throws NumberFormatException if getDUID does not return a decimal number
		// within long range.
		return Long.parseLong(uid.getDUID());
	}

	public static boolean unfiledUID(String uidValue) {
		// Exact, case-sensitive match against sixteen zero characters.
		return (uidValue.equals("0000000000000000"));
	}

	public static boolean unfiled(String groupName) {
		String group = groupName.trim();
		// True only when the trimmed, lower-cased name starts with "unfiled". So "Unfiled Items"
		// matches but "My unfiled" does not.
		return (group.toLowerCase().indexOf("unfiled") == 0);
	}

	public static boolean allCategories(String groupName) {
		String name="";
		name = groupName.trim();
		// Compares the whole name after trimming and lower-casing. " All Categories " matches, but
		// "All Categories 2" does not.
		return (name.toLowerCase().equals("all categories"));
	}

	public static boolean allTypes(String groupName) {
		String name="";
		name = groupName.trim();
		// Same whole-name rule as allCategories, applied to "all types".
		return (name.toLowerCase().equals("all types"));
	}

	/**
	 * Shows the dialog at once, with the app name as title and an OK button that only closes it.
	 */
	public static void showAlertDlg(Context context, String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setPositiveButton(android.R.string.ok, null);
		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	public static void showAlertDlg(Context context, String title,
			String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// Only a null title falls back to the app name; any other value is used as given.
		if (title == null) {
			title = context.getString(R.string.app_name);
		}
		builder.setTitle(title);
		builder.setPositiveButton(android.R.string.ok, null);
		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	public static void showAlertDlg(Context context, String title,
			String message, DialogInterface.OnClickListener okListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		if (title == null) {
			title = context.getString(R.string.app_name);
		}
		builder.setTitle(title);
		builder.setPositiveButton(android.R.string.ok, okListener);
		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Both button labels are used as given. A null listener leaves its button closing the dialog
	 * with no other action.
	 */
	public static void showAlertDlg(Context context, String title,
			String message, String posText, String negText,
			DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		if (title == null) {
			builder.setTitle(context.getString(R.string.app_name));
		} else {
			builder.setTitle(title);
		}
		builder.setPositiveButton(posText, posListener);
		builder.setNegativeButton(negText, negListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void showAlertDlgNoCancelable(Context context, String title,
			String message, DialogInterface.OnClickListener dlgListner) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		if (title == null) {
			title = context.getString(R.string.app_name);
		}
		builder.setTitle(title);
		// Because cancelable is false, back presses and outside taps do not close the dialog, so
		// the user closes it through OK and dlgListner.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, dlgListner);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	public static void showConfirmationDlg(Context context, String title,
			String message, DialogInterface.OnClickListener yesListner,
			DialogInterface.OnClickListener noListner) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		if (title == null) {
			title = context.getString(R.string.app_name);
		}
		builder.setTitle(title);

		// Button labels are fixed English text rather than string resources.
		builder.setPositiveButton("Yes", yesListner);
		builder.setNegativeButton("No", noListner);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Returns 1 only when the sync method is 1 and two-factor auth is enabled but not yet
	 * completed. Every other case, including any other sync method, returns 0.
	 */
	public static int is2FactorAuthRequired(Context context) {
		if (SplashIDSharedPreferences.getSyncMethod(context) ==1) {
			if (SplashIDSharedPreferences.is2FactorAuthEnabled(context)
					&& !SplashIDSharedPreferences.is2FactorAuthCompleted(context))
				return 1;
		}
		return 0;
	}

	/**
	 * Tags checked by isFreeFromXSS. The loop runs up to xssTagCount rather than the array length,
	 * so the count has to match this array.
	 */
	static String xssTags[] = { "applet", "meta", "xml", "blink", "link",
			"div", "p", "style", "script", "embed", "img", "object", "iframe",
			"frame", "frameset", "ilayer", "layer", "bgsound", "title", "base" };

	static int xssTagCount = 20;

	/**
	 * Both forms are tried before each tag, and the loop is bounded by prefixCount rather than the
	 * array length.
	 */
	static String prefix[] = { "&lt;", "<" };

	static int prefixCount = 2;

	/**
	 * Matching is by substring, without case, so "<p" also rejects text such as "<pre>". Both the
	 * raw "<" and the escaped "&lt;" forms are checked for every tag.
	 */
	public static boolean isFreeFromXSS(String value) {
		for (int i = 0; i < xssTagCount; i++) {
			for (int k = 0; k < prefixCount; k++) {
				String str = prefix[k] + xssTags[i];
				// Lower-casing with the English locale gives the same result whatever the device
				// locale is.
				if (value.toLowerCase(Locale.ENGLISH).contains(str))
					return false;
			}
		}
		// Reached only when none of the 40 prefix-and-tag combinations (2 × 20) occurs in the
		// text.
		return true;
	}

	/**
	 * A user is pro when a stored plan exists and differs from "Upgrade to Pro", compared without
	 * case. A null plan counts as not pro.
	 */
	public static boolean isProUser(Context context) {
		if (!(SplashIDSharedPreferences.getUserPlan(context) == null)
				&& !SplashIDSharedPreferences.getUserPlan(context).equalsIgnoreCase("Upgrade to Pro")){
			return true;
		}
		else{
			return false;
		}
		
	}

	public static Toast showToast(String message, int duration, Context context) {
		if (context != null) {
			// Centers the toast and returns it after showing. When context is null nothing is
			// shown and null is returned.
			Toast toast = Toast.makeText(context, message, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return toast;
		}

		return null;
	}

	/**
	 * Reads each element once through toArray. A null element makes checkNotNull throw
	 * NullPointerException, and longValue truncates fractional values, so 2.9 becomes 2.
	 */
	public static long[] longArrayListToLongArray(Collection<? extends Number> longList) {
		Object[] temporary = longList.toArray();

		long[] result = new long[temporary.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Number) Preconditions.checkNotNull(temporary[i])).longValue();
		}

		return result;
	}

	/**
	 * Encrypts each key string with a SplashBlowfishCryptor initialised from ENCRYPTION_KEY. It
	 * turns each result into hex text and passes both hex strings to getAESInstance.
	 */
	public static void initializeAESKeys(String key, String shareKey) {
		SplashBlowfishCryptor bfCrypt = new SplashBlowfishCryptor();
		bfCrypt.initWithPlainTextPassword(SplashIDEncryptorUtil.ENCRYPTION_KEY);

		String decKey = BinConverter.bytesToHexStr(bfCrypt.encryptString(key));
		String decShareKey = BinConverter.bytesToHexStr(bfCrypt.encryptString(shareKey));
		AESEncryption.getAESInstance(decKey, decShareKey);

	}

	/**
	 * Sets the screen name on the shared app tracker before sending, so the view is recorded under
	 * ScreenName. If context is not an Activity whose application is SplashIDApplication, the cast
	 * throws, the stack trace is printed, and nothing is sent.
	 */
	public static void sendGoogleAnalytics(String ScreenName, Context context) {
		try {
			Activity act = (Activity) context;
			SplashIDApplication application = (SplashIDApplication) act
					.getApplication();

			Tracker mTracker = application
					.getTracker(SplashIDApplication.TrackerName.APP_TRACKER);
			mTracker.setScreenName(ScreenName);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Inflates fud_pro_dialog, sets the OpenSans-Light asset font on each label, puts the yearly
	 * price on the upgrade button, and shows the dialog. context must be an Activity for the
	 * inflater cast.
	 */
	public static void showFUDPro(Context context, ProDialog mContext) {
		mProBuilder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (((Activity) context).getLayoutInflater());
		final View proView = inflater.inflate(R.layout.fud_pro_dialog, null);
		Typeface  type = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");
		
		((TextView)proView.findViewById(R.id.tv_access)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_access_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_sync)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_sync_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_backup)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_backup_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_dashboard)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_dashboard_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_share)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_share_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_support)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_support_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_upgrade_text)).setTypeface(type);	
		((TextView)proView.findViewById(R.id.tv_choose_plan_text)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.btn_upgrade)).setTypeface(type);
		((TextView)proView.findViewById(R.id.btn_upgrade)).setText(SplashIDConstants.YEARLY_PLAN_PRICE);
		
		// The builder and dialog go into static fields that the click listeners read later. A
		// second call replaces them, and the listeners then act on the newer dialog.
		mProBuilder.setView(proView);
		mProDialog = mProBuilder.create();
		mProDialog.show();

		// Upgrade closes the dialog before notifying mContext, while Not now only closes it.
		proView.findViewById(R.id.btn_upgrade).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mProDialog.dismiss();
						mContext.onUpgradeClicked();
					}
				});

		proView.findViewById(R.id.btn_not_now).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mProDialog.dismiss();
					}
				});

		proView.findViewById(R.id.dialog_root_layout);
	}
	
	/**
	 * Maps the stored two-letter registration platform code to a readable name, comparing without
	 * case. A code not listed is shown as stored.
	 */
	public static void showFUDProInstall(Context context, ProDialog mContext) {
		String platformName = SplashIDSharedPreferences.getRegPlatform(context);
		if (platformName != null) {
			if (platformName.equalsIgnoreCase("br")) {
				platformName = "web client";
			} else if (platformName.equalsIgnoreCase("mc")) {
				platformName = "mac";
			} else if (platformName.equalsIgnoreCase("wd")) {
				platformName = "windows desktop";
			} else if (platformName.equalsIgnoreCase("wp")) {
				platformName = "windows phone";
			} else if (platformName.equalsIgnoreCase("w8")) {
				platformName = "windows 8 desktop";
			} else if (platformName.equalsIgnoreCase("ip")) {
				platformName = "iPhone";
			} else if (platformName.equalsIgnoreCase("it")) {
				platformName = "iPad";
			}
		}

		// Builds an HTML message that Html.fromHtml renders in the upgrade text view. For example,
		// platform "mc" gives msg_1, a space, "mac", msg_2 and " Android, ", followed by a line
		// break and msg_3 in bold.
		String msgString = "";
		msgString += context.getString(R.string.msg_fud_pro_second_install_msg_1);
		msgString += " ";
		msgString += platformName + context.getString(R.string.msg_fud_pro_second_install_msg_2) + " Android, ";
		msgString += "<br><b>" + context.getString(R.string.msg_fud_pro_second_install_msg_3) + "</b>";
		
		
		// Uses the same layout and fonts as showFUDPro, with the built message replacing the
		// upgrade text. It has its own static builder and dialog fields, so it does not replace
		// the other upgrade dialog.
		mProInstallBuilder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (((Activity) context).getLayoutInflater());
		final View proView = inflater.inflate(R.layout.fud_pro_dialog, null);
		Typeface  type = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");
		
		((TextView)proView.findViewById(R.id.tv_access)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_access_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_sync)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_sync_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_backup)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_backup_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_dashboard)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_dashboard_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_share)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_share_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_support)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_support_desc)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.tv_upgrade_text)).setTypeface(type);
		((TextView)proView.findViewById(R.id.tv_upgrade_text)).setText(Html.fromHtml(msgString));
		
		((TextView)proView.findViewById(R.id.tv_choose_plan_text)).setTypeface(type);
		
		((TextView)proView.findViewById(R.id.btn_upgrade)).setTypeface(type);
		((TextView)proView.findViewById(R.id.btn_upgrade)).setText(SplashIDConstants.YEARLY_PLAN_PRICE);
		
		mProInstallBuilder.setView(proView);
		mProInstallDialog = mProInstallBuilder.create();
		mProInstallDialog.show();

		// Buttons behave as in showFUDPro but act on mProInstallDialog.
		proView.findViewById(R.id.btn_upgrade).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mProInstallDialog.dismiss();
						mContext.onUpgradeClicked();
					}
				});

		proView.findViewById(R.id.btn_not_now).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mProInstallDialog.dismiss();
					}
				});

		proView.findViewById(R.id.dialog_root_layout);
	}

	/**
	 * Hold the upgrade dialog most recently built by showFUDPro; its listeners dismiss whatever
	 * mProDialog holds at click time.
	 */
	public static AlertDialog.Builder mProBuilder;
	public static AlertDialog mProDialog;

	/**
	 * Hold the dialog most recently built by showFUDProInstall, in the same way as the fields
	 * above.
	 */
	public static AlertDialog.Builder mProInstallBuilder;
	public static AlertDialog mProInstallDialog;

	/**
	 * Converts dp to pixels using the current display density. For example, 16 dp at density 2.0
	 * gives 32.0.
	 */
	public static float dp2px(Context context, int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Opens the system app-details settings screen for this package, where the user can change the
	 * app's permissions.
	 */
	public static void redirectToPermissions(Context context){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

	public static boolean isTabletScreen(Context context) {
		// Masks out the screen-size bits. LARGE and XLARGE count as tablets, while SMALL, NORMAL
		// and undefined do not.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		boolean isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		return isTablet;
	}

	/**
	 * Returns the hex string of the byte array
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final String HEXES = "0123456789abcdef";
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		// Each byte becomes two lowercase digits, high nibble first. Masking with 0xF0 before
		// shifting keeps sign extension out, so byte -1 (0xFF) gives "ff".
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Reads two characters per byte, high nibble first, so "7f" gives 0x7F. An odd length makes
	 * charAt(i + 1) throw on the last pair. Non-hex characters are not rejected: Character.digit
	 * returns -1 for them, and that value enters the sum.
	 */
	public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

	public static boolean isFreeUser(Context context){
		String platformName = SplashIDSharedPreferences.getRegPlatform(context);
		if(platformName != null) {
            // Compares against "AN" exactly, with case, unlike the case-free platform checks in
            // showFUDProInstall.
            return !platformName.equals("AN") && !SplashIDUtils.isProUser(context);
        }
		// With no stored platform the user is never counted as free.
		return false;
	}

	//check if license is expired
	public static boolean isLicenseExpired(Context context) {
		// Reads the user type once per comparison. Only types 14, 12 and 16 count as expired; any
		// other value does not.
		return SplashIDSharedPreferences.getUserType(context) == 14 ||
				SplashIDSharedPreferences.getUserType(context) == 12 ||
				SplashIDSharedPreferences.getUserType(context) == 16;
	}
	//check if user is PRO/Lifetime or Paid
	public static boolean isLicensedUser(Context context) {
		// Equals the negation of isLicenseExpired combined with a cloud subscription, so a user
		// type outside that set without a subscription is not licensed.
		return SplashIDSharedPreferences.getUserType(context) != 14 &&
				SplashIDSharedPreferences.getUserType(context) != 12 &&
				SplashIDSharedPreferences.getUserType(context) != 16 &&
				SplashIDSharedPreferences.isCloudSubscribed(context);
	}
	//check if user is lifetime
	public static boolean isLifeTimeUser(Context context) {
		// Requires user type 1 together with both the Wi-Fi and the no-sync purchase flags.
		return SplashIDSharedPreferences.getUserType(context) == 1 &&
				(SplashIDSharedPreferences.getWifiAppPurchaseStatus(context) &&
						SplashIDSharedPreferences.getNoSyncAppPurchaseStatus(context));
	}
	public static boolean isTrialComplete(Context context) {
		// Looser than isLifeTimeUser: any one of type 1, the Wi-Fi purchase flag or the no-sync
		// purchase flag is enough.
		return SplashIDSharedPreferences.getUserType(context) == 1 ||
				SplashIDSharedPreferences.getWifiAppPurchaseStatus(context) ||
				SplashIDSharedPreferences.getNoSyncAppPurchaseStatus(context);
	}
}
