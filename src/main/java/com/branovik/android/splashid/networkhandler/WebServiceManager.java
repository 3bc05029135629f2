package com.branovik.android.splashid.networkhandler;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.shield.entities.Answer;
import com.branovik.android.splashid.shield.entities.AnswerResponse;
import com.branovik.android.splashid.shield.entities.CSIDUser;
import com.branovik.android.splashid.shield.entities.CyberAgentData;
import com.branovik.android.splashid.shield.entities.Question;
import com.branovik.android.splashid.shield.entities.SSNTraceData;
import com.branovik.android.splashid.shield.entities.ScoreTracker;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.google.gdata.util.common.util.Base64;
import com.splashidandroid.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call the app makes to its cloud web service. Requests go out through HttpManager to pages
 * under SplashIDConstants.getServerUrl(); replies are read by ParserManager into a User, what they
 * set is kept in SplashIDSharedPreferences, and the caller's WebServiceCallback is answered on the
 * main thread. Passwords leave the device only as a SHA-256 digest. The cloud data calls start the
 * *SyncTask tasks, which start the *ParseTask pulls; the callbacks here are lambdas, so javac makes
 * no anonymous classes of WebServiceManager's own.
 */
public class WebServiceManager {

	private static final String CHECK_USER_PAGE = "checkUser.php";
	private static final String LOGIN_PAGE = "login.php";
	private static final String SAVE_USER_PAGE = "saveUser.php";
	private static final String UPDATE_USER_PAGE = "updateUser.php";
	private static final String MAIL_HINT_PAGE = "mailHint.php";
	private static final String GET_HINT_PAGE = "getHint.php";
	private static final String LOCK_ACCOUNT_PAGE = "lockAccount.php";
	private static final String SAVE_PASSWORD_PAGE = "savePassword.php";
	private static final String TWO_FACTOR_PAGE = "2factor.php";
	private static final String TWO_FACTOR_RECREATE_PAGE = "2factor_recreate.php";
	private static final String SAVE_SYNC_METHOD_PAGE = "saveSyncMethod.php";
	private static final String RESEND_ACTIVATION_PAGE = "resendActivation.php";
	private static final String CHANGE_EMAIL_PAGE = "changeEmail.php";
	private static final String SAVE_RECEIPT_PAGE = "saveAndroidReceipt.php";
	private static final String SAVE_SYNC_DIFF_PAGE = "saveSyncDiff.php";
	private static final String GET_SYNC_DIFF_PAGE = "getSyncDiff.php";
	private static final String SAVE_ATTACHMENT_PAGE = "saveAttachment.php";
	private static final String GET_ATTACHMENTS_PAGE = "getAttachments.php";
	private static final String SAVE_ICONS_PAGE = "saveIcons.php";
	static final String FAVOURITE_PAGE = "saveFavouriteRecord.php";
	private static final String BACKUP_PAGE = "backup.php";
	private static final String BACKUP_LIST_PAGE = "backupList.php";
	private static final String LOCK_BACKUP_PAGE = "lockBackup.php";
	private static final String RESTORE_BACKUP_PAGE = "restoreBackup.php";
	private static final String DOWNLOAD_BACKUP_PAGE = "downloadBackup.php";
	private static final String DASHBOARD_PAGE = "dashboard.php";
	private static final String SEND_RECORDS_PAGE = "sendRecords.php";
	private static final String RECEIVE_SUMMARY_PAGE = "receiveRecordSummary.php";
	private static final String RECEIVE_DETAILS_PAGE = "receiveRecordDetails.php";
	private static final String RECEIVE_DELETE_PAGE = "receiveRecordDelete.php";
	private static final String ENROLL_SHIELD_PAGE = "enrollShield.php";
	private static final String VERIFY_SHIELD_PAGE = "verifyShield.php";
	private static final String SHIELD_REPORT_PAGE = "shieldReport.php";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The work of one call, run on a worker thread; it returns the reply for the callback. */
	private interface Request {
		User run() throws Exception;
	}

	/** What a reply sets on the device, run on the worker thread before the callback. */
	private interface Keep {
		void keep(User user, JSONObject reply, HttpResponse response) throws Exception;
	}

	static String getUrl(String page) {
		String base = SplashIDConstants.getServerUrl();
		return base.endsWith("/") ? base + page : base + "/" + page;
	}

