/*
 * Persists the app's settings and state flags in a single private SharedPreferences file named by
 * SHARED_PREFERENCE, with each static method reading or writing one key from whatever Context it
 * is given. Because all methods share that one key space, a setter and its getter must agree on
 * both the key string and the value type; reading a key held under another type makes the typed
 * getter throw ClassCastException. Most writers call commit(), which blocks until the data is on
 * disk, while a few call apply(), which updates memory at once and writes later. Several getters
 * turn stored values into booleans: the string "0" or an int 0 reads as false. clearAll empties
 * the whole file, so every getter then returns its default.
 */
package com.branovik.android.splashid.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.splashidandroid.R;

public class SplashIDSharedPreferences {
	/**
	 * Key names kept as constants. PASSWORD_CHANGED holds an int and LOCAL_DB holds a boolean, so
	 * any other code that writes these keys must use the same types or the typed getters here will
	 * throw.
	 */
	private static final String PASSWORD_CHANGED = "passwordChanged";
	private static final String LOCAL_DB = "localDB";
	private static final String SUCCESSFUL_LAUNCHED = "successfulLaunched";
	private static final String NO_THANKS = "noThanks";

	/**
	 * Name of the preferences file that every method in this class opens, clearAll included. It is
	 * public and not final, so reassigning it at runtime sends all later reads and writes to a
	 * different file, while the values already stored stay behind in the old one.
	 */
	public static String SHARED_PREFERENCE = "executionstate";

	public static boolean isSixPointTwoDBExist(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns false when the key has never been written or after clearAll, so an absent flag
		// and an explicit false cannot be told apart.
		return prefs.getBoolean(LOCAL_DB, false);
	}

	public static void setSixPointTwoDBExist(Context context,
			boolean isDBExist) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();

