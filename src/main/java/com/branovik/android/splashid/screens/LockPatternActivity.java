/*
 * Runs a lock-pattern screen in one of three modes picked by the intent action: creating a
 * pattern, comparing a drawn pattern, or redrawing a captcha pattern. onCreate reads flags from
 * the extras and settings from the manifest meta-data, presets a cancelled result, then builds the
 * views through updateView; updateView runs again on every configuration change. Drawn patterns
 * reach handlePatternDrawn through the listener field, which rejects short ones and hands the rest
 * to background tasks. Results go back through the result intent, an optional ResultReceiver and
 * optional PendingIntents. Server replies arrive in onSuccess by operation; a successful
 * password change re-encrypts every record, type and category in one database transaction before
 * finishing. LockPatternFragment shows the same pattern screen as a tab and shares its layout,
 * stages and pattern text with this screen.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.android.splashid.datahandler.CategoryDBHandler;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.TypeDBHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.encryptionhandler.SplashIDWorldObject;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants.Operation;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.splashidandroid.R;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView.Cell;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity for creating a new lock pattern, comparing a drawn pattern with an
 * existing one, or verifying a captcha pattern.
 */
public class LockPatternActivity extends BaseActivity implements WebServiceCallback {
	/**
	 * Shared by all server requests: each request replaces it with a new progress dialog, and
	 * onSuccess cancels it when the matching reply arrives.
	 */
	Dialog progressDialog;

	/**
	 * Text forms of drawn patterns; finishWithPattern returns patternString to the caller. They
	 * start empty rather than null, so an early finish sends an empty string.
	 */
	String patternString = "", secondString = "";
	/**
	 * Saves the new password's crib and gives the cryptor that updateDatabase uses to rewrite
	 * every stored record.
	 */
	SplashIDDatabaseHandler dbHelper;
	SQLiteDatabase db;
	SharedPreferences prefs;
	private static final String className = LockPatternActivity.class.getName();

	/**
	 * The <b>action</b> to start this activity for creating a new pattern.
	 */
	public static final String ACTION_CREATE_PATTERN = className
			+ ".create_pattern";
	/**
	 * The <b>action</b> to start this activity for comparing with an existing
	 * pattern.
	 */
	public static final String ACTION_COMPARE_PATTERN = className
			+ ".compare_pattern";
	/**
	 * The <b>action</b> to start this activity for verifying a captcha
	 * pattern.
	 */
	public static final String verifyCaptchaAction = className
			+ ".verify_captcha";
	/**
	 * The extra data (an {@link Integer}) returned to the caller with the
	 * number of attempts made.
	 */
	public static final String retryCountExtra = className + ".retry_count";
	/**
	 * The extra data (an {@link Integer}) sent from client applications to set
	 * a theme using {@link Context#setTheme(int)}.
	 */
	public static final String themeExtra = className + ".theme";

	/**
	 * The extra data holding the pattern.
	 */
	public static final String EXTRA_PATTERN = className + ".pattern";

	/**
	 * The extra data (a {@link ResultReceiver} object) sent from client
	 * applications to this activity. The activity will send back the result to
	 * the {@link ResultReceiver} object.
	 */
	public static final String resultReceiverExtra = className
			+ ".result_receiver";

	/**
	 * The extra data (a {@link PendingIntent}) sent from client applications
	 * to this activity. The activity will invoke this PendingIntent when
	 * finished with {@link android.app.Activity#RESULT_OK RESULT_OK}.
	 */
	public static final String pendingIntentOkExtra = className
			+ ".pending_intent_ok";
	/**
	 * The extra data (a {@link PendingIntent}) sent from client applications
	 * to this activity. The activity will invoke this PendingIntent when
	 * finished with any other result.
	 */
	public static final String pendingIntentCancelledExtra = className
			+ ".pending_intent_cancelled";

	/**
	 * The extra data which, when present, enables the "forgot pattern" button
	 * while comparing a pattern.
	 */
	public static final String forgotPatternExtra = className
			+ ".intent_activity_forgot_pattern";

	/**
	 * Static so that the static validatePasswordChange can assign it as well; it holds the alert
	 * shown most recently.
	 */
	private static AlertDialog errorDialog;

	Intent resultIntent;// the result will be returned to the caller.
	TextView infoView;
	LockPatternView patternView;
	private View footerView;

	private Button cancelButton;
	Button confirmButton;

	private boolean stealthMode;// taken from configuration.
	/**
	 * finishWithPattern reports retryCount + 1, which counts the successful attempt, while
	 * finishWithResult reports it unchanged.
	 */
	int retryCount = 0, // the current attempts.
			maxRetries;// how many retries can be made, configured in
						// configuration.
	private int minWiredDots, // minimum dots need to be wired.
			captchaWiredDots;// minimum dots that a captcha pattern should
								// have.
	boolean autoSavePattern;// taken from configuration.
	/**
	 * Sent with both kinds of password-change request; passwordHint is also filled from the
	 * GET_PWD_HINT reply.
	 */
	String password, email, passwordHint;
	/**
	 * Read from the extras in onCreate. They decide which login extras the result carries, and
	 * whether onStart checks the account status.
	 */
	boolean isLoginRequest = false, isLoginScreen = false;
	/**
	 * When set from the TEXT_LABEL extra, it replaces whatever info text updateView picked, in
	 * every mode.
	 */
	String label = null;
	/**
	 * Set when a CHECK_USER reply reports account state 1; returned to the caller as
	 * IS_PWD_CHANGED.
	 */
	private boolean passwordChanged;

	/** The settings' values when the manifest's meta-data gives none; LockPatternFragment uses them too. */
	static final int DEFAULT_MIN_WIRED_DOTS = 4, DEFAULT_MAX_RETRIES = 5, DEFAULT_CAPTCHA_WIRED_DOTS = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any layout is set, so that the
		// views built later use it.
		Log.d(className, "ClassName = " + className);

