/*
 * Shows one stored record in detail and carries out the actions offered on it: edit, duplicate,
 * delete, opening or saving its attachment, and sending it as a VID file or by email. The host
 * calls setStorageLocation, setFilter and restoreState. onActivityCreated then binds the layout's
 * views, and showRecord fills them from the record loaded for duid. Activities started from here
 * use request codes 1, 2, 4, 11, 12 and 1000, and the host hands their results back through
 * handleActivityResult. The current record in details and the ids duid and uid are shared by every
 * action, so showRecord must have succeeded before any action runs.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.branovik.splashid.util.DialogFactory;
import com.splashidandroid.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the currently shown record and its identifiers in fields so that menu actions, dialogs and
 * listeners all act on whatever showRecord last loaded.
 */
public class DetailViewFragment extends SherlockFragment 
{
	/**
	 * Position of the shown record within recordList; deleteRecord uses it to choose which record
	 * to show next.
	 */
	int startingIndex;
	TextView typeView, categoryView, notesView;
	/**
	 * type and category come from restoreState and are passed to the record loader and to
	 * recordList.refresh; uid is passed to the record delete.
	 */
	String type, category, uid;
	/**
	 * Local record id; it also names the app-private file that holds the record's encrypted
	 * attachment.
	 */
	long duid;
	String searchText;
	/**
	 * Set by showRecord; it is null if the last load found no record, and every action method
	 * dereferences it.
	 */
	public Record details;		
	TextView localTextView;
	DatabaseHelper storageLocation;
	CheckBox localOnlyCheckBox;
	TextView localOnlyText;
	TextView lastModifiedView, mainLabel;
	ScrollView detailScroll;
	/**
	 * Index 0 is never assigned; labels for fields 1 to 8 sit at the same index as the field.
	 */
	TextView labelViews[] = new TextView[9];
	/**
	 * Shifted by one against the field number: dataViews[0] shows field 1, so field f uses
	 * dataViews[f-1].
	 */
	TextView dataViews[] = new TextView[8];
	ColorStateList defaultDataColors;
	/**
	 * As with labelViews, index 0 stays unset and iconViews[f] belongs to field f.
	 */
	ImageView iconViews[] = new ImageView[9];
	ImageView iconView;
	/**
	 * Static, so every instance shares the list set through setRecordList; deleteRecord needs it
	 * set before it runs.
	 */
	static RecordId recordList;
	RecordFilter filter = null; 
	View sendRecLayout = null;
	public CheckBox sendPasswordCheckBox = null;
	public AlertDialog sendDialog = null;
	public ProgressDialog progressDialog;
	Handler handler = new Handler();
	/**
	 * Path of the decrypted attachment copy handed to a viewer; handleActivityResult deletes that
	 * file when request 11 returns.
	 */
	String openedFilePath;
	/**
	 * Held in a field so the observer stays referenced while it watches the opened file.
	 */
	private FileObserver fileWatcher;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		// Inflates without a parent, so the layout's root parameters are not applied by a
		// container.
		return inflater.inflate(R.layout.fragment_detailview,null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	public void setStorageLocation (DatabaseHelper db) {
		this.storageLocation = db;
	}
	
	public void setFilter (RecordFilter filter) {
		this.filter = filter;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Looks up every view from the activity rather than from this fragment's own view, so the
		// fragment's layout must already be part of the activity's hierarchy.
		super.onActivityCreated(savedInstanceState);
		
		// One shared typeface is applied to all data and text views below, but not to the labels.
		Typeface tf = SplashID.getTypeface(getSherlockActivity());
		
		// record icon
		iconView =	(ImageView) getSherlockActivity().findViewById(R.id.icon);
		
		labelViews[1] = (TextView) getSherlockActivity().findViewById(R.id.dfield2label);
		labelViews[2] = (TextView) getSherlockActivity().findViewById(R.id.dfield3label);		
		labelViews[3] = (TextView) getSherlockActivity().findViewById(R.id.dfield4label);
		labelViews[4] = (TextView) getSherlockActivity().findViewById(R.id.dfield5label);
		labelViews[5] = (TextView) getSherlockActivity().findViewById(R.id.dfield6label);
		labelViews[6] = (TextView) getSherlockActivity().findViewById(R.id.dfield7label);
		labelViews[7] = (TextView) getSherlockActivity().findViewById(R.id.dfield8label);
		labelViews[8] = (TextView) getSherlockActivity().findViewById(R.id.dfield9label);
		// data areas
		dataViews[0] = (TextView) getSherlockActivity().findViewById(R.id.field2data);
		// Each data view gets the typeface as soon as it is found; findViewById returns null for a
		// missing id, and the next call would then throw.
		dataViews[0].setTypeface(tf);
		defaultDataColors = dataViews[0].getTextColors();
		dataViews[1] = (TextView) getSherlockActivity().findViewById(R.id.field3data);
		dataViews[1].setTypeface(tf);
		dataViews[2] = (TextView) getSherlockActivity().findViewById(R.id.field4data);
		dataViews[2].setTypeface(tf);
		dataViews[3] = (TextView) getSherlockActivity().findViewById(R.id.field5data);
		dataViews[3].setTypeface(tf);
		dataViews[4] = (TextView) getSherlockActivity().findViewById(R.id.field6data);
		dataViews[4].setTypeface(tf);
		dataViews[5] = (TextView) getSherlockActivity().findViewById(R.id.field7data);
		dataViews[5].setTypeface(tf);
		dataViews[6] = (TextView) getSherlockActivity().findViewById(R.id.field8data);
		dataViews[6].setTypeface(tf);
		dataViews[7] = (TextView) getSherlockActivity().findViewById(R.id.field9data);
		dataViews[7].setTypeface(tf);
		localTextView = (TextView) getSherlockActivity().findViewById(R.id.tv_localtxt);
		localTextView.setTypeface(tf);
		// icon views
		iconViews[1] = (ImageView) getSherlockActivity().findViewById(R.id.dfield2image);
		iconViews[2] = (ImageView) getSherlockActivity().findViewById(R.id.dfield3image);
		iconViews[3] = (ImageView) getSherlockActivity().findViewById(R.id.dfield4image);
		iconViews[4] = (ImageView) getSherlockActivity().findViewById(R.id.dfield5image);
		iconViews[5] = (ImageView) getSherlockActivity().findViewById(R.id.dfield6image);
		iconViews[6] = (ImageView) getSherlockActivity().findViewById(R.id.dfield7image);
		iconViews[7] = (ImageView) getSherlockActivity().findViewById(R.id.dfield8image);
		iconViews[8] = (ImageView) getSherlockActivity().findViewById(R.id.dfield9image);
		
		// type, category, notes
		typeView = (TextView) getSherlockActivity().findViewById(R.id.typedata);
		// Type, category, last-modified and notes views, plus the main label, use the same
		// typeface.
		typeView.setTypeface(tf);
		categoryView = (TextView) getSherlockActivity().findViewById(R.id.catdata);
		categoryView.setTypeface(tf);
		lastModifiedView = (TextView) getSherlockActivity().findViewById(R.id.tv_last_modified);
		lastModifiedView.setTypeface(tf);
		notesView = (TextView) getSherlockActivity().findViewById(R.id.notedata);	
		notesView.setTypeface(tf);
		mainLabel = (TextView) getSherlockActivity().findViewById(R.id.mainlabel);
		mainLabel.setTypeface(tf);
		
		localOnlyCheckBox = (CheckBox) getSherlockActivity().findViewById(R.id.cb_localonly);
		localOnlyText = (TextView) getSherlockActivity().findViewById(R.id.tv_localonly_text);

		detailScroll = (ScrollView) getSherlockActivity().findViewById(R.id.detailedscrolllayout);
		// The record area stays hidden until showRecord finds a record.
		detailScroll.setVisibility(View.INVISIBLE);
		detailScroll.setOnKeyListener(new DetailKeyListener(this));
		
		// Only the standalone detail activity shows a record right away, using the duid set
		// earlier by restoreState; other hosts call showRecord themselves.
		if (getSherlockActivity() instanceof DetailedViewActivity)
			showRecord(duid);
		
		return;
	} 
	
	public static void setRecordList (RecordId list) {
		recordList = list;
		return;
	}
	
	/**
	 * One listener serves both the Cancel and Done buttons of the send dialog built in
	 * showSendRecDialog.
	 */
	View.OnClickListener buttonClickListener = new SendRecClickListener(this);
	
	/**
	 * Loads the record for icurrentuid and fills every view, showing a field only when it has
	 * data. It returns true when a record was shown, and false when none was found, in which case
	 * the area is hidden.
	 */
	public boolean showRecord (long icurrentuid) 
	{
		// determine the record to show
		if(storageLocation==null || storageLocation.database==null)
			storageLocation=DatabaseHelper.getInstance(getSherlockActivity());
		// Falls back to the shared helper when no usable database was given, so the loader always
		// gets an open database.
		RecordDetailLoader loader = new RecordDetailLoader (getSherlockActivity(), storageLocation.database);
		details = loader.loadRecord(icurrentuid, type, category);
		boolean isLocalOnly = LocalOnlyStore.getInstance(getSherlockActivity(),storageLocation.database).isLocalOnly(icurrentuid);
		localOnlyCheckBox.setChecked(isLocalOnly);
		if (isLocalOnly) {
			localOnlyText.setVisibility(View.VISIBLE);
		}
		else {
			localOnlyText.setVisibility(View.GONE);
		}
		if(details != null){
			detailScroll.setVisibility(View.VISIBLE);

			System.out.println("Pwwath:"+storageLocation.database.getPath());

			// Icon ids of 1000 or more are looked up as image files in the database's folder;
			// lower ids index the bundled icon table.
			if (details.iconId >= 1000)
			{
				// custom icons are stored as files next to the database
				try {
					// The folder searched is the parent of the database file's path.
					String foldername = new File(storageLocation.database.getPath()).getParentFile().getPath();				
					File dir = new File(foldername);
					String filenames[]=null;
					String foundFileName=null;
					if(dir.isDirectory())
					{
						filenames = dir.list();
						
						// The first file name, in listing order, that is the decimal icon id followed
						// by an extension wins. For example, iconId 1005 matches "1005.png".
						String searchFileName=new StringBuilder().append(details.iconId).toString();
					    for (int i = 0; i < filenames.length; i++)
					    {
					    	int index=filenames[i].startsWith(searchFileName+".") ? 0 : -1;
					    	if( index >=0)
					    	{
					    		foundFileName=filenames[i];
					    		break;
					    	}
					    	else
					    	{
					    		String fileName=String.valueOf(details.iconId);
					    		if(filenames[i].equals(fileName))
					    		{
					    			foundFileName=filenames[i];
					    			break;
					    		}
					    	}
					    }
					}
					Bitmap bmp=null;
					// With no matching file, the first bundled icon is shown. Any exception in
					// this block is only printed, and the icon view keeps whatever it showed
					// before.
					if(foundFileName != null)
					{
						bmp =BitmapFactory.decodeFile(foldername+"/"+foundFileName);
					}
					else
					{
						bmp=BitmapFactory.decodeResource(getResources(), IconResources.icons[0]);
					}
					iconView.setImageBitmap(bmp);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else
			{
				// Here iconId is used directly as an index into the bundled icon table.
				iconView.setImageResource(IconResources.icons[details.iconId]);
			}
			// Field 0 is the record's title; fields 1 to 8 fill the eight data rows, and field 9
			// holds the last-modified date.
			mainLabel.setText(details.fields[0]);
			setLongClickCopy (mainLabel, details.fields[0]);
			// First pass: sets the text, masking and visibility of each data row and its
			// separator.
			for (int field = 1; field < 9; field++) 
			{
				
				setLongClickCopy (dataViews[field-1], details.fields[field]);
				
				// find the separator corresponding to this text view and show or hide
				int textViewId = this.getResources().getIdentifier("separator_"+(field+1), "id", getSherlockActivity().getPackageName());
				View separator = getSherlockActivity().findViewById(textViewId);
				
				//This code will only process for the field which will have the record data
				//The remaining field are the extra field which does not have any data in it.
				dataViews[field-1].setOnClickListener(null);
				dataViews[field-1].setTextColor(defaultDataColors);
				// A field holding only whitespace counts as empty, and its row and separator are
				// hidden.
				if ( !details.fields[field].trim().equals("") ) {
					
					//Protected fields are shown masked as "****" until the user clicks them.
					//The other fields are displayed with their value as it is.
					if(( (details.passwordMask >> field ) &  0x01 ) == 1)
					{
						TextView textView = dataViews[field-1];
						
						String revealedData = details.fields[field];
						textView.setText("****");
						textView.setOnClickListener(new PasswordRevealListener (this, textView, revealedData));
					}
					else {
						dataViews[field-1].setText(details.fields[field]);
					}
					dataViews[field-1].setVisibility(View.VISIBLE);
					separator.setVisibility(View.VISIBLE);
					
				} else { //This code will hide the extra field which does not have any data in it.
					dataViews[field-1].setText("");
					separator.setVisibility(View.GONE);
					dataViews[field-1].setVisibility(View.GONE);
				}
			}
			
			// Second pass: sets each field's label, and decides whether the label and the open-URL
			// icon are shown.
			for (int field = 1; field < 9; field++) 
			{				
				// show the label and image (if URL present) if data is present for a field
				// hide if no data for the field
				if ( !details.fieldLabels[field].trim().equals("") ) {
					labelViews[field].setText(details.fieldLabels[field].toUpperCase());
				} else {
					labelViews[field].setText(("Custom " + ( field + 1 )).toUpperCase());
				}	
				
				// Label and icon follow the same emptiness test as the data row in the first pass.
				if (details.fields[field].trim().equals(""))		
				{					
					iconViews[field].setVisibility(View.GONE);
					labelViews[field].setVisibility(View.GONE);					
				}
				else
				{
					labelViews[field].setVisibility(View.VISIBLE);	// set visibility when data is present
					
					// if the field has a web page put up an icon for opening a browser
					if ( ( details.fields[field].trim().toLowerCase().startsWith("www.") )
						|| (details.fields[field].trim().toLowerCase().startsWith("http://")) || (details.fields[field].trim().toLowerCase().startsWith("https://")) )
					{
						iconViews[field].setVisibility(View.VISIBLE);
						iconViews[field].setOnClickListener(new OpenUrlListener(this, details.fields[field], details.fields[1].trim(), details.fields[2].trim()));	// allow to open the site if icon is clicked

						if (field != 0)
						{
							dataViews[field-1].setClickable(true);
							dataViews[field-1].setTextColor(Color.BLUE);
		 					dataViews[field-1].setOnClickListener(new OpenUrlListener(this, details.fields[field], details.fields[1].trim(), details.fields[2].trim()));
						}
					}
					else
					{
						iconViews[field].setVisibility(View.GONE);
					}
				}
			}
			
			// type and category
			typeView.setText(details.typeName);
			setLongClickCopy (typeView, typeView.getText().toString());
			categoryView.setText(details.categoryName);
			setLongClickCopy (categoryView, categoryView.getText().toString());
			
			// show the last modified date
			try {
				// Reads field 9 as year-month-day and rewrites it as an abbreviated month, day and
				// year in the default locale; on a parse failure the view's text is left as it
				// was.
				SimpleDateFormat dbTime = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date date = dbTime.parse(details.fields[9]);
				SimpleDateFormat localTime = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
				String dateString = localTime.format(date);
				lastModifiedView.setText("Last modified on " + dateString);
			} catch (ParseException e) {
				// do nothing, leave this field blank
			}
			
			// This is the notes container, distinct from the notesView text field; it is hidden
			// when the notes are null or empty.
			View notesview=getSherlockActivity().findViewById(R.id.notes_view);
			
			// show the notes
			if (TextUtils.isEmpty(details.notes)) {
				notesview.setVisibility(View.GONE);
			}
			else {
				notesview.setVisibility(View.VISIBLE);
				notesView.setText(details.notes);
			}
			
			setLongClickCopy (notesView, notesView.getText().toString());
			
			// The attachment row is hidden first and shown only when the record names an
			// attachment and its stored file can be opened.
			View attachmentView = getSherlockActivity().findViewById(R.id.attachment_view);
			
			attachmentView.setVisibility(View.GONE);
			
			boolean isFileExists;
			// Opening the app-private file named by duid serves only as an existence check.
			try {
				FileInputStream in = getSherlockActivity().openFileInput(""+duid);
				in.close();
				isFileExists = true;
			} catch (IOException e) {
				e.printStackTrace();
				isFileExists = false;
			}
			
			if (!TextUtils.isEmpty(details.attachmentName) && isFileExists) {
				
				attachmentView.setVisibility(View.VISIBLE);
				
				TextView attchment = (TextView) getSherlockActivity().findViewById(R.id.tv_attachment_name);

				attchment.setText(details.attachmentName);
				attchment.setTypeface(SplashID.getTypeface(getSherlockActivity()));
				setLongClickCopy (attchment, attchment.getText().toString());
				
				(getSherlockActivity().findViewById(R.id.ib_open_attachment)).setOnClickListener(new OpenAttachmentListener(this));
			}
			
			return true;
		}
		else {
			detailScroll.setVisibility(View.INVISIBLE);
			return false;
		}		
	}
	/**
	 * Long-pressing the view hands the given text to CopyOnLongClickListener. The text is captured
	 * at call time, so later changes to the view are not seen.
	 */
	private void setLongClickCopy (TextView textView, final String s) 
	{
		textView.setOnLongClickListener(new CopyOnLongClickListener (this, s, textView));
	}
	
	//Opening File Attached to the Record
	public String decryptFileTo(String openDirPath) {
		// Decrypts the stored attachment into openDirPath, or into the external storage root when
		// that is empty, under the record's attachment name. It returns the absolute path of the
		// written file, or null if any I/O step fails.
		Log.d("OPEN", "OPEN DIR PATH = " + openDirPath);
		try {
			String fileDuid = ""+duid;
			
			File openFilePath; 
			
			// Both null and "" select the external storage root.
			if (TextUtils.isEmpty(openDirPath)) {
				openFilePath = Environment.getExternalStorageDirectory().getAbsoluteFile(); 
			}
			else {
				openFilePath = new File(openDirPath);
			}

			File filePath = new File(openFilePath, details.attachmentName);
			
			// Refuses an attachment name that resolves outside the target folder. For example,
			// "../x" under "/sdcard" becomes "/x", which lacks the "/sdcard/" prefix, so an
			// IOException is thrown and null is returned.
			if (!isInsideFolder(openFilePath, filePath)) {
				throw new IOException("Attachment name leads outside of " + openFilePath.getPath());
			}
			
	        FileOutputStream outStream = new FileOutputStream(filePath);
	        
	        // The decryption key is the UTF-8 bytes of the record's attachment key.
	        PasswordHasher hasher = new PasswordHasher();
	        hasher.setKey(details.attachmentKey.getBytes("UTF-8"));
	        
	        FileInputStream inStream = getSherlockActivity().openFileInput(fileDuid);
	        
	        // The file is processed in 32-byte blocks. Each block is decrypted and written as a
	        // full 32 bytes, then the buffer is zeroed before the next read.
	        int size = 32;
	        byte[] buffer = new byte[size];
	        
	        while ((inStream.read(buffer, 0, size)) > -1) {
	           byte[] content = hasher.decrypt(buffer);
	           outStream.write(content, 0, size);
	           Arrays.fill(buffer, (byte) 0);
	        }
	        
	        inStream.close();
	        outStream.close();
	        
	        return filePath.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after one of the caught exceptions.
		return null;
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator
	 * appended to the base stops "/a/b" from accepting "/a/bc/x", and a target equal to the folder
	 * itself returns false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Decrypts the attachment to external storage and asks the system to view it, using request
	 * code 11. It then registers for deletion on exit and starts watching the copy.
	 */
	final void openAttachment() {
		
		// A null return means the decryption failed, and nothing further happens.
		openedFilePath = decryptFileTo(null);
		
		if (!TextUtils.isEmpty(openedFilePath)) {
			
			Intent second = new Intent();
			second.setAction(Intent.ACTION_VIEW);
			
			File file = new File(openedFilePath);
			
			try {
				// The extension is the text after the last '.'. With no dot, lastIndexOf gives -1,
				// so the whole path is used as the extension.
				String fileExt = openedFilePath.substring(openedFilePath.lastIndexOf('.') + 1);
	
		   		MimeTypeMap mime = MimeTypeMap.getSingleton();
		   		
		   		// The MIME type comes from the extension. If no viewer handles it, the catch below
		   		// offers a chooser without a type.
		   		String type = mime.getMimeTypeFromExtension(fileExt);
		   		
		   		second.setDataAndType(Uri.fromFile(file), type);
		   		
		        getSherlockActivity().startActivityForResult(second,11);
			} catch (ActivityNotFoundException e) {
				// The fallback also uses request code 11, so the cleanup in handleActivityResult
				// still runs; any other exception is reported with a toast.
				Intent second1 = new Intent(Intent.ACTION_VIEW);
				second1.setData(Uri.fromFile(file));
				
				Intent chooser = Intent.createChooser(second1, "Choose an application to open");
				
                getSherlockActivity().startActivityForResult(chooser,11);
			} catch (Exception e) {
				Toast.makeText(getSherlockActivity(), "Unable to open the attachment", Toast.LENGTH_LONG).show();
			}
			
			// Marks the copy for removal when the JVM exits, in addition to the deletion done when
			// request 11 returns.
			file.deleteOnExit();
			
			// Watches the opened copy for access and read-only close events.
			watchOpenedFile (openedFilePath);
			
			SessionManager.setCurrent(null);
		}
		
	}
	
	/**
	 * Keeps the new observer in fileWatcher and starts it at once.
	 */
	private void watchOpenedFile (String filename) {
		fileWatcher = new FileWatcher(this, filename, FileObserver.ACCESS | FileObserver.CLOSE_NOWRITE);
		fileWatcher.startWatching();
	}

	/**
	 * Dispatches results by the request codes used in this class: 2 after an edit, 4 after
	 * editRecordById, 12 with a chosen save path, 1 after a duplicate, and 11 after viewing an
	 * attachment.
	 */
	void handleActivityResult (int requestCode, int resultCode, Intent resultIntent) 
	{
		// handles when an activity returns, most notibly the edit activity
		if (requestCode==2) 
		{
			// refresh the displayed record after an edit
			showRecord(duid);
		} 
		else if (requestCode==4) 
		{
	        // An edit started through editRecordById (code 4) closes the host instead of
	        // refreshing it.
	        getSherlockActivity().finish();
		} 
		else if (requestCode==12 && resultCode == Activity.RESULT_OK) {

        	// The result intent must carry a "filepath" extra; the attachment is decrypted into
        	// that directory.
        	decryptFileTo(resultIntent.getStringExtra("filepath"));
        }

		// Checked separately from the chain above, so code 1 (duplicate) ends a standalone detail
		// activity.
		if (requestCode==1) 
		{
			if (getSherlockActivity() instanceof DetailedViewActivity) {
	        	getSherlockActivity().finish();	// mark finished
			}
		}
		
		// Code 11 deletes the decrypted copy with an external "rm -f" and clears openedFilePath
		// only when that command is launched.
		if (requestCode == 11 && openedFilePath != null) {
			try {
				Runtime.getRuntime().exec(new String[] {"rm", "-f", openedFilePath});
				openedFilePath = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	// intent methods for each action

	public  void duplicateRecord() 
	{
		// Looks up category and type names for the shown record and opens the add screen in
		// duplicate mode, with request code 1.
		String category;
		String type;
				
		category = RecordDao.getCategoryName(storageLocation.database, details.recordUid);
		type = RecordDao.getTypeName(storageLocation.database, details.recordUid);
		
		// The add screen receives the type uid and the source record uid, so it can prefill from
		// the original record.
		Intent myIntent = new Intent (getSherlockActivity(),AddRecordActivity.class);
		myIntent.putExtra("selectedCategory", category);
		myIntent.putExtra("selectedType", type);
		myIntent.putExtra("uidType", details.typeUid);
		
		
		myIntent.putExtra("isDuplicate", true);
		myIntent.putExtra("uidRecord", details.recordUid);
	    
		getSherlockActivity().startActivityForResult(myIntent,1);
	}
	
	/**
	 * Opens the editor for the shown record with request code 2, so handleActivityResult reloads
	 * it afterwards.
	 */
	public void  editRecord() 
	{
		String category;
		String type;
				
		category = RecordDao.getCategoryName(storageLocation.database, details.recordUid);
		type = RecordDao.getTypeName(storageLocation.database, details.recordUid);
		
		Intent myIntent = new Intent (getSherlockActivity(),EditRecordActivity.class);
		myIntent.putExtra("selectedCategory", category);
		myIntent.putExtra("selectedType", type);
	
		myIntent.putExtra("uidRecord", details.recordUid);
	    getSherlockActivity().startActivityForResult(myIntent,2);
	}

	/**
	 * Same as editRecord but for any record id, with request code 4, so the host finishes when the
	 * editor returns.
	 */
	public void editRecordById (long uidRecord) {
		String category;
		String type;
				
		category = RecordDao.getCategoryName(storageLocation.database, uidRecord);
		type = RecordDao.getTypeName(storageLocation.database, uidRecord);
		
		Intent myIntent = new Intent (getSherlockActivity(),EditRecordActivity.class);
		myIntent.putExtra("selectedCategory", category);
		myIntent.putExtra("selectedType", type);
	
		myIntent.putExtra("uidRecord", uidRecord);
	    getSherlockActivity().startActivityForResult(myIntent,4);
	}
	
	/**
	 * Asks for confirmation first; only OK deletes, and Cancel just closes the dialog.
	 */
	public void confirmDeleteRecord() {
		AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(getSherlockActivity());
		dialogBuilder.setMessage(getString(R.string.msg_ays_delete_this_record));
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteRecord();
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButton("Cancel", null);
		AlertDialog dialog=dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Deletes the shown record, refreshes the shared list, and then shows a neighbouring record,
	 * or leaves when the list is now empty.
	 */
	public void deleteRecord() 
	{
		RecordDao recordDao = RecordDao.getInstance(getSherlockActivity(), storageLocation.database);
		recordDao.deleteRecord(uid, duid);
		// Rebuilds recordList with the same type, category and search text, so the count and
		// positions below reflect the deletion.
		recordList.refresh(type, category, details.typeUid, details.categoryUid, searchText, 4);
		// set startingIndex back 1 if displaying last record to display the next last in list
		int listSize = recordList.getCount();
		// With nothing left, a standalone activity returns to its caller, while an embedded
		// fragment just hides the detail area.
		if (listSize == 0) {	
			if (getSherlockActivity() instanceof DetailedViewActivity) {
				returnToCaller();
			}
			else {
				detailScroll.setVisibility(View.INVISIBLE);
			}
		} else {
			// Keeps the index in range. With 5 records and index 4 (the last) shown, the count
			// drops to 4, so the index becomes 3. An index past the end is clamped to count minus
			// 1.
			if ( (startingIndex) == listSize) {
				startingIndex--;
			}
			else if (startingIndex > listSize) {
				startingIndex = listSize - 1;
			}
			// duid and uid are updated here, so later actions target the record now shown.
			duid = recordList.getDuid(startingIndex);
			uid = recordList.getUid(startingIndex);
			showRecord(duid);
		}
    }	
	
	/**
	 * Offers Open or Save for the attachment; OpenOrSaveListener receives the index of the choice.
	 */
	final void showOpenOrSaveDialog() {
		final CharSequence[] items = {"Open", "Save to SD card"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle("Open or Save");
		builder.setItems(items, new OpenOrSaveListener (this)).show();
	}
	
	/**
	 * Reports RESULT_OK with result "0" to the activity that started the host, then finishes it.
	 */
	public void returnToCaller() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "0");
		getSherlockActivity().setResult(Activity.RESULT_OK, returnIntent);
        {
                getSherlockActivity().finish(); // return to the initializing activity
        }
	}
	
	/**
	 * Shows a simple alert with a single OK button that only dismisses it.
	 */
	void showMessage(String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setMessage(errorMessage);
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	/**
	 * Restores the navigation state from the bundle keys listed below; a null bundle leaves every
	 * field unchanged. It must run before onActivityCreated for a standalone host to show the
	 * intended duid.
	 */
	public void restoreState(Bundle s) 
	{
		if (s != null) {
			startingIndex = s.getInt("startingIndex");			
			
			category = s.getString("category");
			type = s.getString("type");
			uid = s.getString("uid");
			duid = s.getLong("duid");
			searchText = s.getString("searchText");
		}
	}
	
	/**
	 * Builds a password dialog from a layout; its OK and Cancel buttons get listeners that receive
	 * this fragment and the dialog.
	 */
	public void showSetPasswordDialog() {
		LayoutInflater factory = LayoutInflater.from(getSherlockActivity());

		View textEntryView = factory.inflate(R.layout.emailvidpassworddialog, null);
		
		final Dialog passworDialobBox= new Dialog(getSherlockActivity());
		passworDialobBox.setTitle("Set Password");
		
		passworDialobBox.setContentView(textEntryView);
		
		// The OK listener also gets the inflated view, so it can read what was entered.
		textEntryView.findViewById(R.id.okBtn).setOnClickListener(new SetPasswordOkListener(this, textEntryView, passworDialobBox));
		textEntryView.findViewById(R.id.cancelBtn).setOnClickListener(new CancelListener(this, passworDialobBox));
		
		passworDialobBox.show();
	}

	/**
	 * Exports the shown record as VID text protected by the given password and offers it through a
	 * share chooser with request code 1000. With an attachment, the text and a copy of the stored
	 * attachment are zipped together first.
	 */
	public void sendVidFile(String password) {
		
		VidExporter vidExporter;
		
		String vid;
		
		// A non-empty attachment name chooses the attachment export; a null or empty name uses the
		// plain export. The second constructor argument differs between the two.
		if( details.attachmentName !=null && details.attachmentName.length() >0 ) {
			
			vidExporter = new VidExporter(password, 11, getSherlockActivity());
			vid = vidExporter.exportWithAttachment(details, storageLocation);
			
		} 
		else {//null case
			vidExporter = new VidExporter(password, 33, getSherlockActivity());
			vid = vidExporter.export(details, storageLocation);
		}

		System.out.println("Vid:::::"+vid);
		
        vidExporter.close();
		
        
		// The SplashID folder on external storage is created if it does not exist, even when the
		// card is not mounted.
		File mRootFolder = new File(Environment.getExternalStorageDirectory(), "SplashID");
		
		if(!mRootFolder.exists())
        {
        	mRootFolder.mkdirs();
        }
		
		if(details.attachmentName != null &&  details.attachmentName.length() >0)
		{
			// In the attachment case, "<title>.vid" is a directory, and the VID text is written
			// inside it under the same name.
			File sendVidFile = new File(Environment.getExternalStorageDirectory()+"/SplashID",details.fields[0]+".vid");
			
			if(!sendVidFile.exists())
	        {
				sendVidFile.mkdirs();
	        }
			
			String vidFilePath = sendVidFile+"/"+details.fields[0]+".vid";
			
			
			// When external storage is not mounted, the VID text path moves into the app's cache
			// directory.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// no SD card, store in the cache instead
				vidFilePath = getSherlockActivity().getCacheDir().getAbsolutePath()+"/SplashID/"+details.fields[0]+".vid";
				File cacheVidFile = new File (getSherlockActivity().getCacheDir(),"SplashID/"+details.fields[0]+".vid");
				
				if(!cacheVidFile.exists())
		        {
					cacheVidFile.getParentFile().mkdirs();
		        }
			}
			
			File myFile = new File(vidFilePath);
			
			try {
				Writer fout = new BufferedWriter(new FileWriter(myFile));
			     fout.write(vid);
			     fout.close();
					
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The "Files" subfolder of that directory receives the record's still-encrypted
			// attachment as "<recordUid>.sfa".
			File sendFiles = new File(Environment.getExternalStorageDirectory()+"/SplashID"+"/"+details.fields[0]+".vid","Files");
			
			if (!sendFiles.exists()) 
			{
				sendFiles.mkdirs();
			}
			
			exportSfaFile(sendFiles.getAbsolutePath());
			
			// Zips the Files folder and the VID text into "<title>.vid.zip" next to the directory,
			// and shares the path returned by the archiver.
			File zipTarget = new File(Environment.getExternalStorageDirectory()+"/SplashID",details.fields[0]+".vid.zip");
			String zipPath = new ZipArchiver(getActivity(), new String[] {sendFiles.getPath(),vidFilePath}, zipTarget.getPath()).zip();
			
			File zipFile = new File(zipPath);
			
			// Shares only if the archive exists; otherwise a toast reports that no VID was
			// generated.
			if(zipFile.exists()) {
		        Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, details.fields[0]);
		        sendIntent.setType("text/vid");
		 
		        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+zipPath)); 
		 
		        getSherlockActivity().startActivityForResult(Intent.createChooser(sendIntent, "Send VID file"),1000);
			}
			else {
				Toast.makeText(getSherlockActivity(), getString(R.string.toast_vid_not_generated), 1).show();
			}
		}
		else
		{
			// Without an attachment, the VID text goes straight to "<title>.vid" in the SplashID
			// folder, or in the cache when the card is not mounted.
			String vidFilePath = mRootFolder+"/"+details.fields[0]+".vid";
			
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// no SD card, store in the cache instead
				vidFilePath = getSherlockActivity().getCacheDir().getAbsolutePath()+"/"+details.fields[0]+".vid";
				File f= new File (getSherlockActivity().getCacheDir(),"SplashID");
				if(!f.exists())
					f.mkdir();
			}
			
			File myFile = new File(vidFilePath);
			
			try {
				Writer fout = new BufferedWriter(new FileWriter(myFile));
			     fout.write(vid);
			     fout.close();
					
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Shares the written file as "text/vid", with the record title as the subject.
			if(myFile.exists()){
		        Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, details.fields[0]);
		        sendIntent.setType("text/vid");
		 
		        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+vidFilePath)); 
		 
		        getSherlockActivity().startActivityForResult(Intent.createChooser(sendIntent, "Send VID file"),1000);
			}
			else {
				Toast.makeText(getSherlockActivity(), getString(R.string.toast_vid_not_generated), 1).show();
			}
		}
	}
	
	/**
	 * Copies the stored attachment unchanged into "<recordUid>.sfa" inside openDirPath, or the
	 * external storage root when that is empty. It returns the new file's absolute path, or null
	 * on an I/O failure.
	 */
	public String exportSfaFile(String openDirPath) {
		Log.d("OPEN", "OPEN DIR PATH = " + openDirPath);
		try {
			String fileDuid = ""+duid;
 
			File openFilePath; 
			
			if (TextUtils.isEmpty(openDirPath)) {
				openFilePath = Environment.getExternalStorageDirectory().getAbsoluteFile(); 
			}
			else {
				openFilePath = new File(openDirPath);
			}

			File filePath = new File(openFilePath,details.recordUid+".sfa");
 
	        FileOutputStream outStream = new FileOutputStream(filePath);
	        
	        // copy the stored (still encrypted) attachment as it is
	        FileInputStream inStream = null;
	        try {
	        inStream = getSherlockActivity().openFileInput(fileDuid);
	        
	        // Copies in 32-byte blocks, writing the bytes each read returns and zeroing the buffer
	        // between reads.
	        int size = 32;
	        byte[] buffer = new byte[size];
	        int n;
	        
	        while ((n = inStream.read(buffer, 0, size)) > -1) {
	           outStream.write(buffer, 0, n);
	           Arrays.fill(buffer, (byte) 0);
	        }
	        
	        } finally {
	        	if (inStream != null) inStream.close();
	        	outStream.close();
	        }
	        
	        return filePath.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}		
	/**
	 * Runs a DelayedTask with the application context after 30 * 1000 ms, that is 30 seconds, on a
	 * new Timer each call.
	 */
	void scheduleDelayedTask() 
	{
		Context context = this.getSherlockActivity().getApplicationContext();
		TimerTask task = new DelayedTask(this, context); 
		Timer timer = new Timer();
	    timer.schedule(task, 30 * 1000);
	}
	
	/**
	 * Builds the send dialog, keeping the layout, checkbox and dialog in public fields so
	 * sendByEmail and the button listener can reach them.
	 */
	void showSendRecDialog() {
		LayoutInflater factory = LayoutInflater.from(getSherlockActivity());
		
		sendRecLayout = factory.inflate(R.layout.send_rec_layout, null);

		sendRecLayout.findViewById(R.id.btn_cancel).setOnClickListener(buttonClickListener);
		sendRecLayout.findViewById(R.id.btn_done).setOnClickListener(buttonClickListener);
		
		// The send-password option starts checked; sendByEmail reads it, so this dialog must be
		// built before sendByEmail runs.
		sendPasswordCheckBox = (CheckBox) sendRecLayout.findViewById(R.id.cb_send_password);
		sendPasswordCheckBox.setChecked(true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder (getSherlockActivity());
		builder.setView(sendRecLayout);
		
		sendDialog = builder.create();
		sendDialog.show();

	}
	
	/**
	 * Sends the shown record to toMailId through the server when a network is available; otherwise
	 * it shows a centered toast. The progress dialog is stored in a field and is not dismissed
	 * here.
	 */
	void sendByEmail(String emailEditText, String toMailId) {
		if (NetworkUtil.isConnected(getSherlockActivity())) {
			
			progressDialog = DialogFactory.createProgressDialog(getSherlockActivity());
			progressDialog.show();
	
			ServerRequest requester = new ServerRequest(getSherlockActivity());
			
			EmailRecord record = new EmailRecord();
			
			// Record fields 0 to 8 map to field1 to field9, and field 9 carries the last-modified
			// date.
			record.field1 = details.fields[0];
			record.field2 = details.fields[1];
			record.field3 = details.fields[2];
			record.field4 = details.fields[3];
			record.field5 = details.fields[4];
			record.field6 = details.fields[5];
			record.field7 = details.fields[6];
			record.field8 = details.fields[7];
			record.field9 = details.fields[8];
			record.lastModified = details.fields[9];
				record.categoryUid = details.categoryUid;
			
			record.typeUid = details.typeUid;
			record.notes = details.notes;
			
			// Only an attachmentFlag of exactly 1 counts as having an attachment.
			record.hasAttachment = (details.attachmentFlag == 1);
			record.iconId = details.iconId;
			record.urlMask = details.urlMask;
			
			ArrayList<EmailRecord> recordList = new ArrayList<EmailRecord>();
			recordList.add(record);
			
			// Sends the single record as a secure send, and passes whether the password option is
			// checked.
			requester.sendRecords(toMailId, emailEditText, sendPasswordCheckBox.isChecked(), recordList, RequestType.SENDREC_SECURELY);
		}
		else {
			Toast toast = Toast.makeText(getSherlockActivity(), getString(R.string.toast_mailid_not_reg_due_to_network), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
   			toast.show();		
		}
	}
	
	
}
