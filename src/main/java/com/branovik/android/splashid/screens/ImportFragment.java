/*
 * Imports records from a vID file, which may arrive inside a zip archive, and merges them into the
 * local database and the cloud. onCreateView takes the path from the fragment arguments or the
 * launching intent and probes it as a zip. A zip is extracted by UnZipOperation, which points
 * mFilePath at the first .vid entry; a plain file goes straight to importRecords. importRecords
 * opens a VIDReader, asks for a password if needed, then parses and lists the records. The Done
 * menu item starts DBMergeOperation, which adds types, categories, records and attachments from
 * the parsed reader in the background and then sends the new records to the cloud.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.branovik.android.splashid.datahandler.CategoryDBHandler;
import com.branovik.android.splashid.datahandler.RecordDBHandler;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.datahandler.TypeDBHandler;
import com.branovik.android.splashid.entities.RecordInfo;
import com.branovik.android.splashid.entities.RecordTypeInfo;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;
import com.branovik.android.splashid.networkhandler.WebServiceManager;
import com.branovik.android.splashid.utils.FileUtils;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.branovik.android.splashid.utils.VIDReader;
import com.splashidandroid.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ImportFragment extends Fragment 
{
	ArrayList importList = null;
	ArrayList selectionList=null;
	/**
	 * Set by importRecords and used by Import, the password dialog and mergeImportWithDatabase.
	 * The merge reads the data that Import parsed into it.
	 */
	private VIDReader m_vidReader = null;
	/**
	 * Starts as the supplied path and is replaced by the extracted .vid path after unzipping.
	 * copyAttachment takes the attachment folder from this value.
	 */
	private String mFilePath = null;
	protected boolean enabled=true;
	ListView recordListView = null;

	/**
	 * Runs mergeImportWithDatabase off the main thread behind a progress dialog. Both outcomes end
	 * by popping this screen: success shows a toast, and failure pops only after the alert's
	 * button is pressed.
	 */
	private class DBMergeOperation extends AsyncTask < Void, Void, Boolean >
	{
		ProgressDialog progressDialog = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			return mergeImportWithDatabase();
		}	

		@Override
		protected void onPostExecute(Boolean result)
		{
			progressDialog.dismiss();
			
			if(result)
			{
				HomeScreenActivity.markListForRefresh();
				Toast.makeText(getActivity(), "Imported vID file Successfully.", Toast.LENGTH_SHORT).show();
				getActivity().getSupportFragmentManager().popBackStack();
			}
			else
			{
				SplashIDUtils.showAlertDlg(getActivity(), "Error Importing", "Failed to Import the vID file.", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().getSupportFragmentManager().popBackStack();
					}});
			}
		}
		@Override
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage("Importing Record(s)...");
			progressDialog.setCanceledOnTouchOutside(false);
		}		
	}

	/**
	 * Its execute argument is ignored; it reads and rewrites the mFilePath field instead, so
	 * importRecords in onPostExecute sees the extracted path.
	 */
	private class UnZipOperation extends AsyncTask < String, Void, String >
	{
		ProgressDialog progressDialog = null;

		@Override
		protected String doInBackground(String... params) 
		{
			try {
				String fileName = new File(mFilePath).getName();
				fileName = fileName.replace(".zip", "");
				String vidFileName = new Decompress(mFilePath, FileUtils.getFileDirectory() + "/" + fileName + "/").unzip();
				if (vidFileName == null) {
					return null;
				}
				mFilePath = FileUtils.getFileDirectory() + "/" + fileName + "/" + vidFileName;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "Executed";
		}	

		@Override
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			// A null result covers both an archive without a .vid entry and any exception during
			// extraction.
			if (result == null) {
				SplashIDUtils.showAlertDlg(getActivity(), "Import Failed. vID file may be invalid.");
				return;
			}
			// Runs on the main thread, so importRecords can show its dialogs and set the list
			// adapter.
			importRecords(mFilePath);
		}

		@Override
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.show();
			progressDialog.setMessage("Please wait.UnZipping in Progress... This may take some time.");
			progressDialog.setCanceledOnTouchOutside(false);
		}		
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no HomeScreenActivity.STR_PWD set, the fragment removes itself instead of
		// continuing the import.
		if(HomeScreenActivity.STR_PWD == null)
		{
			FragmentTransaction fragmentTransaction=getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.remove(this);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.done_menu, menu);
	}

	/**
	 * The path is stored under "filepath". onCreateView falls back to the intent data when that
	 * value is empty.
	 */
	public static ImportFragment newInstance( String data)
	{
		ImportFragment importFragment=new ImportFragment();
		Bundle bundle=new Bundle();
		bundle.putString("filepath", data);
		importFragment.setArguments(bundle);
		return importFragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// When recreated from saved state, the screen pops itself and returns no view, so an
		// import is never resumed.
		if(savedInstanceState != null)
		{
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		View view=inflater.inflate(R.layout.screen_import, null);		 
		recordListView= (ListView) view.findViewById(R.id.lv_records_to_import);
		mFilePath = getArguments().getString("filepath");
		if (TextUtils.isEmpty(mFilePath)) {
			// Requires the activity's intent to carry a data URI; its path is used as the file to
			// import.
			mFilePath = getActivity().getIntent().getData().getPath();
		}
		
		// Opening the file as a ZipFile only tests its format. ZipException is an IOException, so
		// any file that does not open as a zip takes the plain vID branch, and other exceptions
		// show the failure alert.
		try {
			new ZipFile(mFilePath).close();
			new UnZipOperation().execute(mFilePath);
		} catch (IOException e) {
			// Not a zip archive: treat it as a plain vID file
			importRecords(mFilePath);
		} catch (Exception e) {
			SplashIDUtils.showAlertDlg(getActivity(), "Import Failed. vID file may be invalid.");
			e.printStackTrace();
		}
		
		return view;
	}

	/**
	 * Returns true as soon as the reader opens. For a password-protected file, parsing happens
	 * later in the dialog's OK handler, not here.
	 */
	private boolean importRecords(String fileName) 
	{
		try {
			m_vidReader = new VIDReader(fileName);
			if(m_vidReader.isPasswordProtected())
			{
				ImportWithPassword();
			}	
			else
			{
				Import();
			}
		} catch (FileNotFoundException e) {
			SplashIDUtils.showAlertDlg(getActivity(), "Import Failed. vID file may be invalid.");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			SplashIDUtils.showAlertDlg(getActivity(), "Import Failed. vID file may be invalid.");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.action_done:
				new DBMergeOperation().execute();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Clears the file path held by the ManageListFragment registered under the tag "manage",
		// if one is present.
		Fragment listFragment = getActivity().getSupportFragmentManager().findFragmentByTag("manage");
		if(listFragment!=null && listFragment instanceof ManageListFragment)
		{
			((ManageListFragment)listFragment).setFilePath(null);
		}
	}
	
	/**
	 * The array length comes from getRecordsCount(), while i counts only RecordInfo entries (type
	 * entries are skipped), so the two must agree. Each row shows values[0] of a record.
	 */
	private void Import() throws IOException 
	{
		m_vidReader.parse();
		ArrayList recordsList = m_vidReader.getImportedData();		
		String recordarray[] = new String[m_vidReader.getRecordsCount()];		
		int i=0;
		for(int j=0;j<recordsList.size();j++)
		{
			if(recordsList.get(j) instanceof RecordInfo)
			{
				recordarray[i] = ((RecordInfo)recordsList.get(j)).values[0];
				i++;
			}
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, recordarray);
		recordListView.setAdapter(arrayAdapter);
	}
	
	public void ImportWithPassword ()
	{
		 // The buttons get null listeners here and real ones after show(), because getButton
		 // returns null before show. Overriding the listeners also stops a click from dismissing
		 // the dialog automatically, which lets a wrong password be retried.
		 final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	     .setTitle("Enter VID File Password")
	     .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_vid_password, null))

	     // Set up the buttons
	     .setPositiveButton(android.R.string.ok, null)
	     .setNegativeButton(android.R.string.cancel, null);

	 	final AlertDialog dialog = builder.create();
	    dialog.show();
	    // Back and outside touches cannot dismiss it; only Cancel or a correct password closes the
	    // dialog.
	    dialog.setCancelable(false);
	    
	    Button cPassword=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		cPassword.setOnClickListener(new View.OnClickListener() 
		{

		@Override
		public void onClick(View v) {	
			
			
			EditText etPwd = (EditText) dialog.findViewById(R.id.et_pwd);	
			String pwd = etPwd.getText().toString();			
			// toString never returns null, so in practice only an empty field reaches the toast
			// branch.
			if(pwd!=null && pwd.length()>0)
			{   
				if(m_vidReader.isCorrectPassword(pwd))
				{
				dialog.dismiss();
				try {
					Import();
				} catch (IOException e) {
					SplashIDUtils.showAlertDlg(getActivity(), "Import Failed. vID file may be invalid.");
					e.printStackTrace();
				}
				}
				else
				{
					// A wrong password reveals the error text and leaves the dialog open.
					dialog.findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				SplashIDUtils.showToast("Please provide password", Toast.LENGTH_SHORT, getActivity());
			}							     	  
		}

		});
		
		Button cancel=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		cancel.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {	
			dialog.dismiss();
			// Pops only when a back stack entry exists, so cancelling on an empty stack just
			// closes the dialog.
			if(getActivity().getSupportFragmentManager().getBackStackEntryCount()>0)
			getActivity().getSupportFragmentManager().popBackStack();
		}
		});
	}

	/**
	 * Joins all lines with their line terminators dropped, so "a\nb" yields "ab". A read error is
	 * printed and the text read so far is returned. The stream is always closed.
	 */
	public String generateString(InputStream stream) {

		InputStreamReader reader = new InputStreamReader(stream);
		BufferedReader buffer = new BufferedReader(reader, 12 * 1024);
		String line;
		StringBuilder builder = new StringBuilder();

		try {
			while (( line = buffer.readLine()) != null) {
				builder.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	/**
	 * Walks the imported entries in order. Each RecordTypeInfo sets the type used by the records
	 * after it, until the next type entry. Any exception returns false, but records already added
	 * stay in the database and are not sent to the cloud.
	 */
	private boolean mergeImportWithDatabase() 
	{		
		try 
		{
			ArrayList importedData = m_vidReader.getImportedData();			
			//iterate over whole imported data
			String typeUID = "0000000000000000";
			String typeName = "Unfiled";	
			long iconID=21;
			ArrayList duidList = new ArrayList();
			for (Object répcord : importedData) 
			{
				if (répcord instanceof RecordTypeInfo) {
					//A new type has been encountered
					RecordTypeInfo recordTypeInfo = (RecordTypeInfo) répcord;
					// check if type name exist already
					TypeDBHandler typeDBHandler = new SplashIDDatabaseHandler(getActivity()).getTypesDBHandler();					
					// Types are matched by name. A null result means no local type has that name,
					// so one is created here and on the cloud.
					typeUID = typeDBHandler.getUniqueID(recordTypeInfo.name, false);
					if (typeUID == null) {
						// Create New Type
						SplashIDType splashIdType = new SplashIDType();
						typeName = recordTypeInfo.name;
						splashIdType.name = typeName;
						splashIdType.fields = recordTypeInfo.fields;
						// Index 9 of the field names is forced to "Date Mod" to match values[9],
						// which receives the import timestamp below. This requires arrays of at
						// least ten entries.
						splashIdType.fields[9] = "Date Mod";
						splashIdType.idIcon = recordTypeInfo.iconId;
						splashIdType.mask = recordTypeInfo.mask;

						splashIdType.uid = typeDBHandler.addNewType("typestable", splashIdType, false,
								getActivity());					
						typeUID = splashIdType.uid;
						iconID = recordTypeInfo.iconId;

						// add type on cloud
						new WebServiceManager().addTypeToCloud("typestable", splashIdType, false, getActivity());
					} 
					else
					{
						// An existing type keeps the UID found by name; only the name and icon are
						// taken from the file.
						typeName = recordTypeInfo.name;
						iconID = recordTypeInfo.iconId;
					}					
				}
				else 
				{//record
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}																												
							
					RecordInfo recordInfo = (RecordInfo) répcord;
					SplashIDRecord splashIDRecord = new SplashIDRecord();

					RecordDBHandler recordDBHandler = new SplashIDDatabaseHandler(getActivity()).getRecordsDBHandler();
					CategoryDBHandler categoryDBObject = new SplashIDDatabaseHandler(getActivity()).getCategoryDBHandler();

					splashIDRecord.uid = null;
					splashIDRecord.palmuid = 0;
							
					// merge record categories
					splashIDRecord.categoryID = categoryDBObject.getCategoryUIDUsingLocalDBObj(getActivity(), recordInfo.categoryName);
					if (splashIDRecord.categoryID == null) {
						// Create New Category
						// insert new entry and return unique id for newly created category
						splashIDRecord.categoryID = categoryDBObject.insertNewCategory(getActivity(), recordInfo.categoryName);
						// add category to cloud
						new WebServiceManager().addCategoryToCloud(splashIDRecord.categoryID, recordInfo.categoryName, true, false, getActivity());
					}							
							
					splashIDRecord.typeID = typeUID;
					// The array is shared, not copied, so writing values[9] below also changes
					// recordInfo.values.
					splashIDRecord.values = recordInfo.values;
					long dateValue = System.currentTimeMillis();
					// Local time with a numeric zone offset, in the pattern yyyy-MM-dd HH:mm:ss Z.
					String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(dateValue));
					splashIDRecord.values[9] = date;
					splashIDRecord.notes = recordInfo.notes;
					splashIDRecord.hasCustomType = 0;
					splashIDRecord.customtTypeID = "";
					splashIDRecord.iconId = (int) iconID;
							
					// A per-record custom type is created when the first custom field name is
					// empty or equals "Field 1", ignoring case. It takes the current typeName, and
					// its ID replaces the empty customtTypeID.
					if (TextUtils.isEmpty(recordInfo.customFields[0]) || recordInfo.customFields[0].equalsIgnoreCase("Field 1")) 
					{
						//Custom Type
						SplashIDType splashIDCustomType = new SplashIDType();									
						TypeDBHandler typeDBHandler = new SplashIDDatabaseHandler(getActivity()).getTypesDBHandler();
						splashIDCustomType.name = typeName;
						splashIDCustomType.fields = recordInfo.customFields;
						splashIDCustomType.fields[9] = "Date Mod";
						splashIDCustomType.idIcon = recordInfo.iconId;
						splashIDCustomType.mask = recordInfo.mask;
						splashIDRecord.hasCustomType = 1;
						splashIDRecord.customtTypeID = typeDBHandler.addNewCustomType(splashIDCustomType, false, getActivity());
					}
							
					splashIDRecord.flags = 0;
					splashIDRecord.attachmentName = recordInfo.attName;
					splashIDRecord.attachmentKey = recordInfo.attKey;
					// duid is read only after addNewRecord. The attachment file name and the cloud
					// upload list both use it.
					recordDBHandler.addNewRecord(splashIDRecord, true, false, getActivity());
					if (!TextUtils.isEmpty(splashIDRecord.attachmentName))
						copyAttachment(recordInfo.attFileName, splashIDRecord.duid);
					duidList.add(splashIDRecord.duid);									
				}				
			}
			// The raw list holds boxed values; the cast unboxes each one into the primitive array.
			long[] duidArray = new long[duidList.size()];
			for(int cnt = 0;cnt <duidList.size();cnt++)
			{
				duidArray[cnt]=(long)duidList.get(cnt);
			}
			// All merged records go to the cloud in one call, after the loop finishes.
			new WebServiceManager().addRecordsToCloud(duidArray,false, getActivity());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Reads <folder of mFilePath>/Files/<name>.sfa; for example, /x/backup/a.vid with name k reads
	 * /x/backup/Files/k.sfa. The bytes are copied in 4 KB chunks into an app-private file named by
	 * documentId.
	 */
	private void copyAttachment(String attachmentFileName, long documentId) {
		InputStream in = null;
		OutputStream out = null;		
		String mPath = mFilePath.substring(0, mFilePath.lastIndexOf('/'));
		mPath = mPath + "/Files";
		try {
			try {
				File f = new File(mPath + "/"+ attachmentFileName + ".sfa");
					out = getActivity().openFileOutput( String.valueOf(documentId), Context.MODE_PRIVATE);
					in = new FileInputStream(f);

				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf, 0, buf.length)) > -1) 
				{
					out.write(buf, 0, len);
					}
				} 
			catch (FileNotFoundException e) 
			{
					e.printStackTrace();
					// On FileNotFoundException, one more attempt is made on the same path after
					// closing any opened output. Errors from that attempt are printed and not
					// rethrown.
					File f = new File(mPath + "/" + attachmentFileName + ".sfa");
							try {
								if (out != null) {
									out.close();
								}
								out = getActivity().openFileOutput("" + documentId, Context.MODE_PRIVATE);
								in = new FileInputStream(f);
								byte[] buf = new byte[4096];
								int len;
								while ((len = in.read(buf, 0, buf.length)) > -1) {
									out.write(buf, 0, len);
								}

							} 
							catch (FileNotFoundException e1) 
							{
								e.printStackTrace();
							}
							catch (IOException e1) 
							{
								e1.printStackTrace();
							}

			}
		} catch (IOException e) {

			e.printStackTrace();

		} finally 
		{
			// Both streams are closed here whatever path the copy took, including the one reopened
			// in the catch block.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Extracts every accepted entry of _zipFile beneath _location and reports the first .vid entry
	 * name.
	 */
	public class Decompress 
	{		 
		  private String _zipFile;
		  private String _location;		 
		  public Decompress(String zipFile, String location) 
		  {
		    _zipFile = zipFile;
		    _location = location;		 
		    // location is expected to end with a separator; the last character is trimmed before
		    // the folder is created.
		    dirChecker(location.substring(0,location.length()-1));
		  }		 
		  public String unzip() throws IOException 
		  {
		    FileInputStream fin = new FileInputStream(_zipFile);
		    ZipInputStream zin = new ZipInputStream(fin);
		    ZipEntry ze = null;
		    String re = null;
		    try {
		    while ((ze = zin.getNextEntry()) != null) 
		    {
		      // Entries that resolve outside the extraction folder, such as "../x.vid", get null
		      // and are skipped without being written.
		      File target = entryFile(ze.getName());
		      if (target == null) {
		        zin.closeEntry();
		        continue;
		      }
		      // Only the first .vid name is kept, even when later entries also end in .vid.
		      if (re == null && ze.getName().endsWith(".vid")) {
					re = ze.getName();
		      }
		      if(ze.isDirectory()) 
		      {
		        dirChecker(target.getPath());
		      } 
		      else 
		      {
		    	  String lpath = target.getPath();
		    	  // Parent folders are created here because an archive need not list directory
		    	  // entries before the files inside them.
		    	  int end = lpath.lastIndexOf("/");
		    	  if (end!=-1) 
		    	  {
		    		  String caPath = lpath.substring(0, end);              
		    		  File cafile = new File(caPath);
		    	  if(!cafile.exists()) 
		    	  {   
		    		  cafile.mkdirs(); 
		    	   }
		    	 }		 
		        FileOutputStream fout = new FileOutputStream(target);		 
		        try {
		        // Copies one byte per read call until the entry ends.
		        for (int c = zin.read(); c != -1; c = zin.read()) 
		        {
		          fout.write(c);
		        }		 
		        } finally {
		        fout.close();
		        }
		        zin.closeEntry();
		      }		 
		   }
		   } finally {
		   zin.close();
		   }
		   return re;
		  }		 
		  private File entryFile(String name) throws IOException 
		  {
		    File base = new File(_location).getCanonicalFile();
		    File target = new File(base, name).getCanonicalFile();
		    // Compares with a trailing separator so that a sibling such as /a/backupX is not
		    // treated as inside /a/backup.
		    if (target.equals(base) || target.getPath().startsWith(base.getPath() + File.separator)) 
		    {
		      return target;
		    }
		    return null;
		  }
		  private void dirChecker(String dir) 
		  {
		    File f = new File(dir);		 
		    if(!f.exists()) 
		    {
		      f.mkdirs();
		    }
		  }
	}	
}
