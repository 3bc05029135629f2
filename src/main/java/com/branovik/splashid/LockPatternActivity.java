/*
 * Runs a lock-pattern screen in one of three modes picked by the intent action: creating a
 * pattern, comparing a drawn pattern, or redrawing a captcha pattern. onCreate reads flags from
 * the extras and settings from the manifest meta-data, presets a cancelled result, then builds the
 * views through updateView; updateView runs again on every configuration change. Drawn patterns
 * reach handlePatternDrawn through the listener field, which rejects short ones and hands the rest
 * to background tasks. Results go back through the result intent, an optional ResultReceiver and
 * optional PendingIntents. Server replies arrive in onResult by request type; a successful
 * password change re-encrypts every record, type and category in one database transaction before
 * finishing.
 */
package com.branovik.splashid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.util.DialogFactory;
import com.branovik.splashid.util.ResultListener;
import com.branovik.splashid.util.ServerResponse;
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
public class LockPatternActivity extends BaseActivity implements ResultListener {
	/**
	 * Shared by all server requests: each request replaces it with a new progress dialog, and
	 * onResult cancels it when the matching reply arrives.
	 */
	Dialog progressDialog;

	/**
	 * Text forms of drawn patterns; finishWithPattern returns patternString to the caller. They
	 * start empty rather than null, so an early finish sends an empty string.
	 */
	String patternString = "", secondString = "";
	DatabaseHelper dbHelper;
	/**
	 * Turns the new password into the CipherKey that updateDatabase uses to rewrite every stored
	 * record.
	 */
	LockSettings keyDeriver;
	SharedPreferences prefs;
	private static final String className = LockPatternActivity.class.getName();

