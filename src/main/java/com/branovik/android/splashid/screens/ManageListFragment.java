/*
 * Gives the settings screen for managing stored records: backup and restore of the record
 * database, delete-all, de-duplication, import, export, font choice, and type or category reset.
 * Backup and restore each run on their own worker thread, which returns an integer result code.
 * The code goes to messageHandler, which runs on the main looper and turns it into a dialog or,
 * after a restore, sync bookkeeping. Restore copies the backup to a temporary path, checks that it
 * opens as a readable database, then overwrites the live database and the preferences XML. Other
 * screens open through openFragment, which uses detailsVisible (set in onActivityCreated) to
 * choose a side pane or the activity's portrait navigation.
 */
package com.branovik.android.splashid.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.controller.LockTimerTask;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.FontsOverride;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ManageListFragment extends Fragment {

	/**
	 * Root view kept from onCreateView so showFontDialog can re-apply the chosen font to the whole
	 * screen.
	 */
	private View mainView;
	/**
	 * True when the activity shows the fl_recorddetails pane, so child screens open beside this
	 * list instead of replacing it.
	 */
	boolean detailsVisible = false;
	/**
	 * Shows the selected font name; set in onCreateView from the stored font index and updated by
	 * showFontDialog.
	 */
	TextView fontLabel;
	
	LinearLayout spareLayoutB = null, spareLayoutC = null, spareLayoutD = null, spareLayoutE = null, spareLayoutF = null, spareLayoutG = null;
	/**
	 * Path of a file to import; if set before onActivityCreated, that callback opens the matching
	 * import screen at once.
	 */
	public String mFilePath = null;
	private AlertDialog mAlertDialog;
	
	/**
	 * Values compared against the index of the item tapped in the import-source dialogs, so each
	 * must match its entry's position in R.array.import_options.
	 */
	interface FRAGMENTS {
		int FILE_BROWSER = 0;
		int DROPBOX = 1;
		int IMPORT = 2;
		int EXPORT = 3;
	}

	
	//Method to copy file
	private static void copyFile(String sourceFileName, String destinationFileName) throws IOException
	{
		
		// The file is streamed in 4096-byte chunks, so large databases are never held whole in
		// memory; for example, a 10000-byte file is written as 4096, 4096 and 1808 bytes.
		int chunkSize = 4096;
		byte[] buffer = new byte[chunkSize];
		int bytesRead = 0;
		
		// The output stream is opened with append set to false, so an existing destination is
		// truncated and fully replaced, not extended.
		try (FileInputStream fileInputStream = new FileInputStream(sourceFileName);
				FileOutputStream output  = new FileOutputStream(destinationFileName,false)) {
		

		// read returns -1 at end of stream, so the loop ends there; a return of 0 also ends it.
		while((bytesRead = fileInputStream.read(buffer, 0, chunkSize)) > 0)
		{
			
			output.write(buffer,0,bytesRead);
			
			
		}
		
		fileInputStream.close();
		
		output.close();
		}
		
	}
	

	public static ManageListFragment newInstance() {
		return new ManageListFragment();
	}
	
	
	//Starts the database backup on a background thread
	private void backUpDB() {
		// Starting a thread keeps the file copies off the UI thread; the outcome comes back later
		// through messageHandler.
		new DBBackUpHandler().start();
	}
	
	
	//Handles Database Backup
	private class DBBackUpHandler extends Thread{
		public DBBackUpHandler() {
			
		}
		
		//Method to perform database backup
		private int backUpDB() {
			// Result codes match the cases in messageHandler: 1 success, 2 backup folder could not
			// be created, 3 any exception during the copy.
			String dbFilename = null;
			
			// Every path below overwrites this starting value before returning.
			int result = 99;
			try {
				File aFile = new File(backupFolder());
				// An existing folder is reused; if the path is not a directory, mkdir tries to
				// create it, and failing that the backup stops with code 2 before anything is
				// copied.
				if(aFile.isDirectory()) {
					 
				} else {
					if(!aFile.mkdir()) {
						result = 2;
						return result;
					}
				}
				
				
				dbFilename = new SplashIDDatabaseHandler(getActivity()).getSQLDBPath();
				// The database and the preferences XML get fixed names in the backup folder;
				// restoreDB reads these same names back, so they must stay in step.
				copyFile(dbFilename, backupFolder() + "/com.splashid_records.db");
				copyFile(getActivity().getApplicationInfo().dataDir +
						"/shared_prefs/" +SplashIDSharedPreferences.SHARED_PREFERENCE+ ".xml", backupFolder() + "/splashid.xml");
				result = 1;
				
			} catch(Exception e) {
				e.printStackTrace();
				result = 3;
			}
						
			return result;
		};
		
		@Override
		public void run() {
			// The backup runs inside run, so it executes on this worker thread; only the posted
			// message touches the UI.
			int backUpResult = backUpDB();
			// The result code becomes msg.what; the string is only carried as obj and the handler
			// does not read it.
			messageHandler.sendMessage(messageHandler.obtainMessage(backUpResult, "backupcompleted"));	
			super.run();
		};
	};
	
	
	//Handles Database Restore Operation
	private class DBRestoreHandler extends Thread{

		public DBRestoreHandler() {
			
		}
		
		/**
		 * Result codes match messageHandler: 4 restored, 5 no backup file, 6 copy failed the
		 * database check, 7 any exception.
		 */
		private int restoreDB() {
			int result = 99;	//default value
			try {
				
				File sdcardfile = new File(backupFolder() + "/com.splashid_records.db");
				
				// The backup is first copied beside the live database with a temp suffix, so the
				// live file is untouched until the copy passes verification.
				String toDBPath = ( new SplashIDDatabaseHandler(getActivity()).getSQLDBPath() + "temp" );
				
				// With no backup database in the folder, nothing is copied and code 5 is returned.
				if(sdcardfile.isFile()) {
					copyFile(backupFolder() + "/com.splashid_records.db",toDBPath);
					
					//verify database
					boolean dbVerify = verifyDB("splashidtemp");
					
					// Only a copy that opened and yielded a record cursor replaces the live
					// database; otherwise the live data is kept and code 6 is returned.
					if(dbVerify) {
						
						//Its an valid Database, perform copy and close the cursor
						try {
							
							// The current user name is read before the preferences XML is
							// overwritten and written back after, so the restored file does not
							// replace it.
							String userName = SplashIDSharedPreferences.getUserName(getActivity());
							
							// The verified temporary copy, not the backup folder file, is what
							// overwrites the live database.
							copyFile(toDBPath,(new SplashIDDatabaseHandler(getActivity()).getSQLDBPath()));
							
							copyFile(backupFolder() + "/splashid.xml",getActivity().getApplicationInfo().dataDir+
								"/shared_prefs/"+SplashIDSharedPreferences.SHARED_PREFERENCE+".xml");
							
							SplashIDSharedPreferences.setUserName(getActivity(),userName);
							
						} catch(Exception e) {
							// Rethrowing lets the outer catch turn any copy failure into code 7;
							// the temporary file delete below is then skipped.
							throw e;
						}
						
						
						
						(new SplashIDDatabaseHandler(getActivity())).closeCursor();
						
						// Code 4 shows no dialog; messageHandler only does sync bookkeeping for
						// it.
						result = 4; //Restored Successfully
					} else {
						//Database is corrupted
						result = 6;
					}
					
					//delete temperory copied file
					(new File(toDBPath)).delete();
					
				} else {
					result = 5;
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				result = 7; //Error
			}

			return result;
		};
		
		//Method to verify the database
		private boolean verifyDB(String dbName) {
			// Any exception while opening or querying is swallowed and leaves this false, so an
			// unreadable file counts as corrupt, not as an error.
			boolean verified = false;
			try {
				// Opening read-only means the check itself cannot change the file it inspects.
				SQLiteDatabase tempDB = SQLiteDatabase.openDatabase(getActivity().getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
				if(tempDB.isOpen()) {
					// Fetching and closing the full record cursor checks that the record tables
					// can be queried, not just that the file opens.
					new RecordDBHandler(tempDB, tempDB).getAllRecCursor().close();
					verified = true;
				}
				tempDB.close();
			} catch(Exception e) {
			} 
			
			return verified;
		}
		
		
		@Override
		public void run() {
			int restoreResult = restoreDB();
			
			// The result is posted before lockNow, so the outcome is queued for the main thread
			// before the lock screen is started.
			messageHandler.sendMessage(messageHandler.obtainMessage(restoreResult, "restorecompleted"));
			
			super.run();
			
			//Now Lock the Application
			lockNow();
		};
	};
	
	
	//Method to display dialog to confirm user for backup
		private void onBackupSelected() {
			// Backup starts only after OK, so a stray tap on the row does not overwrite the files
			// in the backup folder.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage(R.string.backup_confirm);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					backUpDB();
				};
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Do nothing in case of Cancels
				};
			});
			builder.setCancelable(true);
			builder.create().show();
		}

		//Method to display dialog to confirm user for restore
		private void onRestoreSelected() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.restore_warning);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					(new DBRestoreHandler()).start();
					
					
					// Flagging the home list makes it reload the records that the restore
					// replaced.
					HomeScreenActivity.markListForRefresh();
				};
			});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Do nothing in case of Cancels
				};
			});
			builder.setCancelable(true);
			builder.create().show();
		}

		
		private void saveRecordsToSyncTable() {
			
			// addRecordsToSyncTable runs on a background thread; its Boolean result reaches
			// onPostExecute but nothing is done with it.
			new AsyncTask<Activity, String, Boolean>() {
				@Override
				protected Boolean doInBackground(Activity... params) {
					return (new SplashIDDatabaseHandler(ManageListFragment.this.getActivity())).addRecordsToSyncTable();
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					
				};
			}.execute();

		}

		private void showAlert() {
			// The dialog is kept in mAlertDialog so the field refers to the one shown last.
			mAlertDialog = SplashIDUtils.createAlertDialog(getString(R.string.app_read_only_msg), getActivity(), null);
			mAlertDialog.show();
		}

		private void showMessage(String message) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setPositiveButton("OK", null);
			builder.create().show();
		}

		/**
		 * On OK, the records are deleted through the web service, then from the local database,
		 * then the home list is flagged to reload.
		 */
		public void deleteAllRecord() {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.msg_ays_delete_all_records));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new WebServiceManager().deleteAllRecords(ManageListFragment.this.getActivity());
					
					(new SplashIDDatabaseHandler(ManageListFragment.this.getActivity())).getRecordsDBHandler().deleteAllRecords();
					Toast.makeText(getContext(), R.string.record_s_deleted_successfully, Toast.LENGTH_LONG).show();
					HomeScreenActivity.markListForRefresh();
				};
			});
			builder.setNegativeButton("Cancel", null);
			builder.create().show();
		}
		
		
		
		
		String getAppPackageName() {
			// Comes from the application context, so the name is the same whichever activity hosts
			// the fragment.
			return getActivity().getApplicationContext().getPackageName();
		}

		// The backup folder on the device's storage (/sdcard/splashid on a phone).
		static String backupFolder() {
			return Environment.getExternalStorageDirectory() + "/splashid";
		}
	
		/**
		 * One listener serves every row registered in onCreateView and sends each tap by view id.
		 */
		View.OnClickListener clickListener = new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.ll_backup:
					onBackupClicked();
					break;
					
				case R.id.ll_restore:
					onRestoreClicked();
					break;
					
				case R.id.ll_dedupe:
					openDeDupe();
					break;
					
				case R.id.ll_delete_all:
					onDeleteAllClicked();
					break;
					
				case R.id.ll_export:
					onExportClicked();
					break;	
					
				case R.id.ll_export_svid:
					onExportSvidClicked();
					break;
					
				case R.id.ll_export_csv:
					onExportCsvClicked();
					break;	
	
				case R.id.ll_import:
					showImportDialog();
					break;
					
				case R.id.ll_import_svid:
					showSvidImportDialog();
					break;				
				
				case R.id.ll_font:
					showFontDialog();
					break;
				case R.id.ll_resync_customIcons:
					// Resyncing custom icons runs only when sync method 1 is set; onResume hides
					// this row for other methods, and this check guards the tap as well.
					if(SplashIDSharedPreferences.getSyncMethod(getActivity()) == 1) {
						UpdateCustomIconsTask updateCustomIconsTask = new UpdateCustomIconsTask(getContext());
						updateCustomIconsTask.execute();
					}
					
					break;
				case R.id.ll_reset_types_category:
					// Resetting types and categories runs only when the sync method is not 1, the
					// reverse of the icon resync case.
					if(SplashIDSharedPreferences.getSyncMethod(getActivity()) != 1) {
						SplashIDDatabaseHandler splashIDDatabaseHandler =new SplashIDDatabaseHandler(getContext());

						splashIDDatabaseHandler.resetCategoryType(getContext());
					}
					break;
				}
	
			}
		};
		
		
		/**
		 * Bound to the main looper, so handleMessage runs on the UI thread even though the backup
		 * and restore threads post to it; msg.what carries their result code.
		 */
		Handler messageHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
	
					case 1: //backup completed
	
						showMessage(getString(R.string.backup_success));
							break;
	
					case 2: //sd card not found
	
						showMessage(getString(R.string.backup_insertSDcard));
							break;
	
					case 3: //backup error
	
						showMessage(getString(R.string.backup_error));
							break;
							
					case 4: //restore completed
						// After a restore with sync method 1, records are queued in the sync table
						// and sync is flagged on, so the restored data is sent on the next sync.
						if(SplashIDSharedPreferences.getSyncMethod(getActivity()) == 1) {
							
							saveRecordsToSyncTable();
							HomeScreenActivity.SHOLUDSYNC = true;
							
							SplashIDSharedPreferences.setCloudSyncOption(getActivity(), true);
						}
						break;
	
					case 5: //sd card not found
	
						showMessage(getString(R.string.restore_insertSDcard));
							break;					
					
					case 6: //corrupt database
	
						showMessage(getString(R.string.restore_dbcorruptalert));
							break;
							
					case 7: //restore error
	
						showMessage(getString(R.string.restore_error));
							break;
				}
	
			}
	
		};
		
		
		void onBackupClicked() {
			onBackupSelected();
		}
		
		
		void openDeDupe() {
			openFragment(DeDupeFragment.newInstance(), "manageInfoList", null);
		}
		
		void onRestoreClicked() {
			onRestoreSelected();
		}
		
		void onDeleteAllClicked() {
			deleteAllRecord();
		}
		
		void onExportClicked() {
			// All three export entries show the pro upgrade prompt to non-pro users; they differ
			// only in the two boolean flags passed to ExportFragment.newInstance.
			if(!SplashIDUtils.isProUser(getActivity())) {
				SplashIDUtils.showFUDPro(getActivity(), (HomeScreenActivity) getActivity());
			} else {
				openFragment(ExportFragment.newInstance(false, false), "manageInfoList", "export");
			}
		}
		
		void onExportSvidClicked() {
			if(!SplashIDUtils.isProUser(getActivity())) {
				SplashIDUtils.showFUDPro(getActivity(), (HomeScreenActivity) getActivity());
			} else {
				openFragment(ExportFragment.newInstance(false, true), "manageInfoList", "export");
			}
		}
	
		void onExportCsvClicked() {
			if(!SplashIDUtils.isProUser(getActivity())) {
				SplashIDUtils.showFUDPro(getActivity(), (HomeScreenActivity) getActivity());
			} else {
				openFragment(ExportFragment.newInstance(true, false), "manageInfoList", "export");
			}
			
		}
		
		void showFontDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Font");
		                  
			builder.setItems(R.array.font_name, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped index in R.array.font_name, and the same index is stored
					// as the font id, so onCreateView can look the name up again.
					String[] arr = getResources().getStringArray(R.array.font_name);
					
					String fontName = arr[which];
					
					fontLabel.setText("" + fontName);
					
					
					//save the value to shared preferences
					SplashIDSharedPreferences.setFontID(getActivity(), which);
					//change the font
					 SplashIDApplication app = (SplashIDApplication) getActivity().getApplication();
					 
					// After the app-wide font changes, the menu and this screen's existing views
					// are updated too, since they were drawn with the old font.
					app.changeFont();
					
					if(getActivity() instanceof HomeScreenActivity) {
						((HomeScreenActivity)getActivity()).setMenuFont();
					}
					
					
					
					FontsOverride.forceOverrideFonts(getActivity(), mainView);
					
				}
			});
		                  
			builder.create().show();
		}
		
		public void lockNow() {
			// The timer task is fetched before the lock screen starts and stopped after, so it
			// does not run on while the lock screen is up.
			LockTimerTask timerTask = LockTimerTask.getTimerTask();
			// Setting the locked flag in preferences records the lock state before the lock screen
			// activity is started.
			SplashIDSharedPreferences.setScreenLocked(getActivity(), true);
			Intent lockIntent = new Intent(getActivity(), NewLockScreenActivity.class);
			// Request code 9 identifies this lock request; onActivityResult only passes results to
			// the superclass.
			startActivityForResult(lockIntent, 9);
			timerTask.stop();
		}
	
		void showImportDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Import Source");
			
			builder.setItems(R.array.import_options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// Index FILE_BROWSER opens a file browser and index DROPBOX opens the Dropbox
					// screen; any other index does nothing.
					if (which == FRAGMENTS.FILE_BROWSER) {
						FileBrowserFragment fileBrowserFragment = FileBrowserFragment.newInstance(null, false, false, true);
						openFragment(fileBrowserFragment, "manageInfoList", null);
				    }
					if(which == FRAGMENTS.DROPBOX) {
						DropboxFragment dropboxFragment = DropboxFragment.newInstance(false);
						openFragment(dropboxFragment, "manageInfoList", null);
					}
				    
				}
			});
		    
			builder.create().show();
		}
		
		
		
		void openFragment(Fragment fragment, String backStack, String tag) {
			// In two-pane layout the new screen replaces the details pane and goes on the back
			// stack with a fade, so Back returns to the previous pane content.
			if(detailsVisible) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fl_recorddetails, fragment, tag);
				fragmentTransaction.addToBackStack(backStack);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.commit();
			} else {
				((HomeScreenActivity)getActivity()).goToPortraitView(fragment, backStack, tag);
			}
		}
		
		void showSvidImportDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select SVID Import Source");
			
			// Uses the same source list and opens the same two screens as showImportDialog; only
			// the title differs.
			builder.setItems(R.array.import_options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					if (which == FRAGMENTS.FILE_BROWSER) {
						FileBrowserFragment fileBrowserFragment = FileBrowserFragment.newInstance(null, false, false, true);
						openFragment(fileBrowserFragment, "manageInfoList", null);
				    }
					if(which == FRAGMENTS.DROPBOX) {
						DropboxFragment dropboxFragment = DropboxFragment.newInstance(false);
						openFragment(dropboxFragment, "manageInfoList", null);
					}
					
				    
				}
			});
		    
			builder.create().show();
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// With no password in HomeScreenActivity, the fragment removes itself and returns
			// early, so a pending mFilePath import is not opened.
			if(HomeScreenActivity.STR_PWD == null) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction tran = fm.beginTransaction();
				tran.remove(this);
				tran.commit();
				return;
			}
			
			View recordDetailsView = getActivity().findViewById(R.id.fl_recorddetails);
			// The pane counts only if it exists and is visible; a missing pane means single-pane
			// layout.
			detailsVisible = recordDetailsView != null && recordDetailsView.getVisibility() == View.VISIBLE;
			
			if(mFilePath != null) {
				// Files ending in svid.zip or .svid go to the SVID importer; for example,
				// backup.svid.zip matches here, while records.csv goes to ImportFragment.
				if(mFilePath.endsWith("svid.zip") || mFilePath.endsWith(".svid")) {
					ImportSVIDFragment importFragment = ImportSVIDFragment.newInstance(mFilePath);
					openFragment(importFragment, "manageInfoList", null);
				} else {
					ImportFragment importFragment = ImportFragment.newInstance(mFilePath);
					openFragment(importFragment, "manageInfoList", null);
				}
			}
		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView( LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
		{
			// On a restore from saved state the fragment pops the back stack and returns no view,
			// which is why onResume checks getView for null.
			if(savedInstanceState != null) {
				//Fragment is being restored, pop it off the back stack
				getActivity().getSupportFragmentManager().popBackStack();
				return null;
			}
			
			
			if(getActivity() != null) {
				SplashIDUtils.sendGoogleAnalytics("Manage Settings Screen", getActivity());
			}
			// Resets the file browser's shared static quit flag each time this screen builds its
			// view.
			FileBrowserFragment.mQuit = false;
			View rl = inflater.inflate(R.layout.manage_fragment, null);
			rl.findViewById(R.id.ll_import).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_import_svid).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_export).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_export_svid).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_delete_all).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_backup).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_restore).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_dedupe).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_export_csv).setOnClickListener(clickListener);
			
			rl.findViewById(R.id.ll_font).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_reset_types_category).setOnClickListener(clickListener);
			rl.findViewById(R.id.ll_resync_customIcons).setOnClickListener(clickListener);
			
			//get the font array
			String[] arr = getResources().getStringArray(R.array.font_name);
			// The stored font id is used as an index into R.array.font_name; it is the same index
			// showFontDialog saved.
			int fontID = SplashIDSharedPreferences.getFontID(getActivity());
			
			
			String fontName = arr[fontID];
			
			fontLabel = (TextView) rl.findViewById(R.id.tv_selected_font);
			fontLabel.setText("" + fontName);
			
			mainView = rl;
			
			return rl;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// getView is null when onCreateView returned early, so there are no rows to show or
			// hide.
			if(getView() == null) {
				return;
			}
			// Exactly one of the two sync-related rows is shown: reset types and categories unless
			// sync method is 1, resync custom icons when it is.
			if(SplashIDSharedPreferences.getSyncMethod(getActivity())!= 1) {
				getView().findViewById(R.id.ll_reset_types_category).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.ll_resync_customIcons).setVisibility(View.GONE);
			} else {
				getView().findViewById(R.id.ll_reset_types_category).setVisibility(View.GONE);
				getView().findViewById(R.id.ll_resync_customIcons).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Must be called before onActivityCreated for the import screen to open automatically.
		 */
		public void setFilePath(String mFilePath) {
			this.mFilePath = mFilePath;
		};
		
		
}
