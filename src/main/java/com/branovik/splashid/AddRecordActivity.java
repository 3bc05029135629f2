/*
 * Creates a new record and saves it through RecordDao. The record starts either blank, from the
 * chosen type's field layout, or as a copy of an existing record when the intent carries
 * isDuplicate. onCreate builds the in-memory record from RecordStore type data or from a loaded
 * record, then calls setupForm. saveRecord reads the form back, stamps the save time into field
 * slot 9 and saves. It then handles attachments and the local-only choice. record, typeKey,
 * categoryRef, keyHolder, fieldEdits and readOnly come from RecordActivityBase.
 */
package com.branovik.splashid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddRecordActivity extends RecordActivityBase {

	/**
	 * True when this screen copies an existing record. It decides whether saveRecord copies the
	 * source attachment file or refreshes the attachment.
	 */
	boolean isDuplicate;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT > 10) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		setTitle("Add Record");

		// This block is skipped when restoring from saved state, so the blank record is built only
		// on first creation.
		if (savedInstanceState == null) {
			RecordStore store = RecordStore.getStore(this, keyHolder.key);
			TypeRow type = store.findType(typeKey, false);

			record = new Record();
			// There are ten value slots, one per type field name. Slot 9 is overwritten with a
			// timestamp when saving.
			record.fieldValues = new String[10];
			record.fieldNames = type.fieldNames;

			record.categoryName = categoryName;
			record.typeName = typeName;
			record.typeExtra = type.extra;
			record.iconIndex = type.iconIndex;
			record.maskBits = type.maskBits;
			record.notes = "";
		}
		Bundle tmpBundle = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras is used without a null check.
		isDuplicate = tmpBundle.getBoolean("isDuplicate", false);
		if (isDuplicate) {
			long idRecord = tmpBundle.getLong("uidRecord");

			RecordDetailLoader loader = new RecordDetailLoader(this, keyHolder.key);
			Record loadRecord = loader.load(idRecord, typeName, categoryName);
			loader.close();

			// The loaded record is copied, and typeKey and categoryRef are taken from it, so the
			// duplicate is saved under the same type and category as its source.
			record = loadRecord.copy();
			typeIndex = record.iconIndex;
			typeKey = loadRecord.typeExtra;
			categoryRef = loadRecord.categoryRef;
			// In both branches setupForm runs before the form is filled, either by populateFields
			// or by applyType.
			super.setupForm();
			populateFields();
		} else {
			super.setupForm();
			applyType(record.iconIndex, record.fieldNames);
		}
	}

	@Override
	protected long saveRecord() {
		readFormFields();
		RecordDao dao = RecordDao.getDao(this, keyHolder.key);
		RecordRow record = dao.newRow();

		// A blank or whitespace-only title is saved as "-Untitled-". This happens before the clone
		// below, so the in-memory record is changed too.
		if (this.record.fieldValues[0].trim().equals(""))
			this.record.fieldValues[0] = "-Untitled-";
		record.recordKey = null;
		record.parentId = 0;
		record.ownerName = this.record.categoryRef;
		record.extra = this.record.typeExtra;
		record.ownerName = categoryRef;
		// The array is cloned so that writing the timestamp into slot 9 leaves this.record's own
		// values alone.
		record.fieldValues = this.record.fieldValues.clone();
		// The pattern gives date, 24-hour time and a numeric zone offset, stored as text in slot
		// 9.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		record.fieldValues[9] = sdf
				.format(new Date(System.currentTimeMillis()));
		record.notes = this.record.notes;
		record.hasAttachment = 0;
		record.attachmentId = "";
		record.flags = 0;
		if (!readOnly) {
			record.createdAt = this.record.createdAt;
			record.modifiedAt = this.record.modifiedAt;
		}
		// When an attachment exists, a type row built from this record's type is stored, and the
		// id it returns is kept in attachmentId.
		if (getAttachment() != null) {
			record.hasAttachment = 1;
			TypeRow type = new TypeRow();
			type.typeName = this.record.typeName;
			type.fieldNames = this.record.fieldNames;
			type.maskBits = this.record.maskBits;
			type.iconIndex = this.record.iconIndex;
			type.extra = null;
			RecordStore store = RecordStore.getStore(this, keyHolder.key);
			record.attachmentId = store.storeType(type, false);
		}

		RecordDao rd = RecordDao.getDao(this, keyHolder.key);
		rd.save(record, true, false);
		// The rowId read after save is the value this method returns and the id used for the
		// local-only mark.
		long tempid = record.rowId;

		// Attachments are handled only when createdAt is set and the screen is not read-only. A
		// duplicate copies its source file to the new row id. A new record first points
		// this.record at the new row, then refreshes the attachment.
		if (!TextUtils.isEmpty(record.createdAt) && !readOnly) {
			if (isDuplicate) {
				copyAttachment(record.rowId);
			} else {
				this.record.recordId = record.rowId;
				refreshAttachment();
			}
		}
		// Records marked local-only are recorded in LocalOnlyStore and skip the second update
		// call.
		if (localOnlyCheck.isChecked()) {
			LocalOnlyStore localOnly = LocalOnlyStore.getStore(this,
					keyHolder.key);
			localOnly.markLocal(tempid);
		} else {
			rd.update(record, false);
		}
		return tempid;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	void setTypeId(int typeid) {
		record.iconIndex = typeid;
	}

	@Override
	void setFieldValues(TextView textView, String categoryName,
			String categoryRef) {
		record.categoryName = categoryName;
		record.categoryRef = categoryRef;
	}

	@Override
	void setFieldValuesFromCallback(TextView textView, String categoryName,
			String categoryRef) {
		applyValues(categoryName, categoryRef);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Fills only the first nine fields, so the slot-9 timestamp never reaches the form. Slots 0 to
	 * 8 must be non-null, because equals is called on each one. The cursor is placed at the end of
	 * each filled text.
	 */
	public void populateFields() {
		if (record != null) {
			applyType(record.iconIndex, record.fieldNames);
			for (int i = 0; i < 9; i++) {
				if (!record.fieldValues[i].equals("")) {
					fieldEdits[i].setText(record.fieldValues[i].trim());
					fieldEdits[i]
							.setSelection(record.fieldValues[i].trim()
									.length());
				} else
					fieldEdits[i].setText("");
			}
			notesEdit.setText(record.notes);
		}
	}

	/**
	 * Attachments live in app-private files named by record id. The source file is copied in
	 * 512-byte chunks into a file named by the new id, with mode 0 replacing any existing file.
	 * Any exception is printed and otherwise ignored.
	 */
	private void copyAttachment(long toRecordId) {
		try {
			FileInputStream in = openFileInput(record.recordId + "");
			FileOutputStream out = openFileOutput(toRecordId + "", 0);
			int numread = 0;
			byte[] data = new byte[512];

			while ((numread = in.read(data)) > 0) {
				out.write(data, 0, numread);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
