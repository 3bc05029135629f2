/*
 * Shows the user's server-side backups, up to five regular slots plus one locked "master" backup,
 * and lets the user create, lock, unlock, restore or download them through WebServiceManager
 * requests. Each action shows the shared mLoadingDialog and passes this fragment as the
 * WebServiceCallback. The onSuccess and onFailure callbacks post to loadingHandler to hide the
 * dialog, and to messageHandler or runOnUiThread for view work. onCreateView must fill the view
 * arrays before showBackupInfo binds a parsed User to them; every action layout carries its backup
 * id as its tag, which clickListener reads to know which backup to act on. A successful lock or
 * unlock reloads the list, while a successful restore wipes local tables and starts a cloud sync.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.entities.User;
import com.branovik.android.splashid.errorhandler.SplashIDException;
import com.branovik.android.splashid.networkhandler.ParserManager;
import com.branovik.android.splashid.networkhandler.WebServiceCallback;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.SplashIDConstants;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class BackupFragment extends BaseFragment implements WebServiceCallback {
	protected boolean loaded = false;
	ArrayList items2 = null;
	ArrayAdapter adapter = null;
	LinearLayout masterLayout;
	
	/**
	 * Each array holds one entry per backup slot, indexes 0 to 4, filled in onCreateView from the
	 * ids ll_bu_1 to ll_bu_5 and their suffixed variants.
	 */
	LinearLayout[] backupItemLayouts = new LinearLayout[5];
	LinearLayout[] restoreLayouts = new LinearLayout[5];
	LinearLayout[] makeMasterLayouts = new LinearLayout[5];
	LinearLayout[] downloadLayouts = new LinearLayout[5];
	
	TextView[] dateViews = new TextView[5];
	TextView[] timeViews = new TextView[5];
	TextView[] recordCountViews = new TextView[5];
	
	/**
	 * Download button of the master card, as opposed to the per-slot downloadLayouts.
	 */
	LinearLayout downloadLayout = null;
	
	TextView masterDateView = null;
	TextView masterRecordCountView = null;
	
	LinearLayout masterRestoreLayout = null;
	
	LinearLayout unlockLayout = null;
	
	ImageView manualBackupButton = null;
	
	LinearLayout baseLayout = null;
	
	LinearLayout backupTextLayout = null;
	
	TextView backupText = null;
	

	/**
	 * Shared by every request: it is shown before a call is sent and dismissed when any callback
	 * posts message 1 to loadingHandler.
	 */
	private ProgressDialog mLoadingDialog;
	
	/**
	 * Visible while a cached backup list is on screen and the fresh list is still being fetched;
	 * hidden again by loadingHandler.
	 */
	private TextView mTvProcessing;
	
	/**
	 * Set through setFilePath; when it is non-null and saveToDropbox is true, onActivityCreated
	 * starts uploadBackupFile.
	 */
	String filePath;
	
	/**
	 * Local path returned by a BACKUP_DOWNLOAD response when saveToDropbox is set;
	 * uploadBackupFile opens this file.
	 */
	String backupFilePath;
	
	/**
	 * Chosen in the download dialog before the request is sent; onSuccess reads it later to decide
	 * between opening DropboxFragment and showing a toast.
	 */
	boolean saveToDropbox = false; 
	
	
	public static BackupFragment newInstance() {
    	BackupFragment fragment = new BackupFragment();
    	return fragment;
    }
	

	
	/**
	 * Asks the server for a new backup under the stored user name; any callback then hides the
	 * loading dialog, and with no network only a toast is shown.
	 */
	void startManualBackup() {
		if (SplashIDUtils.isNetworkAvailable(getActivity())) {
            if (null != mLoadingDialog) {
                if (!mLoadingDialog.isShowing()) {
                	mLoadingDialog.show();
                }
            }
            WebServiceManager webServiceManager = new WebServiceManager();
            webServiceManager.manualBackup(SplashIDSharedPreferences
                    .getUserName(getActivity()), this, getActivity());
        } else {
            SplashIDUtils.showToast(getActivity().getResources()
                    .getString(R.string.no_internet_connection_error_message),
                    0, getActivity());
        }
		
		
	}
	
	/**
	 * Sends the backup id, HomeScreenActivity.STR_PWD, the file password typed in the download
	 * dialog and the saveToDropbox flag; the reply is handled by the String onSuccess under
	 * BACKUP_DOWNLOAD.
	 */
	void startDownload(String backupId, String password) {
		if (SplashIDUtils.isNetworkAvailable(getActivity())) {
            if (null != mLoadingDialog) {
                if (!mLoadingDialog.isShowing()) {
                	mLoadingDialog.show();
                }
            }
            WebServiceManager mWebServiceManager = new WebServiceManager();
            mWebServiceManager.downloadBackup(this,
            		getActivity(),
            		SplashIDSharedPreferences.getUserName(getActivity()),
            		HomeScreenActivity.STR_PWD,
            		password,
            		backupId,
            		saveToDropbox);
            
        } else {
            SplashIDUtils
                    .showToast(
                            getActivity()
                                    .getResources()
                                    .getString(
                                            R.string.no_internet_connection_error_message),
                            0, getActivity());
        }
	}
	
	/**
	 * A lock value of 1 comes from the make-master buttons and 0 from ll_unlock; a BACKUP_LOCK
	 * reply with a non-zero status reloads the list.
	 */
	void startBackupLock(int lock, String backupId) {
		if (SplashIDUtils.isNetworkAvailable(getActivity())) {
            if (null != mLoadingDialog) {
                if (!mLoadingDialog.isShowing()) {
                	mLoadingDialog.show();
                }
            }
            WebServiceManager mWebServiceManager = new WebServiceManager();
            mWebServiceManager.lockBackup(lock, backupId, SplashIDSharedPreferences
                    .getUserName(getActivity()), this, getActivity());
        } else {
            SplashIDUtils
                    .showToast(
                            getActivity()
                                    .getResources()
                                    .getString(
                                            R.string.no_internet_connection_error_message),
                            0, getActivity());
        }
	}
	
	
	/**
	 * Does nothing unless SELECTED_OPTION is 2. Each unlocked backup is bound to the slot with its
	 * own list index, and the locked one goes to the master card with its slot hidden. For
	 * example, with four backups where the second is locked, slots 0, 2 and 3 are shown, slots 1
	 * and 4 are hidden, def is 3 and the header reads "Last 3 Backups".
	 */
	void showBackupInfo(User user) {
		if (HomeScreenActivity.SELECTED_OPTION == 2) {
			if (user.getBackupNum() == 0) {
				baseLayout.setVisibility(View.GONE);
				SplashIDUtils.showToast(getActivity().getString(R.string.no_backups), 1, getActivity());
				
			} else {
				baseLayout.setVisibility(View.VISIBLE);
				int lockedBackupIndex = -1;
				String lockedBackupId = user.getLockedFile();
				if (lockedBackupId != null && lockedBackupId.length() != 0) {		//there is a locked backup file
					masterLayout.setVisibility(View.VISIBLE);
					
				} else {		//there is no locked backup file
					masterLayout.setVisibility(View.GONE);
					
			
				}
				
				// Counts the backups shown in regular slots, which drives the header text below.
				int def = 0;
				for (int i=0; i<user.getBackupNum(); i++) {
					// When no backup is locked, lockedBackupId is null or empty, so no id matches
					// and every backup takes the else branch.
					if (user.getBackupList()[i].backupId.equals(lockedBackupId)) {
						lockedBackupIndex = i;
						
					} else {
						def++;
						backupItemLayouts[i].setVisibility(View.VISIBLE);
						
						// The raw timestamp is written first so it stays visible if the parse
						// below fails.
						dateViews[i].setText(user.getBackupList()[i].timeStamp);
						recordCountViews[i].setText(user.getBackupList()[i].recNum + " Records");
						
						//setting for normal backup
						try {
							String strDate = user.getBackupList()[i].timeStamp;
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							// Server times are read as UTC; the formatters below use the device's
							// default zone, so the shown date and time are local.
							formatter.setTimeZone(TimeZone
									.getTimeZone("UTC"));
							
							Date date;
							
							date = (Date) formatter.parse(strDate);
							SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
							String strFormattedDate = dateFormatter.format((date.getTime()));
							dateViews[i].setText(strFormattedDate);
							
							// A 12-hour clock with an AM/PM marker, such as "01:05 PM".
							SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
							String strFormattedTime = timeFormatter.format((date.getTime()));
							timeViews[i].setText(strFormattedTime);
							
							
							
							
						} catch (ParseException e) {
							
							// On a parse failure the date view keeps the raw timestamp and the
							// time view keeps whatever it showed before.
							e.printStackTrace();
						}
						
						
						
						
						
						// Each button's tag holds the backup id that clickListener passes on.
						makeMasterLayouts[i].setOnClickListener(clickListener);
						makeMasterLayouts[i].setTag(user.getBackupList()[i].backupId);
						
				
						restoreLayouts[i].setOnClickListener(clickListener);
						restoreLayouts[i].setTag(user.getBackupList()[i].backupId);
						
						downloadLayouts[i].setOnClickListener(clickListener);
						downloadLayouts[i].setTag(user.getBackupList()[i].backupId);
					}
				}
				
				//setting for locked backup
				if (lockedBackupIndex != -1) {
					// As with the slots, the raw timestamp is a fallback, replaced below when
					// parsing succeeds.
					masterDateView.setText(user.getBackupList()[lockedBackupIndex].timeStamp);
					masterRecordCountView.setText(user.getBackupList()[lockedBackupIndex].recNum + " Records");
					try {
						String strDate = user.getBackupList()[lockedBackupIndex].timeStamp;
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
						
						Date date;
						
						date = (Date) formatter.parse(strDate);
						// The master card has no separate time view, so date and time go into one
						// string.
						SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
						String strFormattedDate = dateFormatter.format((date.getTime()));
						masterDateView.setText(strFormattedDate);
						
					} catch (ParseException e) {
						
						e.printStackTrace();
					}
					
					masterRestoreLayout.setOnClickListener(clickListener);
					masterRestoreLayout.setTag(user.getBackupList()[lockedBackupIndex].backupId);
					
					unlockLayout.setOnClickListener(clickListener);
					unlockLayout.setTag(user.getBackupList()[lockedBackupIndex].backupId);
					
					downloadLayout.setOnClickListener(clickListener);
					downloadLayout.setTag(user.getBackupList()[lockedBackupIndex].backupId);
					
					// The slot at the locked backup's index is hidden because that backup is shown
					// on the master card instead.
					backupItemLayouts[lockedBackupIndex].setVisibility(View.GONE);
					
				}
				
				// Hides the slots past the number of backups, for example slots 3 and 4 when there
				// are three backups.
				for (int n=user.getBackupNum(); n<5; n++) {
					backupItemLayouts[n].setVisibility(View.GONE);
				}
				
				// def is 0 here only when every listed backup matched the locked id, so there are
				// no regular backups to give a header to.
				if (def == 0) {
					backupTextLayout.setVisibility(View.GONE);
				} else {
					backupTextLayout.setVisibility(View.VISIBLE);
					backupText.setText("Last " + def + (def>1 ? " Backups" : " Backup"));
				}
			}	
			// The manual backup button is wired even when there are no backups, so the first
			// backup can be made from an empty screen.
			manualBackupButton.setOnClickListener(clickListener);
		}
		
	}
	
	
	/**
	 * Dispatches on the view id; every case except the manual backup button reads the backup id
	 * from the tag that showBackupInfo set.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_manual_bu :
				startManualBackup();
				break;

			case R.id.ll_bu_1_download:
			case R.id.ll_bu_2_download:
			case R.id.ll_bu_3_download:
			case R.id.ll_bu_4_download:
			case R.id.ll_bu_5_download:
			case R.id.ll_download:
				showDownloadDialog(v.getTag().toString());
				break;
			case R.id.ll_bu_1_make_master:
			case R.id.ll_bu_2_make_master:
			case R.id.ll_bu_3_make_master:
			case R.id.ll_bu_4_make_master:
			case R.id.ll_bu_5_make_master:
				startBackupLock(1, v.getTag().toString());
				break;
			case R.id.ll_bu_1_restore:
			case R.id.ll_bu_2_restore:
			case R.id.ll_bu_3_restore:
			case R.id.ll_bu_4_restore:
			case R.id.ll_bu_5_restore:
			case R.id.ll_master_restore:
				confirmRestore(v.getTag().toString());
				break;
			case R.id.ll_unlock:
				startBackupLock(0, v.getTag().toString());
				break;
	
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the main thread so callbacks can update the screen. Code 0 shows a server error
	 * toast, 1 reloads the list, 2 follows a successful restore, and 3 shows the text stored under
	 * the bundle key "message".
	 */
	Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				SplashIDUtils.showToast("Remote Server Error", Toast.LENGTH_SHORT, getActivity().getApplicationContext());
			} else if (msg.what == 1) {
				loadBackupList();
			} else if (msg.what == 2) {
				// Resetting the last-updated time to "0" and deleting the local tables means
				// CloudSyncTask starts from empty local data after the restore.
				SplashIDSharedPreferences.setLastUpdatedTime(getActivity(), "0");
	
				new SplashIDDatabaseHandler(getActivity()).deleteTables();
				new CloudSyncTask(getActivity()).execute(getActivity());
				
			} else if (msg.what == 3) {
				SplashIDUtils.showToast(msg.getData().getString("message"), 0, getActivity().getApplicationContext());
			}
				
		}
	};

	
	
	/**
	 * With cached JSON, the cached list is shown at once with the processing label; without it,
	 * the loading dialog is shown instead. In both cases a fresh list is requested, and the reply
	 * reaches showBackupInfo through the Object onSuccess under BACKUP_LIST.
	 */
	void loadBackupList() {
		if (SplashIDUtils.isNetworkAvailable(getActivity())) {
			SplashIDDatabaseHandler splashIDDatabaseHandler = new SplashIDDatabaseHandler(getActivity());
			String jsonResponse = splashIDDatabaseHandler.getbackupJsonResponse();
			// show the cached backup list while the fresh one is requested
			if (jsonResponse != null) {
				
				mTvProcessing.setVisibility(View.VISIBLE);
				try {
					ParserManager manager = new ParserManager();
					User user = manager.parserServerResponse(jsonResponse);
					showBackupInfo(user);
				} catch (SplashIDException e) {
					// A cached response that fails to parse leaves the screen unchanged, and the
					// fresh request below is still sent.
					e.printStackTrace();
				}
				
			}else{
				mTvProcessing.setVisibility(View.GONE);
				if ( null != mLoadingDialog){
					if( !mLoadingDialog.isShowing())
					  mLoadingDialog.show();
				 }
			}
			
			
			
				
			WebServiceManager mWebServiceManager = new WebServiceManager();
			mWebServiceManager.receiveBackupList(SplashIDSharedPreferences.getUserName(getActivity()),	this, getActivity());
				
			
				
		} else {
			SplashIDUtils
					.showToast(
							getActivity()
									.getResources()
									.getString(
											R.string.no_internet_connection_error_message),
							0, getActivity());
		}
		
	}
	
	void removeDetailFragment() {
		//remove detail screen
		if (HomeScreenActivity.isTwoPaneLayout) {
			Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fl_recorddetails);
			if (currentFragment != null) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.remove(currentFragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
			
		}
	}
	
	/**
	 * Asks for confirmation before restoring. A BACKUP_RESTORE reply with status 1 posts message
	 * 2, which wipes local data and syncs; any other status posts message 3 with the
	 * restore_failed text. "No" only closes the dialog.
	 */
	void confirmRestore(final String backupId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("SplashID Safe Backup");
		builder.setMessage(R.string.restore_backup_file);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (SplashIDUtils.isNetworkAvailable(getActivity())) {
		            if (null != mLoadingDialog) {
		                if (!mLoadingDialog.isShowing()) {
		                	mLoadingDialog.show();
		                }
		            }
		            WebServiceManager webServiceManager = new WebServiceManager();
		            webServiceManager.restoreFile(backupId, SplashIDSharedPreferences
		                    .getUserName(getActivity()), BackupFragment.this, getActivity());
		        } else {
		            SplashIDUtils
		                    .showToast(
		                            getActivity()
		                                    .getResources()
		                                    .getString(
		                                            R.string.no_internet_connection_error_message),
		                            0, getActivity());
		        }
			}
			
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
					
				
			}
		});

		builder.show();
	}
	
	/**
	 * On a two-pane layout the fragment replaces the detail pane and goes on the back stack under
	 * strTag; otherwise HomeScreenActivity.goToPortraitView shows it.
	 */
	void showDetailFragment(Fragment fragment, String strTag) {

		if (HomeScreenActivity.isTwoPaneLayout) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.fl_recorddetails, fragment);
			transaction.addToBackStack(strTag);
			transaction
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		} else {
			((HomeScreenActivity) getActivity()).goToPortraitView(fragment,
					strTag, null);

		}

	}
	
	/**
	 * The password and its confirmation must both be non-empty and must match. Each failed check
	 * shows a toast, and the dialog still closes because AlertDialog buttons dismiss it, so the
	 * user has to reopen it.
	 */
	void showDownloadDialog(final String backupId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View downloadView = inflater.inflate(R.layout.backup_download_popup, null);
		
		builder.setView(downloadView);
		builder.setTitle("SplashID Backup");
		
		final EditText passwordField = (EditText) downloadView.findViewById(R.id.et_password);
		final EditText confirmPasswordField = (EditText) downloadView.findViewById(R.id.et_confirm_password);
		
		RadioButton massStorageButton = (RadioButton) downloadView.findViewById(R.id.rb_mass_storage);
		final RadioButton dropboxButton = (RadioButton) downloadView.findViewById(R.id.rb_dropbox);
		
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (passwordField.getText().toString().length() == 0) {
					SplashIDUtils.showToast(getActivity().getString(R.string.please_enter_the_password), 0, getActivity());
					
				} else if (confirmPasswordField.getText().toString().length() == 0) {
					SplashIDUtils.showToast(getActivity().getString(R.string.please_enter_the_confirm_password), 0, getActivity());
				} else if (!(passwordField.getText().toString().equals((confirmPasswordField.getText().toString())))) {
					SplashIDUtils.showToast(getActivity().getString(R.string.password_and_confirm_password_did_not_match), 0, getActivity());
				} else {
					// Stored in the field before the request because the String onSuccess reads it
					// when the reply arrives.
					saveToDropbox = dropboxButton.isChecked();
					startDownload(backupId, passwordField.getText().toString());
				}
				
					
				
			}
			
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
					
				
			}
		});

		builder.show();
		
	}
	
	/**
	 * Uploads the downloaded file at backupFilePath through UploadFileTask, passing filePath as
	 * given to setFilePath.
	 */
	void uploadBackupFile() {
		File sdcardFile = new File(backupFilePath);
		UploadFileTask uploadTask = new UploadFileTask(getActivity(), filePath, sdcardFile);
		uploadTask.execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without STR_PWD the fragment removes itself and stops, so no request is sent.
		if (HomeScreenActivity.STR_PWD == null) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commit();
			return;
		}
		View containerView = getActivity().findViewById(R.id.fl_recorddetails);
		// The layout counts as two-pane only when the detail container exists and is visible;
		// removeDetailFragment and showDetailFragment depend on this flag.
		HomeScreenActivity.isTwoPaneLayout = (containerView != null && containerView.getVisibility() == View.VISIBLE)? true : false;
		if (HomeScreenActivity.SELECTED_OPTION == 2) {
			if(getActivity() != null){
			getActivity().getActionBar().setTitle(
					"SplashID Backup");
			}
			removeDetailFragment();
			loadBackupList();
			
			// An upload starts only when setFilePath supplied a path and the last download chose
			// saveToDropbox.
			if ((filePath != null) && saveToDropbox) {
				uploadBackupFile();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(getActivity() != null){
		SplashIDUtils.sendGoogleAnalytics("Backup Screen", getActivity());
		}
		adapter = new ArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_1, items2);
		// The loading dialog exists only after the view is created, which is why each request
		// method checks it for null before showing it.
		mLoadingDialog = SplashIDUtils.createLoadingDailog(getActivity());	
		View mainView = inflater.inflate(R.layout.fragment_backup_new, container,
				false);
		
		masterLayout = (LinearLayout)mainView.findViewById(R.id.ll_master_layout);
		
		masterDateView = (TextView) mainView.findViewById(R.id.tv_master_bu_date);
		masterRecordCountView = (TextView) mainView.findViewById(R.id.tv_master_bu_rec_count);
		masterRestoreLayout = (LinearLayout) mainView.findViewById(R.id.ll_master_restore);
		unlockLayout = (LinearLayout) mainView.findViewById(R.id.ll_unlock);
		manualBackupButton = (ImageView) mainView.findViewById(R.id.iv_manual_bu);
		baseLayout = (LinearLayout) mainView.findViewById(R.id.ll_base_layout);
		downloadLayout = (LinearLayout) mainView.findViewById(R.id.ll_download);
		mTvProcessing = (TextView)mainView.findViewById(R.id.tv_processing);
		backupTextLayout = (LinearLayout) mainView.findViewById(R.id.ll_bu_text);
		backupText = (TextView) mainView.findViewById(R.id.tv_bu_text);
		// Slot views are found by building resource names; for example, i = 0 looks up "ll_bu_1",
		// "tv_bu_1_date", "tv_bu_1_time", "tv_bu_1_rec_count" and the "ll_bu_1_" make_master,
		// restore and download layouts.
		for (int i=0; i<5; i++) {
			
			String layoutName = "ll_bu_" + (i+1);
			int id = getResources().getIdentifier(layoutName, "id", getActivity().getPackageName());
			backupItemLayouts[i] = (LinearLayout) mainView.findViewById(id);
			
			
			String dateName =  "tv_bu_" + (i+1) + "_date";
			int idDate = getResources().getIdentifier(dateName, "id", getActivity().getPackageName());
			dateViews[i] = (TextView)mainView.findViewById(idDate);
			
			String timeName =  "tv_bu_" + (i+1) + "_time";
			int idTime = getResources().getIdentifier(timeName, "id", getActivity().getPackageName());
			timeViews[i] = (TextView)mainView.findViewById(idTime);
			
			String recCountName = "tv_bu_" + (i+1) + "_rec_count";
			int idRecCount = getResources().getIdentifier(recCountName, "id", getActivity().getPackageName());
			recordCountViews[i] = (TextView) mainView.findViewById(idRecCount);
			
			String makeMasterName = "ll_bu_" + (i+1) + "_make_master";
			int idMakeMaster = getResources().getIdentifier(makeMasterName, "id", getActivity().getPackageName());
			makeMasterLayouts[i] = (LinearLayout) mainView.findViewById(idMakeMaster);
			
			String restoreName = "ll_bu_" + (i+1) + "_restore";
			int idRestore = getResources().getIdentifier(restoreName, "id", getActivity().getPackageName());
			restoreLayouts[i] = (LinearLayout) mainView.findViewById(idRestore);
			
			String downloadName = "ll_bu_" + (i+1) + "_download";
			int idDownload = getResources().getIdentifier(downloadName, "id", getActivity().getPackageName());
			downloadLayouts[i] = (LinearLayout) mainView.findViewById(idDownload);
		}
		
		
		
		return mainView;
	}

	/**
	 * Code 0 shows a non-cancelable "Loading..." dialog; any other code hides the processing label
	 * and dismisses the dialog, and every callback in this class sends 1.
	 */
	Handler loadingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mLoadingDialog.setMessage("Loading...");
				mLoadingDialog.setCancelable(false);
				mLoadingDialog.show();
				
			} else {
				mTvProcessing.setVisibility(View.GONE);
				mLoadingDialog.dismiss();
			}
				
		}
	};


	
	/**
	 * Both failure overloads ignore the operation and its details: they hide the loading state and
	 * show the generic server error toast.
	 */
	@Override
	public void onFailure(SplashIDConstants.Operation operation, SplashIDException ex) {
		loadingHandler.sendEmptyMessage(1);
		messageHandler.sendEmptyMessage(0);
		
	}
	
	@Override
	public void onFailure(SplashIDConstants.Operation operation, int status, String errorMessage) {
		loadingHandler.sendEmptyMessage(1);
		messageHandler.sendEmptyMessage(0);
		
	}
	
	/**
	 * While the navigation drawer is open the menu is left alone; otherwise the menu is cleared
	 * and the action bar's custom view is removed.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (((HomeScreenActivity) getActivity()).drawerLayout
				.isDrawerOpen(((HomeScreenActivity) getActivity()).slidingDrawerLayout)) {
			return;
		} else {
			menu.clear();
			getActivity().getActionBar().setCustomView(null);
		}
	}
	
	/**
	 * Only BACKUP_DOWNLOAD is handled here, and a non-empty response is taken as the downloaded
	 * file's path. Screen changes go through runOnUiThread.
	 */
	@Override
	public void onSuccess(SplashIDConstants.Operation operation, int status,
			String response) {
		loadingHandler.sendEmptyMessage(1);
		switch (operation) {
		
		
		case BACKUP_DOWNLOAD:
			if (response != null && response.length() > 0) {
				if (saveToDropbox) {
					backupFilePath = response;
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DropboxFragment dropboxFragment = DropboxFragment.newInstance(true);
							showDetailFragment(dropboxFragment, "manageInfoList");
							
						}
					});
					
				} else {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							SplashIDUtils.showToast(getActivity().getString(R.string.exported_to_mass_storage_area), 0, getActivity());
						}
					});
					
				}
				
			}
			 
			
			break;
			
		default:
			break;
		}
		
	}
	
	/**
	 * Only hides the loading state; no operation is handled through this overload.
	 */
	@Override
	public void onSuccess(SplashIDConstants.Operation operation, int status,
			String infoMessage, ArrayList<?> dataValues) {
		loadingHandler.sendEmptyMessage(1);
		
	}

	/**
	 * A status of 0 on a list, lock or record reply means failure and posts the error toast, while
	 * restore counts only status 1 as success.
	 */
	@Override
	public void onSuccess(SplashIDConstants.Operation operation, int status,
			String infoMessage, Object dataValues) {
		loadingHandler.sendEmptyMessage(1);
		switch (operation) {
		
		// List and record replies both redraw the screen from the returned User.
		case BACKUP_LIST :
		case BACKUP_RECORD :
			if (dataValues != null) {
				User user = (User)dataValues;
				if ((user.getStatus() == 0)) {
					messageHandler.sendEmptyMessage(0);
					
				} else {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showBackupInfo(user);
							
							
						}
					});
					
				}
				
			}
			 
			
			break;
		case BACKUP_LOCK :
			if (dataValues != null) {
				
				
				if ((((User)dataValues).getStatus() == 0)) {
					messageHandler.sendEmptyMessage(0);
					
				} else {
					// A successful lock or unlock posts message 1, which reloads the list so the
					// master card and slots reflect the change.
					messageHandler.sendEmptyMessage(1);
					
				}
				
			}
			
			break;
			
		case BACKUP_RESTORE :
			if (dataValues != null) {
				
				
				if ((((User)dataValues).getStatus() == 1)) {
					messageHandler.sendEmptyMessage(2);
					
				} else {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("message", getActivity().getString(R.string.restore_failed));
					message.setData(bundle);
					message.what = 3;
					messageHandler.sendMessage(message);
					
				}
				
			} 
						
			break;
			
		default:
			break;
		}
		
	}



	/**
	 * Must be called before onActivityCreated for the upload check there to see the path.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
