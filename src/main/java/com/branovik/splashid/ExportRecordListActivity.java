/*
 * Lists all records for selection and, once the user picks at least one record and a destination,
 * exports them as VID text. A request code 4 result carries a folder path; the selected records
 * are then loaded into the records field and a password dialog is shown. exportRecords builds the
 * export text with VidExporter and the chosen password. Depending on uploadToDropbox and
 * zipEnabled, it either writes the file (with a Files folder of attachments when any record has
 * one) to that folder, zips and shares it, or writes it to external storage and uploads it to
 * Dropbox. records must be loaded before exportRecords, hasAttachments or writeVidAndFiles run.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;
import com.splashidandroid.R;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The Class ExportRecordListActivity lets the user pick records and export them as a VID file.
 */
public class ExportRecordListActivity extends BaseActivity {

	/**
	 * Shows the records and keeps the user's choices in selectedItems, which selectedRecordIds
	 * reads.
	 */
	RecordListAdapter adapter = null;
    ListView exportListView=null;
    /**
     * Filled from the database for request code 4 and read by every export step.
     */
    ArrayList<Record> records=null;
    /**
     * When true, exportRecords uploads the text instead of writing it to the chosen folder.
     */
    boolean uploadToDropbox = false;
    /**
     * When true, a written export is passed to shareVidFile, attachments are zipped first, and the
     * success toast and finish are skipped.
     */
    boolean zipEnabled=false;
	private static final AccessType appFolder = AccessType.APP_FOLDER;
	SessionManager session;
	/**
	 * Starts true, so the idle-timeout check also runs on the first onResume; cleared once checked
	 * and set again in onPause.
	 */
	protected boolean lockPending=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_export_record);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		exportListView = (ListView) findViewById(R.id.lv_export_list);

		adapter = new RecordListAdapter(this, true);
		exportListView.setAdapter(adapter);
		adapter.loadRecords("All Types", "All Categories", null, "0000000000000000", "");

        session = SessionManager.getInstance();
		// An empty list only shows a toast; the screen stays open and Done then just finishes.
		if (adapter.items == null || (adapter.items != null && 
				adapter.items.size() == 0)) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"No record(s) to export", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.done_menu, menu);
		return true;
	}

	/**
	 * Done needs at least one selected record before the destination dialog appears. Other items
	 * go to the base class, and Done always returns true.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.action_done: 
			{
				if( adapter.items == null ||
						(adapter.items != null && adapter.items.size() == 0)) {
													
					finish();
				} else {
					if(adapter.selectedItems.size() == 0) {						
						Toast.makeText(this, "Please select atleast one record to export",
								Toast.LENGTH_SHORT).show();
						break;						
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Select Export Destination")
						   .setItems(R.array.export_options, new ExportDestinationListener(this));
					builder.create().show();	
				}
		
				break;
				
			}
			default: 
			{
				return super.onMenuItemSelected(featureId, item);
			}
			
		}
		return true;
	}
	/**
	 * Same lock rules as the other screens: lock at once when lock-immediately is set, else after
	 * onPause only when idle time exceeds timeout minutes × 60000 ms; BlankActivity then returns
	 * with request code 9.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// lock right away, or once the configured timeout has passed
		if (LockSettings.isLockEnabled(this) && AppPreferences.lockImmediately(this)
				&& SessionManager.isSessionActive(this)) {
			lockPending=false;
			startActivityForResult(new Intent(this, BlankActivity.class), 9);
			SessionManager.getInstance().lock();
		}else if (LockSettings.isLockEnabled(this) && lockPending && SessionManager.isSessionActive(this)) {
			lockPending=false;
			long lockoutTimeMs = LockSettings.getLockTimeout(this) * 60000L;
	        if (System.currentTimeMillis() - SessionManager.getInstance().lastActiveTime > lockoutTimeMs) {
	        	startActivityForResult(new Intent(this, BlankActivity.class), 9);
				SessionManager.getInstance().lock();
	        }
		}
		// update session lock
		SessionManager.updateSession(this);
		
	}
	@Override
	public void onPause() {
		super.onPause();
		lockPending = true;
	}


	/**
	 * A RESULT_OK child result of "false" closes this screen too, before the request codes are
	 * checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode ==RESULT_OK && data!=null){
			String crm=data.getStringExtra("result");
			if (crm!=null && crm.equals("false")) {
				setResult(RESULT_OK, data);
				finish();
				return;
			}
		}
		if (requestCode ==9){
			
			if (data!=null) {
				
				//password raw
				SplashID.password =data.getStringExtra("password");
				 
				
				String mPassword=SplashID.password;
				CipherKey cipherKey = new EmptyCipherKey();

			byte[] b = PasswordHasher
					.hashPassword(mPassword);
			if ((b != null) && (b.length > 1)) {
				cipherKey = new PasswordHasher();
				b = PasswordHasher.deriveKey(b);
			    ((PasswordHasher) cipherKey).setKey(DatabaseHelper.decodeKey(new String(b)
						.trim()));
			}

			CipherHolder.cipherKey = cipherKey;
				
			}
			if (!AppPreferences.isOfflineMode(ExportRecordListActivity.this) 
			        && NetworkUtil.isOnline(ExportRecordListActivity.this) 
			        && AppPreferences
					.isSyncEnabled(ExportRecordListActivity.this)) {
				new SyncTask().execute(this);
			}
			
		}
        // Request code 4 must return a "filepath" extra; the selected records are reloaded by id,
        // so the export works on full Record objects rather than on list items.
        if(requestCode == 4 && resultCode ==  Activity.RESULT_OK) {
        	String filePath = data.getStringExtra("filepath");
        	DatabaseHelper h = DatabaseHelper.getInstance(this);
    		RecordDetailLoader loader = new RecordDetailLoader(this, h.db);
    		long[] selectedItems = selectedRecordIds();
    		records = loader.loadRecords(selectedItems);
    		showPasswordDialog(filePath);
        }
	}
	
	/**
	 * Collects the ids of the selected records.
	 *
	 * @return the long[]
	 */
	long[] selectedRecordIds() {		
		// One slot per selected record, in the adapter's iteration order; three selections give an
		// array of length 3.
		long[] selectedItems = new long[adapter.selectedItems.size()];
		int i = 0;
		for(EmailRecord record : adapter.selectedItems) {
			selectedItems[i] = record.id;
			i = i + 1;
		}
		return selectedItems;
	}
	
	/**
	 * Show password dialog.
	 *
	 * @param filePath the file path	
	 */	
	public void showPasswordDialog(String filePath) {
		// A new dialog is built on each call; the target path, view and dialog go to
		// PasswordOkListener, and the cancel button gets the dialog.
		View promptsView = LayoutInflater.from(this).inflate(R.layout.emailvidpassworddialog, null);
		Dialog dialog = new Dialog(this);
		dialog.setTitle("Set Password");
		dialog.setContentView(promptsView);
		promptsView.findViewById(R.id.okBtn).setOnClickListener(new PasswordOkListener(this, promptsView, filePath, dialog));
		promptsView.findViewById(R.id.cancelBtn).setOnClickListener(new PasswordCancelListener(this, dialog));
		dialog.show();
	}
	
	/**
	 * Export records.
	 *
	 * @param enPassword the en password
	 * @param filePath the file path
	 */
	public void exportRecords(String enPassword, String filePath) {
		// With any attachment the exporter is built with 11 and exportWithFiles, otherwise with 33
		// and export; it is closed before anything is written.
		VidExporter sfExporter;
		boolean hasFiles = hasAttachments();
		String data = null;
		if(hasFiles) {
			sfExporter = new VidExporter(enPassword, 11, this);
			data = sfExporter.exportWithFiles(records, null);
		} else {
			sfExporter = new VidExporter(enPassword, 33, this);
			data = sfExporter.export(records, null);
		}
		sfExporter.close();
		// Folder writes use writeVidAndFiles with attachments or writeVidFile without, each shared
		// when zipEnabled. An upload sends the same text through uploadToDropbox, passing filePath
		// on to DropboxUploadTask.
		if(hasFiles) {
			if(uploadToDropbox == false) {
    			String vidPath = writeVidAndFiles(filePath, data);
    			if(zipEnabled == true)
    				shareVidFile(vidPath);
    		} else {
    			uploadToDropbox(filePath, data);
    		}
		} else {
			if(uploadToDropbox == false) {
    			String filename = writeVidFile(data, filePath);
    			if(zipEnabled == true) {
    				shareVidFile(filename);
    			}
    		} else {
    			uploadToDropbox(filePath, data);
    		}
		}
	}
	
	/**
	 * Copy record file.
	 *
	 * @param filePath the file path
	 * @param recordId the record id
	 * @return the string
	 */
	@SuppressWarnings("resource")
	public String copyRecordFile(String filePath, long recordId) {
		// Copies the attachment kept in app-private storage under the record id to <dir>/<id>.sfa,
		// so record 42 gives 42.sfa. The external storage root is used when no dir is given;
		// returns the new absolute path, or null on any I/O error.
		Log.d("OPEN", "OPEN DIR PATH = " + filePath);
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			String filename = "" + recordId;
			File dirname;
			if(TextUtils.isEmpty(filePath)) {
				dirname = Environment.getExternalStorageDirectory().getAbsoluteFile();
			} else {
				dirname = new File(filePath);
			}
			File toFile = new File(dirname, recordId + ".sfa");
			fos = new FileOutputStream(toFile);
			fis = openFileInput(filename);
		    // Copies in 32-byte chunks and zeroes the buffer after each write.
		    byte[] buffer = new byte[32];
		    int n;
		    while ((n = fis.read(buffer, 0, 32)) > -1) {
		        fos.write(buffer, 0, n);
		        Arrays.fill(buffer, (byte)0);
		    }
		    fis.close();
		    fos.close();
		    return toFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fis);
			closeQuietly(fos);
		}
		return null;
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks for attachments.
	 *
	 * @return true, if successful
	 */
	boolean hasAttachments() {
		// A record has an attachment only when fileName is non-null and non-empty; one such record
		// returns true.
		for (Record r : records) {
			if(r.fileName != null && r.fileName.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Write vid and files.
	 *
	 * @param filename the filename
	 * @param data the data
	 * @return the string
	 */
	String writeVidAndFiles(String filename, String data) {
		// Builds a folder <filename>/SplashID-Export-<time>.vid holding a file of the same name
		// plus a Files subfolder of .sfa attachments. The HH_mm_ss pattern keeps colons out of the
		// names.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String formattedDate = df.format(c.getTime());
		
		File exportDir = new File(filename, "SplashID-Export-" + formattedDate + ".vid");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		
		String vidPath = exportDir + "/" + "SplashID-Export-" +
            formattedDate + ".vid";
		
		// When external storage is not mounted, the path is rebuilt from filename directly, and
		// mkdir creates only the last directory.
		String storageState = Environment.getExternalStorageState();
		if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
			vidPath = filename + "/" + "SplashID-Export-" +
	        formattedDate + ".vid";
			exportDir = new File(filename, "SplashID-Export-" + formattedDate + ".vid");
			if (!exportDir.exists()) {
				exportDir.mkdir();
			}
		}
		File vidFile= new File(vidPath);
		
		try {
			FileWriter wr = new FileWriter(vidFile);
			BufferedWriter out = new BufferedWriter(wr);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();		
		}
		
		File filesDir = new File(filename + "/" + "SplashID-Export-" + formattedDate + ".vid", "Files");
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		}
		
		for (Record r : records) {
			if(r.fileName != null && r.fileName.length() > 0)
				copyRecordFile(filesDir.getAbsolutePath(), r.id);
		}
		
		// Zipping archives the Files folder and the vid file into SplashID/<name>.vid.zip under
		// the external storage root and returns the zip path. Otherwise success is judged by all
		// three paths existing, and the activity finishes.
		if(zipEnabled == true) {
			File file1 = new File(Environment.getExternalStorageDirectory() + "/SplashID",
                    "SplashID-Export-" + formattedDate + ".vid.zip");
			String[] filenames = new String[]{filesDir.getPath(), vidPath};
			ZipArchiver zipArchiver = new ZipArchiver(this, filenames, file1.getPath());
			vidPath = zipArchiver.zip();
		} else {
			if(exportDir.exists() && filesDir.exists() && vidFile.exists()) {
				Toast.makeText(this, "VID File Exported Successfully", Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, getString(R.string.toast_vid_not_generated),
						Toast.LENGTH_LONG).show();
			}
		}
		return vidPath;
	}
	/**
	 * Write vid file.
	 *
	 * @param data the data
	 * @param path the path
	 * @return the string
	 */
	String writeVidFile(String data, String path) {
		// Writes <path>/SplashID-Export-<time>.vid, creating path if needed. It returns that path
		// even when the write failed, which is why shareVidFile checks that the file exists.
		Calendar c = Calendar.getInstance();		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String formattedDate = df.format(c.getTime());
		
		File f = new File(path);
		if (!f.exists()){
			f.mkdirs();
		}
		
		String filename = f + "/" + "SplashID-Export-" +
                formattedDate + ".vid";
		
		String storageState = Environment.getExternalStorageState();
		if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
			filename = path + "/" + "SplashID-Export-" +
		           formattedDate + ".vid";
			f= new File(path);
			if (!f.exists()){
				f.mkdir();
			}
		}
		
		f = new File(filename);
		try {
			FileWriter wr = new FileWriter(f);
			BufferedWriter out = new BufferedWriter(wr);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(zipEnabled == false) {
			if(f.exists()) {
				Toast.makeText(this, "VID File Exported Successfully", Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, getString(R.string.toast_vid_not_generated),
						Toast.LENGTH_LONG).show();
			}
		}
		return filename;
	}

	/**
	 * Writes the text to the external storage root first, then builds an app-folder session. A
	 * saved token pair is reused when loadDropboxKeys finds both parts, and the file goes to
	 * DropboxUploadTask.
	 */
	void uploadToDropbox(String filename, String data) {
		String vidPath = writeVidToStorage(data);
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		String[] strings;
		AndroidAuthSession session;
		if ((strings = loadDropboxKeys()) != null) {
			AccessTokenPair accessToken = new AccessTokenPair(strings[0], strings[1]);
			session = new AndroidAuthSession(appKeys, appFolder, accessToken);
		} else {
			session = new AndroidAuthSession(appKeys, appFolder);
		}
		DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(session);
		File file = new File(vidPath);
		new DropboxUploadTask(this, mApi, filename, file).execute();	
	}
	
	/**
	 * Returns key and secret from the private "prefs" store only when both are present; null
	 * selects a session without a token.
	 */
	private String[] loadDropboxKeys() {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		if (key != null && secret != null) {
        	String[] ret = new String[2];
        	ret[0] = key;
        	ret[1] = secret;
        	return ret;
        } else {
        	return null;
        }
	}
	
	/**
	 * Same naming as writeVidFile, but always in the external storage root, with no toast and no
	 * finish.
	 */
	String writeVidToStorage(String data) {
		Calendar c = Calendar.getInstance();		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String formattedDate = df.format(c.getTime());
		
		String sdRoot = Environment.getExternalStorageDirectory().getPath();
		File f = new File(sdRoot);
		if (!f.exists()){
			f.mkdirs();
		}
		
		String filename = f + "/" + "SplashID-Export-" +
                formattedDate + ".vid";
		
		String storageState = Environment.getExternalStorageState();
		if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
			filename = sdRoot + "/" + "SplashID-Export-" +
		           formattedDate + ".vid";
			f= new File(sdRoot);
			if (!f.exists()){
				f.mkdir();
			}
		}
		
		f = new File(filename);
		try {
			FileWriter wr = new FileWriter(f);
			BufferedWriter out = new BufferedWriter(wr);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filename;
	}
	
	
	/**
	 * Share vid file.
	 *
	 * @param filename the filename
	 */
	void shareVidFile(String filename) {
		File f = new File(filename);
		if(f.exists()) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, "vID Export");
			intent.setType("text/vid");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
			startActivityForResult(Intent.createChooser(intent, "Send VID file"),
					1000);
		} else {
			Toast.makeText(this, getString(R.string.toast_vid_not_generated),
					Toast.LENGTH_LONG).show();
		}
	}

}
