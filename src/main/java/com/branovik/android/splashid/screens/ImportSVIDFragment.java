/*
 * Imports an SVID export, either a plain file or a zip holding one, into the local database.
 * onCreateView resolves the path and probes it as a zip; a zip is first extracted by
 * UnZipOperation, which repoints mFilePath at the extracted .svid and sets the Icons folder.
 * importRecords then builds the SVIDReader and opens the password dialog, and a correct password
 * parses the file and lists its record names. The Done action runs DBMergeOperation, which picks
 * clash-free icon ids and then merges categories, types and records in that order. The later steps
 * read the id remap maps and isOverwrite that the earlier steps and the dialog's checkbox leave in
 * the fragment.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.branovik.android.splashid.datahandler.CategoryDBHandler;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.TypeDBHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.CustomIconUtils;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.SVIDReader;
import com.branovik.android.splashid.utils.SVIDReader.ImportedCategory;
import com.branovik.android.splashid.utils.SVIDReader.ImportedRecord;
import com.branovik.android.splashid.utils.SVIDReader.ImportedType;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ImportSVIDFragment extends Fragment {
	/**
	 * Shows one row per parsed record, filled by Import() after the password is accepted.
	 */
	ListView recordListView = null;

	ArrayList pendingItems = null;
	ArrayList pendingEntries = null;
	/**
	 * Set by importRecords; supplies the password check, parsed categories, types and records, the
	 * icon ids in iconAssigned and the key material RANDOM_STRING used to decrypt icons.
	 */
	private SVIDReader mSVIDReader = null;

	/**
	 * Starts as the path given to newInstance or the launching intent; after a zip is extracted it
	 * points at the extracted .svid. copyAttachment looks for a Files folder beside whatever this
	 * path names.
	 */
	private String mFilePath = null;
	/**
	 * Filled by the Decompress constructor with the extraction folder, trailing slash included;
	 * the merge deletes that folder when it finishes.
	 */
	private String unZipPath = "";
	private String mAttachmentPath = null;
	/**
	 * Set only after a zip is extracted, to the Icons folder inside the extraction; copyIcon reads
	 * encrypted icons from here.
	 */
	private String mIconPath = null;

	/**
	 * Maps each icon id used in the file to the local id it is stored under. DBMergeOperation adds
	 * every id in iconAssigned, even when it maps to itself, so the copy step runs for each icon
	 * referenced.
	 */
	private HashMap<Integer, Integer> changedIconID = new HashMap<Integer, Integer>();
	/**
	 * Imported category uid to the uid of a local category that already has the same name; records
	 * are moved to the local one.
	 */
	private HashMap<String, String> changedCategoryID = new HashMap<String, String>();
	/**
	 * Imported custom type uid to the uid of a local type with the same name; each record's typeID
	 * is passed through this map.
	 */
	private HashMap<String, String> changedTypeID = new HashMap<String, String>();
	/**
	 * Source icon ids already written, so an icon shared by several types or records is decrypted
	 * and copied once.
	 */
	private ArrayList<Integer> copiedIconIds = new ArrayList<Integer>();
	/**
	 * Chosen by the dialog's checkbox. When set, categories, types and records with matching uids
	 * are replaced in place instead of being added as new entries.
	 */
	private boolean isOverwrite = false;
	private boolean isSVIDByOwner = false;

	/**
	 * An empty path stored here makes onCreateView fall back to the path of the launching intent's
	 * data URI.
	 */
	public static ImportSVIDFragment newInstance(String filepath) {
		ImportSVIDFragment fragment = new ImportSVIDFragment();
		Bundle args = new Bundle();
		args.putString("filepath", filepath);
		fragment.setArguments(args);
		return fragment;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without HomeScreenActivity.STR_PWD set, the fragment removes itself, so no import runs.
		if (HomeScreenActivity.STR_PWD == null) {
			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean enabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		isOverwrite = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.done_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// On re-creation from saved state the screen pops itself and returns no view, so an import
		// is never resumed half done.
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		View viewRoot = inflater.inflate(R.layout.screen_import, null);
		recordListView = (ListView) viewRoot
				.findViewById(R.id.lv_records_to_import);
		mFilePath = getArguments().getString("filepath");
		if (TextUtils.isEmpty(mFilePath)) {
			// Needs the activity's intent to carry a data URI; otherwise getData() returns null
			// and this line throws.
			mFilePath = getActivity().getIntent().getData().getPath();
		}
		try {
			// Opening as a zip tells a zipped export from a plain SVID file
			ZipFile checkZip = new ZipFile(mFilePath);
			checkZip.close();
			// The unzip runs in the background and calls importRecords with the repointed path
			// when it completes.
			new UnZipOperation().execute(mFilePath);
		} catch (IOException ioException) {
			importRecords(mFilePath);
		} catch (Exception e) {
			SplashIDUtils.showAlertDlg(getActivity(),
					"Import Failed. SVID file may be invalid.");
			e.printStackTrace();
		}

		return viewRoot;
	}

	/**
	 * Returns true once the password dialog is shown, not once records are imported. A missing
	 * file returns false after an alert.
	 */
	private boolean importRecords(String filePath) {
		try {
			// The reader constructor throws if the file cannot be opened or read, and the alerts
			// below handle that.
			mSVIDReader = new SVIDReader(filePath);
			ImportWithPassword();
			return true;
		} catch (FileNotFoundException e) {
			SplashIDUtils.showAlertDlg(getActivity(),
					"Import Failed. SVID file may be invalid.");
			e.printStackTrace();
		} catch (IOException e) {
			SplashIDUtils.showAlertDlg(getActivity(),
					"Import Failed. SVID file may be invalid.");
			e.printStackTrace();
		}

		return false;
	}

	private void Import() throws IOException {
		// Parsing happens only after the password has been checked, since this method is reached
		// only from the dialog's OK handler.
		mSVIDReader.parse();

		ArrayList<ImportedRecord> records = mSVIDReader.getImportedRecords();

		String[] recordNames = new String[records.size()];

		for (int i = 0; i < records.size(); i++) {
			// Takes each record's first field value as its display name, so every record needs at
			// least one field value.
			recordNames[i] = records.get(i).allFieldValues[0];
		}

		ArrayAdapter adapter = new ArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_1, recordNames);

		recordListView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			// The merge runs on a worker thread and pops this screen when it ends, whether it
			// succeeds or fails.
			new DBMergeOperation().execute();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the given id when no file in the database folder has its decimal string as name;
	 * otherwise it draws a fresh id from CustomIconUtils and checks again. For example, with files
	 * "3" and "4" present, id 3 is replaced and the new id is retried until it names no existing
	 * file. The list is not updated, so it only reflects files present before the merge.
	 */
	private Integer getNewIconId(ArrayList<String> existingFileNames,
			Integer iconId) {
		if (!existingFileNames.contains("" + iconId)) {
			return iconId;
		}
		iconId = CustomIconUtils.getNewCustomIconID(getActivity());
		return getNewIconId(existingFileNames, iconId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The manage list keeps the path being imported; it is cleared once this screen holds it,
		// before the list comes back, so the list does not reuse it.
		Fragment manageListFragment = getActivity()
				.getSupportFragmentManager().findFragmentByTag("manage");
		if (manageListFragment != null
				&& manageListFragment instanceof ManageListFragment) {
			((ManageListFragment) manageListFragment).setFilePath(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class DBMergeOperation extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage("Importing Record(s)...");
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Icons are kept as files beside the database file, so that folder's file names are
			// the ids already taken.
			File sqliteDb = new File(new SplashIDDatabaseHandler(
					getActivity()).getSQLDBPath());
			File iconFolder = sqliteDb.getParentFile();
			ArrayList<String> existingFileNames = new ArrayList<String>();
			File[] files = iconFolder.listFiles();
			for (File f : files) {
				existingFileNames.add(f.getName());
			}

			// Every id the reader assigned gets an entry, so the merge below always takes the
			// mapped value for these icons.
			for (Integer existingIconId : mSVIDReader.iconAssigned) {
				Integer newIconId = getNewIconId(existingFileNames,
						existingIconId);

				changedIconID.put(existingIconId, newIconId);
			}

			return mergeImportWithDatabase();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			// On success the home list is marked for refresh before this screen pops; on failure
			// the alert pops it when dismissed.
			if (result) {
				HomeScreenActivity.markListForRefresh();
				Toast.makeText(getActivity(),
						"Imported SVID file Successfully.", Toast.LENGTH_SHORT)
						.show();
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				SplashIDUtils.showAlertDlg(getActivity(), "Error Importing",
						"Failed to Import the SVID file.",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().getSupportFragmentManager()
										.popBackStack();
							}
						});
			}
		}

	}

	/**
	 * Categories and types must be merged before records, because the record loop reads
	 * changedCategoryID and changedTypeID and looks up the stored categories and types. Any
	 * exception ends the merge with false. Writes and cloud uploads made before the exception are
	 * not undone here.
	 */
	private boolean mergeImportWithDatabase() {
		try {
			ArrayList<Long> recordUids = new ArrayList<Long>();
			CategoryDBHandler invoice = new SplashIDDatabaseHandler(
					getActivity()).getCategoryDBHandler();

			TypeDBHandler typesDBHandler = new SplashIDDatabaseHandler(
					getActivity()).getTypesDBHandler();
			RecordDBHandler recordsDBHandler = new SplashIDDatabaseHandler(
					getActivity()).getRecordsDBHandler();

			// Categories
			if (mSVIDReader.getImportedCategories() != null
					&& mSVIDReader.getImportedCategories().size() > 0) {
				for (ImportedCategory category : mSVIDReader
						.getImportedCategories()) {
					// A numeric uid under 100 marks a built-in category; for example "5" is
					// built-in while "1700000000123" is shared. A uid that fails to parse is
					// treated as shared.
					boolean isShared = true;
					try {
						if (Long.parseLong(category.uid) < 100) {
							isShared = false;
						}
					} catch (Exception e) {

					}
					if (!isShared) {
						// Built-in categories are never uploaded or remapped. In overwrite mode
						// the name is always reset; otherwise the category is written only when no
						// category with that uid exists.
						if (isOverwrite) {
							// Built-in category: not synced to the cloud
							invoice.resetCategory(category.uid, category.name);
						} else {
							if (invoice.getCategoryById(category.uid) == null) {
								invoice.resetCategory(category.uid,
										category.name);
							}
						}
						continue;
					}

					// Shared categories are matched by name. A match with another uid is remapped
					// in both modes. A match with the same uid is rewritten and uploaded only in
					// overwrite mode, and a missing name is created and uploaded in both modes.
					SplashIDCategory existingCategory = invoice
							.getCategoryByName(category.name);
					if (isOverwrite) {
						if (existingCategory != null) {
							if (existingCategory.getUid().equals(category.uid)) {
								invoice.resetCategory(category.uid,
										category.name);
								new WebServiceManager().addCategoryToCloud(
										category.uid, category.name, true,
										false, getActivity());
							} else {
								// Same name under another uid: map to the existing category
								changedCategoryID.put(category.uid,
										existingCategory.getUid());
							}
						} else {
							// New to DB
							invoice.resetCategory(category.uid, category.name);
							new WebServiceManager().addCategoryToCloud(
									category.uid, category.name, true, false,
									getActivity());
						}
					} else {
						if (existingCategory != null) {
							if (!existingCategory.getUid().equals(category.uid)) {
								changedCategoryID.put(category.uid,
										existingCategory.getUid());
							}
						} else {
							// New to DB
							invoice.resetCategory(category.uid, category.name);
							new WebServiceManager().addCategoryToCloud(
									category.uid, category.name, true, false,
									getActivity());
						}
					}
				}
			}

			for (ImportedType type : mSVIDReader.getImportedTypes()) {
				// getUniqueID is called with the type name; for system types outside overwrite
				// mode the type is written only when this returns null.
				String uid = typesDBHandler.getUniqueID(type.name, false);
				SplashIDType sqlType = type.toSplashIDType();
				// In overwrite mode a system type's stored definition is always replaced and
				// uploaded; otherwise an existing local system type is left untouched.
				if (type.uid.startsWith("0000000000000")) {
					if (isOverwrite) {
						// System Type
						if (changedIconID.containsKey(type.idIcon)) {
							sqlType.idIcon = changedIconID.get(type.idIcon);
							if (!copiedIconIds.contains(type.idIcon)) {
								copyIcon(type.idIcon, sqlType.idIcon);
								copiedIconIds.add(type.idIcon);
							}
						} else {
							sqlType.idIcon = type.idIcon;
						}
						typesDBHandler.resetType("typestable", sqlType, false);
						new WebServiceManager().addTypeToCloud("typestable",
								sqlType, false, getActivity());
					} else {
						if (uid == null) {
							// System Non-Customized Type only
							if (changedIconID.containsKey(type.idIcon)) {
								sqlType.idIcon = changedIconID.get(type.idIcon);
								if (!copiedIconIds.contains(type.idIcon)) {
									copyIcon(type.idIcon, sqlType.idIcon);
									copiedIconIds.add(type.idIcon);
								}
							} else {
								sqlType.idIcon = type.idIcon;
							}
							typesDBHandler.resetType("typestable", sqlType,
									false);
							new WebServiceManager().addTypeToCloud(
									"typestable", sqlType, false, getActivity());
						}
					}

				} else {
					// Custom Type
					SplashIDType existingType = typesDBHandler.getTypeByName(
							type.name);

					if (changedIconID.containsKey(type.idIcon)) {
						sqlType.idIcon = changedIconID.get(type.idIcon);

						if (!copiedIconIds.contains(type.idIcon)) {
							copyIcon(type.idIcon, sqlType.idIcon);
							copiedIconIds.add(type.idIcon);
						}
					} else {
						sqlType.idIcon = type.idIcon;
					}

					if (isOverwrite) {
						if (existingType != null) {
							if (existingType.getUid().equals(type.uid)) {
								typesDBHandler.resetType("typestable", sqlType,
										false);
								new WebServiceManager().addTypeToCloud(
										"typestable", sqlType, false,
										getActivity());
							} else {
								// Keyed by the converted type's uid, which is what records' typeID
								// values are looked up against.
								changedTypeID.put(sqlType.uid,
										existingType.getUid());
							}
						} else {
							// New to DB
							typesDBHandler.resetType("typestable", sqlType,
									false);
							new WebServiceManager().addTypeToCloud(
									"typestable", sqlType, false, getActivity());
						}
					} else {
						if (existingType != null) {
							if (!existingType.getUid().equals(type.uid)) {
								changedTypeID.put(sqlType.uid,
										existingType.getUid());
							}
						} else {
							// New to DB
							typesDBHandler.resetType("typestable", sqlType,
									false);
							new WebServiceManager().addTypeToCloud(
									"typestable", sqlType, false, getActivity());
						}
					}
				}
			}

			for (ImportedRecord record : mSVIDReader.getImportedRecords()) {
				SplashIDRecord newRecord = record.toSplashIdRecord();
				if (changedIconID.containsKey(record.iconID)) {
					newRecord.iconId = changedIconID.get(record.iconID);

					if (!copiedIconIds.contains(record.iconID)) {
						copyIcon(record.iconID, newRecord.iconId);
						copiedIconIds.add(record.iconID);
					}
				} else {
					newRecord.iconId = record.iconID;
				}

				// A record flagged custom gets its own nameless custom type, built from its
				// labels. The tenth label is forced to "Date Mod", so allLabelValue needs at least
				// ten entries. Because fields is the same array as record.allLabelValue, the
				// record's own label array changes too.
				if (record.isCustom == 1) {
					SplashIDType customType = new SplashIDType();
					customType.name = "";
					customType.fields = record.allLabelValue;
					customType.fields[9] = "Date Mod";
					customType.idIcon = newRecord.iconId;
					customType.mask = record.mask;

					newRecord.customtTypeID = typesDBHandler
							.addNewCustomType(customType, false, getActivity());
					newRecord.hasCustomType = 1;

				}
				// Looked up by the imported uid before that uid may be cleared below.
				SplashIDRecord existingRecord = recordsDBHandler
						.getRecordByUid(getContext(), newRecord.uid);

				String categoryID;
				if (changedCategoryID.containsKey(record.categoryID)) {
					categoryID = changedCategoryID.get(record.categoryID);
				} else {
					categoryID = record.categoryID;
				}
				newRecord.categoryID = categoryID;
				// The all-zero category id, or an id with no stored category, gives the record the
				// name "Unfiled".
				SplashIDCategory recordCategory = "0000000000000000".equals(categoryID)
						? null : invoice.getCategoryById(categoryID);
				newRecord.categoryName = recordCategory == null
						? "Unfiled"
								: recordCategory.getName();

				String typeID;
				if (changedTypeID.containsKey(record.typeID)) {
					typeID = changedTypeID.get(record.typeID);
				} else {
					typeID = record.typeID;
				}
				newRecord.typeID = typeID;
				// The type is looked up first among standard types, then with the flag set to
				// true. When both miss, the existing record's type name is kept if there is one,
				// else the imported name.
				SplashIDType type = typesDBHandler.getType(typeID, false);
				if (type == null) {
					// Let's check the Custom Type
					type = typesDBHandler.getType(newRecord.typeID, true);
				}
				if (type == null) {
					newRecord.typeName = existingRecord != null
							? existingRecord.typeName : newRecord.typeName;
				} else {
					newRecord.typeName = type.name;
				}

				// In overwrite mode a record whose uid already exists is updated in place. Any
				// other record is inserted with uid null and duid 0, and the duid read below is
				// whatever addNewRecord leaves in newRecord.
				if (isOverwrite) {
					if (existingRecord != null) {
						recordsDBHandler.updateRecord(newRecord, true);
					} else {
						newRecord.uid = null;
						newRecord.duid = 0;
						recordsDBHandler.addNewRecord(newRecord, true, false,
								getActivity());
					}

					// In overwrite mode copyAttachment names the stored attachment by the file's
					// attachment id rather than the record's duid.
					if (record.hasAttach == 1) {
						copyAttachment(record.attachmentName,
								record.attachmentID, newRecord.duid);
					}
				} else {
					newRecord.uid = null;
					newRecord.duid = 0;
					recordsDBHandler.addNewRecord(newRecord, true, false,
							getActivity());
					// Outside overwrite mode the attachment is stored under the new duid, and the
					// record is saved again after the copy.
					if (record.hasAttach == 1) {
						copyAttachment(record.attachmentName,
								record.attachmentID, newRecord.duid);
						recordsDBHandler.updateRecord(newRecord, true);
					}
				}
				// All record duids are gathered and uploaded to the cloud in one call after the
				// loop.
				recordUids.add(newRecord.duid);
			}

			long[] uids = new long[recordUids.size()];
			for (int i = 0; i < recordUids.size(); i++) {
				uids[i] = recordUids.get(i);
			}
			WebServiceManager wsm = new WebServiceManager();
			wsm.addRecordsToCloud(uids, false, getActivity());

			// A failure to delete the extracted files does not fail the import, since this step
			// has its own catch.
			try {
				File directory = new File(unZipPath);
				clearUnzipData(directory);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes depth first, because File.delete removes a directory only once it is empty. A path
	 * that is not a directory makes listFiles return null, and the loop then throws to the caller.
	 */
	private void clearUnzipData(File directory) {
		File[] files = directory.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				clearUnzipData(file);
			}
			file.delete();
		}
		directory.delete();
	}

	/**
	 * Copies Files/<fileName>.sfa, found beside mFilePath, into app-private storage. For example,
	 * mFilePath "/x/exp/a.svid" and fileName "doc" give "/x/exp/Files/doc.sfa". If that file is
	 * missing or escapes Files, the copy retries with Files/<attachID>.sfa. Both attempts name the
	 * output attachID in overwrite mode and duid otherwise.
	 */
	private void copyAttachment(String fileName, long attachID, long duid) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		File filesFolder = new File(mFilePath.substring(0,
				mFilePath.lastIndexOf('/'))
				+ "/Files");
		File sfaFile = new File(mFilePath.substring(0,
				mFilePath.lastIndexOf('/'))
				+ "/Files" + "/" + fileName + ".sfa");
		try {
			// A name with ".." parts that resolves outside Files is sent to the fallback, which
			// builds its name only from the numeric attachment id.
			if (!isInsideFolder(filesFolder, sfaFile)) {
				throw new FileNotFoundException(sfaFile.getPath());
			}
			// The output is opened before the input, so when the input is missing an empty output
			// file already exists; the fallback closes it and reopens the same name, truncating it
			// with MODE_PRIVATE.
			fos = getActivity().openFileOutput("" + ((isOverwrite) ? attachID : duid),
					Context.MODE_PRIVATE);
			fis = new FileInputStream(sfaFile);
			byte[] buffer = new byte[4096];
			int bytes = 0;
			while ((bytes = fis.read(buffer, 0, 4096)) > -1) {
				fos.write(buffer, 0, bytes);// write
			}
		} catch (FileNotFoundException e) {
			// Fall back to the attachment id as the file name
			try {
				sfaFile = new File(mFilePath.substring(0,
						mFilePath.lastIndexOf('/'))
						+ "/Files" + "/" + attachID + ".sfa");
				if (fos != null) {
					fos.close();
				}
				fos = getActivity().openFileOutput(
						"" + ((!isOverwrite) ? duid :  attachID), Context.MODE_PRIVATE);
				fis = new FileInputStream(sfaFile);
				byte[] buffer = new byte[4096];
				int bytes = 0;
				while ((bytes = fis.read(buffer, 0, 4096)) > -1) {
					fos.write(buffer, 0, bytes);// write
				}
			} catch (FileNotFoundException f) {
				// If the fallback file is also missing, the output stays empty and the import
				// carries on.
				e.printStackTrace();
			} catch (IOException f) {
				f.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(fis != null)
					fis.close();
				if(fos != null)
					fos.close();
			} catch (IOException e1) {
					e1.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths with a trailing separator, so ".." and symbolic links are resolved
	 * and a sibling such as "Files2" does not pass as inside "Files". For example
	 * "/x/Files/../s.sfa" becomes "/x/s.sfa", which does not start with "/x/Files/".
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		String root = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(root);
	}

	/**
	 * Reads the Base64 text of icon iconIdSrc from the extracted Icons folder, decodes it and
	 * decrypts it with Blowfish keyed by the reader's RANDOM_STRING bytes. The result goes into
	 * the database folder under iconIdDest, replacing any file already there. Failures are printed
	 * and leave that icon unwritten or empty.
	 */
	private void copyIcon(Integer iconIdSrc, Integer iconIdDest) {
		SplashIDDatabaseHandler invoice = new SplashIDDatabaseHandler(
				getActivity());
		File sqliteDb = new File(invoice.getSQLDBPath());
		File dir1 = sqliteDb.getParentFile();
		File dir2 = new File(mIconPath);

		SplashBlowfishCryptor decryptor = null;
		try {

			decryptor = new SplashBlowfishCryptor();
			// The key is the UTF-8 encoding of the reader's RANDOM_STRING, the same key material
			// used by the icon task below.
			decryptor.init(mSVIDReader.RANDOM_STRING.getBytes("UTF-8"));
			File icon2 = new File(dir2, "" + iconIdSrc);
			FileInputStream fis = null;
			FileOutputStream fos = null;
			byte[] buff2 = null;
			try {
				fis = new FileInputStream(icon2);
				File icon1 = new File(dir1, "" + iconIdDest);
				if (icon1.exists()) {
					icon1.delete();
				}
				fos = new FileOutputStream(icon1);

				// The file is taken in a single read sized by available(); for a local file that
				// is the bytes remaining.
				buff2 = new byte[fis.available()];
				fis.read(buff2);
				fis.close();
				fos.write(decryptor.decryptByteBuffer(Base64.decode(buff2)));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}finally{
				try {
					if(fis != null)
						fis.close();
					if(fos != null)
						fos.close();
				} catch (IOException ex) {
						ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks a clash-free id for every icon in iconAssigned and writes its decrypted copy in one
	 * pass, recording only the ids that changed. It shares changedIconID and the decryption scheme
	 * with copyIcon.
	 */
	private class CopyIconTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog = null;

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage("Processing custom icons...");
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			SplashIDDatabaseHandler sqlDb = new SplashIDDatabaseHandler(
					getActivity());
			File sqliteDb = new File(sqlDb.getSQLDBPath());
			File dir1 = sqliteDb.getParentFile();
			File dir2 = new File(mIconPath);
			ArrayList<String> existingFileNames = new ArrayList<String>();
			File[] files = dir1.listFiles();
			for (File f : files) {
				existingFileNames.add(f.getName());
			}

			SplashBlowfishCryptor decryptor = null;
			try {
				decryptor = new SplashBlowfishCryptor();
				decryptor.init(mSVIDReader.RANDOM_STRING.getBytes("UTF-8"));
				for (Integer icons : mSVIDReader.iconAssigned) {
					File icon2 = new File(dir2, "" + icons);
					// Existing names are collected once before the loop, so the ids chosen in this
					// pass are not added to the list.
					Integer iconId = getNewIconId(existingFileNames, icons);
					if (iconId.intValue() != icons.intValue()) {
						changedIconID.put(icons, iconId);
					}
					FileInputStream fis = null;
					FileOutputStream fos = null;
					byte[] buff2 = null;
					try {
						fis = new FileInputStream(icon2);
						File icon1 = new File(dir1, "" + iconId);
						fos = new FileOutputStream(icon1);

						buff2 = new byte[fis.available()];
						fis.read(buff2);
						fis.close();
						fos.write(decryptor.decryptByteBuffer(Base64
								.decode(buff2)));
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Base64DecoderException e) {
						e.printStackTrace();
					}finally{
						try {
							if(fis != null)
								fis.close();
							if(fos != null)
								fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mSVIDReader.iconAssigned.size() > 0) {
				progressDialog
						.setMessage("Processing custom icons... ("
								+ mSVIDReader.iconAssigned.indexOf(values) + "/"
								+ mSVIDReader.iconAssigned + ")");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
		}

	}

	/**
	 * Extracts the zip into a folder named after it under FileUtils.getFileDirectory(). For
	 * example "/sdcard/Download/backup.zip" with entry "data.svid" sets mFilePath to
	 * "<dir>/backup/data.svid" and mIconPath to "<dir>/backup/Icons". A null result, from an
	 * exception or a zip with no .svid entry, stops the import with an alert.
	 */
	private class UnZipOperation extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog
					.setMessage("Please wait. UnZipping is in Progress... This may take some time.");
			progressDialog.setCanceledOnTouchOutside(false);

		}

		@Override
		protected String doInBackground(String... arg0) {

			try {
				File filePath = new File(mFilePath);

				// String.replace removes every ".zip" occurrence in the name, not only the
				// extension.
				String filePathName = filePath.getName().replace(".zip", "");
				String svidFileName = new Decompress(mFilePath,
						FileUtils.getFileDirectory() + "/" + filePathName + "/")
								.unzip();
				if (svidFileName == null) {
					return null;
				}
				mFilePath = FileUtils.getFileDirectory() + "/" + filePathName
						+ "/" + svidFileName;
				mAttachmentPath = FileUtils.getFileDirectory() + "/"
						+ filePathName + "/Files";
				mIconPath = FileUtils.getFileDirectory() + "/" + filePathName
						+ "/Icons";
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "Executed";
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (result == null) {
				SplashIDUtils.showAlertDlg(getActivity(),
						"Import Failed. SVID file may be invalid.");
				return;
			}
			// Runs on the UI thread, so the password dialog can be shown straight away.
			importRecords(mFilePath);
		}
	}

	/**
	 * Extracts one zip into one folder. The constructor also records that folder in unZipPath so
	 * the merge can delete it, and creates the folder at once.
	 */
	public class Decompress {

		private String _zipFile;
		private String _location;

		public Decompress(String zipFile, String location) {
			_zipFile = zipFile;
			_location = location;
			unZipPath = location;
			// location must end with exactly one separator character, which is dropped before the
			// folder is created.
			_dirChecker(_location.substring(0, _location.length() - 1));
		}

		private void _dirChecker(String dir) {
			File f = new File(dir);
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		/**
		 * Returns the first entry name ending in ".svid", or null when there is none. The name may
		 * include a subfolder, for example "sub/data.svid", and is appended to the folder path as
		 * it stands.
		 */
		public String unzip() throws IOException {
			FileInputStream fis = null;
			ZipInputStream zis = null;
			String extractedFile = null;

			String filename;
			try {
			fis = new FileInputStream(_zipFile);
			zis = new ZipInputStream(
					fis);
			String targetRoot = new File(_location).getCanonicalPath()
					+ File.separator;
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				// Skip entries whose path would leave the target folder
				if (!new File(_location + ze.getName()).getCanonicalPath()
						.startsWith(targetRoot)) {
					continue;
				}
				// Later .svid entries are still extracted but are not used for the import.
				if (extractedFile == null && ze.getName().endsWith(".svid")) {
					extractedFile = ze.getName();
				}
				filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File fmd = new File(_location + filename);
					fmd.mkdirs();
					continue;
				}

				File file = new File(_location + filename);
				// Parent folders are created for entries whose directory entries are missing or
				// come after their files.
				File parent = new File(file.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}
				FileOutputStream fout = new FileOutputStream(_location
						+ filename);
				try {
					byte[] buffer = new byte[1024];
					int count;
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				} finally {
					fout.close();
				}

				zis.closeEntry();
				fout.close();
			}

			} finally {
				// Closing the zip stream also closes the file stream under it, so the file stream
				// is closed directly only if the zip stream was never created.
				if (zis != null) {
					zis.close();
				} else if (fis != null) {
					fis.close();
				}
			}

			return extractedFile;

		}
	}

	/**
	 * The overwrite checkbox is made visible only when the file's userID equals the UUID stored on
	 * this device; isOverwrite changes only through that checkbox. The OK and Cancel handlers are
	 * attached after show(), because getButton returns the buttons only once the dialog is
	 * showing. This also keeps the dialog open after an empty or wrong password.
	 */
	public void ImportWithPassword() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contentView = inflater.inflate(R.layout.dialog_svid_password,
				null);
		CheckBox cbOverwrite = (CheckBox) contentView
				.findViewById(R.id.cb_override);

		isSVIDByOwner = false;
		// userID must be non-null here, or this comparison throws.
		if (mSVIDReader.userID
				.equals(SplashIDSharedPreferences.getUUID(getContext()))) {
			cbOverwrite.setVisibility(View.VISIBLE);
			isSVIDByOwner = true;
		}

		cbOverwrite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						isOverwrite = isChecked;
					}
				});

		builder.setTitle("Enter SVID File Password").setView(contentView)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCancelable(false);

		Button okBtnView = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EditText pwdEditText = (EditText) dialog
						.findViewById(R.id.et_pwd);

				String newPwd = pwdEditText.getText().toString();
				// A whitespace-only entry is rejected the same way as an empty one, and the dialog
				// stays open.
				if (newPwd == null || newPwd.trim().length() <= 0) {
					SplashIDUtils.showToast("Please provide password",
							Toast.LENGTH_SHORT, getActivity());
					return;
				}

				// A correct password closes the dialog and fills the list. A wrong one reveals the
				// error text and waits for another try.
				if (mSVIDReader.isCorrectPassword(newPwd)) {

					dialog.dismiss();
					try {
						Import();
					} catch (IOException e) {
						SplashIDUtils.showAlertDlg(getActivity(),
								"Import Failed. SVID file may be invalid.");
						e.printStackTrace();
					}
				} else {

					// Wrong Password
					View errorTv = dialog.findViewById(R.id.tv_error);
					errorTv.setVisibility(View.VISIBLE);
				}
			}
		});

		Button cancelBtnView = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		cancelBtnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The screen is popped only when the back stack has entries, so Cancel with an
				// empty stack just closes the dialog.
				if (getActivity().getSupportFragmentManager()
						.getBackStackEntryCount() > 0
						) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});
	}

	/**
	 * Reads the whole stream into one string without line breaks and closes
	 * the stream.
	 */
	public String generateString(InputStream stream) {

		// Uses the platform's default charset and a 12288-character buffer.
		InputStreamReader reader = new InputStreamReader(stream);
		BufferedReader buffer = new BufferedReader(reader, 12288);
		StringBuilder sb = new StringBuilder();

		try {
			String cur;
			// readLine drops line terminators, so "a\nb" comes back as "ab". A read error keeps
			// what was read up to that point.
			while ((cur = buffer.readLine()) != null) {
				sb.append(cur);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