		editor.putBoolean(LOCAL_DB, isDBExist);
		// commit() writes synchronously on the calling thread. Its boolean result is ignored here
		// and in the other commit-based setters, so a failed disk write goes unnoticed by callers.
		editor.commit();
	}

	public static boolean getTermsAgreed(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Shares the "termsAgreed" key with setTermsAgreed. The false default means a fresh
		// install or a cleared file reads as not agreed.
		return prefs.getBoolean("termsAgreed", false);
	}

	public static void setRegPlatform(Context context, String regPlatform) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("reg_platform", regPlatform);
		editor.commit();
	}
	
	public static void setPurchasedOnPlatform(Context context, String purchasePlatform) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("purchased_on_platform", purchasePlatform);
		// apply() updates the in-memory map immediately and writes to disk in the background. An
		// immediate call to getPurchasedOnPlatform therefore already sees the new value, but a
		// process kill before the write completes can lose it.
		editor.apply();
	}
	public static String getPurchasedOnPlatform(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to an empty string, whereas getRegPlatform defaults to null. Callers of these
		// two getters need different checks for the unset case.
		String regPlatform = prefs.getString("purchased_on_platform", "");
		return regPlatform;
	}

	public static String getRegPlatform(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns null when reg_platform was never stored, so callers must null-check before using
		// the result.
		String regPlatform = prefs.getString("reg_platform", null);
		return regPlatform;
	}


	public static String getCreateDate(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns the raw string passed to setCreateDate, with no parsing or format check, or null
		// when the key is unset.
		String createAt = prefs.getString("create_at", null);
		return createAt;
	}
	public static void setCreateDate(Context context,String createAt) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
				
		editor.putString("create_at", createAt);
		// Uses apply(), so the write is asynchronous, unlike most setters in this class.
		editor.apply();
	}

	public static void setActualPlan(Context context, String plan) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("actual_plan", plan);
		editor.apply();
	}

	public static String getActualPlan(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns null when no plan has been stored; setActualPlan writes the same "actual_plan"
		// key asynchronously.
		String actualPlan = prefs.getString("actual_plan", null);
		return actualPlan;
	}

	public static void setTermsAgreed(Context context, boolean agreed) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("termsAgreed", agreed);
		editor.commit();
	}

	public static void setUserNameSaved(Context context, boolean saved) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("userNameSaved", saved);
		editor.commit();
	}

	public static void setFirstPasswordSetShown(Context context, boolean shown) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("firstPasswordSetShown", shown);
		editor.commit();
	}

	public static boolean isSplashIDSevenSetupDone(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns false until setSplashIDSevenSetupDone stores true under the same key.
		return prefs.getBoolean("is_SplashID7_setup_done", false);
	}

	public static void setSplashIDSevenSetupDone(Context context,
			boolean isDone) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("is_SplashID7_setup_done", isDone);
		editor.commit();
	}
	// -------------------------------- Sample DB Populated
	public static boolean isSampleDBPopulated(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false, so after clearAll the sample data counts as not populated.
		return prefs.getBoolean("sampleDBPopulated", false);
	}

	public static void setSampleDBPopulated(Context context, boolean isSamplePopulated) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("sampleDBPopulated", isSamplePopulated);
		editor.commit();
	}

	/* ---------------- DB User -----------------------*/
	public static void setUserName(Context context, String cookie) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Stores the argument under "userName" whatever the parameter is called. getUserName
		// returns "" rather than null when the key is unset.
		editor.putString("userName", cookie);
		editor.commit();
	}

	public static String getUserName(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		String name = prefs.getString("userName", "");
		return name;
	}

	/* ---------------- Read "Hint" from preferences ---- */
	public static String readHint(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns "" when "hintPassword" is absent. This method only reads the key and never
		// writes it.
		String hint = prefs.getString("hintPassword", "");
		return hint;
	}

	public static void setPwdCorrect(Context context, boolean correct) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// The boolean is read back by isPwdCorrect, which defaults to false when the key is
		// missing.
		editor.putBoolean("isPwdCorrect", correct);
		editor.commit();
	}

	public static boolean isPwdCorrect(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getBoolean("isPwdCorrect", false);
	}

	/* ---------------API Cookie ------------------*/
	public static void setCookie(Context context, String cookie) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("cookie", cookie);
		editor.commit();
	}

	public static String getCookie(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns an empty string rather than null when no cookie is stored, so a caller that
		// tests only for null never detects the unset case.
		String name = prefs.getString("cookie", "");
		return name;
	}

	public static void setLoginType(Context context, boolean isPatternLogin) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Written under "isPatternLogin" and read back by getLoginType. setLoginType(ctx, true)
		// makes getLoginType return true.
		editor.putBoolean("isPatternLogin", isPatternLogin);
		editor.commit();
	}

	/* --------------- Password changed -----------------------*/
	public static void setPasswordChanged(Context context, int isPasswordChanged) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Stored as an int, not a boolean. Writing a boolean under PASSWORD_CHANGED elsewhere
		// would make getPasswordChanged throw.
		editor.putInt(PASSWORD_CHANGED, isPasswordChanged);
		editor.commit();
	}

	public static int getPasswordChanged(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to 1, not 0. A fresh install therefore reads 1, and only after
		// setPasswordChanged(ctx, 0) does it read 0.
		int isPasswordChanged = prefs.getInt(PASSWORD_CHANGED, 1);
		return isPasswordChanged;
	}

	public static boolean getLoginType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false when isPatternLogin was never written.
		return prefs.getBoolean("isPatternLogin", false);

	}

	/* -----------------Write "Is user Logged In" to preferences --------- */

	public static boolean getIsLoggedIn(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false, so after clearAll the user reads as not logged in.
		return prefs.getBoolean("isLoggedIn", false);

	}

	public static void setLoggedIn(Context context, boolean isLoggedIn) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("isLoggedIn", isLoggedIn);
		editor.commit();
	}

	// incorrect attempts
	public static void setIncorrectAttempt(Context context, int count) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Stores the count exactly as given, with no arithmetic in this class. To record one more
		// failure a caller must read getIncorrectAttempt, add one and pass the result, for example
		// 2 read, 3 written.
		editor.putInt("in_correct_attempt", count);
		editor.commit();
	}

	public static int getIncorrectAttempt(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to 0 when no attempts have been recorded or after clearAll.
		return prefs.getInt("in_correct_attempt", 0);
	}

	public static int getSortType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns 0 when sort_type is unset; setSortType stores any int without a range check.
		return prefs.getInt("sort_type", 0);
	}

	public static void setSortType(Context context, int sortType) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("sort_type", sortType);
		editor.commit();
	}
	
	public static void setShouldLockOnExit(Context context, boolean lockExit) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("shouldlockonexit", lockExit);
		editor.commit();
	}

	public static boolean getShouldLockOnExit(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to false, so locking on exit stays off until setShouldLockOnExit(ctx, true) is
		// called.
		return prefs.getBoolean("shouldlockonexit", false);
	}

	public static boolean getOptOut(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		String pref = prefs.getString("optout", "0");
		// Only the exact string "0" or a missing key gives false; any other string gives true,
		// including "" and "1". For example, setOptOut(ctx, "no") makes getOptOut return true.
		return pref.equals("0") ? false : true;

	}

	public static void setOptOut(Context context, String optOut) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("optout", optOut);
		editor.commit();
	}

	public static boolean isRationalCalled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false; setRationalCalled writes the same "isRationalized" key with apply().
		return prefs.getBoolean("isRationalized", false);

	}

	public static void setRationalCalled(Context context, boolean rationalized) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("isRationalized", rationalized);
		// apply() makes this write asynchronous, but the in-memory value updates immediately for
		// isRationalCalled.
		editor.apply();
	}

	public static String getUUID(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns "" when no ukey has been stored.
		return prefs.getString("ukey", "");
	}

	public static void setUUID(Context context, String regPlatform) {
		// Null and empty strings are ignored, so this method can never clear a stored ukey; only
		// clearAll removes it. For example, setUUID(ctx, "") leaves the previous value in place.
		if (regPlatform != null && regPlatform.length() > 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
			editor.putString("ukey", regPlatform);
			editor.commit();
		}
	}

	public static int getUserType(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns 0 when userType has never been set.
		return prefs.getInt("userType", 0);
	}

	public static void setUserType(Context context, int userType) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("userType", userType);
		editor.commit();
	}

	public static int isVolumeLicensedUser(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns an int despite the "is" prefix: whatever setVolumeLicensedUser stored, or 0 when
		// unset.
		return prefs.getInt("is_volume_user", 0);
	}

	public static void setVolumeLicensedUser(Context context, int isVolume) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("is_volume_user", isVolume);
		editor.commit();
	}

	public static long getResetTime(Context context) {

		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns 0 when resettime has never been written.
		return prefs.getLong("resettime", 0);
	}

	public static void setResetTime(Context context, Long resettime) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// resettime is a boxed Long, so passing null throws NullPointerException when it is
		// unboxed for putLong.
		editor.putLong("resettime", resettime);
		editor.commit();
	}

	public static long getReadoutTime(Context context) {

		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// a stored value of 4 is migrated to 5
		if(prefs.getLong("readouttime",  1) == 4){
			// commit() updates the in-memory map of the shared preferences instance before it
			// returns, and getSharedPreferences hands back that same instance for this file name,
			// so the read that follows sees the rewritten value.
			setReadoutTime(context, 5);
		}
		// Reads the key again instead of returning the earlier result, so the rewrite shows up at
		// once. A stored 4 becomes 5 and 5 is returned; a stored 3 returns 3 with no write; a
		// missing key returns 1 with no write.
		return prefs.getLong("readouttime",  1);
	}

	public static void setReadoutTime(Context context, long readouttime) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Stores any long as given. A later getReadoutTime still rewrites a 4 to 5.
		editor.putLong("readouttime", readouttime);
		editor.commit();
	}

	public static int getLaunchCount(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns 0 when launch_count is unset or after clearAll.
		return prefs.getInt("launch_count", 0);
	}

	public static void incrementLaunchCount(Context context, int launchCount) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Stores launchCount as given and does not add to it. To advance the count a caller must
		// pass getLaunchCount(context) + 1, for example 4 after reading 3.
		editor.putInt("launch_count", launchCount);
		editor.commit();
	}

	public static String getTrialDays(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Kept as a string with default "0", so any numeric use requires parsing by the caller.
		String days = prefs.getString("trialDays", "0");
		return days;
	}

	public static void setTrialDays(Context context, String days) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("trialDays", days);
		editor.commit();
	}

	// day remaining
	public static String getTrialDaysRemaining(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Same string storage and "0" default as getTrialDays, but under its own
		// trialDaysRemaining key.
		String days = prefs.getString("trialDaysRemaining", "0");
		return days;
	}

	public static void setTrialDaysRemaining(Context context, String days) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("trialDaysRemaining", days);
		editor.commit();
	}

	public static boolean getAutoFill(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		try {
			// Defaults to true, so auto-fill reads as enabled until setAutoFill(ctx, false) is
			// stored.
			return prefs.getBoolean("autoFill", true);
		} catch (Exception e) {
			// Reached when getBoolean throws, for example with ClassCastException if autoFill is
			// stored under a non-boolean type. A type clash then reads as disabled instead of
			// crashing.
			return false;
		}

	}

	public static void setAutoFill(Context context, boolean autoFill) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("autoFill", autoFill);
		editor.commit();
	}

	public static boolean getAutoSubmit(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		try {
			// Defaults to false. The catch below likewise turns a type clash into false.
			return prefs.getBoolean("autoSubmit", false);
		} catch (Exception e) {
			return false;
		}

	}

	public static void setAutoSubmit(Context context, boolean autoSubmit) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("autoSubmit", autoSubmit);
		editor.commit();
	}

	public static int getFontID(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to 4 when font_id has never been set; setFontID stores any int without
		// validation.
		return prefs.getInt("font_id", 4);
	}

	public static void setFontID(Context context, int id) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("font_id", id);
		editor.commit();
	}

	public static boolean getGlobalUnmask(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to false, so values stay masked unless setGlobalUnmask(ctx, true) was stored.
		return prefs.getBoolean("global_unmask", false);

	}

	public static void setGlobalUnmask(Context context, boolean isUnmask) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("global_unmask", isUnmask);
		editor.commit();
	}

	public static String getSearchStr(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns null when unset. Calling setSearchStr with null removes the key through the
		// editor, so this getter returns null again.
		String searchStr = prefs.getString("search_str", null);
		return searchStr;
	}

	public static void setSearchStr(Context context, String searchStr) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("search_str", searchStr);
		editor.commit();
	}

	public static String getCategoryUid(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns null when no category uid is stored; passing null to setCategoryUid removes the
		// key.
		String categoryUid = prefs.getString("category_uid", null);
		return categoryUid;
	}

	public static void setCategoryUid(Context context, String uid) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("category_uid", uid);
		editor.commit();
	}
	
	public static String getTypeuId(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns null when no type uid is stored; it pairs with setTypeUid on "type_uid".
		String typeUid = prefs.getString("type_uid", null);
		return typeUid;
	}

	public static void setTypeUid(Context context, String typeUid) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("type_uid", typeUid);
		editor.commit();
	}

	public static boolean getShieldSubscribed(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to false until setShieldSubscribed stores true.
		boolean is_shield_subscribed = prefs.getBoolean("shield_subscribed",
				false);
		return is_shield_subscribed;
	}

	public static void setShieldSubscribed(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("shield_subscribed", value);
		editor.commit();
	}

	public static String getShieldSubID(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns null when "sub_id" is unset.
		String sub_id = prefs.getString("sub_id", null);
		return sub_id;
	}

	public static void setShieldSubID(Context context, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("sub_id", value);
		editor.commit();
	}

	public static int getSpreadSheetVersion(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns 0 when unset. setSpreadSheetVersion stores its int under the same key even
		// though its parameter is named isUpdated.
		return prefs.getInt("spread_sheet_version", 0);
	}

	public static void setSpreadSheetVersion(Context context, int isUpdated) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("spread_sheet_version", isUpdated);
		editor.commit();
	}

	public static boolean getClearClipFilters(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// The getter's name mentions "ClipFilters" while the setter is setClearFilters; both use
		// the "clearFilter" key.
		return prefs.getBoolean("clearFilter", true);// put it true to clear our
														// Filters
	}

	public static void setClearFilters(Context context, boolean isfilter) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("clearFilter", isfilter);
		editor.commit();
	}

	public static boolean getClearClipBoard(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Stored as an int: 0 or a missing key gives false, and any non-zero value, negatives
		// included, gives true. For example, setClearClipBoard(ctx, 2) makes this return true.
		int isPresent = prefs.getInt("clearClipBoard", 0);
		if (isPresent == 0)
			return false;
		else
			return true;
	}

	public static void setClearClipBoard(Context context, int isClipReset) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("clearClipBoard", isClipReset);
		editor.commit();
	}

	public static String getUserPlan(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns "" when user_plan is unset, unlike getActualPlan, which returns null.
		String isPwdReset = prefs.getString("user_plan", "");
		return isPwdReset;
	}

	public static void setUserPlan(Context context, String isUserPlan) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("user_plan", isUserPlan);
		editor.commit();
	}

	// ---------------------------
	public static String getSubscriptionEndDate(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns null when no end date has been stored, and the string is returned unparsed.
		String endDate = prefs.getString("sub_end_date", null);
		return endDate;
	}

	public static void setSubscriptionEndDate(Context context, String endDate) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("sub_end_date", endDate);
		editor.commit();
	}

	public static int getOldVersion(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Reads "old_db_version", the key setOldDBVersion writes further down, and returns 0 when
		// it was never set.
		int isPresent = prefs.getInt("old_db_version", 0);
		return isPresent;

	}

	// --------------------------Sync Method-------------
	public static void setSyncMethod(Context context, int spre) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// The sync method is written only under "key12"; the older "syncMethod" key is never
		// written by this class.
		editor.putInt("key12", spre);
		editor.commit();
	}

	public static int getSyncMethod(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// For example, if key12 is unset and syncMethod holds 2, the result is 2; if key12 holds
		// 3, the result is 3 whatever syncMethod holds. Because 0 triggers the fallback, storing 0
		// in key12 cannot override a non-zero syncMethod.
		int spre = prefs.getInt("key12", 0);

		// fall back to the older "syncMethod" key
		if (spre == 0)
			spre = prefs.getInt("syncMethod", 0);

		return spre;
	}

	public static void isolateApp(Context context, boolean spre) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Despite its verb-like name this is a plain setter for "isolate_app", read back by
		// isIsolatedApp with a false default.
		editor.putBoolean("isolate_app", spre);
		editor.commit();
	}

	public static boolean isIsolatedApp(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		return prefs.getBoolean("isolate_app", false);
	}

	// ------------------------Write "is Cloud sync option provided" to preference--
	public static boolean isCloudSyncOptionProvided(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to false until setCloudSyncOption stores true.
		return prefs.getBoolean("cloudsyncOption", false);
	}

	public static void setCloudSyncOption(Context context, boolean spre) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("cloudsyncOption", spre);
		editor.commit();
	}

	public static void setCloudSubscribed(Context context, String spre) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Written as a string under "key2". isCloudSubscribed reads it as false only for "0" or a
		// missing key, and as true for any other string.
		editor.putString("key2", spre);
		editor.commit();
	}

	// ------------------------Write "OptOutValidated" to preferences -----
	public static boolean isOptOutValidated(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Only "0" or a missing key gives false. setOptOutValidated(ctx, "1"), or even "", makes
		// this return true.
		String pref = prefs.getString("key1", "0");
		return pref.equals("0") ? false : true;

	}

	public static void setOptOutValidated(Context context, String spre) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("key1", spre);
		editor.commit();
	}

	public static boolean isCloudSubscribed(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Same rule as isOptOutValidated but on "key2": setCloudSubscribed(ctx, "0") gives false
		// and any other stored string gives true.
		String pref = prefs.getString("key2", "0");
		return pref.equals("0") ? false : true;
	}

	public static String getLastUpdatedTimeStamp(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Returns the string "0" when no timestamp has been stored.
		return prefs.getString("lastUpdatedTime", "0");
	}

	public static void setLastUpdatedTime(Context context, String spre) {

		// Null or empty input is ignored and the previous timestamp is kept, so this method cannot
		// reset the value; only clearAll does, after which the getter returns "0".
		if (spre != null && spre.length() > 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
			editor.putString("lastUpdatedTime", spre);
			editor.commit();
		}
	}

	public static String getLastUpdatedWiFiTimeStamp(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		return prefs.getString("lastUpdatedWiFiTime", "0");
	}

	public static void setLastUpdatedWiFiTime(Context context, String spre) {
		// Same guard as setLastUpdatedTime: null or empty input leaves the stored WiFi timestamp
		// unchanged.
		if (spre != null && spre.length() > 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
			editor.putString("lastUpdatedWiFiTime", spre);
			editor.commit();
		}
	}

	public static void setOldDBVersion(Context context, int version) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// The value is read back by getOldVersion, which defaults to 0.
		editor.putInt("old_db_version", version);
		editor.commit();
	}

	public static boolean is30PermissionInProgress(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to false. The paired setter writes with apply(), but the in-memory value is
		// visible immediately.
		return prefs.getBoolean("is30PermissionCalled", false);
	}

	public static void set30PermissionProgress(Context context, boolean val) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("is30PermissionCalled", val);
		// Asynchronous write; a process kill before the disk write completes can lose this flag.
		editor.apply();
	}

	public static boolean getFingerprintUse(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false, so fingerprint use is off until setFingerprintUse(ctx, true) is
		// stored.
		return prefs.getBoolean("finger_print", false);
	}

	public static void setFingerprintUse(Context context, boolean use) {

		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("finger_print", use);
		editor.commit();
	}

	public static boolean isScreenLocked(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false; setScreenLocked writes the same "screen_locked" key.
		return prefs.getBoolean("screen_locked", false);
	}

	public static void setScreenLocked(Context context, boolean rationalized) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("screen_locked", rationalized);
		editor.commit();
	}

	public static int getLoginPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns 0 when login_pref is unset; setLoginPreference stores any int.
		return prefs.getInt("login_pref", 0);
	}

	public static void setLoginPreference(Context context, int rationalized) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("login_pref", rationalized);
		editor.commit();
	}

	public static String getRandomDeviceID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns "" when no random device ID has been stored; setRandomDeviceID stores whatever
		// string it is given.
		String isPwdReset = prefs.getString("randomDeviceID", "");
		return isPwdReset;
	}

	public static void setRandomDeviceID(Context context, String isUserPlan) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString("randomDeviceID", isUserPlan);
		editor.commit();
	}

	public static void setTypeCatResetTimestamp(Context context, long spre) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Stored as a long and read back by getTypeCatResetTimestamp with a default of 0.
		editor.putLong("reset_typecat_timestamp", spre);
		editor.commit();
	}

	public static long getTypeCatResetTimestamp(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		return prefs.getLong("reset_typecat_timestamp", 0);

	}

	public static void setShouldChangeDUIDS(Context context, boolean isChanged) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// setShouldChangeDUIDS and isDUIDSChaged both use the "shouldchangeudid" key; the getter
		// defaults to false.
		editor.putBoolean("shouldchangeudid", isChanged);
		editor.commit();
	}

	public static boolean isDUIDSChaged(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		return prefs.getBoolean("shouldchangeudid", false);
	}

	/*---------Should show keyboard or not on login -----*/
	public static boolean getKeyboardOnLogin(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to false; setKeyboardOnLogin writes this key with apply().
		return prefs.getBoolean("show_keyboard", false);
	}

	public static void setKeyboardOnLogin(Context context, boolean rationalized) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("show_keyboard", rationalized);
		editor.apply();
	}	
	
	/* For Shared Record */
	public static long getRecSharedTimeStamp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns 0 when no shared-record timestamp has been stored.
		return prefs.getLong("sharedRecTimeStamp", 0);
	}

	public static void setRecSharedTimeStamp(Context context, long timestamp) {

		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putLong("sharedRecTimeStamp", timestamp);
		editor.commit();
	}

	public static boolean getSharedRecFlag(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Stored as an int: 0 or a missing key gives false, and any non-zero value gives true, for
		// example setRecSharedFlag(ctx, 1).
		int isPresent = prefs.getInt("sharedRecFlag", 0);
		if (isPresent == 0)
			return false;
		else
			return true;
	}

	public static void setRecSharedFlag(Context context, int isRecSharedFlag) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("sharedRecFlag", isRecSharedFlag);
		editor.commit();
	}
	
	public static boolean isTransIValid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// The getter is named isTransIValid but reads the "isTransIDValid" key that
		// setTransIDValid writes; it defaults to false.
		return prefs.getBoolean("isTransIDValid", false);

	}

	public static void setTransIDValid(Context context, boolean isTransIDValid) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("isTransIDValid", isTransIDValid);
		editor.commit();
	}
	
	/*-------Two-factor authentication -------*/
	
	public static boolean is2FactorAuthEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		int fp = prefs.getInt("2factorenabled", 0);
		// Stored as an int: set2FactorAuthEnabled(ctx, 1) makes this return true, and 0 or a
		// missing key returns false.
		return (fp != 0) ? true : false;
	}

	public static void set2FactorAuthEnabled(Context context, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("2factorenabled", value);
		editor.commit();
	}
	
	public static boolean is2FactorAuthCompleted(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		int done = prefs.getInt("2factordone", 0);
		// Same int-to-boolean rule as is2FactorAuthEnabled, applied to "2factordone".
		return (done != 0) ? true : false;
	}

	public static void set2FactorAuthCompleted(Context context, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putInt("2factordone", value);
		editor.commit();
	}
	
	public static long get2FactorRefId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns 0 when no reference id has been stored.
		return prefs.getLong("2factorrefid", 0);
	}

	public static void set2FactorRefId(Context context, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putLong("2factorrefid", value);
		editor.commit();
	}

	/*--------------- password time ----------*/
	public static String getPasswordTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// The key is the text of the string resource password_time_tag, resolved on every call.
		// Changing that resource's text, or having it resolve differently under another locale,
		// looks up a different key, and earlier values are no longer found.
		return prefs.getString(context.getString(R.string.password_time_tag), "0");
	}
	public static void setPasswordTime(Context context, String time) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		
		// Uses the same resource-derived key as getPasswordTime, so both calls must resolve the
		// same text.
		editor.putString(context.getString(R.string.password_time_tag), time);
		editor.commit();
	}
	
	/*------------- WiFi Application Purchase Status ----------*/
	public static boolean getWifiAppPurchaseStatus(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Key text comes from the wifi_app_purchase_tag resource; the value defaults to false when
		// never stored.
		return prefs.getBoolean(
				context.getString(R.string.wifi_app_purchase_tag), false);
	}

	public static void setWifiAppPurchaseStatus(Context context,
			boolean purchaseStatus) {

		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		
		// The write must resolve the same resource text as the getter or the stored status will
		// not be found.
		editor.putBoolean(context.getString(R.string.wifi_app_purchase_tag), purchaseStatus);
		editor.commit();
	}
	
	/*------------- No-Sync Application Purchase Status ----------*/

	public static boolean getNoSyncAppPurchaseStatus(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Key taken from the no_sync_app_purchase_tag resource; defaults to false.
		return prefs
				.getBoolean(
						context.getString(R.string.no_sync_app_purchase_tag),
						false);
	}

	public static void setNoSyncAppPurchaseStatus(Context context,
			boolean purchaseStatus) {

		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		
		// Resolves the same resource key as getNoSyncAppPurchaseStatus before storing the boolean.
		editor.putBoolean(
				context.getString(R.string.no_sync_app_purchase_tag),
				purchaseStatus);
		editor.commit();
	}
	
	public static boolean isFirstLaunch(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install, or a file emptied by clearAll, reads as a first
		// launch until setFirstTimeLaunch(ctx, false) is stored.
		return prefs.getBoolean("firstLaunch", true);
	}

	public static void setFirstTimeLaunch(Context context, boolean isFirstLaunch) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("firstLaunch", isFirstLaunch);
		editor.commit();
	}
	
	public static boolean getClearLocalDataOnBlock(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to false; setClearLocalDataOnBlock writes this key asynchronously with apply().
		return prefs.getBoolean("clear_local_data_on_block", false);
	}

	public static void setClearLocalDataOnBlock(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean("clear_local_data_on_block", value);
		editor.apply();
	}
	
	public static void disableSlideOutMenuOnStart(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE).edit();
		// Stores value as given under "show_slide_out_menu", the key showSlideOutMenuOnStart
		// reads. Passing false makes that getter return false, and passing true makes it return
		// true.
		editor.putBoolean("show_slide_out_menu", value);
		editor.commit();
	}
	public static boolean showSlideOutMenuOnStart(Context context) {
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCE,
				Context.MODE_PRIVATE);
		// Defaults to true, so the menu flag reads as on until disableSlideOutMenuOnStart stores
		// false.
		return prefs.getBoolean("show_slide_out_menu", true);
	}
		
	/* Clear all preferences ---*/
	public static void clearAll(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SplashIDSharedPreferences.SHARED_PREFERENCE,
				Context.MODE_PRIVATE).edit();
		// Removes every key in the file, including login state, the ukey, purchase flags and
		// timestamps. Afterwards the getters return their defaults: for example isFirstLaunch
		// gives true, getPasswordChanged gives 1, getFontID gives 4 and getReadoutTime gives 1.
		editor.clear();
		// commit() makes the wipe synchronous, so reads made after clearAll returns already see
		// the empty file.
		editor.commit();
	}
}