		// set the theme to the themeExtra.
		if (getIntent().hasExtra(themeExtra)) {
			setTheme(getIntent().getIntExtra(themeExtra,
					R.style.Alp_Theme_Dark));
		}
		super.onCreate(savedInstanceState);

		// All flags keep their false defaults when the intent has no extras. The up button is
		// shown unless LOCK_SCREEN is true.
		if (getIntent().getExtras() != null) {
			if (!getIntent().getExtras().getBoolean("LOCK_SCREEN")) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		if (getIntent().getExtras() != null) {
			isLoginRequest = getIntent().getExtras().getBoolean(
					"IS_LOGIN_REQUEST");
		}
		if (getIntent().getExtras() != null) {
			isLoginScreen = getIntent().getExtras().getBoolean("LOGIN_SCREEN");
		}
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString("TITLE") != null) {
			this.setTitle(getIntent().getExtras().getString("TITLE"));
		}

		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString("TEXT_LABEL") != null) {
			label = getIntent().getExtras().getString("TEXT_LABEL");
		}

		// Must run before updateView, which reads stealthMode and captchaWiredDots;
		// handlePatternDrawn later relies on minWiredDots.
		loadMetaData();

		// initialize the result sent to caller.
		resultIntent = new Intent();
		// Presets a cancel so that any finish not routed through finishWithPattern reports
		// RESULT_CANCELED; resultIntent collects the extras added later.
		setResult(RESULT_CANCELED, resultIntent);

		updateView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(className, "onConfigurationChanged()");

		// Rebuilds the layout for the new configuration; updateView copies the old views' text,
		// confirm state and pattern into the new ones.
		super.onConfigurationChanged(newConfig);

		updateView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In compare mode, Back goes through finishWithResult so that the ResultReceiver and the
		// cancel PendingIntent also get the retry count; other modes keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			finishWithResult(RESULT_CANCELED);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		errorDialog = null;
		Log.d(className, "onDestroy()");
	}

	/**
	 * Load values from configuration, if any.
	 */
	private void loadMetaData() {
		// Each setting comes from the activity's meta-data when its key is present and otherwise
		// from the library defaults. If the activity info lookup fails, md stays null and every
		// default is used.
		Bundle md = null;
		try {
			md = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		if (md != null && md.containsKey("minWiredDots"))
			minWiredDots = md.getInt("minWiredDots");
		else
			minWiredDots = DEFAULT_MIN_WIRED_DOTS;

		if (md != null && md.containsKey("maxRetries"))
			maxRetries = md.getInt("maxRetries");
		else
			maxRetries = DEFAULT_MAX_RETRIES;

		if (md != null && md.containsKey("autoSavePattern"))
			autoSavePattern = md.getBoolean("autoSavePattern");
		else
			autoSavePattern = false;

		if (md != null && md.containsKey("captchaWiredDots"))
			captchaWiredDots = md.getInt("captchaWiredDots");
		else
			captchaWiredDots = DEFAULT_CAPTCHA_WIRED_DOTS;

		if (md != null && md.containsKey("stealthMode"))
			stealthMode = md.getBoolean("stealthMode");
		else
			stealthMode = false;
	}

	/**
	 * (Re)creates the views for the current action, restoring the info text,
	 * the confirm button state and the drawn pattern of the previous views.
	 */
	private void updateView() {
		// Saves the state of the previous views, if any exist, before setContent replaces
		// them; null means there was no earlier view.
		CharSequence text = null;
		Boolean confirmEnabled = null;
		LockPatternView.DisplayMode displayMode = null;
		List<Cell> pattern = null;

		if (infoView != null)
			text = infoView.getText();

		if (confirmButton != null)
			confirmEnabled = confirmButton.isEnabled();

		if (patternView != null) {
			displayMode = patternView.getDisplayMode();

			pattern = patternView.getPattern();
		}

		// After this call the old view references are stale, so the reads above must come first.
		setContent(R.layout.alp_lock_pattern_activity);

		infoView = (TextView) findViewById(R.id.alp_textview_info);
		patternView = (LockPatternView) findViewById(R.id.alp_view_lock_pattern);
		footerView = (View) findViewById(R.id.alp_viewgroup_footer);
		cancelButton = (Button) findViewById(R.id.alp_button_cancel);
		confirmButton = (Button) findViewById(R.id.alp_button_confirm);

		// configure the pattern view
		switch (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			// increase view size
			int size = getResources().getDimensionPixelSize(
					R.dimen.alp_lockpatternview_size);
			ViewGroup.LayoutParams layoutParams = patternView.getLayoutParams();
			layoutParams.width = size;
			layoutParams.height = size;
			patternView.setLayoutParams(layoutParams);
			break;

		case Configuration.SCREENLAYOUT_SIZE_SMALL:
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		default:
			break;
		}

		// Follows the system haptic-feedback setting; if reading it fails for any reason, feedback
		// stays off.
		boolean tactileFeedbackEnabled = false;
		try {
			tactileFeedbackEnabled = Settings.System.getInt(
					getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
		} catch (Throwable ignore) {
		}
		patternView
				.setTactileFeedbackEnabled(tactileFeedbackEnabled);

		// Stealth mode from the configuration is never applied when verifying a captcha, where the
		// pattern is animated for the user to copy.
		patternView.setInStealthMode(stealthMode
				&& !verifyCaptchaAction.equals(getIntent().getAction()));

		patternView.setOnPatternListener(patternListener);

		// restore the previously drawn pattern.
		if (pattern != null && displayMode != null
				&& !verifyCaptchaAction.equals(getIntent().getAction()))
			patternView.setPattern(displayMode, pattern);

		// configure control buttons.
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
			findViewById(R.id.alp_hint).setVisibility(View.VISIBLE);
			if (getIntent() != null && getIntent().getExtras() != null
					&& getIntent().getExtras().getBoolean("IS_TEXT_LOGIN"))
				findViewById(R.id.alp_current_password).setVisibility(
						View.VISIBLE);
			if (getIntent() != null && getIntent().getExtras() != null
					&& getIntent().getExtras().getString("HINT") != null)
				((EditText) findViewById(R.id.alp_hint)).setText(getIntent()
						.getExtras().getString("HINT"));
			else
				requestPasswordHint();

			cancelButton.setOnClickListener(cancelClickListener);
			confirmButton.setOnClickListener(confirmClickListener);

			// enable the cancel button.
			cancelButton.setVisibility(View.VISIBLE);
			// show footer.
			footerView.setVisibility(View.VISIBLE);

			if (text != null) {
				infoView.setText(text);
			} else {
				infoView.setText(R.string.alp_msg_draw_an_unlock_pattern);
			}
			// stage is a field, so it survives the rebuild done on rotation. It is set to CONTINUE
			// only on the first build, which keeps the button label in step with the stage.
			if (stage == null) {
				stage = PatternStage.CONTINUE;
			}
			switch (stage) {
			case CONTINUE:
				confirmButton.setText(R.string.alp_cmd_continue);
				break;
			case DONE:
				confirmButton.setText(R.string.alp_cmd_confirm);
				break;
			default:
				break;
			}

			// Null on the first build, so the button keeps the state the layout gives it.
			if (confirmEnabled != null)
				confirmButton.setEnabled(confirmEnabled);
		} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {

			// On the lock screen, buttons for the email hint and for text login are added.
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().getBoolean("LOCK_SCREEN")) {
				findViewById(R.id.alp_emailhint_footer).setVisibility(
						View.VISIBLE);
				findViewById(R.id.alp_button_email_hint).setVisibility(
						View.VISIBLE);
				findViewById(R.id.alp_button_text).setVisibility(View.VISIBLE);

				findViewById(R.id.alp_button_email_hint).setOnClickListener(
						new EmailHintClickListener(this));

				findViewById(R.id.alp_button_text).setOnClickListener(
						new TextLoginClickListener(this));
			}

			// A null or empty saved text falls back to the default unlock prompt.
			if (TextUtils.isEmpty(text)) {
				infoView.setText(R.string.alp_msg_draw_pattern_to_unlock);
			} else
				infoView.setText(text);

			// The forgot-pattern button is shown only when the caller supplied forgotPatternExtra.
			if (getIntent().hasExtra(forgotPatternExtra)) {
				confirmButton.setOnClickListener(forgotClickListener);
				confirmButton.setText(R.string.alp_cmd_forgot_pattern);
				confirmButton.setEnabled(true);

				footerView.setVisibility(View.VISIBLE);
			}
		} else if (verifyCaptchaAction.equals(getIntent().getAction())) {
			// The captcha pattern comes from the intent, or is built by the library from
			// captchaWiredDots and stored back into the intent. A later rebuild then animates the
			// same pattern, and handlePatternDrawn sends the redraw to loginPattern.
			infoView.setText(R.string.alp_msg_redraw_pattern_to_confirm);
			ArrayList captchaPattern;
			if (getIntent().hasExtra(EXTRA_PATTERN)) {
				captchaPattern = getIntent().getParcelableArrayListExtra(
						EXTRA_PATTERN);
			} else {
				captchaPattern = LockPatternView
						.randomPattern(captchaWiredDots);
				getIntent().putParcelableArrayListExtra(EXTRA_PATTERN,
						captchaPattern);
			}

			patternView.setPattern(
					LockPatternView.DisplayMode.Animate,
					captchaPattern);
		}

		// Applied last so that it overrides the per-mode text chosen above.
		if (label != null)
			infoView.setText(label);
	}

	/**
	 * A single listener shared by every pattern view that updateView creates.
	 */
	final LockPatternView.OnPatternListener patternListener = new PatternListener(
			this);

	private void submitPattern(List<Cell> pattern) {
		// A verify task runs when there is a pattern, and also for a login request with a null
		// pattern; otherwise nothing happens.
		if (pattern != null || isLoginRequest)
			verifyPattern(pattern);
	}

	/**
	 * Handle pattern input.
	 * 
	 * @param pattern
	 *            the pattern input
	 */
	private void handlePatternDrawn(List<Cell> pattern) {
		// With minWiredDots 4, a 3-dot pattern is marked wrong, a message asks for 4 dots, and the
		// pattern is cleared after 1000 ms. Longer patterns go to loginPattern if the intent
		// carries a pattern, else to checkPattern.
		if (isTooShort(pattern, minWiredDots, patternView, infoView, clearPatternRunnable)) {
			return;
		} else {
			if (getIntent().hasExtra(EXTRA_PATTERN)) {
				loginPattern(pattern);

			} else {
				checkPattern(pattern);
			}

		}

	}

	/**
	 * Finish this activity with the specific pattern.
	 * 
	 * @param encryptedPattern
	 *            the char array representation of the pattern, sent to the
	 *            {@link ResultReceiver} when creating a pattern.
	 */
	private void finishWithPattern(char[] encryptedPattern) {
		// Create mode returns the pattern string and the typed hint. Other modes return the
		// attempt count; on a first-try success retryCount is 0, so retryCountExtra is 1 while
		// ATTEMPT_COUNT is 0.
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
			resultIntent.putExtra(EXTRA_PATTERN, patternString);

			resultIntent.putExtra("HINT",
					((EditText) findViewById(R.id.alp_hint)).getText()
							.toString());
		} else {
			resultIntent.putExtra(retryCountExtra, retryCount + 1);
			if (isLoginRequest || isLoginScreen)
				resultIntent.putExtra("LOGIN_PATTERN", patternString);
			if (isLoginRequest) {
				resultIntent.putExtra("ATTEMPT_COUNT", retryCount);
			}
			if (isLoginScreen) {
				resultIntent.putExtra("IS_PWD_CHANGED", passwordChanged);
			}
		}
		// The same resultIntent, now holding RESULT_OK, is also delivered through the OK
		// PendingIntent below.
		setResult(RESULT_OK, resultIntent);

		// send result to the ResultReceiver.
		ResultReceiver rec = getIntent().getParcelableExtra(resultReceiverExtra);
		if (rec != null) {
			Bundle resultData;
			resultData = new Bundle();

			// In create mode the receiver gets the encrypted char array, not patternString.
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction()))
				resultData.putCharArray(EXTRA_PATTERN, encryptedPattern);
			else
				resultData.putInt(retryCountExtra, retryCount + 1);

			rec.send(RESULT_OK, resultData);
		}

		// send the PendingIntent object.
		PendingIntent objPI = getIntent().getParcelableExtra(
				pendingIntentOkExtra);
		// A send failure is only logged; the activity still finishes.
		if (objPI != null) {// send the PendingIntent as requested.
			try {
				objPI.send(LockPatternActivity.this, RESULT_OK, resultIntent);
			} catch (Throwable e) {
				Log.e(className, "Error sending PendingIntent: " + objPI);
				Log.e(className, ">>> " + e);
				e.printStackTrace();
			}
		}

		// finish.
		finish();
	}

	/**
	 * Finish this activity with the given result code.
	 * 
	 * @param resultCode
	 *            the intended result.
	 */
	private void finishWithResult(int resultCode) {
		// Only compare mode adds the retry count; in other modes the receiver gets a null Bundle.
		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			resultIntent.putExtra(retryCountExtra, retryCount);
		}
		setResult(resultCode, resultIntent);

		// the ResultReceiver.
		ResultReceiver rec = getIntent().getParcelableExtra(resultReceiverExtra);
		if (rec != null) {
			Bundle resultData = null;

			if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				resultData = new Bundle();
				resultData.putInt(retryCountExtra, retryCount);
			}

			rec.send(resultCode, resultData);
		}

		// the PendingIntent object.
		PendingIntent objPI = getIntent().getParcelableExtra(
				pendingIntentCancelledExtra);
		// The cancel PendingIntent is used for every code passed here, including the code 2 sent
		// from the menu.
		if (objPI != null) {// send the PendingIntent as requested.
			try {
				objPI.send(LockPatternActivity.this, resultCode, resultIntent);
			} catch (Throwable e) {
				Log.e(className, "Error sending PendingIntent: " + objPI);
				Log.e(className, ">>> " + e);
				e.printStackTrace();
			}
		}

		// finish.
		finish();
	}

	/**
	 * Gets a raw string data of a pattern.
	 * 
	 * @param pattern
	 *            the pattern to get data
	 * @return a {@link String} made of the one-based ids of the pattern's
	 *         cells.
	 */
	static String patternToString(List<Cell> pattern) {
		// Concatenates getId() + 1 for each cell; cells whose getId() is 0, 4 and 8 give "159",
		// and an empty pattern gives "".
		String result = "";
		for (int i = 0; i < pattern.size(); i++) {
			result += pattern.get(i).getId() + 1;
		}
		return result;
	}

	/**
	 * Stays null until create mode first builds its views.
	 */
	PatternStage stage;// the current stage.

	/**
	 * Posted 1000 ms after a pattern that is too short, to clear the view.
	 */
	final Runnable clearPatternRunnable = new ClearPatternRunnable(this);

	private final View.OnClickListener confirmClickListener = new ConfirmClickListener(
			this);

	private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishWithResult(RESULT_CANCELED);
		}
	};

	private final View.OnClickListener forgotClickListener = new ForgotClickListener(
			this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The text-login menu is offered only while creating a pattern.
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {

			getMenuInflater().inflate(R.menu.text_login_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_text_login:
			// Code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell
			// that text login was chosen; the event then also reaches super.
			finishWithResult(2);
			break;

		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onSuccess(final Operation result, int statusCode, String message, final Object data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onResult((User) data, result);
			}
		});
	}

	@Override
	public void onSuccess(Operation result, int statusCode, String message) {
		onSuccess(result, statusCode, message, (Object) null);
	}

	@Override
	public void onSuccess(Operation result, int statusCode, String message, ArrayList<?> list) {
		onSuccess(result, statusCode, message, (Object) null);
	}

	@Override
	public void onFailure(Operation result, int statusCode, String cause) {
		onSuccess(result, statusCode, cause, (Object) null);
	}

	@Override
	public void onFailure(Operation result, final SplashIDException exception) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				SplashIDUtils.showToast(exception.getMessage() != null ? exception.getMessage()
						: getString(R.string.internal_server_error), Toast.LENGTH_SHORT, LockPatternActivity.this);
			}
		});
	}

	/**
	 * Handles a reply on the main thread; response is null when the call brought no account data.
	 */
	void onResult(User response, Operation result) {
		switch (result) {
		// Error code 3 shows the blocked-account dialog. Account state 1 marks the password as
		// changed and shows the notice. A null response triggers the network check instead.
		case CHECK_USER:
			if (response != null) {
				if (response.getAuth() == 3) {
					SplashIDUtils
							.showAlertDlgNoCancelable(
									LockPatternActivity.this,
									"Account Blocked",
									"Your email has been blocked due to 10 incorrect password attempts. To verify your identity"
											+ " and unblock your account, send an email to account@vendor.example",
									new BlockedAccountListener(
											LockPatternActivity.this));
				}
				if (response.getResetPwd() == 1) {
					passwordChanged = true;
					findViewById(R.id.password_changed_msg).setVisibility(
							View.VISIBLE);
				}
				break;
			}
			SplashIDUtils.showToast(getString(R.string.error_response), Toast.LENGTH_SHORT, LockPatternActivity.this);
			break;
		// Success needs status 1 together with error code 13 or 1. It then clears the pending
		// flag, re-encrypts through saveAndFinish and marks the user logged in; finish only
		// schedules the close, so the last call still runs.
		case CHANGE_PASSWORD:
			int status = 0, errorCode = 0;
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if (response != null) {
				errorCode = response.getAuth();
				status = response.getSave();
			}
			if ((errorCode == 13 || errorCode == 1) && status == 1) {
				SplashIDSharedPreferences.setTransIDValid(
						LockPatternActivity.this, false);

				saveAndFinish();
				SplashIDSharedPreferences.setLoggedIn(LockPatternActivity.this, true);
			} else {
				errorDialog = SplashIDUtils.createAlertDialog(getString(R.string.error_msg), LockPatternActivity.this);
				errorDialog.show();
			}
			break;
		// Success here needs only status 1, and also flags that a sync is pending.
		case CHANGE_PASSWORD_OFFLINE:
			status = 0;
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if (response != null)
				status = response.getSave();
			if (status == 1) {
				HomeScreenActivity.SHOLUDSYNC = true;
				saveAndFinish();
				SplashIDSharedPreferences.setLoggedIn(LockPatternActivity.this, true);
			} else {
				errorDialog = SplashIDUtils.createAlertDialog(getString(R.string.error_msg), LockPatternActivity.this);
				errorDialog.show();
			}

			break;
		// Status 1 and status 3 each show a message; any other status shows nothing beyond closing
		// the progress dialog.
		case MAIL_PWD_HINT:
			status = 0;
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if (response != null)
				status = response.getStatus();
			if (status == 1) {
				errorDialog = SplashIDUtils.createAlertDialog("Hint was succesfully sent to your mailbox",
						LockPatternActivity.this);
				errorDialog.setTitle("Password Hint Mail");
				errorDialog.show();
			} else if (status == 3) {
				errorDialog = SplashIDUtils.createAlertDialog("You have not set a password hint",
						LockPatternActivity.this);
				errorDialog.setTitle("Password Hint Mail");
				errorDialog.show();
			}
			break;

		// On status 1 the hint is Base64-decoded, then decrypted by a Blowfish cryptor keyed with
		// the hint key, and shown in the hint field. If decoding fails, the error is logged and the
		// field is left as it was.
		case GET_PWD_HINT:
			status = 0;
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if (response != null)
				status = response.getStatus();

			if (status == 1) {
				try {
					SplashBlowfishCryptor h = null;
					h = new SplashBlowfishCryptor();
					h.initWithPlainTextPassword(SplashIDEncryptorUtil.ENCRYPTION_KEY);

					passwordHint = h.decryptString(Base64
							.decode(response.getHint()));
					((EditText) findViewById(R.id.alp_hint))
							.setText(passwordHint);
				} catch (Base64DecoderException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Unless the account has opted out of the cloud, this shows progress, marks the password as
	 * changed and sends the change; the reply lands in onSuccess as CHANGE_PASSWORD. After an opt
	 * out, it skips the server and re-encrypts locally at once.
	 */
	final void requestPasswordChange() {
		Log.d("TAG", "requestPasswordChange");
		if (!SplashIDSharedPreferences.isOptOutValidated(LockPatternActivity.this)) {
			progressDialog = SplashIDUtils
					.createLoadingDailog(LockPatternActivity.this);
			progressDialog.show();
			SplashIDSharedPreferences.setPasswordChanged(LockPatternActivity.this, 1);
			new WebServiceManager().changePassword(password, HomeScreenActivity.STR_PWD,
					passwordHint, LockPatternActivity.this, LockPatternActivity.this);
		} else
			saveAndFinish();
	}

	/**
	 * Same flow as requestPasswordChange, but it uses savePasswordOffline and its reply arrives
	 * as CHANGE_PASSWORD_OFFLINE.
	 */
	final void changePasswordOffline() {
		Log.d("TAG", "changePasswordOffline");
		if (!SplashIDSharedPreferences.isOptOutValidated(LockPatternActivity.this)) {
			progressDialog = SplashIDUtils
					.createLoadingDailog(LockPatternActivity.this);
			progressDialog.show();
			SplashIDSharedPreferences.setPasswordChanged(LockPatternActivity.this, 1);
			new WebServiceManager().savePasswordOffline(password, HomeScreenActivity.STR_PWD,
					passwordHint, LockPatternActivity.this, LockPatternActivity.this);
		} else
			saveAndFinish();

	}

	/**
	 * Re-encrypts the local data with the new password and finishes.
	 */
	protected void saveAndFinish() {
		updateDatabase();
	}

	/**
	 * The new crib is saved and every table is rewritten inside one transaction. Any exception
	 * rolls back all rewrites and leaves SplashIDWorldObject.cryptorRecords unchanged. The password
	 * and finish run in both cases; only the result code reflects success.
	 */
	private void updateDatabase() {
		Log.d("SPLASHID", "updateDatabase");
		String password = this.password;
		this.dbHelper = new SplashIDDatabaseHandler(this);
		this.db = SplashIDDatabase.getInstance(this).getWritableDatabase();
		db.beginTransaction();
		boolean success = false;

		try {
			// do the work
			SplashCryptor cipherKey;
			cipherKey = dbHelper.savePassword(password);
			syncDatabase(cipherKey);
			SplashIDWorldObject.cryptorRecords = cipherKey;
			db.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			db.endTransaction();
		}

		HomeScreenActivity.STR_PWD = password;
		Intent intent = new Intent();
		intent.putExtra("password", password);

		int requestCode = success ? RESULT_OK : RESULT_CANCELED;
		setResult(requestCode, intent);
		finish();
	}

	void syncDatabase(SplashCryptor cipherKey) {
		// Order of the rewrites: records, built-in types, custom types, then categories.
		syncRecords(cipherKey);
		syncTypeTables(cipherKey, false);
		syncTypeTables(cipherKey, true);
		syncCategories(cipherKey);
	}

	void syncRecords(SplashCryptor cipherKey) {
		// All ids are read and the cursor is closed before any row is rewritten, so no cursor over
		// recordstable stays open while the records handler saves.
		long[] ids = null;
		// get duids of all records
		Cursor cursor = db.rawQuery(
				"SELECT duid FROM recordstable", null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToFirst()) {
			ids = new long[count];
			for (int i = 0; i < count; i++) {
				long id = cursor.getLong(0);
				ids[i] = id;
				cursor.moveToNext();
			}
		}
		cursor.close();

		// process records one by one
		if (count > 0) {
			RecordDBHandler recordDao = dbHelper.getRecordsDBHandler();
			for (long id : ids) {
				SplashIDRecord row = recordDao.getDataRecord(id);
				SplashIDRecord.SplashIDEncryptedDataRecord entry = new SplashIDRecord().new SplashIDEncryptedDataRecord();
				// duid and uid are copied unchanged. The ten values, the notes and the attachment
				// name and key are encrypted with cipherKey before saving.
				entry.duid = row.duid;
				entry.uid = row.uid;
				entry.attachmentName = cipherKey.encryptString(row.attachmentName);
				// Fixed at ten fields, so row.values must hold at least ten entries.
				entry.values = new byte[10][];
				for (int i = 0; i < entry.values.length; i++)
					entry.values[i] = cipherKey.encryptString(row.values[i]);
				entry.notes = cipherKey.encryptString(row.notes);
				entry.attachmentKey = cipherKey.encryptString(row.attachmentKey);
				recordDao.updateEncryptedRecord(entry, false);
			}
		}
	}

	void syncTypeTables(SplashCryptor cipherKey, boolean custom) {
		// The flag picks the table and is passed on to load and save, so built-in and custom types
		// are handled alike.
		String table = custom ? "customtypestable" : "typestable";

		// get uids of all types
		String[] uids = null;
		Cursor cursor = db.rawQuery("SELECT uid" + " FROM " + table,
				null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToFirst()) {
			uids = new String[count];
			for (int i = 0; i < count; i++) {
				uids[i] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		cursor.close();

		// process types one by one
		if (count > 0) {
			// Each type keeps its uid, icon and mask; only the name and the ten fields are
			// encrypted.
			TypeDBHandler recordStore = dbHelper.getTypesDBHandler();
			for (String uid : uids) {
				SplashIDType row = recordStore.getType(uid, custom);
				SplashIDType.SplashIDEncryptedType entry = new SplashIDType().new SplashIDEncryptedType();
				entry.fields = new byte[10][];
				entry.uid = row.uid;
				entry.idIcon = row.idIcon;
				entry.mask = row.mask;
				entry.name = cipherKey.encryptString(row.name);
				for (int i = 0; i < entry.fields.length; i++)
					entry.fields[i] = cipherKey.encryptString(row.fields[i]);
				recordStore.updateEncryptedType(entry, custom);
			}
		}
	}

	void syncCategories(SplashCryptor cipherKey) {
		// Categories are rewritten straight from the open cursor; each name blob goes through
		// SplashIDEncryptorUtil.convertBlobToString before it is encrypted.
		Cursor cursor = db.rawQuery(
				"SELECT uid, name FROM catagoriestable", null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToFirst()) {
			CategoryDBHandler categoryDao = dbHelper.getCategoryDBHandler();
			for (int i = 0; i < count; i++) {
				String uid = cursor.getString(0);
				String name = SplashIDEncryptorUtil.convertBlobToString(cursor.getBlob(1));
				categoryDao.updateEncryptedCategory(uid, cipherKey.encryptString(name));
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * Returns true only when every check passes; on failure it shows an alert itself. A null
	 * currentPassword skips the current-password checks, but newPassword and confirmNewPassword
	 * must not be null. Inputs of spaces only count as empty.
	 */
	static boolean validatePasswordChange(String currentPassword,
			byte[] currentPasswordChecksum, String newPassword,
			String confirmNewPassword, Context context) {
		// Setup
		boolean showAlert = false;
		String message = "";
		byte[] newPasswordChecksumByte = null;
		byte[] currentPasswordChecksumByte = null;

		// Validation
		if ((currentPassword != null && currentPassword.trim().length() == 0)
				|| newPassword.trim().length() == 0
				|| confirmNewPassword.trim().length() == 0) {
			showAlert = true;
			errorDialog = SplashIDUtils
					.createAlertDialog( "Password can not be empty.", context);
			errorDialog.show();
		}

		else {
			// Cribs are compared as byte arrays, so the current password is checked only when a
			// stored crib was supplied.
			if (currentPassword != null)
				currentPasswordChecksumByte = SplashBlowfishCryptor.createRecordDecryptor(
						currentPassword).encryptCrib();
			newPasswordChecksumByte = SplashBlowfishCryptor.createRecordDecryptor(newPassword)
					.encryptCrib();
			if (currentPassword != null && currentPasswordChecksum != null
					&& !Arrays.equals(currentPasswordChecksumByte, currentPasswordChecksum)) {
				showAlert = true;
				message = context
						.getString(R.string.msg_wrong_current_pwd);
			} else if (!newPassword.equals(confirmNewPassword)) {
				showAlert = true;
				message = context
						.getString(R.string.msg_new_confirm_pwd_mismatch);
			} else if (newPasswordChecksumByte != null
					&& Arrays.equals(newPasswordChecksumByte, currentPasswordChecksum)) {
				showAlert = true;
				message = context
						.getString(R.string.msg_ensure_old_new_different);
			} else if (newPassword.length() >= 2) {
				showAlert = true;
				char prev = newPassword.charAt(0);
				message = context
						.getString(R.string.msg_pwd_must_have_2chars_2unique_chars);
				for (int i = 1; i < newPassword.length(); i++) {
					char curr = newPassword.charAt(i);
					if (curr != prev) {
						showAlert = false;
						break;
					}
				}
			} else {
				showAlert = true;
				message = context
						.getString(R.string.msg_pwd_must_have_2chars_2unique_chars);
			}

			if (showAlert) {
				errorDialog = SplashIDUtils.createAlertDialog(
						message,context);
				errorDialog.show();
			}
		}

		return !showAlert;
	}

	/**
	 * The reply arrives in onSuccess as GET_PWD_HINT and fills the hint field.
	 */
	private void requestPasswordHint() {
		progressDialog = SplashIDUtils
				.createLoadingDailog(LockPatternActivity.this);
		progressDialog.show();

		new WebServiceManager().getPwdHint(this, this);
	}

	/**
	 * The reply arrives as MAIL_PWD_HINT, which reports whether the hint was mailed or was never
	 * set.
	 */
	final void mailPasswordHint() {
		progressDialog = SplashIDUtils
				.createLoadingDailog(LockPatternActivity.this);
		progressDialog.show();

		new WebServiceManager().emailHint(SplashIDSharedPreferences.getUserName(this), this, this);
	}

	/* ---------- Related to preferences. -------------- */
	void loadPreferences() {
		// Opens the private "splashid" preferences.
		prefs = getSharedPreferences("splashid", Context.MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the login screen checks the account, and only when the network check passes; it
		// runs on every start.
		if (isLoginScreen) {
			if (SplashIDUtils.isNetworkAvailable(LockPatternActivity.this)) {
				checkUserStatus();
			}

		}
	}

	/**
	 * Any earlier progress dialog is dismissed first. The CHECK_USER request is skipped after the
	 * account has opted out of the cloud; its reply is handled in onSuccess.
	 */
	private void checkUserStatus() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (!SplashIDSharedPreferences.isOptOutValidated(LockPatternActivity.this)) {
			progressDialog = SplashIDUtils
					.createLoadingDailog(LockPatternActivity.this);

			new WebServiceManager()
					.checkUser(SplashIDSharedPreferences.getUserName(this), this, this);
		}
	}

	final String clearLocalData() {
		// The database is closed before its file is deleted; then every private app file is
		// removed.
		SQLiteDatabase dbReference = SplashIDDatabase.getInstance(this).getWritableDatabase();
		System.out.println("dbPath" + dbReference.getPath());
		File sqliteFile = new File(dbReference.getPath());

		dbReference.close();
		if (sqliteFile.exists())
			sqliteFile.delete();

		String[] FileArray = this.fileList();
		for (int i = 0; i < FileArray.length; i++)
			this.deleteFile(FileArray[i]);

		// Each of the three preference sets is cleared and committed first, so the in-memory
		// values are empty. Their xml and bak files are then deleted from shared_prefs; the method
		// always returns null.
		prefs = getSharedPreferences("splashid", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		prefs = getSharedPreferences("executionstate",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.clear();
		editor.commit();
		prefs = getSharedPreferences("password",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.clear();
		editor.commit();

		// remove the preference files themselves as well.
		String path = this.getFilesDir().getParent();
		File sharedPreference = new File(path + "/shared_prefs/"
				+ "splashid" + ".xml");
		sharedPreference.delete();
		sharedPreference = new File(path + "/shared_prefs/"
				+ "splashid" + ".bak");
		sharedPreference.delete();
		sharedPreference = new File(path + "/shared_prefs/"
				+ "executionstate" + ".xml");
		sharedPreference.delete();
		sharedPreference = new File(path + "/shared_prefs/"
				+ "executionstate" + ".bak");
		sharedPreference.delete();
		sharedPreference = new File(path + "/shared_prefs/"
				+ "password" + ".xml");
		sharedPreference.delete();
		sharedPreference = new File(path + "/shared_prefs/"
				+ "password" + ".bak");
		sharedPreference.delete();

		return null;
	}

	/**
	 * A long enough pattern with nothing given to compare it with: while creating, the first
	 * drawing is kept and Continue enabled, and the second must match it before Confirm is
	 * enabled; otherwise (a login) the pattern goes back to the caller.
	 */
	private void checkPattern(List<Cell> pattern) {
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
			if (stage == PatternStage.CONTINUE)
				patternString = patternToString(pattern);
			else
				secondString = patternToString(pattern);
			confirmButton.setEnabled(showDrawnPattern(stage, patternString,
					patternToString(pattern), infoView, patternView));
		} else {
			patternString = patternToString(pattern);
			finishWithPattern(null);
		}
	}

	/**
	 * Compares a drawn pattern with the one the caller gave: the captcha's cells, or the crib of
	 * the stored password. A match finishes with the pattern; a miss is marked wrong and counted,
	 * and after maxRetries misses the screen gives up.
	 */
	private void loginPattern(List<Cell> pattern) {
		patternString = patternToString(pattern);
		boolean matches;
		if (verifyCaptchaAction.equals(getIntent().getAction()))
			matches = pattern.equals(getIntent().getParcelableArrayListExtra(EXTRA_PATTERN));
		else
			matches = Arrays.equals(SplashBlowfishCryptor.createRecordDecryptor(patternString)
					.encryptCrib(), getIntent().getByteArrayExtra(EXTRA_PATTERN));
		if (matches) {
			finishWithPattern(null);
			return;
		}
		retryCount++;
		if (retryCount >= maxRetries) {
			finishWithResult(RESULT_CANCELED);
		} else {
			patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			infoView.setText(R.string.alp_msg_try_again);
			patternView.postDelayed(clearPatternRunnable, 1000);
		}
	}

	/**
	 * Ends a creation. Changing a text password to a pattern (IS_TEXT_LOGIN) checks the current
	 * password and the rules, then sends the change to the server for cloud sync or saves it
	 * offline; any other creation, and a login without a pattern, go back to the caller.
	 */
	private void verifyPattern(List<Cell> pattern) {
		if (!ACTION_CREATE_PATTERN.equals(getIntent().getAction())
				|| !getIntent().getBooleanExtra("IS_TEXT_LOGIN", false)) {
			finishWithPattern(null);
			return;
		}
		String current = ((EditText) findViewById(R.id.alp_current_password)).getText().toString();
		passwordHint = ((EditText) findViewById(R.id.alp_hint)).getText().toString();
		password = patternString;
		if (!validatePasswordChange(current, new SplashIDDatabaseHandler(this).getEncryptedPwd(),
				patternString, secondString, this))
			return;
		if (SplashIDSharedPreferences.getSyncMethod(this) == 1)
			requestPasswordChange();
		else
			changePasswordOffline();
	}

	/**
	 * Shows what a pattern drawn while creating means in the stage, and tells whether it may be
	 * confirmed: in CONTINUE it is recorded, in DONE it must equal the recorded one. Shared with
	 * LockPatternFragment.
	 */
	static boolean showDrawnPattern(PatternStage stage, String first, String drawn,
			TextView infoView, LockPatternView patternView) {
		if (stage == PatternStage.CONTINUE) {
			infoView.setText(R.string.alp_msg_pattern_recorded);
			return true;
		}
		if (drawn.equals(first)) {
			infoView.setText(R.string.alp_msg_your_new_unlock_pattern);
			return true;
		}
		patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		infoView.setText(R.string.alp_msg_redraw_pattern_to_confirm);
		return false;
	}

	/**
	 * A pattern of fewer than minWiredDots dots is marked wrong, a message asks for more, and
	 * clear runs after 1000 ms. Shared with LockPatternFragment.
	 */
	static boolean isTooShort(List<Cell> pattern, int minWiredDots, LockPatternView patternView,
			TextView infoView, Runnable clear) {
		if (pattern.size() >= minWiredDots)
			return false;
		patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		infoView.setText(infoView.getResources().getQuantityString(
				R.plurals.alp_pmsg_connect_x_dots, minWiredDots, minWiredDots));
		patternView.postDelayed(clear, 1000);
		return true;
	}

	/**
	 * Moves a creation to its DONE stage: the pattern is to be drawn again and confirmed. Shared
	 * with LockPatternFragment.
	 */
	static void showConfirmStage(LockPatternView patternView, TextView infoView, Button confirmButton) {
		patternView.clearPattern();
		infoView.setText(R.string.alp_msg_redraw_pattern_to_confirm);
		confirmButton.setText(R.string.alp_cmd_confirm);
		confirmButton.setEnabled(false);
	}

	/** The stages of a creation: CONTINUE waits for the first drawing, DONE for the second. */
	enum PatternStage {
		CONTINUE, DONE
	}

	/** Hands a finished drawing to handlePatternDrawn and keeps a started one from being cleared. */
	static class PatternListener implements LockPatternView.OnPatternListener {
		final LockPatternActivity activity;

		PatternListener(LockPatternActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPatternStart() {
			activity.patternView.removeCallbacks(activity.clearPatternRunnable);
		}

		@Override
		public void onPatternCleared() {
			activity.patternView.removeCallbacks(activity.clearPatternRunnable);
		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			activity.handlePatternDrawn(pattern);
		}
	}

	static class ClearPatternRunnable implements Runnable {
		final LockPatternActivity activity;

		ClearPatternRunnable(LockPatternActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.patternView.clearPattern();
		}
	}

	/** The confirm button while creating: Continue moves to the DONE stage, Confirm ends it. */
	static class ConfirmClickListener implements View.OnClickListener {
		final LockPatternActivity activity;

		ConfirmClickListener(LockPatternActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (activity.stage == PatternStage.CONTINUE) {
				activity.stage = PatternStage.DONE;
				showConfirmStage(activity.patternView, activity.infoView, activity.confirmButton);
			} else {
				activity.submitPattern(activity.patternView.getPattern());
			}
		}
	}

	/** Starts the caller's forgot-pattern screen, if it gave one, and gives up. */
	static class ForgotClickListener implements View.OnClickListener {
		final LockPatternActivity activity;

		ForgotClickListener(LockPatternActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent forgot = activity.getIntent().getParcelableExtra(forgotPatternExtra);
			if (forgot != null)
				activity.startActivity(forgot);
			activity.finishWithResult(RESULT_CANCELED);
		}
	}

	static class EmailHintClickListener implements View.OnClickListener {
		final LockPatternActivity activity;

		EmailHintClickListener(LockPatternActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.mailPasswordHint();
		}
	}

	/** Text login instead of a pattern: the same result code 2 as the text-login menu. */
	static class TextLoginClickListener implements View.OnClickListener {
		final LockPatternActivity activity;

		TextLoginClickListener(LockPatternActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finishWithResult(2);
		}
	}

	/** After the blocked-account alert: local data goes when the settings ask so, then the screen. */
	static class BlockedAccountListener implements DialogInterface.OnClickListener {
		final LockPatternActivity activity;

		BlockedAccountListener(LockPatternActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (SplashIDSharedPreferences.getClearLocalDataOnBlock(activity))
				activity.clearLocalData();
			activity.finishWithResult(RESULT_CANCELED);
		}
	}
}