	/**
	 * The <b>action</b> to start this activity for creating a new pattern.
	 */
	public static final String createPatternAction = className
			+ ".create_pattern";
	/**
	 * The <b>action</b> to start this activity for comparing with an existing
	 * pattern.
	 */
	public static final String comparePatternAction = className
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
	public static final String patternExtra = className + ".pattern";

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
	// the built-in/customized encrypter.
	group.pals.android.lib.ui.lockpattern.b.a_2 encrypter;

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
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
				&& comparePatternAction.equals(getIntent().getAction())) {
			finishWithResult(RESULT_CANCELED);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
			minWiredDots = group.pals.android.lib.ui.lockpattern.b.h.a(this,
					md.getInt("minWiredDots"));
		else
			minWiredDots = group.pals.android.lib.ui.lockpattern.b.h.b(this);

		if (md != null && md.containsKey("maxRetries"))
			maxRetries = group.pals.android.lib.ui.lockpattern.b.h.b(this,
					md.getInt("maxRetries"));
		else
			maxRetries = group.pals.android.lib.ui.lockpattern.b.h.c(this);

		if (md != null && md.containsKey("autoSavePattern"))
			autoSavePattern = md.getBoolean("autoSavePattern");
		else
			autoSavePattern = group.pals.android.lib.ui.lockpattern.b.i.a(this);

		if (md != null && md.containsKey("captchaWiredDots"))
			captchaWiredDots = group.pals.android.lib.ui.lockpattern.b.h.c(
					this, md.getInt("captchaWiredDots"));
		else
			captchaWiredDots = group.pals.android.lib.ui.lockpattern.b.h
					.d(this);

		if (md != null && md.containsKey("stealthMode"))
			stealthMode = md.getBoolean("stealthMode");
		else
			stealthMode = group.pals.android.lib.ui.lockpattern.b.h.a(this);

		// If neither source gives a class name, encrypter stays null. Any failure to load or
		// instantiate the class is rethrown as an unchecked library exception, which aborts
		// onCreate.
		char[] s = null;
		if (md != null && md.containsKey("encrypterClass"))
			s = md.getString("encrypterClass").toCharArray();
		else
			s = group.pals.android.lib.ui.lockpattern.b.i.c(this);

		if (s != null) {
			try {
				Class<?> clazz = Class
						.forName(new String(s), false, getClassLoader());

				encrypter = (group.pals.android.lib.ui.lockpattern.b.a_2) clazz
						.newInstance();
			} catch (Throwable t) {
				throw new group.pals.android.lib.ui.lockpattern.b.b_2();
			}
		}
	}

	/**
	 * (Re)creates the views for the current action, restoring the info text,
	 * the confirm button state and the drawn pattern of the previous views.
	 */
	private void updateView() {
		// Saves the state of the previous views, if any exist, before setContentLayout replaces
		// them; null means there was no earlier view.
		CharSequence text = null;
		Boolean confirmEnabled = null;
		group.pals.android.lib.ui.lockpattern.widget.c displayMode = null;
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
		setContentLayout(R.layout.alp_lock_pattern_activity);

		group.pals.android.lib.ui.lockpattern.b.j.a(getWindow());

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
			patternView.a(displayMode, pattern);

		// configure control buttons.
		if (createPatternAction.equals(getIntent().getAction())) {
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

			cancelButton.setOnClickListener(confirmClickListener);
			confirmButton.setOnClickListener(forgotClickListener);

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
		} else if (comparePatternAction.equals(getIntent().getAction())) {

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
			// same pattern, and handlePatternDrawn sends the redraw to LoginPatternTask.
			infoView.setText(R.string.alp_msg_redraw_pattern_to_confirm);
			ArrayList captchaPattern;
			if (getIntent().hasExtra(patternExtra)) {
				captchaPattern = getIntent().getParcelableArrayListExtra(
						patternExtra);
			} else {
				captchaPattern = group.pals.android.lib.ui.lockpattern.widget.a_2
						.a(captchaWiredDots);
				getIntent().putParcelableArrayListExtra(patternExtra,
						captchaPattern);
			}

			patternView.a(
					group.pals.android.lib.ui.lockpattern.widget.c.Animate,
					captchaPattern);
		}

		// Applied last so that it overrides the per-mode text chosen above.
		if (label != null)
			infoView.setText(label);
	}

	/**
	 * A single listener shared by every pattern view that updateView creates.
	 */
	final group.pals.android.lib.ui.lockpattern.widget.d patternListener = new PatternListener(
			this);

	private void submitPattern(List<Cell> pattern) {
		// A verify task runs when there is a pattern, and also for a login request with a null
		// pattern; otherwise nothing happens.
		if (pattern != null || isLoginRequest)
			new VerifyPatternTask(this, this, false, pattern)
					.execute(new Void[0]);
	}

	/**
	 * Handle pattern input.
	 * 
	 * @param pattern
	 *            the pattern input
	 */
	private void handlePatternDrawn(List<Cell> pattern) {
		// With minWiredDots 4, a 3-dot pattern is marked wrong, a message asks for 4 dots, and the
		// pattern is cleared after 1000 ms. Longer patterns go to LoginPatternTask if the intent
		// carries a pattern, else to CheckPatternTask.
		if (pattern.size() < minWiredDots) {
			patternView
					.setDisplayMode(group.pals.android.lib.ui.lockpattern.widget.c.Wrong);
			infoView.setText(getResources().getQuantityString(
					R.plurals.alp_pmsg_connect_x_dots, minWiredDots,
					minWiredDots));
			patternView.postDelayed(clearPatternRunnable, 1000);
		} else {
			if (getIntent().hasExtra(patternExtra)) {
				new LoginPatternTask(this, this, false, pattern)
						.execute(new Void[0]);

			} else {
				new CheckPatternTask(this, this, false, pattern)
						.execute(new Void[0]);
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
		if (createPatternAction.equals(getIntent().getAction())) {
			resultIntent.putExtra(patternExtra, patternString);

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
			if (createPatternAction.equals(getIntent().getAction()))
				resultData.putCharArray(patternExtra, encryptedPattern);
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
		if (comparePatternAction.equals(getIntent().getAction())) {
			resultIntent.putExtra(retryCountExtra, retryCount);
		}
		setResult(resultCode, resultIntent);

		// the ResultReceiver.
		ResultReceiver rec = getIntent().getParcelableExtra(resultReceiverExtra);
		if (rec != null) {
			Bundle resultData = null;

			if (comparePatternAction.equals(getIntent().getAction())) {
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
	String patternToString(List<Cell> pattern) {
		// Concatenates c() + 1 for each cell; cells whose c() is 0, 4 and 8 give "159", and an
		// empty pattern gives "".
		String result = "";
		for (int i = 0; i < pattern.size(); i++) {
			result += pattern.get(i).c() + 1;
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

	private final View.OnClickListener forgotClickListener = new ForgotClickListener(
			this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The text-login menu is offered only while creating a pattern.
		if (createPatternAction.equals(getIntent().getAction())) {

			getSupportMenuInflater().inflate(R.menu.text_login_menu, menu);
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
	public void onResult(ServerResponse response, RequestType result) {
		switch (result) {
		// Error code 3 shows the blocked-account dialog. Account state 1 marks the password as
		// changed and shows the notice. A null response triggers the network check instead.
		case CHECK_USER:
			if (response != null) {
				if (response.getErrorCode() == 3) {
					DialogFactory
							.showMessage(
									LockPatternActivity.this,
									"Account Blocked",
									"Your email has been blocked due to 10 incorrect password attempts. To verify your identity"
											+ " and unblock your account, send an email to account@vendor.example",
									new BlockedAccountListener(
											LockPatternActivity.this));
				}
				response.getErrorCode();
				if (response.getAccountState() == 1) {
					passwordChanged = true;
					findViewById(R.id.password_changed_msg).setVisibility(
							View.VISIBLE);
				}
				break;
			}
			NetworkUtil.checkNetwork(LockPatternActivity.this);
			break;
		// Success needs status 1 together with error code 13 or 1. It then clears the pending
		// flag, re-encrypts through saveAndFinish and marks the user logged in; finish only
		// schedules the close, so the last call still runs.
		case CHANGE_PASSWORD:
			int status = 0, errorCode = 0;
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if (response != null) {
				errorCode = response.getErrorCode();
				status = response.getStatus();
			}
			if ((errorCode == 13 || errorCode == 1) && status == 1) {
				AppPreferences.setPasswordChangePending(
						LockPatternActivity.this, false);

				saveAndFinish();
				AppPreferences.setLoggedIn(LockPatternActivity.this, true);
			} else {
				errorDialog = DialogFactory.createAlert(getString(R.string.error_msg), LockPatternActivity.this);
				errorDialog.show();
			}
			break;
		// Success here needs only status 1, and also flags that a sync is pending.
		case CHANGE_PASSWORD_OFFLINE:
			status = 0;
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if (response != null)
				status = response.getStatus();
			if (status == 1) {
				SplashID.syncPending = true;
				saveAndFinish();
				AppPreferences.setLoggedIn(LockPatternActivity.this, true);
			} else {
				errorDialog = DialogFactory.createAlert(getString(R.string.error_msg), LockPatternActivity.this);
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
				errorDialog = DialogFactory.createAlert("Hint was succesfully sent to your mailbox",
						LockPatternActivity.this);
				errorDialog.setTitle("Password Hint Mail");
				errorDialog.show();
			} else if (status == 3) {
				errorDialog = DialogFactory.createAlert("You have not set a password hint",
						LockPatternActivity.this);
				errorDialog.setTitle("Password Hint Mail");
				errorDialog.show();
			}
			break;

		// On status 1 the payload is converted with a_2.a, then decrypted by a PasswordHasher
		// salted with ServerRequest.salt, and shown in the hint field. If conversion fails, the
		// error is logged and the field is left as it was.
		case GET_PWD_HINT:
			status = 0;
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if (response != null)
				status = response.getStatus();

			if (status == 1) {
				try {
					PasswordHasher h = null;
					h = new PasswordHasher();
					h.setSalt(ServerRequest.salt);

					passwordHint = h.decrypt(com.android.vending.a.a.a_2
							.a(response.getPayload()));
					((EditText) findViewById(R.id.alp_hint))
							.setText(passwordHint);
				} catch (com.android.vending.a.a.b_2 e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * If no request is busy, this shows progress, sets status 1 and sends the change; the reply
	 * lands in onResult as CHANGE_PASSWORD. When busy, it skips the server and re-encrypts locally
	 * at once.
	 */
	final void requestPasswordChange() {
		Log.d("TAG", "requestPasswordChange");
		if (!AppPreferences.isBusy(LockPatternActivity.this)) {
			progressDialog = DialogFactory
					.createProgress(LockPatternActivity.this);
			progressDialog.show();
			AppPreferences.setStatus(LockPatternActivity.this, 1);
			RequestType type = RequestType.CHANGE_PASSWORD;
			new ServerRequest(LockPatternActivity.this).send(password, email,
					passwordHint, type);
		} else
			saveAndFinish();
	}

	/**
	 * Same flow as requestPasswordChange, but it uses sendOffline and its reply arrives as
	 * CHANGE_PASSWORD_OFFLINE.
	 */
	final void changePasswordOffline() {
		Log.d("TAG", "changePasswordOffline");
		if (!AppPreferences.isBusy(LockPatternActivity.this)) {
			progressDialog = DialogFactory
					.createProgress(LockPatternActivity.this);
			progressDialog.show();
			AppPreferences.setStatus(LockPatternActivity.this, 1);
			RequestType type = RequestType.CHANGE_PASSWORD_OFFLINE;
			new ServerRequest(LockPatternActivity.this).sendOffline(password,
					email, passwordHint, type);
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
	 * The new key is derived and every table is rewritten inside one transaction. Any exception
	 * rolls back all rewrites and leaves CipherHolder.cipherKey unchanged. The password, the
	 * preference flags and finish run in both cases; only the result code reflects success.
	 */
	private void updateDatabase() {
		Log.d("SPLASHID", "updateDatabase");
		String password = this.password;
		this.dbHelper.db.beginTransaction();
		boolean success = false;

		try {
			// do the work
			CipherKey cipherKey;
			cipherKey = keyDeriver.deriveKey(password);
			syncDatabase(cipherKey);
			CipherHolder.cipherKey = cipherKey;
			this.dbHelper.db.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			this.dbHelper.db.endTransaction();
		}

		com.branovik.splashid.SplashID.password = password;
		Intent intent = new Intent();
		intent.putExtra("password", password);

		// mark sync pending as false.
		AppPreferences.setSyncFlag(LockPatternActivity.this, false);
		AppPreferences.setEncrypted(LockPatternActivity.this, true);
		int requestCode = success ? RESULT_OK : RESULT_CANCELED;
		setResult(requestCode, intent);
		finish();
	}

	void syncDatabase(CipherKey cipherKey) {
		// Order of the rewrites: records, built-in types, custom types, then categories.
		syncRecords(cipherKey);
		syncTypeTables(cipherKey, false);
		syncTypeTables(cipherKey, true);
		syncCategories(cipherKey);
	}

	void syncRecords(CipherKey cipherKey) {
		// All ids are read and the cursor is closed before any row is rewritten, so no cursor over
		// recordstable stays open while RecordDao saves.
		long[] ids = null;
		// get duids of all records
		Cursor cursor = dbHelper.db.rawQuery(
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
			RecordDao recordDao = new RecordDao(this, dbHelper.db);
			for (long id : ids) {
				RecordRow row = recordDao.load(id);
				RecordEntry entry = new RecordEntry();
				// duid and typeUid are copied unchanged. The title, the ten secret fields, the
				// notes and the extra are passed through cipherKey.transform before saving.
				entry.duid = row.duid;
				entry.typeUid = row.typeUid;
				entry.title = cipherKey.transform(row.title);
				// Fixed at ten fields, so row.secretFields must hold at least ten entries.
				entry.fields = new byte[10][];
				for (int i = 0; i < entry.fields.length; i++)
					entry.fields[i] = cipherKey.transform(row.secretFields[i]);
				entry.notes = cipherKey.transform(row.notes);
				entry.extra = cipherKey.transform(row.extra);
				recordDao.save(entry, false);
			}
		}
	}

	void syncTypeTables(CipherKey cipherKey, boolean custom) {
		// The flag picks the table and is passed on to load and save, so built-in and custom types
		// are handled alike.
		String table = custom ? "customtypestable" : "typestable";

		// get uids of all types
		String[] uids = null;
		Cursor cursor = dbHelper.db.rawQuery("SELECT uid" + " FROM " + table,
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
			// Each type keeps its uid, icon and sort order; only the name and the ten fields are
			// transformed.
			RecordStore recordStore = RecordStore.create(this, dbHelper.db);
			for (String uid : uids) {
				TypeRow row = recordStore.load(uid, custom);
				TypeEntry entry = new TypeEntry();
				entry.fields = new byte[10][];
				entry.uid = row.uid;
				entry.icon = row.icon;
				entry.sortOrder = row.sortOrder;
				entry.name = cipherKey.transform(row.name);
				for (int i = 0; i < entry.fields.length; i++)
					entry.fields[i] = cipherKey.transform(row.fields[i]);
				recordStore.save(entry, custom);
			}
		}
	}

	void syncCategories(CipherKey cipherKey) {
		// Categories are rewritten straight from the open cursor; each name blob goes through
		// DatabaseHelper.fromBlob before transform.
		Cursor cursor = dbHelper.db.rawQuery(
				"SELECT uid, name FROM catagoriestable", null);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToFirst()) {
			CategoryDao categoryDao = CategoryDao.create(this, dbHelper.db);
			for (int i = 0; i < count; i++) {
				String uid = cursor.getString(0);
				byte[] name = DatabaseHelper.fromBlob(cursor.getBlob(1));
				categoryDao.save(uid, cipherKey.transform(name));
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
			errorDialog = DialogFactory
					.createAlert( "Password can not be empty.", context);
			errorDialog.show();
		}

		else {
			// Hashes are compared as byte arrays, so the current password is checked only when a
			// stored checksum was supplied.
			if (currentPassword != null)
				currentPasswordChecksumByte = PasswordHasher.hash(
						currentPassword).toBytes();
			newPasswordChecksumByte = PasswordHasher.hash(newPassword)
					.toBytes();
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
				errorDialog = DialogFactory.createAlert(
						message,context);
				errorDialog.show();
			}
		}

		return !showAlert;
	}

	/**
	 * The reply arrives in onResult as GET_PWD_HINT and fills the hint field.
	 */
	private void requestPasswordHint() {
		progressDialog = DialogFactory
				.createProgress(LockPatternActivity.this);
		progressDialog.show();

		new ServerRequest(this).requestHint(RequestType.GET_PWD_HINT);
	}

	/**
	 * The reply arrives as MAIL_PWD_HINT, which reports whether the hint was mailed or was never
	 * set.
	 */
	final void mailPasswordHint() {
		progressDialog = DialogFactory
				.createProgress(LockPatternActivity.this);
		progressDialog.show();

		new ServerRequest(this).requestMailHint(RequestType.MAIL_PWD_HINT);
	}

	/* ---------- Related to preferences. -------------- */
	void loadPreferences() {
		// Opens the private "splashid" preferences before LoadPreferencesTask runs.
		prefs = getSharedPreferences("splashid", Context.MODE_PRIVATE);

		new LoadPreferencesTask(this).execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the login screen checks the account, and only when the network check passes; it
		// runs on every start.
		if (isLoginScreen) {
			if (NetworkUtil.checkNetwork(LockPatternActivity.this)) {
				checkUserStatus();
			}

		}
	}

	/**
	 * Any earlier progress dialog is dismissed first. The CHECK_USER request is skipped while
	 * another request is busy; its reply is handled in onResult.
	 */
	private void checkUserStatus() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (!AppPreferences.isBusy(LockPatternActivity.this)) {
			progressDialog = DialogFactory
					.createProgress(LockPatternActivity.this);

			new ServerRequest(LockPatternActivity.this)
					.request(RequestType.CHECK_USER);
		}
	}

	final String clearLocalData() {
		// The database is closed before its file is deleted; then every private app file is
		// removed.
		SQLiteDatabase dbReference = DatabaseHelper.getInstance(this).db;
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

}
