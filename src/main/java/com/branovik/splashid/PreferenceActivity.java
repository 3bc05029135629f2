/*
 * Builds a settings screen as one vertical list that onResume rebuilds from scratch each time:
 * account, actions, optional secure sharing, help, then a logout button. Row clicks and toggles go
 * to separate listener classes in this package, which call back through static entry points such
 * as displayMessage, displayTimeoutChooser and checkTimeoutExpired, or through the package-visible
 * methods here. onResume also enforces the app lock by launching BlankActivity with request 9, and
 * onActivityResult rebuilds the global cipher from the password it returns. A password change
 * moves through request 11, then request 12, then either a server request answered in
 * onServerResponse or a direct re-encryption of records, types and categories inside one database
 * transaction.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.util.DialogFactory;
import com.branovik.splashid.util.Logger;
import com.branovik.splashid.util.ResultListener;
import com.branovik.splashid.util.ServerResponse;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Server replies arrive through ResultListener.onServerResponse, and the OptionsListener callback
 * onDialogDismissed restarts the data fetch.
 */
public class PreferenceActivity extends BaseActivity implements
		ResultListener, OptionsListener {

	/**
	 * Shared DatabaseHelper singleton. Its db handle is used for the password-migration
	 * transaction and is closed in onDestroy.
	 */
	DatabaseHelper dbHelper;

	/**
	 * Static, so one reference is shared by every instance of this activity; each read-only or
	 * error dialog that is shown replaces it.
	 */
	private static AlertDialog readOnlyDialog;

	Button logoutButton;
	View shareSecurelyView;
	View receivedRecordsView;
	View shareDividerView;

	/**
	 * LockSettings bound to the same database. It supplies the account email and builds the new
	 * cipher in updateDatabase.
	 */
	LockSettings syncManager;
	AlertDialog dialog;

	private boolean dbClosed;
	/**
	 * Spinner shown while a password change waits for the server. It is cancelled on the reply, on
	 * dismissal and in onDestroy.
	 */
	Dialog progressDialog;

	/**
	 * Starts true so that the first onResume also runs the timeout check. onPause sets it again,
	 * and onResume clears it when it runs the check.
	 */
	protected boolean paused = true;
	
	/**
	 * timeoutLabel reads index 0 as the label for a timeout of zero or less.
	 */
	String[] timeoutLabels = { "Lock on exit", "1 minutes", "2 minutes",
			"3 minutes", "4 minutes", "5 minutes", "10 minutes" };

	/**
	 * Kept as fields so their second text line can be rewritten after the row is built;
	 * onActivityResult updates summaryContainer for request 0.
	 */
	ViewGroup timeoutContainer;
	ViewGroup summaryContainer;

	/**
	 * Stays null until createAutoLockRow opens the "splashid" preferences. The Done item, the back
	 * key and clearAllData all write through it, so they depend on onResume having built the rows
	 * first.
	 */
	SharedPreferences prefs = null;

	/**
	 * Password-change state carried between activity results: loginPattern comes from request 11,
	 * and pattern and hint come from request 12. They are then sent to the server or used to build
	 * the new cipher.
	 */
	String pattern = null;
	String loginPattern = null;
	String hint = null;

	/**
	 * Receives the index picked in the single-choice list built by showTimeoutChooser.
	 */
	DialogInterface.OnClickListener timeoutListener = new TimeoutChoiceListener(
			this);

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper.
	 */
	Handler handler = new UiHandler(this);

	/**
	 * Only work that survives across resumes happens here. The logout button is created once and
	 * re-added to the container by every onResume.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbHelper = DatabaseHelper.getInstance(this);
		syncManager = LockSettings.getInstance(this,
				dbHelper.db);
		SessionManager sessionManager = SessionManager.getInstance();
		setContentLayout(R.layout.preference);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		logoutButton = new Button(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		logoutButton.setLayoutParams(params);
		logoutButton.setPadding(10, 10, 10, 10);

		logoutButton.setText(R.string.log_out);
		logoutButton.setOnClickListener(new LogoutClickListener(this,
				sessionManager));
		// SDK_INT above 10 means API 11 and later. FLAG_SECURE blocks screenshots of this screen
		// and hides its content in the recent-apps view.
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Account
	 */
	private void addAccountSection(LinearLayout contaner) {
		// Views are appended in display order, with a spacer between rows. In offline mode the
		// change-email row and the sync click action on the summary row are left out.
		addSectionHeader(contaner, R.string.account_info);

		contaner.addView(createTwoLineRow(getString(R.string.splashid_email),
				getAccountEmail()));
		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		if (!AppPreferences.isOfflineMode(this)) {
			View view = createTwoLineRow(getString(R.string.change_email),
					getString(R.string.change_email));
			view.setOnClickListener(new ChangeEmailClickListener(this));
			contaner.addView(view);
			contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		// The second line reads "<license> - <sync>", for example "Trial (5 days left) - "
		// followed by the cloud_sync_check string when the sync type is 1.
		summaryContainer = createTwoLineRow(
				getString(R.string.account_summary_sync), licenseStatusText()
						+ " - " + syncStatusText());
		if (!AppPreferences.isOfflineMode(this)) {
			summaryContainer.setOnClickListener(new SyncClickListener(this));
		}
		contaner.addView(summaryContainer);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		View view = createTwoLineRow(getString(R.string.account_password),
				getString(R.string.change_password));
		view.setOnClickListener(new ChangePasswordClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Besides adding the row, createAutoLockRow assigns the prefs field that later handlers
		// use.
		contaner.addView(createAutoLockRow());

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// timeoutLabel may also persist lock-on-exit as a side effect (see timeoutLabel).
		timeoutContainer = createTwoLineRow(
				getString(R.string.timeout_setting), timeoutLabel());
		timeoutContainer
				.setOnClickListener(new TimeoutRowClickListener(this));
		contaner.addView(timeoutContainer);

	}

	/**
	 * Each action row hands its click to its own listener class. The toggle rows restore their
	 * state from AppPreferences before their listeners are attached.
	 */
	private void addActionsSection(LinearLayout contaner) {
		addSectionHeader(contaner, R.string.actions);

		View view = createTwoLineRow("Types",
				getString(R.string.menu_edit_type));
		view.setOnClickListener(new TypesClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view = createTwoLineRow("Categories", getString(R.string.menu_edit_cat));
		view.setOnClickListener(new CategoriesClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view = createTwoLineRow("Import vID", "Import records from vID file");
		view.setOnClickListener(new ImportClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view = createTwoLineRow("Export vID", "Export records to vID file");
		view.setOnClickListener(new ExportClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams. MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view = createTwoLineRow("Delete", getString(R.string.menu_delete_all));
		view.setOnClickListener(new DeleteClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view = createTwoLineRow("Backup",
				getString(R.string.menu_backupSplashID));
		view.setOnClickListener(new BackupClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view = createTwoLineRow("Restore",
				getString(R.string.menu_restoreSplashID));
		view.setOnClickListener(new RestoreClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		view = createTwoLineRow("DeDupe", "Check for Duplicate Records");
		view.setOnClickListener(new DedupeClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Every toggle row layout names its toggle tb_clear_clipboard, so the same id is looked up
		// in each row.
		view = createToggleRow("Clear Clipboard",
				"Clear the clipboard content after every 30 seconds");

		ToggleButton tbClearCB = (ToggleButton) view
				.findViewById(R.id.tb_clear_clipboard);
		// The checked state is set before the listener is attached, so restoring the saved value
		// does not fire the listener.
		tbClearCB.setChecked(AppPreferences.isClearClipboardEnabled(this));
		tbClearCB.setOnCheckedChangeListener(new ClipboardToggleListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Auto Submit depends on Auto Fill. The Auto Fill listener receives the spacer, the row
		// and the toggle of Auto Submit so it can show or hide them.
		view = createToggleRow("Auto Fill", "Fills fields automatically");
		final View autoSubmitView = createToggleRow("Auto Submit",
				"Submits automatically");
		final View autoSubmissionView = createSpacer();

		tbClearCB = (ToggleButton) view.findViewById(R.id.tb_clear_clipboard);
		tbClearCB.setChecked(AppPreferences.isAutoFillEnabled(this));
		final ToggleButton tbAutoSubmission = (ToggleButton) autoSubmitView
				.findViewById(R.id.tb_clear_clipboard);
		tbClearCB.setOnCheckedChangeListener(new AutoFillToggleListener(this,
				autoSubmissionView, autoSubmitView, tbAutoSubmission));
		contaner.addView(view);

		contaner.addView(autoSubmissionView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// The initial visibility of the spacer follows the stored auto-fill setting.
		if (!AppPreferences.isAutoFillEnabled(this)) {
			autoSubmissionView.setVisibility(View.GONE);
		}

		tbAutoSubmission.setChecked(AppPreferences.isAutoSubmitEnabled(this));
		tbAutoSubmission
				.setOnCheckedChangeListener(new AutoSubmitToggleListener(this));

		contaner.addView(autoSubmitView);

		// With auto-fill off, the auto-submit row is hidden and its stored value is forced to 0,
		// so auto-submit never stays on without auto-fill.
		if (!AppPreferences.isAutoFillEnabled(this)) {
			autoSubmitView.setVisibility(View.GONE);
			AppPreferences.setAutoSubmit(this, 0);
		} else {
			autoSubmitView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Secured share
	 */
	private void addSharingSection(LinearLayout contaner) {

		// The share row appears only for a licensed non-trial account. The received row appears
		// only for sync type 1, and its divider only when both rows are visible. For example, a
		// trial on sync type 1 shows only the received row.
		addSectionHeader(contaner, R.string.secured_share);

		// send records
		shareSecurelyView = createTwoLineRow("Share Securely",
				"Share SplashID Safe record(s) securely with anyone");
		shareSecurelyView.setOnClickListener(new ShareClickListener(this));
		contaner.addView(shareSecurelyView);

		shareDividerView = createSpacer();
		contaner.addView(shareDividerView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		receivedRecordsView = createTwoLineRow("Received Records",
				"View record(s) that have been shared with you");
		receivedRecordsView
				.setOnClickListener(new ReceivedClickListener(this));
		contaner.addView(receivedRecordsView);

		if (DialogFactory.isLicensed(this)
				&& !DialogFactory.isTrial(this)) {
			shareSecurelyView.setVisibility(View.VISIBLE);
		} else {
			shareSecurelyView.setVisibility(View.GONE);
		}
		if (AppPreferences.getSyncType(this) == 1) {
			if (shareSecurelyView.getVisibility() == View.VISIBLE) {
				shareDividerView.setVisibility(View.VISIBLE);
			} else {
				shareDividerView.setVisibility(View.GONE);
			}
			receivedRecordsView.setVisibility(View.VISIBLE);
		} else {
			shareDividerView.setVisibility(View.GONE);
			receivedRecordsView.setVisibility(View.GONE);
		}

	}

	/**
	 * Help
	 */
	private void addHelpSection(LinearLayout contaner) {
		
		// The feedback row is left out for trial accounts. Every row after the first is preceded
		// by a spacer.
		addSectionHeader(contaner, R.string.help_center);

		View view = createTwoLineRow(getString(R.string.getting_started),
				getString(R.string.getting_started_guide));
		view.setOnClickListener(new GettingStartedClickListener(this));
		contaner.addView(view);

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		view = createTwoLineRow(getString(R.string.terms),
				getString(R.string.terms_of_service));
		view.setOnClickListener(new TermsClickListener(this));
		contaner.addView(view);

		if (!DialogFactory.isTrial(this)) {
			contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			view = createTwoLineRow(getString(R.string.feedback),
					getString(R.string.send_feedback));
			view.setOnClickListener(new FeedbackClickListener(this));
			contaner.addView(view);
		}

		contaner.addView(createSpacer(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		view = createTwoLineRow(getString(R.string.about),
				getString(R.string.about_splashid));
		view.setOnClickListener(new AboutClickListener(this));
		contaner.addView(view);
	}

	final void showReadOnlyMessage() {
		// Kept in the static readOnlyDialog field.
		readOnlyDialog = DialogFactory.createAlert(
				getString(R.string.app_read_only_msg), this, null);
		readOnlyDialog.show();
	}

	// Entry point for the listener classes of this package.
	static void displayMessage(PreferenceActivity activity, String message) {
		// Delegates to the private showMessage, which shows an alert whose only button, OK, just
		// closes it.
		activity.showMessage(message);
	}

	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	/**
	 * Request code 3 matters in onActivityResult: when DeDupe returns RESULT_OK, this screen also
	 * finishes with RESULT_OK.
	 */
	public void openDeDupe() {
		Intent ddIntent = new Intent(this, DeDupe.class);
		startActivityForResult(ddIntent, 3);
	}

	private LinearLayout createAutoLockRow() {
		// Mode 0 is Context.MODE_PRIVATE. This assignment is what makes prefs non-null for the
		// Done item, the back key and clearAllData.
		prefs = getSharedPreferences("splashid", 0);

		LinearLayout row = new LinearLayout(this);
		row.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);

		TextView tvLabel = new TextView(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the label take the width the toggle leaves, so the toggle sits at the
		// right edge.
		lp.weight = 1;

		tvLabel.setLayoutParams(lp);
		tvLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		tvLabel.setText(R.string.prefclearfilter);
		row.addView(tvLabel);

		ToggleButton tbClearFilter = new ToggleButton(this);
		// "clearFilter" defaults to true, so the toggle starts checked when the value was never
		// saved.
		tbClearFilter.setChecked(prefs.getBoolean("clearFilter", true));
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tbClearFilter.setLayoutParams(lp);
		row.addView(tbClearFilter);

		row.setBackgroundResource(R.drawable.abs__list_selector_holo_light);

		tbClearFilter.setOnCheckedChangeListener(new AutoLockToggleListener(this));
		return row;
	}

	/**
	 * Adds a colored title and a divider. The top padding converts 25dp to pixels with the system
	 * display metrics, for example 50px at density 2.0, and size unit 2 is
	 * TypedValue.COMPLEX_UNIT_SP, giving 16sp text.
	 */
	private void addSectionHeader(LinearLayout contaner, int headerTitleId) {
		TextView tvSectionHeader = new TextView(this);
		tvSectionHeader.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tvSectionHeader.setText(headerTitleId);
		tvSectionHeader.setPadding(0, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 25, Resources.getSystem()
						.getDisplayMetrics()), 0, 0);
		tvSectionHeader.setTextColor(getResources().getColor(
				R.color.abs__holo_blue_light));
		tvSectionHeader.setTextSize(2, 16.0f);
		contaner.addView(tvSectionHeader);
		contaner.addView(createDivider(), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The divider sits under section headers, and createSpacer separates the rows within a
	 * section.
	 */
	View createDivider() {
		View view = new View(this);
		view.setBackgroundResource(android.R.drawable.divider_horizontal_textfield);
		return view;
	}

	View createSpacer() {
		View view = new View(this);
		view.setBackgroundResource(R.drawable.abs__list_divider_holo_light);
		return view;
	}

	/**
	 * A positive timeout gives a label such as "5 minutes". A timeout of 0 or less gives
	 * timeoutLabels[0] and also stores lock-on-exit as true, so building this label can change a
	 * preference.
	 */
	final String timeoutLabel() {

		String timeoutLabelText = null;
		long minutes = getTimeoutMinutes();
		if (minutes > 0) {
			timeoutLabelText = minutes + " minutes";
		} else {
			AppPreferences.setLockOnExit(this, true);
			timeoutLabelText = timeoutLabels[0];
		}
		return timeoutLabelText;
	}

	// Entry point for the listener classes of this package.
	static void displayTimeoutChooser(PreferenceActivity activity,
			CharSequence[] choiceList) {
		activity.showTimeoutChooser(choiceList);
	}

	/**
	 * Preselects the first entry whose text contains the current minute count as a decimal string.
	 * If nothing matches, i ends equal to the length and entry 0 is preselected. For example, a
	 * timeout of 3 against labels like timeoutLabels selects index 3.
	 */
	private void showTimeoutChooser(CharSequence[] choiceList) {

		int i = 0;
		for (; i < choiceList.length; i++) {

			String string = choiceList[i].toString();
			if (string.contains(getTimeoutMinutes() + "")) {
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Timeout");
		builder.setSingleChoiceItems(choiceList, i >= choiceList.length ? 0 : i,
				timeoutListener);

		builder.create().show();
	}

	private String licenseStatusText() {
		StringBuilder lifecycleStatus = new StringBuilder();
		int daysLeft = AppPreferences.getTrialDaysLeft(this);

		// The checks run in a fixed order and the first match wins. A trial always shows its days
		// left whatever the account status, and the subscription states count only with sync type
		// 1. For example, sync type 2 with a Wi-Fi license gives "Licensed".
		if (DialogFactory.isTrial(this)) {
			// trial
			lifecycleStatus.append("Trial (" + daysLeft
					+ " days left)");
		} else if (AppPreferences.getAccountStatus(this) == 14) {

			// trial ended
			lifecycleStatus.append("Trial Expired");
		} else if (AppPreferences.getAccountStatus(this) == 12
				&& AppPreferences.getSyncType(this) == 1) {
			
			// subscription
			// expired
			lifecycleStatus.append("Subscription Expired");

		} else if (AppPreferences.getAccountStatus(this) == 16
				&& AppPreferences.getSyncType(this) == 1) {
			
			// subscription
			// cancelled
			lifecycleStatus.append("Subscription Cancelled");

		} else if (AppPreferences.getAccountStatus(this) == 1
				&& AppPreferences.getSyncType(this) == 1) {
			
			// subscription
			// purchased
			lifecycleStatus.append("Subscribed");

			/* wifi */
		} else if ((AppPreferences.getSyncType(this) == 2 && AppPreferences.isWifiSyncLicensed(this) == true)) {

			// paid
			lifecycleStatus.append("Licensed");

			/* noSync */
		} else if ((AppPreferences.isNoSyncLicensed(this) == true) && (AppPreferences.getSyncType(this) == 3)) {

			// paid
			lifecycleStatus.append("Licensed");

		} else {

			// not licensed
			lifecycleStatus.append("Not Licensed");
		}

		return lifecycleStatus.toString();
	}

	private String syncStatusText() {
		// Any sync type other than 1, 2 or 3 falls through, and the method returns null.
		switch (AppPreferences.getSyncType(this)) {
		case 1:
			return getString(R.string.cloud_sync_check);
		case 2:
			return getString(R.string.wifi_sync_check);

		case 3:
			return getString(R.string.no_sync_check);

		default:
			break;
		}
		return null;
	}

	private LinearLayout createTwoLineRow(String textTitle, String secondText) {
		// Inflated with no parent, so the root's layout_* attributes are ignored and addView
		// decides the size. The second line is parsed as HTML, so markup in it renders and literal
		// '<' or '&' must be escaped.
		LinearLayout convertView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.item_text_2_line, null);

		((TextView) convertView.findViewById(R.id.tv_text1))
				.setText(textTitle);
		((TextView) convertView.findViewById(R.id.tv_text2)).setText(Html
				.fromHtml(secondText));
		return convertView;
	}

	private RelativeLayout createToggleRow(String textTitle, String secondText) {
		// Same as createTwoLineRow, but its layout contains the tb_clear_clipboard toggle that
		// callers look up.
		RelativeLayout convertView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.item_text_toggle_2_line, null);

		((TextView) convertView.findViewById(R.id.tv_text1))
				.setText(textTitle);
		((TextView) convertView.findViewById(R.id.tv_text2)).setText(Html
				.fromHtml(secondText));

		return convertView;
	}

	protected void startDataFetch() {
		// A new FetchTask is built on each call. The caller is onDialogDismissed, after it has
		// cancelled the spinner.
		FetchTask task = new FetchTask(this);
		task.execute();
	}

	final void sendFeedbackEmail() {
		// Opens a chooser for a send intent with a fixed recipient and subject and an empty body.
		// Any exception from building or starting it is swallowed, so the tap then does nothing.
		try {
			String[] to = { "feedback@company.example" };
			String subject = "Feedback for SplashID";
			String body = "";

			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text");
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_EMAIL, to);
			email.putExtra(Intent.EXTRA_TEXT, body);

			startActivity(Intent.createChooser(email, "Plain Email"));

		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// The dialogs are dismissed before super.onDestroy so no window outlives the activity. The
		// database is closed unless dbClosed is set.
		if (!dbClosed && dbHelper.db != null) {
			dbHelper.db.close();

		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Both overrides only call super. Nothing extra is saved, because onResume rebuilds all rows
	 * from preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * done_menu provides the action_done item handled in onMenuItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.done_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Done stores autosync as false and closes the screen, the same as the back key. Both need
	 * prefs to be non-null, which onResume ensures through createAutoLockRow. Item id 2 just
	 * finishes.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

		case 2:
			finish();
			break;

		case R.id.action_done:
			syncManager = LockSettings.getInstance(this,
					dbHelper.db);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("autosync", false);
			editor.commit();
			finish();
			break;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Marks the pause so the next onResume compares the elapsed time with the timeout.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Rebuilding every section on each resume shows settings changed by child activities. The
	 * sharing section is added only when licensed or on sync type 1, and the logout button is
	 * visible only on sync type 1.
	 */
	@Override
	protected void onResume() {
		LinearLayout contaner = (LinearLayout) findViewById(R.id.container);
		contaner.removeAllViews();
		this.addAccountSection(contaner);
		this.addActionsSection(contaner);
		if (DialogFactory.isLicensed(this)
				|| AppPreferences.getSyncType(this) == 1) {
			this.addSharingSection(contaner);
		}
		this.addHelpSection(contaner);
		contaner.addView(logoutButton);
		int syncType = AppPreferences.getSyncType(this);
		if (syncType == 1) {
			logoutButton.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.GONE);
		}

		// Ask for the password again through BlankActivity when locking
		// was requested or the timeout elapsed while paused
		if (LockSettings.isLockEnabled(this)
				&& (AppPreferences.isLockRequested(this)
						&& SessionManager.isActive(this) == true)) {
			// Cleared so the timeout branch below is not reached on a later resume without a new
			// pause.
			paused = false;
			Intent blankActIntent = new Intent(this, BlankActivity.class);
			startActivityForResult(blankActIntent, 9);
			SessionManager sessionManager = SessionManager.getInstance();
			sessionManager.endSession();
		} else {

			// This branch runs only after a pause. For example, a 5-minute timeout gives 300000
			// ms, and a session that started more than 300000 ms ago sends the user to
			// BlankActivity with request 9 and ends the session.
			if (LockSettings.isLockEnabled(this)
					&& paused
					&& SessionManager.isActive(this) == true) {
				paused = false;
				long timeOut = LockSettings.getTimeoutMinutes(this) * 60000L;
				if (System.currentTimeMillis()
						- SessionManager.getInstance().startTime > timeOut) {
					Intent blankActIntent = new Intent(
							PreferenceActivity.this, BlankActivity.class);
					startActivityForResult(blankActIntent, 9);
					SessionManager sessionManager = SessionManager.getInstance();
					sessionManager.endSession();

				}
			}
		}

		// Started after the checks, so they compare against the start time of the session that was
		// live during the pause.
		SessionManager.startSession(this);
		super.onResume();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key press records activity time for the session's idle tracking. getInstance may
		// return null here, so the call is guarded.
		SessionManager sessionManager = SessionManager.getInstance();
		if (sessionManager != null) {
			sessionManager.setLastActivityTime(System.currentTimeMillis());
		}

		// Back saves autosync as false and finishes. super still runs afterwards with the same
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			syncManager = LockSettings.getInstance(this,
					dbHelper.db);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("autosync", false);
			editor.commit();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Key releases refresh the activity time in the same way as onKeyDown.
		SessionManager sessionManager = SessionManager.getInstance();
		if (sessionManager != null) {
			sessionManager.setLastActivityTime(System.currentTimeMillis());
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Several request codes chain into one another: 4 leads to 2, and 11 leads to 12. Codes 2
		// and 3 close this screen on success, and 9 restores the cipher after unlock.
		super.onActivityResult(requestCode, resultCode, data);

		// Request 0 only refreshes the summary row's second line, since license or sync state may
		// have changed.
		if (requestCode == 0) {
			((TextView) summaryContainer.findViewById(R.id.tv_text2))
					.setText(licenseStatusText() + " - " + syncStatusText());
		} else {
			// The picked file path is forwarded to ImportActivity. A RESULT_OK from that import
			// (request 2) then closes this screen in the final branch.
			if (requestCode == 4 && resultCode == Activity.RESULT_OK) {

				Intent importIntent = new Intent(this, ImportActivity.class);
				importIntent.putExtra("filepath",
						data.getStringExtra("filepath"));
				this.startActivityForResult(importIntent, 2);
			}

			// After the current pattern is confirmed, a second LockPatternActivity asks for the
			// new one. Its answer comes back as request 12.
			if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
				loginPattern = data.getStringExtra("LOGIN_PATTERN");

				Intent changePasswordActivity = new Intent(
						LockPatternActivity.createPatternAction, null, this,
						LockPatternActivity.class);
				changePasswordActivity.putExtra("TITLE", "Change Password");
				changePasswordActivity.putExtra("TEXT_LABEL",
						"Draw the New Pattern");

				startActivityForResult(changePasswordActivity, 12);
			}

			if (requestCode == 12) {

				// Sync type 1 goes to requestPasswordChange, and sync types 2 and 3 go to
				// changePasswordOffline. Both call finishPasswordChange directly when offline mode
				// is on.
				if (resultCode == Activity.RESULT_OK) {
					pattern = data.getStringExtra(LockPatternActivity.patternExtra);
					hint = data.getStringExtra("HINT");
					int syncType = AppPreferences.getSyncType(this);
					if (syncType == 1) {

						requestPasswordChange();

					} else if (syncType == 2 || syncType == 3) {
						changePasswordOffline();
					}

				} else if (resultCode == Activity.RESULT_CANCELED) {

				} else if (resultCode == 2) {

					// Result code 2 switches to the text-password screen, passing the confirmed
					// current pattern as currentPwd.
					Intent i = new Intent(PreferenceActivity.this,
							SetPasswordActivity.class);
					i.putExtra("changePwd", true);
					i.putExtra("currentPwd", loginPattern);
					i.putExtra("isPatternLogin", true);
					startActivity(i);
				}
			}

			// Runs for every code except 2 and 3, including 0, 4, 11 and 12. A child that answers
			// result "false" makes this screen return that same answer to its caller and close.
			if (requestCode != 3 && requestCode != 2) {
				if (resultCode == Activity.RESULT_OK && data != null) {
					String resValue = data.getStringExtra("result");
					if (resValue != null && resValue.equals("false")) {

						Intent returnIntent = new Intent();
						returnIntent.putExtra("result", "false");
						setResult(RESULT_OK, returnIntent);

						finish();
						return;
					}
				}
				// Request 9 comes from BlankActivity, after the lock screen was passed.
				if (requestCode == 9) {
					if (data != null) {

						// The global password is set to the returned value. The cipher stays
						// DefaultCipher unless KeyedCipher.decode yields more than one byte. In
						// that case a KeyedCipher is keyed by DatabaseHelper.keyFor on the
						// unwrapped bytes as trimmed text, and the result replaces
						// CipherHolder.cipher.
						SplashID.password = data.getStringExtra("password");
						String password = SplashID.password;
						CipherKey cipherKey = new DefaultCipher();
						byte[] keyData = KeyedCipher.decode(password);
						if (keyData != null && keyData.length > 1) {
							KeyedCipher keyedCipher = new KeyedCipher();
							cipherKey = keyedCipher;
							byte[] unwrapped = KeyedCipher.unwrap(keyData);
							keyedCipher.setKey(DatabaseHelper.keyFor(new String(
									unwrapped).trim()));
						}
						CipherHolder.cipher = cipherKey;
					}

					// A background sync starts only when not in offline mode, connected and with
					// auto-sync enabled.
					if (!AppPreferences.isOfflineMode(this)
							&& NetworkUtil.isConnected(this)
							&& AppPreferences.isAutoSyncEnabled(this)) {
						SyncTask syncTask = new SyncTask();

						syncTask.execute(this);
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				// For codes 2 and 3 (import and dedupe), success closes this screen with RESULT_OK
				// and no data.
				setResult(RESULT_OK, null);
				finish();
			}
		}
	}

	private long getTimeoutMinutes() {
		// The value comes straight from LockSettings, so the label, the chooser and onResume all
		// read the same stored timeout.
		return LockSettings.getTimeoutMinutes(this);
	}

	// Entry point for the listener classes of this package.
	static boolean checkTimeoutExpired(PreferenceActivity activity,
			long timeoutMillis) {
		// Lets the listener classes ask LockSettings whether the given number of milliseconds has
		// passed.
		return activity.isTimeoutExpired(timeoutMillis);
	}

	private boolean isTimeoutExpired(long timeoutMillis) {
		return LockSettings.isTimeoutExpired(this, timeoutMillis);
	}

	private String getAccountEmail() {
		// Relies on syncManager having been set in onCreate.
		return syncManager.getEmail();
	}

	@Override
	public void onDialogDismissed() {
		// Acts only if the spinner is still up: it cancels the spinner and starts a fresh data
		// fetch.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.cancel();
			this.startDataFetch();
		}
	}

	public void openEditCategory() {
		Intent iditCategory = new Intent(this, EditCategoryActivity.class);
		// Opened without a result code, so onActivityResult never sees these screens return.
		startActivity(iditCategory);
	}

	public void openModifyTypes() {
		Intent modifyType = new Intent(this, ModifyTypesActivity.class);
		startActivity(modifyType);
	}

	/**
	 * Nothing is deleted here. Deletion happens in DeleteAllConfirmListener, and only after OK.
	 */
	public void confirmDeleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_ays_delete_all_records));
		builder.setPositiveButton("OK", new DeleteAllConfirmListener(this));
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	/**
	 * OK hands over to BackupConfirmListener and Cancel to BackupCancelListener. The dialog can
	 * also be dismissed with no choice made.
	 */
	final void confirmBackup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.backup_confirm);
		builder.setPositiveButton("OK", new BackupConfirmListener(this));
		builder.setNegativeButton("Cancel", new BackupCancelListener(this));
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Same pattern as confirmBackup, with the restore warning text and the restore listeners.
	 */
	final void confirmRestore() {
		AlertDialog.Builder warnDialog = new AlertDialog.Builder(this);

		warnDialog.setMessage(R.string.restore_warning);
		warnDialog.setPositiveButton("OK", new RestoreConfirmListener(this));
		warnDialog.setNegativeButton("Cancel", new RestoreCancelListener(this));
		warnDialog.setCancelable(true);
		warnDialog.create().show();
	}

	final void runBackupThread() {
		// Starts a new BackupThread on every call.
		new BackupThread(PreferenceActivity.this).start();
	}

	final void runRestoreTask() {
		new RestoreTask(this).execute();
	}

	static void copyFile(String sourcePath, String destinationPath)
			throws IOException {
		// Copies in 4096-byte chunks and overwrites the destination, because append is false. The
		// loop stops when read returns -1 at end of file, so an empty source gives an empty
		// destination. IOExceptions propagate to the caller.
		int readed = -1;
		byte[] bufferReadFile = new byte[4096];

		FileInputStream fileInputStream = new FileInputStream(sourcePath);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(
					destinationPath, false);

			while (true) {
				readed = fileInputStream.read(bufferReadFile, 0, 4096);
				if (readed <= 0)
					break;
				fileOutputStream.write(bufferReadFile, 0, readed);
			}
		} finally {
			try {
				fileInputStream.close();
			} finally {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		}
	}

	public void lockApp() {

		SessionManager sessionManager = SessionManager.getInstance();
		// The lock-requested flag makes later resumes send the user to the lock screen while a
		// session is active. BlankActivity returns as request 1, which takes the general branch of
		// onActivityResult.
		AppPreferences.setLockRequested(this, true);
		Intent blankActIntent = new Intent(this, BlankActivity.class);
		startActivityForResult(blankActIntent, 1);
		sessionManager.endSession();
	}

	final String clearAllData() {
		// Closes and deletes the database file, deletes every private app file, clears three
		// preference files and then deletes their .xml and .bak backing files. prefs must still be
		// the "splashid" file when this starts. It always returns null.
		SQLiteDatabase db = DatabaseHelper.getInstance(this).db;
		System.out.println("dbPath" + db.getPath());
		File file = new File(db.getPath());
		// The handle is closed before its file is deleted.
		db.close();
		if (file.exists()) {
			file.delete();
		}

		String[] children = fileList();
		for (int i = 0; i < children.length; i++) {
			deleteFile(children[i]);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		
		// prefs is reassigned here and ends on the "password" file, so later writes through prefs
		// no longer go to "splashid".
		prefs = getSharedPreferences("executionstate", 0);
		editor = prefs.edit();
		editor.clear();
		editor.commit();
		prefs = getSharedPreferences("password", 0);
		editor = prefs.edit();
		editor.clear();
		editor.commit();

		// The parent of getFilesDir is the app's data directory, and shared_prefs inside it holds
		// each preference file as name.xml, plus a name.bak backup.
		String path = getFilesDir().getParent();
		File fdelete = new File(path + "/shared_prefs/" + "splashid" + ".xml");
		fdelete.delete();
		fdelete = new File(path + "/shared_prefs/" + "splashid" + ".bak");
		fdelete.delete();
		
		fdelete = new File(path + "/shared_prefs/" + "executionstate" + ".xml");
		fdelete.delete();
		fdelete = new File(path + "/shared_prefs/" + "executionstate" + ".bak");
		fdelete.delete();
		fdelete = new File(path + "/shared_prefs/" + "password" + ".xml");
		fdelete.delete();
		fdelete = new File(path + "/shared_prefs/" + "password" + ".bak");
		fdelete.delete();
		return null;
	}

	/**
	 * When online, it shows the spinner, sets request state 1 and sends the old and new patterns
	 * and the hint to the server. The CHANGE_PASSWORD reply reaches onServerResponse, which calls
	 * finishPasswordChange only on success. In offline mode it re-encrypts immediately.
	 */
	private void requestPasswordChange() {
		Logger.log("TAG", "requestPasswordChange");
		if (AppPreferences.isOfflineMode(
				this) == false) {
			progressDialog = DialogFactory.createProgressDialog(this);
			progressDialog.show();
			AppPreferences.setRequestState(this, 1);
			ServerRequest serverRequest = new ServerRequest(this);
			serverRequest.changePassword(pattern, loginPattern, hint,
					RequestType.CHANGE_PASSWORD);

		} else {

			/**
			 * Migrate all data to the new password from old password
			 */
			finishPasswordChange();
		}
	}

	/**
	 * Change password when user is not connected to server and requests for
	 * change password
	 */
	private void changePasswordOffline() {
		// Same flow as requestPasswordChange, but it sends changePasswordOffline with
		// RequestType.CHANGE_PASSWORD_OFFLINE.
		Logger.log("TAG", "changePasswordOffline");
		if (AppPreferences.isOfflineMode(
				this) == false) {
			progressDialog = DialogFactory.createProgressDialog(this);
			progressDialog.show();
			AppPreferences.setRequestState(this, 1);
			ServerRequest serverRequest = new ServerRequest(this);
			serverRequest.changePasswordOffline(pattern, loginPattern, hint,
					RequestType.CHANGE_PASSWORD_OFFLINE);

		} else {

			/**
			 * Migrate all data to the new password from old password
			 */
			finishPasswordChange();
		}
	}

	/**
	 * Protected, so a subclass can change what happens once the new password is accepted.
	 */
	protected void finishPasswordChange() {
		updateDatabase();
	}

	private void updateDatabase() {
		// All data is re-encrypted in one transaction. If any step throws,
		// setTransactionSuccessful is skipped, endTransaction rolls everything back and
		// CipherHolder.cipher keeps the old key.
		Logger.log("SPLASHID", "updateDatabase");
		boolean changeSuccessful = false;
		dbHelper.db.beginTransaction();
		try {
			CipherKey cipherKey = syncManager.createCipher(pattern);
			migrateAllData(cipherKey);
			CipherHolder.cipher = cipherKey;
			dbHelper.db.setTransactionSuccessful();
			changeSuccessful = true;
		} catch (Exception e) {
			Logger.log("SPLASHID", "updateDatabase failed: " + e);
		} finally {
			dbHelper.db.endTransaction();
		}

		// Only when the migration committed is the new pattern returned under "password" and are
		// the pending flags updated. The result code, OK or CANCELED, reports whether the
		// migration committed.
		Intent returnIntent = new Intent();
		if (changeSuccessful) {
			SplashID.password = pattern;
			returnIntent.putExtra("password", pattern);
			AppPreferences.setPasswordChangePending(this, false);
			AppPreferences.setPasswordChanged(this, true);
		}
		setResult(changeSuccessful ? RESULT_OK : RESULT_CANCELED,
				returnIntent);

		finish();
	}

	void migrateAllData(CipherKey newCipherKey) {
		// Order: records first, then built-in types (cust false), custom types and finally
		// categories. All of it runs inside the transaction opened by updateDatabase.
		migrateRecords(newCipherKey);
		migrateTypes(newCipherKey, false);
		migrateTypes(newCipherKey, true);
		migrateCategories(newCipherKey);
	}

	void migrateRecords(CipherKey newCipherKey) {
		// Ids are collected and the cursor closed before any rewriting, so no cursor over
		// recordstable stays open while saveRecord writes to it. With zero rows, recordIds stays
		// null and the second block is skipped.
		long[] recordIds = null;
		Cursor cursor = dbHelper.db.rawQuery(
				"SELECT duid FROM recordstable", null);
		int numberOfRecords = cursor.getCount();
		if (numberOfRecords > 0 && cursor.moveToFirst()) {
			recordIds = new long[numberOfRecords];

			for (int i = 0; i < numberOfRecords; i++) {
				recordIds[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		if (numberOfRecords > 0) {
			RecordDao recordDao = new RecordDao(this,
					dbHelper.db);
			for (long recordId : recordIds) {
				RecordRow recordRow = recordDao.getRecord(recordId);
				// Category and uid are copied unchanged. The name, all 10 fields, the hint and the
				// hint answer go through newCipherKey.encrypt before the record is saved.
				RecordEntry recordEntry = new RecordEntry();
				recordEntry.category = recordRow.category;
				recordEntry.uid = recordRow.uid;
				recordEntry.name = newCipherKey.encrypt(recordRow.name);
				recordEntry.fields = new byte[10][];
				for (int fieldIndex = 0; fieldIndex < 10; fieldIndex++) {
					recordEntry.fields[fieldIndex] = newCipherKey
							.encrypt(recordRow.fields[fieldIndex]);
				}
				recordEntry.hint = newCipherKey.encrypt(recordRow.hint);
				recordEntry.hintAnswer = newCipherKey.encrypt(recordRow.hintAnswer);

				recordDao.saveRecord(recordEntry, false);
			}
		}
	}

	void migrateTypes(CipherKey newCipherKey, boolean cust) {
		// cust picks the table, and the same flag is passed to getType and saveType so each row is
		// read from and written back to the table it came from.
		String tableName = cust ? "customtypestable"
				: "typestable";
		String[] uids = null;
		Cursor cursor = dbHelper.db.rawQuery("SELECT uid FROM "
				+ tableName, null);
		int numberOfTypes = cursor.getCount();
		if (numberOfTypes > 0 && cursor.moveToFirst()) {
			uids = new String[numberOfTypes];

			for (int i = 0; i < numberOfTypes; i++) {
				uids[i] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		if (numberOfTypes > 0) {
			RecordStore recordStore = RecordStore.getInstance(this,
					dbHelper.db);
			for (String uid : uids) {
				TypeRow typeRow = recordStore.getType(uid, cust);
				// Uid, position and icon are copied as they are. Only the name and the 10 fields
				// are re-encrypted.
				TypeEntry typeEntry = new TypeEntry();
				typeEntry.fields = new byte[10][];
				typeEntry.uid = typeRow.uid;
				typeEntry.position = typeRow.position;
				typeEntry.icon = typeRow.icon;
				typeEntry.name = newCipherKey.encrypt(typeRow.name);
				for (int fieldIndex = 0; fieldIndex < 10; fieldIndex++) {
					typeEntry.fields[fieldIndex] = newCipherKey
							.encrypt(typeRow.fields[fieldIndex]);
				}
				recordStore.saveType(typeEntry, cust);
			}
		}
	}

	void migrateCategories(CipherKey newCipherKey) {
		// Each category name is read as a blob, decrypted with DatabaseHelper.decryptBlob,
		// encrypted with the new key and written back by uid.
		Cursor cursor = dbHelper.db.rawQuery(
				"SELECT uid, name FROM catagoriestable", null);
		int numberOfCategories = cursor.getCount();
		if (numberOfCategories > 0 && cursor.moveToFirst()) {
			CategoryDao categoryDao = CategoryDao.getInstance(this,
					dbHelper.db);
			for (int i = 0; i < numberOfCategories; i++) {
				categoryDao
						.updateName(cursor.getString(0),
								newCipherKey.encrypt(DatabaseHelper.decryptBlob(cursor
										.getBlob(1))));
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * callback on server response
	 */
	@Override
	public void onServerResponse(ServerResponse response, RequestType request) {
		// Success means a response type of 1 or 13 together with status 1; for example, type 13
		// with status 1 commits the change; an offline change needs status 1 only. A null response
		// leaves both values at 0, so it shows the error dialog. Other request types are ignored.
		int fType = 0;
		int status = 0;
		switch (request) {
		case CHANGE_PASSWORD_OFFLINE:
		case CHANGE_PASSWORD:

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (response != null) {
				fType = response.getResponseType();
				status = response.getStatus();
			}
			if ((fType == 1 || fType == 13 || request == RequestType.CHANGE_PASSWORD_OFFLINE) && status == 1) {
				AppPreferences.setServerPasswordPending(this, false);
				finishPasswordChange();
			} else {
				readOnlyDialog = DialogFactory.createMessageDialog(
						getString(R.string.error_msg), this);
				readOnlyDialog.show();
			}
			break;
		default: {
			break;
		}

		}
	}

}
