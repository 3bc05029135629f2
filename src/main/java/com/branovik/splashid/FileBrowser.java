/*
 * Lists the children of the directory named by the "path" extra in a single-choice ListView, or,
 * when no path is given, one or two storage entries, and hands a chosen path back to the caller as
 * the "filepath" extra. onCreate builds the entry list once from the intent. onClickDone and the
 * action-bar done item both finish with RESULT_OK, while the default result is RESULT_CANCELED.
 * onPause and onResume share the paused flag to decide when to open BlankActivity with request
 * code 9. onActivityResult for that code rebuilds the global cipher key from the returned password
 * and may start a sync.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.android.splashid.utils.FileUtils;
import com.splashidandroid.R;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the file browser activity. It enumerates the files and folders of
 * some location and presents list of folders and files. This activity is useful
 * for browsing purposes but also to select the file or folder in which to save
 * some information.
 * 
 *         Supports path - file path in which to start the browsing.
 *         Supports select_folder - file browser will only show folders and no
 *         files when this is set to true.
 */
public class FileBrowser extends BaseActivity {

	/**
	 * Static, so every instance shares these drawables and only the first loadIcons call loads
	 * them.
	 */
	private static Drawable folderIcon = null;
	private static Drawable fileIcon = null;

	/**
	 * Names of the root entries listed when the intent has no path.
	 */
	String sdCardLabel = "SD card";
	String internalLabel = "internal";

	/**
	 * The adapter's backing list, filled only in onCreate, in the order listFiles returns without
	 * sorting.
	 */
	private ArrayList<FileItem> entries = new ArrayList<FileItem>() ;
	String path = null;
	ListView listView = null;
	/**
	 * Set from the "select_folder" extra; it controls both the folder-only filter and whether
	 * btn_done stays visible.
	 */
	boolean selectFolder = false;
        /**
         * Missing extras leave these false; isExport together with a non-null path makes the
         * options menu show the done item.
         */
        boolean isExport = false;
        boolean isImport = false;

        private boolean resumeHandled = false;
        /**
         * Set in onPause and cleared by onResume, so the timeout check runs only when the activity
         * comes back from the background.
         */
        protected boolean paused = false;
	/**
	 * Created with this activity at field initialisation and attached to the list at the end of
	 * onCreate.
	 */
	AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(this);