	/** Hex SHA-256 of the password: the server keeps and compares only this. */
	static String digest(String password) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(
					(password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The hint as GET_PWD_HINT's readers decode it: Base64 of the hint under the app's key. */
	private static String encryptHint(String hint) {
		return Base64.encode(new SplashBlowfishCryptor().initWithPlainTextPassword(
				SplashIDEncryptorUtil.ENCRYPTION_KEY).encryptString(hint == null ? "" : hint));
	}

	private void onMain(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/** Runs request off the calling thread and answers cb with the User it returns. */
	private void call(final Operation operation, final WebServiceCallback cb, final Request request) {
		call(operation, cb, request, this::onMain);
	}

	/** As call, answering cb through answer: on the main thread, or (Runnable::run) on the worker. */
	private void call(final Operation operation, final WebServiceCallback cb, final Request request, final Executor answer) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				final User user = request.run();
				answer.execute(() -> cb.onSuccess(operation, user.getStatus(), user.getErrMsg(), (Object) user));
			} catch (SplashIDException e) {
				answer.execute(() -> cb.onFailure(operation, e));
			} catch (Exception e) {
				final SplashIDException exception = new SplashIDException(
						SplashIDException.ExceptionType.PARSER_EXCEPTION, "", String.valueOf(e.getMessage()), e);
				answer.execute(() -> cb.onFailure(operation, exception));
			}
		});
	}

	/** Posts params to page and reads the reply; keep, when given, stores what the reply sets. */
	private User post(String page, JSONObject params, Context ctx, Keep keep) throws Exception {
		HttpResponse response = new HttpManager().postRequest(getUrl(page), params, ctx);
		String body = generateString(response.getEntity().getContent());
		User user = new ParserManager().parserServerResponse(body);
		if (keep != null) {
			keep.keep(user, new JSONObject(body), response);
		}
		return user;
	}

	private static JSONObject params(Object... keysAndValues) throws JSONException {
		JSONObject json = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return json;
	}

	/**
	 * Stores the account state that check-user and login replies carry: the user type (auth), the
	 * sync method, trial, plan and subscription, opt-out, 2-factor ids and waiting shared records.
	 */
	private void keepAccount(Context ctx, User user, JSONObject reply) {
		SplashIDSharedPreferences.setUserType(ctx, user.getAuth());
		if (user.getSyncMethod() > 0) {
			SplashIDSharedPreferences.setSyncMethod(ctx, user.getSyncMethod());
		}
		if (user.getTrialDays() != null) {
			SplashIDSharedPreferences.setTrialDays(ctx, user.getTrialDays());
		}
		if (user.getTrialDaysRemaining() != null) {
			SplashIDSharedPreferences.setTrialDaysRemaining(ctx, user.getTrialDaysRemaining());
		}
		if (user.getUserPlan() != null) {
			SplashIDSharedPreferences.setUserPlan(ctx, user.getUserPlan());
			SplashIDSharedPreferences.setActualPlan(ctx, user.getActualPlan());
		}
		if (user.getIsCloudSubscribed() != null) {
			SplashIDSharedPreferences.setCloudSubscribed(ctx, user.getIsCloudSubscribed());
		}
		if (user.getIsOptOut() != null) {
			SplashIDSharedPreferences.setOptOut(ctx, user.getIsOptOut());
			SplashIDSharedPreferences.setOptOutValidated(ctx, user.getIsOptOut());
		}
		if (user.getUuid() != null) {
			SplashIDSharedPreferences.setUUID(ctx, user.getUuid());
		}
		if (user.getCreatedAt() != null) {
			SplashIDSharedPreferences.setCreateDate(ctx, user.getCreatedAt());
		}
		if (user.getmRegPlatform() != null) {
			SplashIDSharedPreferences.setRegPlatform(ctx, user.getmRegPlatform());
		}
		if (user.getEndDate() != null) {
			SplashIDSharedPreferences.setSubscriptionEndDate(ctx, user.getEndDate());
		}
		if (reply.has("isShieldSubscribed")) {
			SplashIDSharedPreferences.setShieldSubscribed(ctx, user.ismIsShieldSubscribed());
			keepProducts(reply);
		}
		if (reply.has("isWiFiAppPurchase")) {
			SplashIDSharedPreferences.setWifiAppPurchaseStatus(ctx, user.getIsWiFiAppPurchase() == 1);
		}
		if (reply.has("isNoSyncAppPurchase")) {
			SplashIDSharedPreferences.setNoSyncAppPurchaseStatus(ctx, user.getIsNoSyncAppPurchase() == 1);
		}
		if (user.getVl() != null) {
			SplashIDSharedPreferences.setVolumeLicensedUser(ctx, "1".equals(user.getVl()) ? 1 : 0);
		}
		if (reply.has("int2Factor")) {
			SplashIDSharedPreferences.set2FactorAuthEnabled(ctx, user.getInt2Factor());
		}
		if (reply.has("int2FactorUid")) {
			SplashIDSharedPreferences.set2FactorRefId(ctx, user.getM2FactorRefId());
		}
		// Records shared with this account since the last look raise the shared-records prompt.
		if (user.getIntReceivedRecords() > 0
				&& user.getIntReceivedRecordsTime() > SplashIDSharedPreferences.getRecSharedTimeStamp(ctx)) {
			SplashIDSharedPreferences.setRecSharedFlag(ctx, 1);
			SplashIDSharedPreferences.setRecSharedTimeStamp(ctx, user.getIntReceivedRecordsTime());
		}
	}

	/* ------------------------------- Account ------------------------------- */

	public void checkUser(final String userName, final WebServiceCallback cb, final Context ctx) {
		call(Operation.CHECK_USER, cb, () -> post(CHECK_USER_PAGE, params("email", userName), ctx,
				(user, reply, response) -> {
					// auth 7 answers an email with no account yet; 3 a blocked one.
					if (reply.has("auth") && user.getAuth() != 7) {
						keepAccount(ctx, user, reply);
					}
					SplashIDApplication app = SplashIDApplication.app;
					if (app != null) {
						app.lastCheckUserCallTS = System.currentTimeMillis();
						app.lastCheckUserData = user;
						app.checkUserSessionToken = reply.optString("sesstkn", app.checkUserSessionToken);
						if (user.getUuid() != null) {
							app.checkUserUUID = user.getUuid();
						}
					}
				}));
	}

	public void saveUser(final String userName, final String password, final String hint, final boolean isUpgrade,
						 final WebServiceCallback cb, final Context ctx, final String eu, final String email,
						 final String marketing) {
		call(Operation.SAVE_USER, cb, () -> post(SAVE_USER_PAGE,
				params("email", userName, "pwd", digest(password), "hint", encryptHint(hint),
						"isUpgrade", isUpgrade ? "1" : "0", "eu", eu == null ? "" : eu,
						"emailConsent", email == null ? "" : email, "marketing", marketing == null ? "" : marketing,
						"regPlatform", "AN"), ctx, null));
	}

	public void updateUser(final String hint, final WebServiceCallback cb, final Context ctx) {
		call(Operation.UPDATE_UPGRADE_USER, cb, () -> post(UPDATE_USER_PAGE,
				params("email", SplashIDSharedPreferences.getUserName(ctx), "hint", encryptHint(hint)), ctx, null));
	}

	/**
	 * Logs in and keeps what the reply sets: the password-correct flag, the session cookie from
	 * Set-Cookie and the account state. Status 2 or 4 means a wrong password or an unknown user.
	 */
	private User doLogin(String userName, String password, final Context ctx) throws Exception {
		return post(LOGIN_PAGE, params("email", userName, "pwd", digest(password)), ctx,
				(user, reply, response) -> {
					boolean refused = user.getStatus() == 2 || user.getStatus() == 4;
					SplashIDSharedPreferences.setPwdCorrect(ctx, !refused);
					if (refused) {
						return;
					}
					Header cookie = response.getFirstHeader("Set-Cookie");
					if (cookie != null) {
						SplashIDSharedPreferences.setCookie(ctx, cookie.getValue().split(";")[0].trim());
					}
					keepAccount(ctx, user, reply);
					if (user.getPasswordTime() != null) {
						SplashIDSharedPreferences.setPasswordTime(ctx, user.getPasswordTime());
					}
				});
	}

	public void login(final String userName, final String password, final WebServiceCallback cb, final Context ctx) {
		call(Operation.LOGIN, cb, () -> doLogin(userName, password, ctx));
	}

	/**
	 * Blocking login of the stored user, for callers already on a worker thread. Returns the
	 * account's id, or null when the login was refused or failed.
	 */
	public String login(String password, Context ctx) {
		try {
			User user = doLogin(SplashIDSharedPreferences.getUserName(ctx), password, ctx);
			if (user.getStatus() == 2 || user.getStatus() == 4) {
				return null;
			}
			return user.getUuid() != null ? user.getUuid() : SplashIDSharedPreferences.getUserName(ctx);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Checks the code sent for the 2-factor login with reference userId (status 1: accepted). */
	public void verify2FactorCode(final long userId, final int code, final WebServiceCallback cb, final Context ctx) {
		call(Operation.TWO_FACTOR_AUTH, cb, () -> post(TWO_FACTOR_PAGE,
				params("email", SplashIDSharedPreferences.getUserName(ctx), "int2FactorUid", userId, "code", code),
				ctx, null));
	}

	/** Has the server send a new code for the 2-factor login with reference userId. */
	public void resend2FactorCode(final long userId, final WebServiceCallback cb, final Context ctx) {
		call(Operation.TWO_FACTOR_RESEND_CODE, cb, () -> post(TWO_FACTOR_RECREATE_PAGE,
				params("email", SplashIDSharedPreferences.getUserName(ctx), "int2FactorUid", userId), ctx, null));
	}

	public void emailHint(final String userName, final WebServiceCallback cb, final Context ctx) {
		call(Operation.MAIL_PWD_HINT, cb, () -> post(MAIL_HINT_PAGE, params("email", userName), ctx, null));
	}

	public void getPwdHint(final Context ctx, final WebServiceCallback cb) {
		call(Operation.GET_PWD_HINT, cb, () -> post(GET_HINT_PAGE,
				params("email", SplashIDSharedPreferences.getUserName(ctx)), ctx, null));
	}

	public void lockAccount(final String userName, final WebServiceCallback cb, final Context ctx) {
		call(Operation.LOCK_ACCOUNT, cb, () -> post(LOCK_ACCOUNT_PAGE, params("email", userName), ctx, null));
	}

	private User savePassword(String newPassword, String oldPassword, String hint, boolean offline, final Context ctx)
			throws Exception {
		return post(SAVE_PASSWORD_PAGE, params("email", SplashIDSharedPreferences.getUserName(ctx),
				"oldPwd", digest(oldPassword), "pwd", digest(newPassword), "hint", encryptHint(hint),
				"offline", offline ? "1" : "0"), ctx,
				(user, reply, response) -> {
					if (user.getSave() == 1 && user.getPasswordTime() != null) {
						SplashIDSharedPreferences.setPasswordTime(ctx, user.getPasswordTime());
					}
				});
	}

	public void changePassword(final String newPassword, final String oldPassword, final String hint,
							   final Context ctx, final WebServiceCallback cb) {
		call(Operation.CHANGE_PASSWORD, cb, () -> savePassword(newPassword, oldPassword, hint, false, ctx));
	}

	public void savePasswordOffline(final String newPassword, final String oldPassword, final String hint,
									final Context ctx, final WebServiceCallback cb) {
		call(Operation.CHANGE_PASSWORD_OFFLINE, cb, () -> savePassword(newPassword, oldPassword, hint, true, ctx));
	}

	public void saveSyncMethod(final int syncMethod, final String userName, final String password,
							   final WebServiceCallback cb, final Context ctx) {
		call(Operation.SET_SYNC, cb, () -> post(SAVE_SYNC_METHOD_PAGE,
				params("email", userName, "pwd", digest(password), "syncMethod", syncMethod), ctx,
				(user, reply, response) -> {
					if (user.getSave() == 1 || user.getSave() == 5) {
						SplashIDSharedPreferences.setSyncMethod(ctx, syncMethod);
					}
				}));
	}

	public void resendActivationLink(final WebServiceCallback cb, final Context ctx) {
		call(Operation.RESEND_ACTIVATION_LINK, cb, () -> post(RESEND_ACTIVATION_PAGE,
				params("email", SplashIDSharedPreferences.getUserName(ctx)), ctx, null));
	}

	public void changeEmail(Operation operation, String newEmail, String currentEmail,
							WebServiceCallback cb, Context ctx) {
		changeEmail(operation, newEmail, currentEmail, "1", cb, ctx);
	}

	public void changeNonActivatedEmail(Operation operation, String newEmail, String currentEmail,
										WebServiceCallback cb, Context ctx) {
		changeEmail(operation, newEmail, currentEmail, "0", cb, ctx);
	}

	private void changeEmail(final Operation operation, final String newEmail, final String currentEmail,
							 final String activated, final WebServiceCallback cb, final Context ctx) {
		call(operation, cb, () -> post(CHANGE_EMAIL_PAGE,
				params("email", currentEmail, "newEmail", newEmail, "activated", activated), ctx, null));
	}

	public void saveAndroidReceipt(final Purchase purchase, final WebServiceCallback cb, final Context ctx) {
		call(Operation.SAVE_ANDROID_RECEIPT, cb, () -> post(SAVE_RECEIPT_PAGE,
				params("email", SplashIDSharedPreferences.getUserName(ctx), "receipt", purchase.getOriginalJson(),
						"signature", purchase.getSignature()), ctx, null));
	}

	/* --------------------------- Cloud data --------------------------- */

	public void addCategoryToCloud(String uid, String name, boolean isManualAddition, boolean isSample, Context ctx) {
		new CategoryAddSyncTask(this, ctx, uid).execute(new Void[0]);
	}

	public void updateCategoryToCloud(String uid, Context ctx) {
		new CategoryUpdateSyncTask(this, ctx, uid).execute(new Void[0]);
	}

	/** Called before the category is removed locally: its row goes up flagged deleted. */
	public void deleteCategoryFromCloud(Context ctx, String uid) {
		Cursor cursor = new SplashIDDatabaseHandler(ctx).getCategoryDBHandler().getCategoryCursor(uid);
		cursor.getCount();
		new CategoryDeleteSyncTask(this, ctx, SplashIDUtils.getCurrentTime(), uid).execute(cursor);
	}

	public void addTypeToCloud(String tableName, SplashIDType type, boolean hasTimeStampField, Context ctx) {
		new TypeAddSyncTask(this, ctx, type).execute(new Void[0]);
	}

	public void updateTypeToCloud(SplashIDType type, Context ctx) {
		Cursor cursor = new SplashIDDatabaseHandler(ctx).getTypesDBHandler().getCustomType(type.uid, false);
		cursor.getCount();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(
				new TypeUpdateSyncTask(this, ctx, cursor, type, new Handler(Looper.getMainLooper())));
	}

	/** Called before the type is removed locally: its row goes up flagged deleted. */
	public void deleteTypeFromCloud(Context ctx, String uid) {
		Cursor cursor = new SplashIDDatabaseHandler(ctx).getTypesDBHandler().getCustomType(uid, false);
		cursor.getCount();
		new TypesSyncTask(this, ctx, SplashIDUtils.getCurrentTime(), uid).execute(cursor);
	}

	/** Uploads one new record, with its attachment when it names one. */
	public void addRecordToCloud(SplashIDRecord record, Context ctx) {
		new RecordSyncTask(this, ctx, record).execute();
	}

	/** Uploads one changed record and its attachment. */
	public void updateRecordToCloud(SplashIDRecord record, Context ctx) {
		new RecordAttachmentSyncTask(this, ctx, record).execute();
	}

	/** Called before the record is removed locally: its row goes up flagged deleted. */
	public void deleteRecordFromCloud(Context ctx, long duid) {
		Cursor cursor = new SplashIDDatabaseHandler(ctx).getRecordsDBHandler().getRecordCursor(duid);
		cursor.getCount();
		new RecordDeleteSyncTask(this, ctx, SplashIDUtils.getCurrentTime(), duid).execute(cursor);
	}

	/** Uploads stored records with their attachments; isUpdate queues failures as updates. */
	public void addRecordsToCloud(long[] duids, boolean isUpdate, Context ctx) {
		if (isUpdate) {
			new RecordsUpdateSyncTask(this, ctx, duids).execute(new Void[0]);
		} else {
			new DeletedRecordsSyncTask(this, ctx, duids).execute();
		}
	}

	/** Called before the records are removed locally: their rows go up flagged deleted. */
	public void deleteRecords(long[] duids, Context ctx) {
		Cursor cursor = new SplashIDDatabaseHandler(ctx).getRecordsDBHandler().getDeletedRecCursor(duids);
		cursor.getCount();
		new RecordsSyncTask(this, ctx, SplashIDUtils.getCurrentTime(), duids).execute(cursor);
	}

	/** Called before every record is removed locally: all rows go up flagged deleted. */
	public void deleteAllRecords(Context ctx) {
		Cursor cursor = new SplashIDDatabaseHandler(ctx).getRecordsDBHandler().getAllRecCursor();
		cursor.getCount();
		new RecordsCursorSyncTask(this, ctx, SplashIDUtils.getCurrentTime()).execute(cursor);
	}

	/** json holds the Base64 recordId (duid) and favourite ("1" or "0"). */
	public void makeFavorite(Context ctx, JSONObject json) {
		new FavoriteSyncTask(this, ctx, json).execute(new Void[0]);
	}

	/**
	 * Blocking: uploads the custom icon files beside the database (numeric names from 1000 up)
	 * and writes down those the account holds that this device lacks.
	 */
	public void syncAllCustomIcons(Activity activity) throws Exception {
		File dir = new File(new SplashIDDatabaseHandler(activity).getSQLDBPath()).getParentFile();
		JSONArray icons = new JSONArray();
		ArrayList<String> present = new ArrayList<String>();
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			String id = names[i].split("\\.")[0];
			if (id.matches("\\d+") && Long.parseLong(id) >= 1000) {
				present.add(names[i]);
				icons.put(params("name", names[i], "data", Base64.encode(readFile(new File(dir, names[i])))));
			}
		}
		HttpResponse response = new HttpManager().saveSyncDiff(getUrl(SAVE_ICONS_PAGE), params("icons", icons),
				activity, SplashIDSharedPreferences.getCookie(activity));
		if (response == null) {
			throw new IOException("no response");
		}
		JSONArray all = new JSONObject(generateString(response.getEntity().getContent())).optJSONArray("icons");
		for (int i = 0; all != null && i < all.length(); i++) {
			String name = all.getJSONObject(i).getString("name");
			if (!present.contains(name)) {
				writeFile(new FileOutputStream(new File(dir, name)),
						Base64.decode(all.getJSONObject(i).getString("data")));
			}
		}
	}

	/* --- members the *SyncTask and *ParseTask tasks call --- */

	/** Posts a sync payload with the session cookie; null when the server could not be reached. */
	public HttpResponse sendData(JSONObject json, Context ctx) {
		return new HttpManager().saveSyncDiff(getUrl(SAVE_SYNC_DIFF_PAGE), json, ctx,
				SplashIDSharedPreferences.getCookie(ctx));
	}

	/** Uploads the attachment file of each record row in cursor that names an attachment. */
	public void sendAttachments(Cursor cursor, Context ctx) {
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		int duidIndex = cursor.getColumnIndex("duid");
		int nameIndex = cursor.getColumnIndex("ATTACHMENTNAME");
		if (duidIndex < 0 || nameIndex < 0) {
			return;
		}
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			if (TextUtils.isEmpty(SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(nameIndex)))) {
				continue;
			}
			String duid = String.valueOf(cursor.getLong(duidIndex));
			try {
				byte[] data = readStream(ctx.openFileInput(duid));
				new HttpManager().saveSyncDiff(getUrl(SAVE_ATTACHMENT_PAGE),
						params("duid", duid, "data", Base64.encode(data)), ctx, SplashIDSharedPreferences.getCookie(ctx));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The "auth" code of a sync reply: 8 locks the app, 16 ends the sync; 0 when unreadable. */
	public int getAuthFromResponse(HttpResponse response, Context ctx) {
		try {
			return parseResponse(generateString(response.getEntity().getContent()));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	String generateString(InputStream stream) {
		if (stream == null) {
			return "";
		}
		try {
			return new String(readStream(stream), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	int parseResponse(String response) {
		try {
			return parseResponse(new JSONObject(response));
		} catch (Exception e) {
			return 0;
		}
	}

	int parseResponse(JSONObject response) {
		return response.optInt("auth", 0);
	}

	/**
	 * Fetches what changed on the server since this device's last sync, in the form that
	 * JsonParser.parsedata reads. An empty object when the server could not be reached.
	 */
	public JSONObject getDataFromServer(Context ctx) {
		try {
			String since = new SplashIDDatabaseHandler(ctx).getLastUpdateTSForCloudSync(ctx);
			HttpResponse response = new HttpManager().executeGetWithCookie(
					getUrl(GET_SYNC_DIFF_PAGE) + "?timeStamp=" + since, SplashIDSharedPreferences.getCookie(ctx), ctx);
			if (response != null) {
				return new JSONObject(generateString(response.getEntity().getContent()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/** Writes the attachment files changed on the server since lastUpdatedTimeStamp. */
	public void getAttachments(Context ctx, String lastUpdatedTimeStamp) {
		try {
			HttpResponse response = new HttpManager().executeGetWithCookie(
					getUrl(GET_ATTACHMENTS_PAGE) + "?timeStamp=" + lastUpdatedTimeStamp,
					SplashIDSharedPreferences.getCookie(ctx), ctx);
			if (response == null) {
				return;
			}
			JSONArray files = new JSONObject(generateString(response.getEntity().getContent()))
					.optJSONArray("attachments");
			for (int i = 0; files != null && i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				String duid = String.valueOf(Long.parseLong(file.getString("duid")));
				writeFile(ctx.openFileOutput(duid, Context.MODE_PRIVATE), Base64.decode(file.getString("data")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] readFile(File file) throws IOException {
		return readStream(new FileInputStream(file));
	}

	private static byte[] readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeFile(OutputStream out, byte[] data) throws IOException {
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/* ------------------------------- Backups ------------------------------- */

	/** Keeps a backup list reply for BackupFragment and the dashboard to show at once next time. */
	private Keep keepBackupList(final Context ctx, final String userName) {
		return (user, reply, response) -> {
			if (user.getStatus() == 1) {
				new SplashIDDatabaseHandler(ctx).insertBackupInfo(userName, reply.toString());
			}
		};
	}

	public void manualBackup(final String userName, final WebServiceCallback cb, final Context ctx) {
		call(Operation.BACKUP_RECORD, cb, () -> post(BACKUP_PAGE, params("email", userName), ctx,
				keepBackupList(ctx, userName)));
	}

	public void receiveBackupList(final String userName, final WebServiceCallback cb, final Context ctx) {
		call(Operation.BACKUP_LIST, cb, () -> post(BACKUP_LIST_PAGE, params("email", userName), ctx,
				keepBackupList(ctx, userName)));
	}

	/** lock 1 makes backupId the master backup, 0 unlocks it. */
	public void lockBackup(final int lock, final String backupId, final String userName,
						   final WebServiceCallback cb, final Context ctx) {
		call(Operation.BACKUP_LOCK, cb, () -> post(LOCK_BACKUP_PAGE,
				params("email", userName, "fid", backupId, "lock", lock), ctx, null));
	}

	/** The server puts the account's data back as it was at backupId; the app then syncs anew. */
	public void restoreFile(final String backupId, final String userName, final WebServiceCallback cb,
							final Context ctx) {
		call(Operation.BACKUP_RESTORE, cb, () -> post(RESTORE_BACKUP_PAGE,
				params("email", userName, "fid", backupId), ctx, null));
	}

	/**
	 * Downloads backupId as a zip into the app's file directory and answers with the file's path
	 * (BACKUP_DOWNLOAD, three-argument onSuccess); the server protects the file with filePassword,
	 * the password the user chose for it. saveToDropbox is the caller's own choice of what to do
	 * with it.
	 */
	public void downloadBackup(final WebServiceCallback cb, final Context ctx, final String userName,
							   final String masterPassword, final String filePassword, final String backupId,
							   final boolean saveToDropbox) {
		final Operation operation = Operation.BACKUP_DOWNLOAD;
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				String url = getUrl(DOWNLOAD_BACKUP_PAGE) + "?email=" + URLEncoder.encode(userName, "UTF-8")
						+ "&fid=" + URLEncoder.encode(backupId, "UTF-8") + "&pwd=" + digest(masterPassword)
						+ "&filePwd=" + digest(filePassword);
				HttpResponse response = new HttpManager().downloadZipFile(url, null, ctx,
						SplashIDSharedPreferences.getCookie(ctx));
				if (response == null) {
					throw new SplashIDException(SplashIDException.ExceptionType.SERVER_RESPONSE_EXCEPTION, "",
							ctx.getString(R.string.server_not_reachable));
				}
				final int status = response.getStatusLine().getStatusCode();
				if (status != 200) {
					final String reason = response.getStatusLine().getReasonPhrase();
					onMain(() -> cb.onFailure(operation, status, reason));
					return;
				}
				File file = new File(FileUtils.getFileDirectory(), "SplashID_Backup_" + backupId + ".zip");
				file.getParentFile().mkdirs();
				writeFile(new FileOutputStream(file), readStream(response.getEntity().getContent()));
				final String path = file.getAbsolutePath();
				onMain(() -> cb.onSuccess(operation, 1, path));
			} catch (SplashIDException e) {
				onMain(() -> cb.onFailure(operation, e));
			} catch (Exception e) {
				final SplashIDException exception = new SplashIDException(
						SplashIDException.ExceptionType.FILE_IO_EXCEPTION, "", String.valueOf(e.getMessage()), e);
				onMain(() -> cb.onFailure(operation, exception));
			}
		});
	}

	/* ------------------------------ Dashboard ------------------------------ */

	/** startMonth and endMonth are "yyyy-MM"; the reply is kept for the dashboard's next opening. */
	public void getDashboardData(final String userName, final String startMonth, final String endMonth,
								 final int type, final WebServiceCallback cb, final Context ctx) {
		call(Operation.DASHBOARD, cb, () -> post(DASHBOARD_PAGE,
				params("email", userName, "startMonth", startMonth, "endMonth", endMonth, "type", type), ctx,
				(user, reply, response) -> {
					if (user.getStatus() == 1) {
						new SplashIDDatabaseHandler(ctx).insertDashboardInfo(userName, reply.toString());
					}
				}));
	}

	/* ---------------------------- Shared records ---------------------------- */

	/**
	 * Blocking, for a worker thread: sends request (the recipient's email and the records
	 * encrypted under key, as ShareListFragment builds it). The server keeps them for the
	 * recipient with the key's digest, which receiveRecords must match.
	 */
	public User sendRecords(JSONObject request, String key, Context ctx) throws Exception {
		return post(SEND_RECORDS_PAGE, request.put("strPassword", digest(key)), ctx, null);
	}

	/** Blocking, for a worker thread: the records shared with this account (arrReceivedRecords). */
	public User receiveRecordSummary(Context ctx) throws Exception {
		return post(RECEIVE_SUMMARY_PAGE, new JSONObject(), ctx, null);
	}

	/**
	 * The records shared under refId, decrypted with the sender's password. cb imports them in the
	 * answer and hands its dialogs to the main thread itself, so it is answered on the worker.
	 */
	public void receiveRecords(final long refId, final String password, final Context ctx,
							   final WebServiceCallback cb) {
		call(Operation.RECEIVE_REC_DETAILS, cb, () -> {
			HttpResponse response = new HttpManager().postRequest(getUrl(RECEIVE_DETAILS_PAGE),
					params("intReferenceId", refId, "strPassword", digest(password)), ctx);
			return new ParserManager().parseRecordsReceived(
					new JSONObject(generateString(response.getEntity().getContent())), password);
		}, Runnable::run);
	}

	public void deleteReceivedRecords(final long refId, final Context ctx, final WebServiceCallback cb) {
		call(Operation.RECEIVE_REC_DELETE, cb, () -> post(RECEIVE_DELETE_PAGE,
				params("intReferenceId", refId), ctx, null));
	}

	/* -------------------------- Identity protection -------------------------- */

	/** Posts to page and answers cb from the JSON reply, or with onFailure on a refusal. */
	private interface ShieldReply {
		void answer(JSONObject reply) throws Exception;
	}

	private void shieldCall(final Operation operation, final String page, final JSONObject params,
							final Context ctx, final WebServiceCallback cb, final ShieldReply answer) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				HttpResponse response = new HttpManager().postRequest(getUrl(page), params, ctx);
				JSONObject reply = new JSONObject(generateString(response.getEntity().getContent()));
				final int status = reply.optInt("intStatus", 0);
				if (status == 0) {
					final String message = reply.optString("strErrorMsg", "");
					onMain(() -> cb.onFailure(operation, status, message));
				} else {
					answer.answer(reply);
				}
			} catch (SplashIDException e) {
				onMain(() -> cb.onFailure(operation, e));
			} catch (Exception e) {
				final SplashIDException exception = new SplashIDException(
						SplashIDException.ExceptionType.PARSER_EXCEPTION, "", String.valueOf(e.getMessage()), e);
				onMain(() -> cb.onFailure(operation, exception));
			}
		});
	}

	/** The subscribed products ({report name: alert id}) that the reports are asked by. */
	private static void keepProducts(JSONObject reply) {
		SplashIDConstants.PRODUCTIDS.clear();
		JSONObject products = reply.optJSONObject("products");
		for (java.util.Iterator<String> names = products == null ? null : products.keys(); names != null && names.hasNext();) {
			String name = names.next();
			SplashIDConstants.PRODUCTIDS.put(name, new SplashIDConstants.Product(products.optString(name)));
		}
	}

	private static ArrayList<Question> readQuestions(JSONArray array) throws JSONException {
		ArrayList<Question> questions = new ArrayList<Question>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject q = array.getJSONObject(i);
			Question question = new Question();
			question.setQuestionId(q.getString("questionId"));
			question.setQuestionNumber(q.getString("questionNumber"));
			question.setQuestion(q.getString("question"));
			question.setQuestionType(q.optString("questionType"));
			ArrayList<Answer> answers = new ArrayList<Answer>();
			JSONArray a = q.getJSONArray("answers");
			for (int j = 0; j < a.length(); j++) {
				Answer answer = new Answer();
				answer.setAnswerChoiceId(a.getJSONObject(j).getString("answerChoiceId"));
				answer.setAnswerNumber(a.getJSONObject(j).getString("answerNumber"));
				answer.setAnswer(a.getJSONObject(j).getString("answer"));
				answers.add(answer);
			}
			question.setAnswers(answers);
			questions.add(question);
		}
		return questions;
	}

	/**
	 * Enrols the account's owner for identity protection; the server answers with the
	 * verification questions (ID_VERIFICATION_REQ_CODE, list of Question) and the subscription id.
	 */
	public void getDetails(final Operation operation, final CSIDUser user, final WebServiceCallback cb,
						   final Context ctx) {
		try {
			JSONObject params = params("email", SplashIDSharedPreferences.getUserName(ctx),
					"firstName", user.getFirstName(), "lastName", user.getLastName(), "address", user.getAddress(),
					"city", user.getCity(), "state", user.getState(), "zipCode", user.getZipCode(),
					"emailAddress", user.getEmailAddress(), "dob", user.getDOB(), "ssn", user.getSSN(),
					"creditCardNumber", user.getCreditCardNumber());
			shieldCall(operation, ENROLL_SHIELD_PAGE, params, ctx, cb, reply -> {
				SplashIDSharedPreferences.setShieldSubID(ctx, reply.getString("subId"));
				final ArrayList<Question> questions = readQuestions(reply.optJSONArray("questions"));
				final String message = reply.optString("strErrorMsg", "");
				onMain(() -> cb.onSuccess(Operation.ID_VERIFICATION_REQ_CODE, 1, message, questions));
			});
		} catch (JSONException e) {
			cb.onFailure(operation, new SplashIDException(e));
		}
	}

	/**
	 * Sends the chosen answers (question id to AnswerResponse). Accepted: three-argument
	 * onSuccess; answered with new questions: onSuccess with the list.
	 */
	public void submitIDVerification(final Operation operation, final String subId, final HashMap responses,
									 final WebServiceCallback cb) {
		try {
			JSONArray answers = new JSONArray();
			for (Object entry : responses.entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				answers.put(params("questionId", String.valueOf(e.getKey()),
						"answerChoiceIds", new JSONArray(((AnswerResponse) e.getValue()).getAnswerChoiceIds())));
			}
			shieldCall(operation, VERIFY_SHIELD_PAGE, params("subId", subId, "answers", answers),
					SplashIDApplication.app, cb, reply -> {
						final int status = reply.getInt("intStatus");
						final String message = reply.optString("strErrorMsg", "");
						if (reply.has("questions")) {
							final ArrayList<Question> questions = readQuestions(reply.getJSONArray("questions"));
							onMain(() -> cb.onSuccess(operation, status, message, questions));
						} else {
							SplashIDSharedPreferences.setShieldSubscribed(SplashIDApplication.app, true);
							keepProducts(reply);
							onMain(() -> cb.onSuccess(operation, status, message));
						}
					});
		} catch (JSONException e) {
			cb.onFailure(operation, new SplashIDException(e));
		}
	}

	/**
	 * Asks for a report of the subscription: SCORE_TRACKER and GET_MONITORING_REPORT answer with a
	 * ScoreTracker holding the report's address; the trace reports answer with their records.
	 */
	public void getScoreTrackerData(final Operation operation, final String subId, final WebServiceCallback cb,
									final int reportType, final String alertId, final String version) {
		try {
			JSONObject params = params("subId", subId, "type", reportType,
					"alertId", alertId == null ? "" : alertId, "version", version == null ? "" : version);
			shieldCall(operation, SHIELD_REPORT_PAGE, params, SplashIDApplication.app, cb, reply -> {
				final ArrayList<Object> results = new ArrayList<Object>();
				if (reportType == SplashIDConstants.SCORE_TRACKER || reportType == SplashIDConstants.GET_MONITORING_REPORT) {
					ScoreTracker tracker = ScoreTracker.getInstance();
					tracker.setUrl(reply.optString("url", null));
					results.add(tracker);
				}
				JSONArray records = reply.optJSONArray("records");
				if (reportType == SplashIDConstants.SSN_TRACE) {
					SSNTraceData.header = reply.optString("header");
					SSNTraceData.body = reply.optString("body");
					SSNTraceData.footer = reply.optString("footer");
					for (int i = 0; records != null && i < records.length(); i++) {
						JSONObject r = records.getJSONObject(i);
						SSNTraceData trace = new SSNTraceData();
						trace.setFirstName(r.optString("firstName"));
						trace.setLastName(r.optString("lastName"));
						trace.setDob(r.optString("dob"));
						trace.setAddress(r.optString("address"));
						trace.setCity(r.optString("city"));
						trace.setState(r.optString("state"));
						trace.setZip(r.optString("zip"));
						trace.setRank(r.optString("rank"));
						trace.setSource(r.optString("source"));
						trace.setDate(r.optString("date"));
						results.add(trace);
					}
				} else if (reportType == SplashIDConstants.CYBER_AGENT) {
					CyberAgentData.productSubj = reply.optString("productSubj");
					CyberAgentData.header = reply.optString("header");
					CyberAgentData.body = reply.optString("body");
					CyberAgentData.footer = reply.optString("footer");
					for (int i = 0; records != null && i < records.length(); i++) {
						JSONObject r = records.getJSONObject(i);
						CyberAgentData finding = new CyberAgentData();
						finding.setNameFirst(r.optString("nameFirst"));
						finding.setNameLast(r.optString("nameLast"));
						finding.setDataType(r.optString("dataType"));
						finding.setDataValue(r.optString("dataValue"));
						finding.setStatus(r.optString("status"));
						finding.setDate(r.optString("date"));
						results.add(finding);
					}
				}
				final String message = reply.optString("strErrorMsg", "");
				onMain(() -> cb.onSuccess(operation, 1, message, results));
			});
		} catch (JSONException e) {
			cb.onFailure(operation, new SplashIDException(e));
		}
	}
}
