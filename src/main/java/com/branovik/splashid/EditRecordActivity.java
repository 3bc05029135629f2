/*
 * Edits an existing record in the form inherited from RecordFormActivity. On first start it loads
 * the record into recordSnapshot and gives the form a copy as currentRecord. After recreation it
 * rebuilds the snapshot from the saved state bundle. The snapshot keeps the record's identity and
 * first values: restoreOriginalValues fills the form from it, and saveRecord takes the uid and
 * duid from it so the same row is updated. saveRecord merges the edited currentRecord, attachment
 * changes, an optional custom type and the local-only flag, then writes them through RecordDao.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditRecordActivity extends RecordFormActivity {

	/**
	 * Database id of the edited record, read from the "uidRecord" intent extra; saveRecord sets it
	 * again.
	 */
	protected long recordDuid;
	/**
	 * First values of the record; kept apart from currentRecord so the form can be reset and the
	 * record's ids stay fixed.
	 */
	protected RecordSnapshot recordSnapshot;
	/**
	 * True until the first time the original base type is reported through onFieldChanged; that
	 * call fills the form from the snapshot, and later calls go to applyType.
	 */
	protected boolean showContents;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep record contents out of screenshots
		if ( Build.VERSION.SDK_INT>10)
		{
			getWindow().addFlags(LayoutParams.FLAG_SECURE);
		}
		this.setTitle("Edit Record");
		
		if(savedInstanceState == null) {
			Bundle b = getIntent().getExtras();
			recordDuid = b.getLong("uidRecord");

			// The loader is closed as soon as the record is read, so it holds no resources for the
			// life of the activity.
			RecordDetailLoader loader = new RecordDetailLoader(this, databaseHelper.database);
			this.recordSnapshot = loader.loadRecord(this.recordDuid, this.typeLookup,
					this.categoryLookup);
			loader.close();

			// Edits go to this copy; the snapshot keeps the values as loaded.
			this.currentRecord = this.recordSnapshot.copy();
			this.showContents = true;
			iconId = this.recordSnapshot.idIcon;
		} else {
			// These keys must match the ones written in onSaveInstanceState; a renamed key would
			// come back null or zero.
			this.recordDuid = savedInstanceState.getLong("duidRecord");
			this.showContents = savedInstanceState.getBoolean("shouldShowRecordContents");
			this.recordSnapshot = new RecordSnapshot();
			recordSnapshot.uid = savedInstanceState.getString("original_uid");
			recordSnapshot.duid = savedInstanceState.getLong("original_duid");
			recordSnapshot.nameType = savedInstanceState.getString("original_nameType");
			recordSnapshot.nameCategory = savedInstanceState.getString("original_nameCategory");
			recordSnapshot.labels = savedInstanceState.getStringArray("original_labels");
			recordSnapshot.values = savedInstanceState.getStringArray("original_values");
			recordSnapshot.idIcon = savedInstanceState.getInt("original_idIcon");
			recordSnapshot.notes = savedInstanceState.getString("original_notes");
			recordSnapshot.mask = savedInstanceState.getInt("original_mask");
			recordSnapshot.hasCustomType = savedInstanceState.getInt("original_hasCustomType");
			recordSnapshot.uidCustomType = savedInstanceState.getString("original_uidCustomType");
			recordSnapshot.uidBaseType = savedInstanceState.getString("original_uidBaseType");
			recordSnapshot.uidCategory = savedInstanceState.getString("original_uidCategory");
			
			recordSnapshot.attachmentName = savedInstanceState.getString("attachment_name");
			recordSnapshot.attachmentKey = savedInstanceState.getString("attachment_key");
			iconId = this.recordSnapshot.idIcon;
		}

		// Base type and category start from the snapshot, so the form opens on the record's
		// current type and category.
		uidBaseType = recordSnapshot.uidBaseType;
		uidCategory = recordSnapshot.uidCategory;
		
		super.setupViews();
		this.setIconById(recordSnapshot.idIcon);

		if (recordSnapshot != null)
			recordTitle =  recordSnapshot.values[0];
	}

	void setIconById(int idIcon) {
		// Ids from 1000 up are custom icons, lower ids are built-in resources
		if (idIcon >= 1000)
		{		
			Bitmap bmp = loadCustomIcon(idIcon);
			iconView.setImageBitmap(bmp);
		}
		else
		{
			// Built-in ids are used as an index into IconResources.icons, so they must stay within
			// that array.
			iconView.setImageResource(IconResources.icons[idIcon]);
		}
	}
	
	@Override
	void setIdIcon(int idIcon) {
		currentRecord.idIcon = idIcon;
	}


	@Override
	void updateFields(TextView categoryView, String categoryName, String categoryUid) {
		currentRecord.nameCategory = categoryName;
		currentRecord.uidCategory = categoryUid;
	}

	@Override
	void onFieldChanged(TextView labelField, String text, String label) {
		// The original type is reported once while showContents is true, and the stored values are
		// shown; any other type, or a later report, applies the new type to the form.
		if((label.equals(recordSnapshot.uidBaseType) && showContents )) {
			this.restoreOriginalValues();
			this.showContents = false;
		} else {
			applyType(text, label);
		}
	}
	
	/**
	 * Returns all fields to their original values without recording the changes in 'currentRecord'
	 * This is accomplished by modifying the view itself instead of using 'onFieldChanged'
	 */
	public void restoreOriginalValues() {
		if(recordSnapshot!=null) {
			setIconAndLabels(recordSnapshot.idIcon, recordSnapshot.labels);

			// Fills only slots 0 to 8; slot 9 holds the modification date that saveRecord writes.
			for(int i = 0; i<9;i++) {
				// Non-empty values are trimmed and the cursor put at their end; empty ones clear
				// the field.
				if(!recordSnapshot.values[i].equals("")) {
					fieldEdits[i].setText(recordSnapshot.values[i].trim());
					fieldEdits[i].setSelection(recordSnapshot.values[i].trim().length());
				} else {
					fieldEdits[i].setText("");
				}
			}
			notesEdit.setText(recordSnapshot.notes);
			boolean localOnly = LocalOnlyStore.getInstance(this, databaseHelper.database).contains(recordSnapshot.duid);			
			localOnlyCheckBox.setChecked(localOnly);
		}
	}

	@Override
	protected long saveRecord()
	{
		collectFieldValues();

		Context context = this;
		RecordDao recordDao = RecordDao.getInstance(this, databaseHelper.database);
		RecordRow record = recordDao.createRow();
		record.values = new String[10];
		
		
		// An empty or blank title is saved as "-Untitled-".
		if ( currentRecord.values[0].trim().equals("") )
		{
			currentRecord.values[0] = "-Untitled-";
		}
		
		// The snapshot's uid and duid make updateRecord overwrite the loaded record rather than
		// add one.
		record.uid = recordSnapshot.uid;
		record.duid = recordSnapshot.duid;
		record.timestamp = 0;
		record.uidCategory = currentRecord.uidCategory;
		record.uidBaseType = currentRecord.uidBaseType;
		// This is the same array as currentRecord.values, so the date written next also lands in
		// currentRecord.
		record.values = currentRecord.values;
		// The last value slot holds the modification date
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		record.values[9] = df.format(new Date( System.currentTimeMillis()));

		record.notes = currentRecord.notes;
		record.hasCustomType = 0;
		record.uidCustomType = "";
		record.flags = 0;

		// The attachment fields are copied only when a named attachment has data and was not
		// removed; removing clears both fields, and in other cases the values from createRow stay.
		if ( !TextUtils.isEmpty(currentRecord.attachmentName) && attachmentData !=null && !attachmentRemoved )
		{
			record.attachmentName = currentRecord.attachmentName;
			record.attachmentKey = currentRecord.attachmentKey;
			saveAttachment();
		}
		else if (attachmentRemoved)
		{
			deleteAttachment();
			record.attachmentName = "";
			record.attachmentKey = "";
		}

		TypeRow typeRec = getCustomType();
		if ( typeRec != null )
		{
			record.hasCustomType = 1;
			typeRec.mask = currentRecord.mask;
			typeRec.name = currentRecord.nameType;
			
			// If the record had no custom type before, a new type is added with a null uid and the
			// returned uid is stored; otherwise the existing custom type is updated under its old
			// uid.
			if ( recordSnapshot.hasCustomType == 0)
			{
				typeRec.uid = null;	
				record.uidCustomType = RecordStore.getInstance(context, databaseHelper.database).addType(typeRec, false);
			}
			else
			{
				typeRec.uid = recordSnapshot.uidCustomType;
				record.uidCustomType = recordSnapshot.uidCustomType;
				RecordStore.getInstance(context, databaseHelper.database).updateType(typeRec, true);
			}
		}
		
		// The checkbox decides whether the duid is in the local-only store: checked adds it,
		// unchecked removes it.
		if ( localOnlyCheckBox.isChecked())
		{
			LocalOnlyStore.getInstance(this, databaseHelper.database).add( record.duid );
		}
		else
		{ 
			LocalOnlyStore.getInstance(this, databaseHelper.database).remove(record.duid);
		}
		
		RecordDao.getInstance(this, databaseHelper.database).updateRecord(record, true);
		// Returns the saved record's duid and also stores it in recordDuid.
		return this.recordDuid = record.duid;
		
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Keys here must match those read in onCreate's restore path.
		savedInstanceState.putBoolean("shouldShowRecordContents", showContents);
		savedInstanceState.putLong("duidRecord", recordDuid);
		
		savedInstanceState.putString("original_uid", recordSnapshot.uid);
		savedInstanceState.putLong("original_duid", recordSnapshot.duid);
		savedInstanceState.putString("original_nameType", recordSnapshot.nameType);
		savedInstanceState.putString("original_nameCategory", recordSnapshot.nameCategory);
		savedInstanceState.putStringArray("original_labels", recordSnapshot.labels);
		savedInstanceState.putStringArray("original_values", recordSnapshot.values);
		savedInstanceState.putInt("original_idIcon", recordSnapshot.idIcon);
		savedInstanceState.putString("original_notes", recordSnapshot.notes);
		savedInstanceState.putInt("original_mask", recordSnapshot.mask);
		savedInstanceState.putInt("original_hasCustomType", recordSnapshot.hasCustomType);
		savedInstanceState.putString("original_uidCustomType", recordSnapshot.uidCustomType);
		savedInstanceState.putString("original_uidBaseType", recordSnapshot.uidBaseType);
		savedInstanceState.putString("original_uidCategory", recordSnapshot.uidCategory);
		// Saved from the snapshot, not from currentRecord, so attachment edits not yet saved are
		// not kept here.
		savedInstanceState.putString("attachment_name", recordSnapshot.attachmentName);
		savedInstanceState.putString("attachment_key", recordSnapshot.attachmentKey);
		

	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
