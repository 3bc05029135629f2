/*
 * Imports records from a file whose path comes from the launching intent, either as a zip archive
 * handled by ImportArchiveTask or as a vID file read through VidFile. For a vID file, openVidFile
 * either asks for a password first or parses the file at once and lists each record's first field.
 * The Done menu item starts ImportRecordsTask. importIntoDatabase walks the parsed items in order
 * and writes folders, records and attachments into the database. onResume and onActivityResult
 * handle the passcode lock through BlankActivity under request code 9.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.branovik.splashid.util.DialogFactory;
import com.splashidandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipFile;

public class ImportActivity extends BaseActivity {
	ArrayList<ImportRecord> importRecords = null;
	ArrayList<ImportFolder> importFolders = null;
	/**
	 * Set by openVidFile. showRecordList and importIntoDatabase both dereference it, so a vID file
	 * must be opened before either runs.
	 */
	VidFile vidFile = null;
	/**
	 * copyAttachmentFile derives the attachment directory from this path, so the path needs at
	 * least one '/'.
	 */
	String filePath = null;
	SessionManager session;
	/**
	 * Set back to true by onPause and cleared once onResume has checked the lock, so the timeout
	 * check runs once per pause.
	 */
	protected boolean needsPasswordCheck = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.screen_import);
		setTitle("Import");
		// Only onActivityResult replaces this result, when a child screen reports "false".
		setResult(RESULT_CANCELED);	// default result: cancelled
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		session = SessionManager.getInstance();

		filePath = this.getIntent().getStringExtra("filepath");
		// When the "filepath" extra is missing or empty, the path is taken from the intent's data
		// URI instead.
		if(TextUtils.isEmpty(filePath)) {
			filePath = this.getIntent().getData().getPath();
		}
		try {
			// Opening as a ZipFile only probes the format and is closed at once. An IOException,
			// which includes a ZipException, sends the file down the vID path instead.
			ZipFile zipFile = new ZipFile(filePath);
			zipFile.close();
			// Zip archive: import it in the background
			new ImportArchiveTask(this).execute(filePath);
		}
		catch (IOException e) {
			openVidFile(filePath);
		}
		catch (Exception e) {
			DialogFactory.showMessage(this, "Import Failed. vID file may be invalid.");
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getSupportMenuInflater().inflate(R.menu.done_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The superclass result is returned whatever item was chosen, and only action_done starts
		// the import task.
		boolean ret = super.onMenuItemSelected(featureId, item);
		int id = item.getItemId();	
		switch(id)
		{
			case R.id.action_done:
			{
				ImportRecordsTask task1 = new ImportRecordsTask(ImportActivity.this);
				task1.execute();
				break;
			}
		}
		return ret;		
	}
	
	/**
	 * Returns true only if every item was processed without an exception. Items are handled in
	 * list order. A folder sets currentFolderGuid and currentTypeId for the records that follow
	 * it, and records placed before any folder keep the initial values. The database helper is
	 * closed in finally on both the success and the failure path.
	 */
	final boolean importIntoDatabase() {
		boolean exceptionThrown = false;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = DatabaseHelper.open(this);
			db = dbHelper.database;
			Iterator<Object> iterator = vidFile.getItems().iterator();
			String currentTypeId = "Unfiled";
			String currentFolderGuid = "0000000000000000";
			int ctr = 1;
			while(iterator.hasNext()) {
				Object o = iterator.next();
				
				if(o instanceof ImportFolder) {
					ImportFolder importFolder = (ImportFolder) o;
					RecordStore rs = new RecordStore(this, db);
					// A null GUID means no type has that name yet, so a new type is created;
					// otherwise the existing GUID is reused.
					currentFolderGuid = rs.findTypeGuid(importFolder.name, false);
					if(currentFolderGuid == null) {
						TypeRow folder = new TypeRow();
						folder.name = importFolder.name;
						folder.fieldNames = new String[10];
						// The imported array replaces the new one, so importFolder.fieldNames must
						// hold at least ten entries and its index 9 is overwritten with "Date
						// Mod".
						folder.fieldNames = importFolder.fieldNames;
						folder.fieldNames[9] = "Date Mod";
						folder.icon = importFolder.icon;
						folder.masks = importFolder.masks;
						currentTypeId = folder.name;
						rs = new RecordStore(this, db);
						currentFolderGuid = rs.addType(folder, false);
					}
					else {	// folder already exists
						currentTypeId = importFolder.name;
					}	
				}
				else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ImportRecord importRecord = (ImportRecord) o;
					RecordDao rDao = RecordDao.getInstance(this, db);
					RecordRow record = rDao.newRecord();
					long recId = 0;
					record.guid = null;
					record.recordId = recId;
					record.categoryId = CategoryDao.getCategoryId(this, importRecord.categoryName);
					record.typeGuid = currentFolderGuid;
					record.fields = new String[10];
					record.fields = importRecord.fields;
					// Slot 9 gets the import time, formatted as year-month-day
					// hours:minutes:seconds plus the zone offset. The imported fields array needs
					// at least ten entries.
					record.fields[9] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(System.currentTimeMillis()));
					record.notes = importRecord.notes;
					record.hasCustomType = 0;
					record.customTypeGuid = "";
					// A per-record custom type is created only when the first type field name is
					// non-empty, and it takes the current folder's name.
					if(!TextUtils.isEmpty(importRecord.typeFieldNames[0])) {
						TypeRow t = new TypeRow();
						t.name = currentTypeId;
						t.fieldNames = new String[10];
						t.fieldNames = importRecord.typeFieldNames;
						t.fieldNames[9] = "Date Mod";
						t.icon = importRecord.typeIcon;
						t.masks = importRecord.typeMasks;
						RecordStore rs = RecordStore.getInstance(this, db);
						record.customTypeGuid = rs.addCustomType(t, false);
						record.hasCustomType = 1;
					}
					record.status = 0;
					record.attachmentName = importRecord.attachmentName;
					record.attachmentSize = importRecord.attachmentSize;
					RecordDao rDao2 = RecordDao.getInstance(this, db);
					rDao2.insert(record, true, false);
					Log.d("RECORDS INSERTED","COUNT " +  ctr);
					ctr++;
					// record.id is read after insert to name the attachment copy. The update then
					// runs for every record, with or without an attachment.
					if(!TextUtils.isEmpty(record.attachmentName))
						copyAttachmentFile(importRecord.attachmentFile, record.id);
					
					rDao2.update(record, false);
				}
			}
			return !exceptionThrown;
		} catch(Exception e) {
			exceptionThrown = true;
			e.printStackTrace();
		} finally {
			if(dbHelper != null) dbHelper.close();
		}
		return !exceptionThrown;
	}
	
	/**
	 * Copies "<dir>/Files/<fileName>.sfa" into a private app file named by the record id in
	 * decimal. For example, filePath "/sdcard/x/data.vid", fileName "abc" and record 42 copy
	 * "/sdcard/x/Files/abc.sfa" into the private file "42".
	 */
	private void copyAttachmentFile(String fileName, long recordId) {
		FileInputStream in = null;
		FileOutputStream out = null;
		String dir = filePath.substring(0, filePath.lastIndexOf('/'));
		dir = dir + "/" + "Files";
		try {
			File f = new File(dir + "/" + fileName + ".sfa");
			// Skips the copy when the canonical source path leaves the Files directory, for
			// example when fileName contains "../".
			if(!isInsideFolder(new File(dir), f))
				return;
			out = openFileOutput(recordId+"", Context.MODE_PRIVATE);
			in = new FileInputStream(f);
			int read = 0;
			byte[] bytes = new byte[4096];
			// read returns -1 at end of stream, and each chunk of up to 4096 bytes is written as
			// read.
			while ((read = in.read(bytes, 0, 4096)) > -1) {
				out.write(bytes, 0, read);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				File f = new File(dir + "/" + fileName + ".sfa");
				if(out != null) {
					out.close();
					out = null;
				}
				out = openFileOutput(""+recordId, Context.MODE_PRIVATE);
				in = new FileInputStream(f);
				int read = 0;
				byte[] bytes = new byte[4096];
				while ((read = in.read(bytes, 0, 4096)) > -1) {
					out.write(bytes, 0, read);
				}
			} catch (FileNotFoundException e1) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Closes whichever streams were opened, on every exit path.
			try {
				if(in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isInsideFolder(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/a/FilesX/f" from matching a base of
		// "/a/Files".
		if(!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns false on either IOException, but only the non-FileNotFound case shows a message to
	 * the user.
	 */
	final boolean openVidFile(String filePath) {
		boolean success = true;
		try {
			vidFile = new VidFile(filePath);

			if(vidFile.isPasswordProtected()) showPasswordDialog();
			else showRecordList();
		} catch (FileNotFoundException e) {
			success = false;
			e.printStackTrace();
		} catch (IOException e) {
			success = false;
			DialogFactory.showMessage(this, "Import Failed. vID file may be invalid.");
			e.printStackTrace();
		}
		return success;
	}
	
	public void showPasswordDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Enter VID File Password")
             .setView(getLayoutInflater()
            		 .inflate(R.layout.dialog_vid_password, null))
            		 .setPositiveButton(android.R.string.ok, null)
            		 .setNegativeButton(android.R.string.cancel, null);
	    	AlertDialog d = builder.create();
	    	d.show();
	    	// The buttons are fetched after show() because AlertDialog creates them then.
	    	// Replacing their listeners stops the automatic dismiss, which leaves closing the
	    	// dialog to PasswordOkClickListener and PasswordCancelClickListener.
	    	d.setCancelable(false);
	    	Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
	    	ok.setOnClickListener(new PasswordOkClickListener(this, d));
	    	Button cancel = d.getButton(AlertDialog.BUTTON_NEGATIVE);
	    	cancel.setOnClickListener(new PasswordCancelClickListener(this));
	}
	
	final void showRecordList() throws IOException {
		vidFile.parse();
		ListView lv = (ListView) this.findViewById(R.id.lv_records_to_import);
		ArrayList<Object> list = vidFile.getItems();
		int j = 0;
		// Sized by getRecordCount and filled only from ImportRecord entries. Folders are skipped,
		// so list positions line up with records alone.
		String[] arr = new String[vidFile.getRecordCount()];
		for(int i = 0; i < list.size(); i++) {
			if(list.get(i) instanceof ImportRecord) {
				ImportRecord record = (ImportRecord) list.get(i);
				arr[j] = record.fields[0];
				j++;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr);
		lv.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();   
		// With immediate lock on, the lock screen is shown on every resume that needs it.
		// Otherwise it is shown only after a pause, and only when idle time exceeds the timeout.
		// For example, a 5-minute timeout gives 300000 ms.
		if(PasscodeSettings.isPasscodeEnabled(this) && AppPreferences.isLockImmediate(this) && SessionManager.isLockRequired(this)) {
			needsPasswordCheck = false;
			startActivityForResult(new Intent(this, BlankActivity.class), 9);
			SessionManager.getInstance().reset();
		} else {
			if(PasscodeSettings.isPasscodeEnabled(this) && needsPasswordCheck)  {
				if(SessionManager.isLockRequired(this)) {
					needsPasswordCheck = false;
					long sessionTimeout = (long)PasscodeSettings.getTimeoutMinutes(this) * 60000L;
					if((System.currentTimeMillis() - SessionManager.getInstance().lastActivityTime) > sessionTimeout) {
						startActivityForResult(new Intent(this, BlankActivity.class), 9);
						SessionManager.getInstance().reset();
					}
				}
			}	
		}
		SessionManager.onResumed(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		needsPasswordCheck = true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A child returning result "false" ends this screen too and passes its data up with
		// RESULT_OK.
		if(resultCode == Activity.RESULT_OK) {
			if(data != null) {
				String result = data.getStringExtra("result");
				if(result != null) {
					if(result.equals("false")) {
						setResult(Activity.RESULT_OK, data);
						finish();
						return;
					}
				}
			}
		}
		// Request code 9 is the lock screen. With data, it stores the password and installs a
		// PasswordHasher key when hash yields more than one byte, otherwise DefaultCipherKey.
		// Auto-sync then starts only if sync is enabled, the network is connected and auto-sync is
		// on.
		if(requestCode == 9) {
			String password;
			if(data != null) {
				password = data.getStringExtra("password");
				SplashID.password = password;
				CipherKey k = new DefaultCipherKey();
				byte[] cerl = PasswordHasher.hash(password);
				if((cerl != null) && (cerl.length > 1)) {
					PasswordHasher bike = new PasswordHasher();
					byte[] craw = PasswordHasher.unwrap(cerl);
					bike.setKey(DatabaseHelper.decodeKey(new String(craw).trim()));
					k = bike;
				}
				CipherHolder.key = k;
			}
			if(!AppPreferences.isSyncDisabled(this)) {
				if(NetworkUtil.isConnected(this)) {
					if(AppPreferences.isAutoSyncEnabled(this)) {
						new AutoSyncTask().execute(this);
					}
				}
			}
		}
	}
}
