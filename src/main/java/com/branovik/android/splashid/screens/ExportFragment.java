/*
 * Lets the user pick records from a sorted list and export them as a CSV file or as a
 * password-protected vID or SVID export, saved on the device, uploaded or shared. The done menu
 * item snapshots the selection and asks for a destination. Sharing runs at once. The other
 * destinations open a browser fragment, and the export runs in onActivityCreated once mFilePath
 * has been set through setFilePath. Non-CSV exports pass through the handleVid password dialog
 * into prepareVid or prepareSVid, which write, zip, share or upload. The steps share state through
 * fields: the destination flags, exportRecords, userId, dbPath and svidGenerator.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gdata.util.common.util.Base64;
import com.branovik.android.splashid.controller.ExportRecordsAdapter;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.SVIDGenerator;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.branovik.android.splashid.utils.Zipper;
import com.branovik.android.splashid.utils.vIDGenerator;
import com.splashidandroid.R;

import java.io.BufferedWriter;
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
import java.util.Collections;
import java.util.Iterator;

public class ExportFragment extends BaseFragment {
	
	/**
	 * Holds every record shown for selection. Its mSelectedRecords is read when done is pressed,
	 * and its mActualRecords size tells prepareSVid whether all records were chosen.
	 */
	ExportRecordsAdapter exportRecordsAdapter = null;
	
	ListView recordsListView = null;
	
	/**
	 * Full records loaded by getRecordsForSVID for the selected duids. It must be filled before
	 * handleVid, hasAttachments or any write method runs, because all of them iterate it.
	 */
	ArrayList exportRecords = null;
	
	/**
	 * Set to true only by the second destination choice; while true, finished files are passed to
	 * uploadFile instead of being left in place.
	 */
	boolean dropboxExport = false;
	
	/**
	 * Set to true only by the third destination choice. Each choice resets both flags, so at most
	 * one of them is true, and both false means export on device.
	 */
	boolean shareAfterExport = false;
	private static final int ACTIVITY_VIDFILE_BROWSE = 4;
	
	protected boolean attachmentsAllowed = true;
	
	/**
	 * Recomputed in onActivityCreated from the visibility of fl_recorddetails; showFragment uses
	 * it to decide where the next fragment is placed.
	 */
	boolean detailsPaneVisible = false;
	
	/**
	 * Destination folder for on-device and upload exports. A non-null value when the activity is
	 * created triggers the export, and onDestroyView clears it so the same export does not run
	 * twice.
	 */
	public String mFilePath = null; 
	/**
	 * Deletes depth first, children before the parent, because File.delete cannot remove a
	 * directory that still has entries. It removes the staging folder once its contents have been
	 * zipped.
	 */
	private void deleteFiles(String path) {

	    File file = new File(path);

	    // get the children
	    File[] files = file.listFiles();

	    for (File child : files) {
	        if (child.isDirectory()) {
	            deleteFiles(child.getPath());
	        } else {
	            child.delete();
	        }
	    }
	    // delete the parent directory
	    file.delete();
	}
	
	/**
	 * CSV takes precedence: newInstance(true, true) stores is_csv true and is_svid false, so the
	 * two export kinds are never both selected.
	 */
	public static ExportFragment newInstance(boolean isCSV, boolean isSVID) {
		ExportFragment exportFragment = new ExportFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_csv", isCSV);
		args.putBoolean("is_svid", isCSV ? false : isSVID);
		exportFragment.setArguments(args);
		return exportFragment;
	}
	
	/**
	 * Copy of the adapter's selection, taken when done is pressed, so later changes in the list do
	 * not alter the export. getSelectedRecordIds reads it.
	 */
	ArrayList selectedRecords = null;
	
	boolean csvExport = false;
	boolean svidExport = false;
	
	/**
	 * Shares through a content URI from the FileProvider authority "<package>.provider" and grants
	 * read permission so the receiving app can open the file. The static
	 * BaseFragmentActivity.checkBackground is cleared before the chooser opens. A missing file
	 * only shows a toast, which is how failed writes surface when sharing.
	 */
	void shareFile(String path) {
		File vidFile = new File(path);
		if (vidFile.exists()) {
			BaseFragmentActivity.checkBackground = false;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, csvExport ? "CSV Export" : (svidExport ? "SVID Export" : "vID Export"));
			shareIntent.setType("text/vid/svid");
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", vidFile));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(Intent.createChooser(shareIntent,  (svidExport ? "Send SVID file" : "Send VID file")), 1000);
		} else {
			Toast.makeText(this.getActivity(), getString(R.string.toast_vid_not_generated), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * userId and dbPath are loaded here, not in the constructor, because prepareSVid and
	 * writeSvidFile need them. The password dialog then targets the folder the user chose.
	 */
	void prepareRecordsForVid() {
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
		this.userId = SplashIDSharedPreferences.getUUID(getContext());
		this.dbPath = dbHandler.getSQLDBPath();
		exportRecords = dbHandler.getRecordsDBHandler().getRecordsForSVID(getSelectedRecordIds(), getActivity());
		handleVid(this.mFilePath);
	}
	
	/**
	 * Returns an array sized to selectedRecords, filled with duids in iteration order.
	 * selectedRecords must already be set by onOptionsItemSelected.
	 */
	long[] getSelectedRecordIds() {
		long[] duids = new long[selectedRecords.size()];
		int i = 0;
		for (Iterator<SplashIDRecord> iterator = selectedRecords.iterator(); iterator.hasNext();) {
			SplashIDRecord record = (SplashIDRecord) iterator.next();
			duids[i++] = record.duid;
		}
		return duids;
	}
	
	/**
	 * CSV export asks for no password. It names the file "SplashID-Export-" plus a yyyy-MM-dd
	 * HH_mm_ss timestamp; underscores replace the time colons so the name is valid on file systems
	 * that reject them.
	 */
	void exportCsv() {
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
		exportRecords = dbHandler.getRecordsDBHandler().getRecordsForSVID(getSelectedRecordIds(), getActivity());
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		
		String fileName = "";
		String vidFilePath = "";
		// Share and upload write into FileUtils.getFileDirectory(), while on-device export writes
		// into the folder the user chose in mFilePath.
		if(dropboxExport || shareAfterExport)
		{
			cal = Calendar.getInstance();
			sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");

			fileName = sdf.format(cal.getTime());
			File path = FileUtils.getFileDirectory();
			if (!path.exists()) {
				path.mkdirs();
			}

			vidFilePath = path + "/SplashID-Export-" + fileName + ".csv";
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				vidFilePath = path.getPath() + "/SplashID-Export-" + fileName + ".csv";
				File androidFileDir = new File(path.getPath());

				if (!androidFileDir.exists()) {
					androidFileDir.mkdir();
				}
			}
		}
		else
		{
			fileName = sdf.format(cal.getTime());
			File dir = new File(this.mFilePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			vidFilePath = dir + "/SplashID-Export-" + fileName + ".csv";
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				vidFilePath = this.mFilePath + "/SplashID-Export-" + fileName + ".csv";
				File androidFileDir = new File(this.mFilePath);

				if (!androidFileDir.exists()) {
					androidFileDir.mkdir();
				}
			}
		}
		FileWriter fileWriter;
		try {
			fileWriter = new FileWriter(vidFilePath);
			// The writer is passed to CSVExporter, which writes every loaded record with a comma
			// as separator.
			CSVExporter csvExporter = new CSVExporter(fileWriter, ',');
			csvExporter.exportRecords(exportRecords);
			// After a successful write the file is uploaded to mFilePath, shared, or reported.
			// Sharing and on-device export also pop this fragment. Any exception shows the failure
			// toast and leaves the fragment open.
			if (dropboxExport) {
				uploadFile(mFilePath, vidFilePath, true);
			} else if (shareAfterExport) {
				shareFile(vidFilePath);
				this.getActivity().getSupportFragmentManager().popBackStack();
			} else {
				Toast.makeText(this.getActivity(), "Record(s) exported successfully", Toast.LENGTH_SHORT).show();
				this.getActivity().getSupportFragmentManager().popBackStack();	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.getActivity(), "Record(s) could not be exported", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Identifier passed to SVIDGenerator; filled by prepareRecordsForVid or by the share branch of
	 * the destination dialog.
	 */
	private String userId = "";
	/**
	 * Path of the SQL database. writeSvidFile scans its parent folder for icon files.
	 */
	private String dbPath = "";
	
	/**
	 * Mirrors the dialog checkbox each time OK is pressed and starts as true. Only hasAttachments
	 * reads it, so it affects vID exports only.
	 */
	private boolean addAttachmentChecked = true;
	
	/**
	 * Returns true at the first record with a non-empty attachmentName. An empty exportRecords, or
	 * an unchecked box, gives false.
	 */
	boolean hasAttachments() {
		if (!addAttachmentChecked) {
			return false;
		}
		for (Iterator<SplashIDRecord> iterator = exportRecords.iterator(); iterator.hasNext();) {
			SplashIDRecord splashIDRecord = (SplashIDRecord) iterator.next();
			if (splashIDRecord.attachmentName != null && splashIDRecord.attachmentName.length() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows the password dialog. filePath is captured for the OK handler and passed on unchanged
	 * to prepareSVid or prepareVid. Each failed check shows a toast and keeps the dialog open for
	 * another try.
	 */
	public void handleVid(final String filePath) {
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.emailvidpassworddialog, null);

		final CheckBox checkbox = (CheckBox)view.findViewById(R.id.cbAttachment);
		// The attachment checkbox appears only for vID exports. SVID exports copy attachments in
		// writeSvidFile regardless of the box.
		if (!isSvidExport()) {
			checkbox.setVisibility(View.VISIBLE);
		}
		final Dialog showVidPreference = new Dialog(getActivity());
		if(this.svidExport){
			showVidPreference.setTitle("Set SVID Password");
		}else{
			showVidPreference.setTitle("Set Password");
		}
		
		showVidPreference.setContentView(view);

		view.findViewById(R.id.okBtn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String password = ((TextView) view
								.findViewById(R.id.password)).getText()
								.toString().trim();
						String confirmPassword = ((TextView) view
								.findViewById(R.id.confirmpassword)).getText()
								.toString().trim();
						boolean validPassword = false;

						// The checkbox state is saved before any validation, so it is recorded
						// even when the attempt is rejected.
						addAttachmentChecked = checkbox.isChecked();
						// The license rule runs first and shows its own toast. A rejected password
						// returns here without the mismatch or length checks.
						if (isPasswordAcceptable(password) == false)
							return;

						if(!password.equals(confirmPassword))
						{
							SplashIDUtils.showToast(getString(R.string.msg_pwd_mismatch) , Toast.LENGTH_SHORT, getActivity());
						}
						else
						{
							// check if password is less than 2 and greater than 0 return with error
							if(password.length() < 2 && password.length() > 0 )
							{
								SplashIDUtils.showToast(getString(R.string.msg_pwd_must_have_2chars_2unique_chars), Toast.LENGTH_SHORT, getActivity());
								return;
							}
							
							// check if password has at least "2" unique char
							if (password.length() != 0) {

								// Two distinct characters exist exactly when some adjacent pair
								// differs, so one pass is enough. "aaaa" never sets validPassword,
								// while "aab" sets it at i = 2 and stops. One-character passwords
								// were rejected above.
								char prevChar = 0;
								char currentChar = password.charAt(0);
								prevChar = currentChar;
								for (int i = 1; i < password.length(); i++) {
									currentChar = password.charAt(i);
									if (prevChar != currentChar) {
										validPassword = true;
										break;
									}
									prevChar = currentChar;
								}

								if (validPassword == false) {
									SplashIDUtils.showToast(
											getString(R.string.msg_pwd_must_have_2chars_2unique_chars),
											Toast.LENGTH_SHORT, getActivity());
								} else {
									// The dialog is dismissed only after the chosen export call
									// returns; a thrown exception would leave it open.
									if(svidExport)
										prepareSVid(password, filePath);
									else
										prepareVid(password, filePath);
									showVidPreference.dismiss();
								}
								
							} else {
								// An empty password, including one that was all spaces before
								// trim, is never used for an export.
								SplashIDUtils.showToast(getString(R.string.empty_password),
										Toast.LENGTH_SHORT, getActivity());
							}
						}
					}
				});

		view.findViewById(R.id.cancelBtn)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showVidPreference.dismiss();
					}
				});

		showVidPreference.show();
	}

	/**
	 * When licenseType equals 10 the password needs at least 12 characters after trimming and both
	 * a letter and a digit. Otherwise every password passes this check. The toast is centered so
	 * it is not hidden behind the dialog's keyboard area.
	 */
	boolean isPasswordAcceptable(String password) {
		int licenseType = SplashIDSharedPreferences.isVolumeLicensedUser(getActivity());
		if (licenseType == 10) {
			if (password.trim().length() < 12 || !(hasLetterAndDigit(password))) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.password_should_be_minimum_8_character_alphanumeric_value, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs the arguments Bundle that newInstance sets; an instance made any other way has none.
	 */
	boolean isCsvExport() {
		return getArguments().getBoolean("is_csv");
	}

	/**
	 * Counts only ASCII ranges. "abc123" gives true, "abcdef" gives false, and accented letters
	 * count as neither letters nor digits.
	 */
	boolean hasLetterAndDigit(String password) {
		boolean letter = false, digit = false;
		for (int i = 0; i < password.length(); i++) {
			if ((password.charAt(i) >= 'A' && password.charAt(i) <= 'Z') || (password.charAt(i) >= 'a' && password.charAt(i) <= 'z')) {
				letter = true;
			}
			if (password.charAt(i) >= '0' && password.charAt(i) <= '9') {
				digit = true;
			}
		}
		return letter && digit;
	}

	boolean isSvidExport() {
		return getArguments().getBoolean("is_svid");
	}
	
	/**
	 * Created by prepareSVid before writeSvidFile runs. Its allRecordSelected, iconIDs and
	 * RANDOM_STRING are read while icons are copied, so the order of calls matters.
	 */
	SVIDGenerator svidGenerator = null;
	/**
	 * Builds a staging folder "SplashID-Export-<timestamp>.svid" under path, holding data.svid, a
	 * Files folder of attachments and an Icons folder of encrypted icons, then zips them.
	 * On-device export zips next to the folder, deletes the folder and returns the data path.
	 * Share or upload returns the path that zip2 gives for a zip in the default directory.
	 */
	String writeSvidFile(String path, String data) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String fileName = sdf.format(cal.getTime());
		
		File dir = new File(path, "SplashID-Export-" + fileName + ".svid");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String dataFilePath = dir + "/data.svid";
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dataFilePath = path + "/data.svid";
			dir = new File(path, "SplashID-Export-" + fileName + ".svid");
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		
		// On a write error the partial file is deleted, so the later file.exists() checks treat
		// the export as failed.
		File file = new File(dataFilePath);
		
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(data);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
		
		File filesFolder = new File(dir, "Files");
		
		if (!filesFolder.exists()) {
			filesFolder.mkdirs();
		}
		
		// Each record with an attachment is copied into Files as <duid>.sfa by
		// saveAttachmentToFilesFolder.
		for (Iterator<SplashIDRecord> iterator = exportRecords.iterator(); iterator.hasNext();) {
			SplashIDRecord splashIDRecord = (SplashIDRecord) iterator.next();
			if (splashIDRecord.attachmentName != null && splashIDRecord.attachmentName.length() > 0) {
				saveAttachmentToFilesFolder(filesFolder.getAbsolutePath(), splashIDRecord.duid);
			}
		}
		
		File iconsFolder = new File(dir, "Icons");
		
		if (!iconsFolder.exists()) {
			iconsFolder.mkdirs();
		}
		
		// Files beside the database whose names parse as a long are treated as icons keyed by that
		// number. Every such icon is copied when all records are selected; otherwise only those
		// whose number is in iconIDs are copied.
		File customIconsFolder = new File(dbPath).getParentFile();
		for (final File fileEntry : customIconsFolder.listFiles()) {
			boolean foundIconDuid = true;
			long duid = 0;
			try {
				// A name that is not a number clears foundIconDuid, so that file is skipped.
				duid = Long.parseLong(fileEntry.getName());
			} catch (Exception e) {
				foundIconDuid = false;
			}
			if (foundIconDuid) {
				if (svidGenerator.allRecordSelected || svidGenerator.iconIDs.contains(duid)) {
					saveIconToIconsFolder(fileEntry, iconsFolder);
				}
			}
	    }
		
		// The zip holds the Files folder, the Icons folder and the data file.
		String zipPaths[] = { filesFolder.getPath(), iconsFolder.getPath(), dataFilePath };
		// Export on device: zip next to the folder and remove the folder
		if (!shareAfterExport && !dropboxExport) {
			// All four paths must exist before zipping. Otherwise a failure toast appears and the
			// staging folder is left in place.
			if (dir.exists() && filesFolder.exists() && iconsFolder.exists() && file.exists()) {
				File zipFile = new File(dir + ".zip");
				Zipper zipper = new Zipper(getActivity(), zipPaths, zipFile.getPath());
				zipper.zip2();
				deleteFiles(dir.getPath());
				Toast.makeText(this.getActivity(), "SVID file exported successfully", Toast.LENGTH_LONG).show();
				this.getActivity().getSupportFragmentManager().popBackStack();	
			} else {
				Toast.makeText(this.getActivity(), getString(R.string.toast_svid_not_generated), Toast.LENGTH_LONG).show();
			}
			// prepareSVid reads the return value only when sharing or uploading, so it is not used
			// in this branch.
			return dataFilePath;
		}
		// Share or upload: zip into the default directory and return the zip path
		if (!file.exists()) {
			return dataFilePath;
		}
		// The zip goes into the default directory with the same timestamped name plus ".svid.zip",
		// and the staging folder is not deleted in this branch.
		File zipFile = new File(FileUtils.getFileDirectory(), "SplashID-Export-" + fileName + ".svid.zip");
		Zipper zipper = new Zipper(getActivity(), zipPaths, zipFile.getPath());
		return zipper.zip2();
	}
	
	/**
	 * Writes the VID formatted data to a VID file in the default export directory.
	 * 
	 * @param vidFormattedData
	 * @return path of the written VID file
	 */
	String writeVidToDefaultDir(String vidFormattedData) {
		// If writing fails the file is deleted, but the path is still returned.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		 String fileName = sdf.format(cal.getTime());
		File path = FileUtils.getFileDirectory();
		if (!path.exists()) {
			path.mkdirs();
		}

		String filePath = path + "/SplashID-Export-" + fileName + ".vid";
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			filePath = path.getPath() + "/SplashID-Export-" + fileName + ".vid";
			File androidFileDir = new File(path.getPath());

			if (!androidFileDir.exists()) {
				androidFileDir.mkdir();
			}
		}
		File vidFile = new File(filePath);
		
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(vidFile));
			bw.write(vidFormattedData);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			vidFile.delete();
		}
		
		return filePath;
	}
	
	/**
	 * With isZipFile false the second argument is raw vID text, written first through
	 * writeVidToDefaultDir. With true it is already the path of a finished file. path is the
	 * upload target handed to UploadFileTask.
	 */
	void uploadFile(String path, String vidFormattedDataOrPath, boolean isZipFile) {
		String vidFilePath = "";
		if (!isZipFile) {
			vidFilePath = writeVidToDefaultDir(vidFormattedDataOrPath);
		} else {
			vidFilePath = vidFormattedDataOrPath;
		}
		
		File vidFile = new File(vidFilePath);
		UploadFileTask uploadFileTask = new UploadFileTask(getActivity(), path, vidFile);
		uploadFileTask.execute();
	}
	
	/**
	 * The fragment removes itself when HomeScreenActivity.STR_PWD is null. On restore it does
	 * nothing, because onCreateView has already popped the back stack.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (HomeScreenActivity.STR_PWD == null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove(this);
			trans.commit();
			return;
			
		}
		if (savedInstanceState != null) {
			return;
		}
		int sortType = 0;
		SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity());
		// Every record is loaded for display. The static SplashIDRecord.sortType is assigned
		// before sorting, and the same value is passed to the adapter.
		ArrayList allRecords = dbHandler.getRecordsDBHandler().getAllRecords("All Types", "", "All Categories", "");
		/** Fetch all the existing Type List from db */
		ArrayList<SplashIDType> typesList = new SplashIDDatabaseHandler(getActivity()).getTypesDBHandler().getTypes();
		

		SplashIDRecord.sortType = sortType;
		Collections.sort(allRecords);

		exportRecordsAdapter = new ExportRecordsAdapter(allRecords, typesList, getActivity(), sortType, true);
		recordsListView.setAdapter(exportRecordsAdapter);
		
		// The adapter is still set on an empty list, so the screen shows an empty list together
		// with the toast.
		if (allRecords == null || allRecords.size() == 0) {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), "No record(s) to export", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
		View detailsFragmentLayout = this.getActivity().findViewById(R.id.fl_recorddetails);
		detailsPaneVisible = false;
		if (detailsFragmentLayout != null) {
			if (detailsFragmentLayout.getVisibility() == View.VISIBLE) {
				detailsPaneVisible = true;
			}
		}
		
		// A non-null mFilePath means a destination was set through setFilePath before this
		// fragment came back, so the export runs now. csvExport was already read from the
		// arguments in onCreateView.
		if (this.mFilePath != null) {
			if (!this.csvExport) {
				prepareRecordsForVid();
			} else {
				exportCsv();
			}
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
        // The done menu is registered only on a fresh creation, not when state is restored.
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.done_menu, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// csvExport and svidExport are read from the arguments here, which runs before
		// onActivityCreated uses them.
		super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		View view = inflater.inflate(R.layout.activity_export_record, null);
		recordsListView = (ListView) view.findViewById(R.id.lv_export_list);
		
		csvExport = this.isCsvExport();
		svidExport = this.isSvidExport();
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.mFilePath = null;
	}
	
	/**
	 * Only the done item is handled here. A null or empty selection just pops the fragment.
	 * Otherwise the selection is copied and the destination list is chosen from the CSV, SVID or
	 * vID item array.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_done) {
			return super.onOptionsItemSelected(item);
		}
			
		ArrayList<SplashIDRecord> selectedRecords = exportRecordsAdapter.mSelectedRecords;
		
		if (selectedRecords == null || (selectedRecords != null && selectedRecords.size() == 0)) {
			this.getActivity().getSupportFragmentManager().popBackStack();
		} else if(exportRecordsAdapter.mSelectedRecords.size() == 0) {
			Toast.makeText(getActivity(), "Please select atleast one record to export", Toast.LENGTH_SHORT).show();
		} else {
			this.selectedRecords = new ArrayList<SplashIDRecord>(exportRecordsAdapter.mSelectedRecords);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle((svidExport ? "Select SVID Export Destination" : "Select Export Destination"))
			       .setItems((csvExport ? R.array.export_csv_options : (svidExport ?  R.array.export_svid_options : R.array.export_options)), new DialogInterface.OnClickListener() {
			    	   @Override
						public void onClick(DialogInterface dialog, int which) {
			    		   // Index 0 opens the folder browser and index 1 opens the upload
			    		   // fragment; both export later through mFilePath. Index 2 loads the
			    		   // records and exports right away into the default directory.
			    		   if (which == 0) {
								// export on device
			    			    dropboxExport = false;
			    			    shareAfterExport = false;
			    			    FileBrowserFragment fileBrowserFragment = FileBrowserFragment.newInstance(null, false, true, false);
			    			    showFragment(fileBrowserFragment, "manageInfoList");
							}	
			    		   if (which == 1) {
			    			    dropboxExport = true;
			    			    shareAfterExport = false;
			    			    DropboxFragment dropboxFragment = DropboxFragment.newInstance(true);
			    			    showFragment(dropboxFragment, "manageInfoList");
							}
			    		   if (which == 2) {
								// share vid file externally
			    			    shareAfterExport = true;
			    			    dropboxExport = false;
								if (!csvExport) {
									SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(getActivity()); 
									userId = SplashIDSharedPreferences.getUUID(getContext());
									dbPath = dbHandler.getSQLDBPath();

									RecordDBHandler rdbhandler = dbHandler.getRecordsDBHandler();
									exportRecords = rdbhandler.getRecordsForSVID(getSelectedRecordIds(), getActivity());
									
									File path = FileUtils.getFileDirectory();
									if (!path.exists()) {
										path.mkdirs();
									}
									handleVid(path.getPath());
								} else {
									exportCsv();
								}
								
			    		   	}
						}
			    	   	});
			builder.create().show();
		}
		return true;

	}

	/**
	 * Writes "<path>/SplashID-Export-<timestamp>.vid" and returns that path. When sharing it
	 * returns at once without a toast. Otherwise a missing file shows a failure toast, and a
	 * written file shows success and pops the fragment.
	 */
	String writeVidFile(String vidFormattedData, String path) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String fileName = sdf.format(cal.getTime());
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		String vidFilePath = dir + "/SplashID-Export-" + fileName + ".vid";
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			vidFilePath = path + "/SplashID-Export-" + fileName + ".vid";
			dir = new File(path);

			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		File file = new File(vidFilePath);
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(vidFormattedData);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
		
		if (shareAfterExport) {
			return vidFilePath;
		}
		if (!file.exists()) {
			Toast.makeText(this.getActivity(), getString(R.string.toast_vid_not_generated), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this.getActivity(), "VID file exported successfully", Toast.LENGTH_LONG).show();
			this.getActivity().getSupportFragmentManager().popBackStack();	
		}
		
		return vidFilePath;
	}
	
	/**
	 * Generates the SVID data protected by the given password and saves, shares or uploads it.
	 * 
	 * @param password
	 */
	public void prepareSVid(String password, String path) {
		// allRecordSelected is true when the loaded count equals the adapter's total. For example,
		// 5 of 5 gives true, so every numbered icon is exported.
		svidGenerator = new SVIDGenerator(password, this.userId, getActivity(), exportRecords.size() == exportRecordsAdapter.mActualRecords.size());
		String svidFormattedString = svidGenerator.FormatSVIDV(exportRecords);
		// Without upload, the files are written under path (the chosen folder, or the default
		// directory when sharing) and shared if asked. With upload, the zip is built in the
		// default directory and its path is uploaded to path.
		if(!dropboxExport) {
			String svidfilePath = writeSvidFile(path, svidFormattedString);
			if (shareAfterExport) {
				shareFile(svidfilePath);
			}
		} else {
			File dir = FileUtils.getFileDirectory();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			uploadFile(path, writeSvidFile(dir.getPath(), svidFormattedString), true);
		}
	}
	
	public void prepareVid(String password, String path) {
		boolean hasAttachments = hasAttachments();
		
		boolean CBCMode = hasAttachments;

		String vidFormattedString = "";
		int cbcValue = CBCMode ? 11 : 33;
		vIDGenerator vidGenerator = new vIDGenerator(password, cbcValue, getActivity());
		if(CBCMode){
			vidFormattedString = vidGenerator.FormatVIDV4ForMultipleRecords(exportRecords, null);
		}else{
			vidFormattedString = vidGenerator.FormatVIDForMultipleRecords(exportRecords, null);
		}
		// With attachments the data is zipped with a Files folder through zipVidFile. Without them
		// a single .vid file is written, or its text is handed to uploadFile for writing.
		if(hasAttachments) {
			if(!dropboxExport) {
				String filePath = "";
				filePath = zipVidFile(path, vidFormattedString);
				if (shareAfterExport) {
					shareFile(filePath); 
				}
			} else {
				File dir = FileUtils.getFileDirectory();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				uploadFile(path, zipVidFile(dir.getPath(), vidFormattedString), true);
			}
		} else {
			if(!dropboxExport) {
				String filePath = "";
				filePath = writeVidFile(vidFormattedString, path);
				if (shareAfterExport) {
					shareFile(filePath);
				}
			} else {
				uploadFile(path, vidFormattedString, false);
			}
		}
		
		
	}
	
	/**
	 * Works like writeSvidFile without icons: a staging folder "SplashID-Export-<timestamp>.vid"
	 * holds a same-named .vid file and a Files folder. The return value follows the same rules.
	 */
	String zipVidFile(String path, String vidFormattedData) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		String fileName = sdf.format(cal.getTime());
		
		File dir = new File(path, "SplashID-Export-" + fileName + ".vid");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String vidFilePath = dir + "/SplashID-Export-" + fileName + ".vid";
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			vidFilePath = path + "/SplashID-Export-" + fileName + ".vid";
			dir = new File(path, "SplashID-Export-" + fileName + ".vid");
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		
		File file = new File(vidFilePath);
		
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(vidFormattedData);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
		
		// This builds the same folder path as dir, so Files sits inside the staging folder.
		File filesFolder = new File(path + "/SplashID-Export-" + fileName + ".vid", "Files");
		
		if (!filesFolder.exists()) {
			filesFolder.mkdirs();
		}
		
		for (Iterator<SplashIDRecord> iterator = exportRecords.iterator(); iterator.hasNext();) {
			SplashIDRecord splashIDRecord = (SplashIDRecord) iterator.next();
			if (splashIDRecord.attachmentName != null && splashIDRecord.attachmentName.length() > 0) {
				saveAttachmentToFilesFolder(filesFolder.getAbsolutePath(), splashIDRecord.duid);
			}
		}
		
		String zipPaths[] = { filesFolder.getPath(), vidFilePath };
		// Export on device: zip next to the folder and remove the folder
		if (!shareAfterExport && !dropboxExport) {
			// The folder, Files and the .vid file must all exist before zipping. Otherwise a
			// failure toast appears and the folder stays.
			if (dir.exists() && filesFolder.exists() && file.exists()) {
				File zipFile = new File(dir + ".zip");
				Zipper zipper = new Zipper(getActivity(), zipPaths, zipFile.getPath());
				zipper.zip2();
				deleteFiles(dir.getPath());
				
				Toast.makeText(this.getActivity(), "VID file exported successfully", Toast.LENGTH_LONG).show();
				this.getActivity().getSupportFragmentManager().popBackStack();	
			} else {
				Toast.makeText(this.getActivity(), getString(R.string.toast_vid_not_generated), Toast.LENGTH_LONG).show();
			}
			return vidFilePath;
		}
		// Share or upload: zip into the default directory and return the zip path
		if (!file.exists()) {
			return vidFilePath;
		}
		File zipFile = new File(FileUtils.getFileDirectory(), "SplashID-Export-" + fileName + ".vid.zip");
		Zipper zipper = new Zipper(getActivity(), zipPaths, zipFile.getPath());
		return zipper.zip2();
	}
	
	/**
	 * When the details pane is visible the fragment replaces fl_recorddetails with a fade and goes
	 * on the back stack under tag. Otherwise the host activity, which must be a
	 * HomeScreenActivity, displays it.
	 */
	void showFragment(Fragment fragment, String tag) {
		if (detailsPaneVisible) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction =
			                   fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fl_recorddetails, fragment);
			fragmentTransaction.addToBackStack(tag);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
		} else {
			((HomeScreenActivity)getActivity()).goToPortraitView(fragment, tag, null);
		}
	}
	
	/**
	 * Copies the app-private file named after the record id into "<id>.sfa" in 1024-byte chunks.
	 * An empty folder argument falls back to the default directory. It returns the copy's absolute
	 * path, or null on any I/O error.
	 */
	public String saveAttachmentToFilesFolder(String filesFolder, long recordId) {
		try {
			String filename = recordId + "";
			File fileDirectory;
			if (TextUtils.isEmpty(filesFolder)) {
				fileDirectory = FileUtils.getFileDirectory().getAbsoluteFile();
			} else {
				fileDirectory = new File(filesFolder);
			}
			File file = new File(fileDirectory, recordId + ".sfa");
			
			FileInputStream fis = getActivity().openFileInput(filename);
			FileOutputStream outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int count;
			while((count = fis.read(buffer, 0, 1024)) > -1) {
				outputStream.write(buffer, 0, count);
				// The buffer is zeroed after each chunk so attachment bytes do not stay in it.
				Arrays.fill(buffer, (byte)0);
			}
			fis.close();
			outputStream.close();
			return file.getAbsolutePath();
		 }catch(FileNotFoundException fnfe) {
			 fnfe.printStackTrace();
			 return null;
		 } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the whole icon, encrypts it with SplashBlowfishCryptor keyed by the UTF-8 bytes of
	 * RANDOM_STRING, and writes the Base64 text under the same name in destFile. It returns
	 * destFile's path, or null on error.
	 */
	public String saveIconToIconsFolder(File srcFile, File destFile) {
		try {
			FileOutputStream outputStream = new FileOutputStream(new File(destFile, srcFile.getName()));
			SplashBlowfishCryptor cryptor = new SplashBlowfishCryptor();
			cryptor.init(svidGenerator.RANDOM_STRING.getBytes("UTF-8"));
			FileInputStream fis = new FileInputStream(srcFile);
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
			String encryptedIconAsString = Base64.encode(cryptor.encryptByteBuffer(buffer));
			outputStream.write(encryptedIconAsString.getBytes());
			outputStream.close();
			return destFile.getAbsolutePath();
		 }catch(FileNotFoundException fnfe) {
			 fnfe.printStackTrace();
			 return null;
		 } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sets the destination that onActivityCreated checks to start the export.
	 */
	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}
}