	/**
	 * 
	 * Initialization of this activity. It makes a list of the files in the
	 * indicated path and shows them in a list. If the given path is empty, then
	 * it shows the list of available storage locations.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentLayout(R.layout.screen_filebrowser);

		// Enable going back up on action bar title
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// In case the activity is canceled, set the result activity now
		setResult(Activity.RESULT_CANCELED);
		// Get the originating path from the intent.
		path = getIntent().getStringExtra("path");
		// Check the selectFolder option.
		selectFolder = getIntent().getBooleanExtra("select_folder", false);
		// getBooleanExtra returns false when the extra is absent.
		isExport = getIntent().getBooleanExtra("isExport", false);
		isImport = getIntent().getBooleanExtra("isImport", false);

		// Must run before any FileItem is built, because entries take folderIcon or fileIcon,
		// which are null until loaded.
		loadIcons();

		// If the path is null or empty, put the locations of possible storage.
		if (TextUtils.isEmpty(path)) {
			entries.add(new FileItem(this, internalLabel, folderIcon));
			// The internal entry is always added; the SD card entry is added only when storage is
			// mounted read-write or read-only.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)
					|| Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED_READ_ONLY)) {
				entries.add(new FileItem(this, sdCardLabel, folderIcon));
			}
		} else {
			// listFiles returns null when the path is not a readable directory; the null check
			// then leaves entries empty and the list shows nothing.
			File selectedFile = new File(path);
			// Add file or folder list to entries - if selectFolder then show only
			// folders, otherwise list all
			File[] files = selectedFile.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// The icon is chosen for every child, including files that the folder filter
					// then skips.
					Drawable icon = iconFor(files[i]);
					if (selectFolder) {
						if (files[i].isDirectory()) {
							FileItem item = new FileItem(this, files[i].getName(), icon);
							entries.add(item);
						}
					} else {
					    // Add this folder, file
						FileItem item = new FileItem(this, files[i].getName(), icon);
						entries.add(item);
					}
				}
			}
		}
		// If no folder selection, hide the "select path" button
		if (!selectFolder) {
			// GONE also removes the button from the layout, so it takes no space.
			findViewById(R.id.btn_done).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.tv_path)).setText(path);
		FileListAdapter fla = new FileListAdapter(this, this,
				0, entries);

		listView = (ListView) findViewById(R.id.lv_filelist);
		// Single choice is what lets onClickDone read the tapped row through
		// getCheckedItemPosition.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(fla);
		listView.setOnItemClickListener(itemClickListener);
	}

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // If RESULT_OK arrives with a "result" extra equal to "false", the data is passed back
            // and the method returns. If RESULT_OK arrives with null data or no "result" extra, it
            // also passes back and finishes, but without returning, so the code 9 handling below
            // still runs. Any other "result" value falls straight through.
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("result") != null ) {
                String result = data.getStringExtra("result");
                if(result!=null && result.equals("false")) {
                    // Pass the result on and close this activity
                    setResult(RESULT_OK,data);
                    finish();
                    return;
                }
            } else if(resultCode == RESULT_OK) {
                // Pass the result on and close this activity
                setResult(RESULT_OK,data);
                finish();
            }

            // Request code 9 matches the BlankActivity launched from onResume.
            if(requestCode==9) {
                if(data!=null) {
                    // The password is stored globally in SplashID.password before the key is
                    // derived from it.
                    SplashID.password = data.getStringExtra("password");
                    String password = SplashID.password;
                    // Default to the empty key
                    CipherKey key = new EmptyCipherKey();
                    byte[] finalPwd = PasswordHasher.getPasswordBytes(password);
                    // If a password exists, build the key from it
                    if(finalPwd!=null && finalPwd.length > 1) {
                        PasswordHasher hasher = new PasswordHasher();

                        key = hasher;
                        // The decoded bytes become a String that is trimmed of leading and
                        // trailing characters at or below a space, and only then converted to key
                        // bytes, so that trimming shapes the key.
                        byte[] hashed = PasswordHasher.decodeKey(finalPwd);
                        String s = new String(hashed).trim();
                        byte[] pwd = DatabaseHelper.toKeyBytes(s);
                        hasher.setKey(pwd);
                    }
                    // Set up global copy of active key
                    CipherHolder.activeKey = key;
                }
                //Do a Sync immediately after logging-in using a password; to sync any pending data.
                boolean deleteDB = AppPreferences.shouldDeleteDb(this);
                // If deleteDB flag is set, then skip sync
                if(!deleteDB){
                    // See if the network is available
                    boolean checkNetwork = NetworkUtil.isNetworkAvailable(this);
                    // A sync starts only if the delete flag is clear, the network is available and
                    // sync is enabled, checked in that order.
                    if(checkNetwork) {
                        // See if sync is enabled
                        boolean flag = AppPreferences.isSyncEnabled(this);
                        if(flag) {
                            // Runs asynchronously with this activity as its single parameter.
                            new SyncTask().execute(this);
                        }
                    }
                }
            }
        }

	/*
	 * This handler is called when the user clicks the "select path" button.
	 * Finishes this activity and returns here the "path" string as the
	 * "filepath" if there is an item selected. If no selected item, we simply
	 * return the "path" which is the path of the current folder.
	 * 
	 * @param view The clicked view. Not used.
	 */
	public void onClickDone(View view) {
		// With nothing checked, the answer is the folder being viewed.
		String selectedPath = path; // As default answer is the directory we are
									// looking at
		int position = listView.getCheckedItemPosition();
		// getCheckedItemPosition gives INVALID_POSITION when no row is checked.
		if (position != AdapterView.INVALID_POSITION) {
			FileItem selectedItem = (FileItem) listView
					.getItemAtPosition(position);
			// Joined with "/"; for example, path "/mnt/sdcard" and item "Docs" give
			// "/mnt/sdcard/Docs". At the root, a storage entry stands for its folder, as in the
			// program's FileBrowser.
			if (TextUtils.isEmpty(this.path))
				selectedPath = (internalLabel.equals(selectedItem.name) ? Environment.getExternalStorageDirectory()
						: FileUtils.getFileDirectory()).getAbsolutePath();
			else
				selectedPath = this.path + "/" + selectedItem.name;
		}
		Intent intent = new Intent();
		intent.putExtra("filepath", selectedPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Get appropriate icon.
	 * 
	 * @param f The file or path to file being looked at.
	 * @return Returns the folder icon or file icon as appropriate.
	 */
	private Drawable iconFor(File f) {
		// isDirectory is also false for a path that does not exist, so such entries get the file
		// icon.
		if (f.isDirectory()) {
			return folderIcon;
		} else {
			return fileIcon;
		}
	}

	/**
	 * Loads the icons only once and then reuses them.
	 */
	private void loadIcons() {
		// The null checks make loading happen once per process, because the fields are static.
		if (folderIcon == null) {
			folderIcon = getResources().getDrawable(R.drawable.ic_folder);
		}
                if (fileIcon == null) {
                    fileIcon = getResources().getDrawable(R.drawable.ic_file);
                }
	}

        /**
         * Inflate the menu; this adds items to the action bar if it is present.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            boolean retValue = true;
            // The done item is inflated only for an export that has a path; every other case gets
            // the base class menu.
            if (this.isExport && this.path != null) {
                // Show the done button in the action bar
                this.getSupportMenuInflater().inflate(R.menu.done_menu, menu);
            } else {
                retValue = super.onCreateOptionsMenu(menu);
            }
            return retValue;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            boolean retValue = true;
            // Unlike onClickDone, action_done returns the current folder and ignores any checked
            // row.
            switch (item.getItemId()) {
                // If the user clicks on the "done" menu item.
                case R.id.action_done:
                    Intent intent = new Intent();
                    intent.putExtra("filepath", this.path);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    // Other items, such as the home-as-up button enabled in onCreate, go to the
                    // base class.
                    retValue = super.onMenuItemSelected(featureId, item);
            }
            return retValue;
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Check for password lock
        if(LockSettings.isLockEnabled(this) && (AppPreferences.isLockPending(this)) && SessionManager.isLockAllowed(this)){
                paused = false;
                final Intent intent = new Intent(this, BlankActivity.class);
                startActivityForResult(intent, 9);
                // The session is reset right after the lock screen is launched.
                SessionManager.getInstance().reset();
        }else if(LockSettings.isLockEnabled(this) && paused && SessionManager.isLockAllowed(this)) {
            paused = false;
            // Minutes are converted to milliseconds; a 5 minute setting gives 300000, so more than
            // 300000 ms since lastActivityTime triggers the lock.
            long timeout = 60000L * LockSettings.getLockTimeoutMinutes(this);
            if(System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime > timeout) {
                final Intent intent = new Intent(this, BlankActivity.class);
                startActivityForResult(intent, 9);
                SessionManager.getInstance().reset();
            }
        }
        // Registration runs on every resume, whichever lock branch was taken.
        SessionManager.register(this);
    }

    @Override
    protected void onPause() {
        // The flag is set before super.onPause so that the next onResume sees it.
        paused = true;
        super.onPause();
    }

}
