/*
 * Reads an sVID export as CSV. The constructor parses the header line, isCorrectPassword checks a
 * password against it and recovers the file's random key, and parse then decrypts each C, T and R
 * line into ImportedCategory, ImportedType and ImportedRecord objects. parse decrypts with
 * RANDOM_STRING, which holds the file's key only after isCorrectPassword has run with the right
 * password. Icon IDs above 1000 from types and custom records gather in iconAssigned, and the
 * Imported classes convert to the app's entity types.
 */
package com.branovik.android.splashid.utils;

import android.text.TextUtils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.entities.SplashIDRecord;
import com.branovik.android.splashid.entities.SplashIDType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SVIDReader extends CSVReader {

	public static final String UTF8 = "UTF-8";
	public static final String SHA256 = "SHA-256";

	static String SECRET_HASH = "<SVID_SECRET_HASH>";

	ArrayList<ImportedCategory> importedCategories = new ArrayList<ImportedCategory>();
	ArrayList<ImportedType> importedTypes = new ArrayList<ImportedType>();
	ArrayList<ImportedRecord> importedRecords = new ArrayList<ImportedRecord>();

	int recordsCount = 0;

	/**
	 * The second header column: Base64 of the file's random key encrypted under the password.
	 */
	String encryptedCheck = "";
	SplashCryptor cryptor = null;
	/**
	 * The third header column: Base64 SHA-256 of password + key + SECRET_HASH.
	 */
	String passwordHash = "";
	public String userID = "";
	public String RANDOM_STRING = "";

	/**
	 * Icon IDs above 1000 seen during parse, each listed once.
	 */
	public ArrayList<Integer> iconAssigned = new ArrayList<Integer>();

	/**
	 * The header is consumed here, so parse starts at the first data line. The result of
	 * parseHeaders is ignored, so the header fields keep their empty defaults when the tag is
	 * missing.
	 */
	public SVIDReader(String fileName) throws IOException {
		super(new BufferedReader(new FileReader(fileName)));

		parseHeaders();
	}

	private byte[] BASE64DEC(String input) throws Base64DecoderException {
		return com.google.gdata.util.common.util.Base64.decode(input);
	}

	private String DECRYPT(String key, byte[] input) {
		return SplashBlowfishCryptor.createRecordDecryptor(key).decryptString(input);
	}

	private byte[] ENCRYPT(String key, String input) {
		return SplashBlowfishCryptor.createRecordDecryptor(key).encryptString(input);
	}

	private byte[] SHA256(String input) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(SHA256);
			md.update(input.getBytes(UTF8));
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String getClearText(String encryptedText) {
		if (TextUtils.isEmpty(encryptedCheck))
			return encryptedText;

		return cryptor.decryptString(SplashIDUtils
				.hexStringToByteArray(encryptedText));
	}

	/**
	 * Allows one blank line before the header and matches the tag with contains. Columns 1 to 3
	 * are read by position, so the header line must have at least four columns.
	 */
	private boolean parseHeaders() throws IOException {
		// read the first line of the file
		String[] line = readNext();

		// return false for an empty file
		if (line == null) {
			return false;
		}

		// skip a blank first line
		if (line.length == 0 || line[0].trim().length() == 0)
			line = readNext();

		if (line == null || !line[0].contains("SplashID sVID File -v1.0"))
			return false;

		encryptedCheck = line[1];
		passwordHash = line[2];
		userID = line[3];

		return true;
	}

	public ArrayList<ImportedCategory> getImportedCategories() {
		return importedCategories;
	}

	public ArrayList<ImportedRecord> getImportedRecords() {
		return importedRecords;
	}

	public ArrayList<ImportedType> getImportedTypes() {
		return importedTypes;
	}

	public int getRecordsCount() {
		return recordsCount;
	}

	/**
	 * Decrypts the header's key with the candidate password, recomputes the writer's hash of
	 * password + key + SECRET_HASH, and compares the Base64 strings. RANDOM_STRING is overwritten
	 * even when the password is wrong. Only a Base64 decoding error is caught and turned into
	 * false.
	 */
	public boolean isCorrectPassword(String password) {

		try {
			byte[] encryptedCheckBytes = BASE64DEC(encryptedCheck);
			RANDOM_STRING = DECRYPT(password, encryptedCheckBytes);

			if (com.google.gdata.util.common.util.Base64.encode(
					SHA256(password + RANDOM_STRING + SECRET_HASH)).equals(
					passwordHash)) {
				setPassword(password);
				return true;
			} else
				return false;
		} catch (Base64DecoderException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lines whose first column is not C, T or R are ignored. A line that fails Base64 decoding or
	 * JSON parsing is printed and left out of the lists, and parsing goes on with the next line.
	 */
	public void parse() throws IOException {

		String[] line = null;

		while ((line = readNext()) != null) {

			if (line[0].equals("C")) {
				/**
				 * Category
				 */
				try {
					ImportedCategory category = new ImportedCategory();
					JSONObject jsonObject = new JSONObject(
							DECRYPT(RANDOM_STRING, Base64.decode(line[1])));
					category.uid = jsonObject.getString("cid");
					category.name = jsonObject.getString("name");
					category.timeStamp = jsonObject.getString("ts");
					importedCategories.add(category);
				} catch (Base64DecoderException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (line[0].equals("T")) {
				/**
				 * Type
				 */
				try {
					ImportedType importedType = new ImportedType();
					JSONObject jsonObject = new JSONObject(
							DECRYPT(RANDOM_STRING, Base64.decode(line[1])));

					importedType.uid = jsonObject.getString("tid");
					importedType.name = jsonObject.getString("name");
					importedType.idIcon = jsonObject.getInt("iid");
					importedType.mask = jsonObject.getInt("m");
					// Keys l1 to l10 must all be present; a missing key throws JSONException and
					// drops this type.
					importedType.fields = new String[10];
					for (int fieldIndex = 0; fieldIndex < importedType.fields.length; fieldIndex++) {
						importedType.fields[fieldIndex] = jsonObject
								.getString("l" + (fieldIndex + 1));
					}

					importedType.timeStamp = jsonObject.getLong("ts");
					
					// For example, icon 1005 is added once, while icon 1000 or below is never
					// added.
					if (importedType.idIcon > 1000
							&& !iconAssigned.contains(importedType.idIcon))
						iconAssigned.add(importedType.idIcon);

					importedTypes.add(importedType);
				} catch (Base64DecoderException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (line[0].equals("R")) {
				/**
				 * Record
				 */
				try {
					ImportedRecord importedRecord = new ImportedRecord();
					JSONObject jsonObject = new JSONObject(
							DECRYPT(RANDOM_STRING, Base64.decode(line[1])));

					importedRecord.recordID = jsonObject.getString("rid");
					importedRecord.categoryID = jsonObject.getString("cid");
					importedRecord.typeID = jsonObject.getString("tid");

					// Keys f1 to f10 must all be present, matching the ten values the writer
					// emits.
					importedRecord.allFieldValues = new String[10];
					for (int valueIndex = 0; valueIndex < importedRecord.allFieldValues.length; valueIndex++) {
						importedRecord.allFieldValues[valueIndex] = jsonObject
								.getString("f" + (valueIndex + 1));
					}

					importedRecord.notes = jsonObject.getString("notes");

					importedRecord.fav = jsonObject.getInt("fav");

					importedRecord.isCustom = jsonObject.getInt("isCustom");

					// customType is read only when isCustom is 1; otherwise iconID stays 0 and
					// allLabelValue stays null.
					if (importedRecord.isCustom == 1) {
						JSONObject customObject = jsonObject
								.getJSONObject("customType");
						importedRecord.iconID = customObject.getInt("iid");
						importedRecord.mask = customObject.getInt("m");

						importedRecord.allLabelValue = new String[10];
						for (int labelIndex = 0; labelIndex < importedRecord.allLabelValue.length; labelIndex++) {
							importedRecord.allLabelValue[labelIndex] = customObject
									.getString("l" + (labelIndex + 1));
						}
					}

					importedRecord.hasAttach = jsonObject.getInt("hasAttach");

					// The attach object is read only when hasAttach is 1; otherwise attachmentID
					// stays 0.
					if (importedRecord.hasAttach == 1) {
						JSONObject jsonObjectAttach = jsonObject
								.getJSONObject("attach");

						importedRecord.attachmentName = jsonObjectAttach
								.getString("n");

						importedRecord.attachmentKey = jsonObjectAttach
								.getString("k");

						importedRecord.attachmentID = jsonObjectAttach
								.getLong("aid");
					}

					importedRecord.timeStamp = jsonObject.getLong("ts");
					
					// iconID is set only for custom records, so only those can add icons here.
					if(importedRecord.iconID > 1000
							&& !iconAssigned.contains(importedRecord.iconID))
						iconAssigned.add(importedRecord.iconID);
					
					importedRecords.add(importedRecord);
				} catch (Base64DecoderException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Builds a cryptor from the password; isCorrectPassword calls this after a successful match.
	 */
	public void setPassword(String password) {
		cryptor = SplashBlowfishCryptor.createRecordDecryptor(password);

	}

	public class ImportedCategory {
		public String uid;
		public String name;
		public String timeStamp;
	}

	public class ImportedType {
		public String uid;
		public String name;
		public int idIcon;
		public int mask;
		public String[] fields;
		public long timeStamp;

		/**
		 * fields is assigned, not copied, so setting index 9 to "Date Mod" also changes this
		 * ImportedType's array. It needs an array of at least 10 entries, which parse always
		 * builds.
		 */
		public SplashIDType toSplashIDType() {

			SplashIDType splashIDType = new SplashIDType();
			splashIDType.uid = uid;
			splashIDType.name = name;
			splashIDType.idIcon = idIcon;
			splashIDType.mask = mask;
			splashIDType.fields = new String[fields.length];
			splashIDType.fields = fields;
			splashIDType.fields[9] = "Date Mod";
			return splashIDType;
		}
	}

	public class ImportedRecord {

		public String recordID;
		public String categoryID;
		public String typeID;

		public String[] allFieldValues;

		public String notes;

		public int fav;

		public int isCustom;

		public int iconID;
		public int mask;

		public String[] allLabelValue;

		public int hasAttach;

		public String attachmentName;
		public String attachmentKey;
		public long attachmentID;
		
		public long timeStamp;

		/**
		 * values shares allFieldValues, so writing the current time (pattern yyyy-MM-dd HH:mm:ss
		 * Z) into index 9 also changes this object's array and replaces the file's f10. fieldNames
		 * is null for records that are not custom, and palmuid is set to 0.
		 */
		public SplashIDRecord toSplashIdRecord() {
			SplashIDRecord splashIDRecord = new SplashIDRecord();
			splashIDRecord.uid = recordID;
			splashIDRecord.duid = attachmentID;
			splashIDRecord.palmuid = 0;
			splashIDRecord.categoryID = categoryID;
			splashIDRecord.typeID = typeID;
			splashIDRecord.values = allFieldValues;
			splashIDRecord.values[0] = splashIDRecord.values[0];
			splashIDRecord.values[9] = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss Z").format(new Date(System.currentTimeMillis()));
			splashIDRecord.fieldNames = allLabelValue;
			splashIDRecord.notes = notes;
			splashIDRecord.hasCustomType = isCustom;
			splashIDRecord.iconId = iconID;
			splashIDRecord.mask = mask;
			splashIDRecord.flags = fav;
			splashIDRecord.attachmentName = attachmentName;
			splashIDRecord.attachmentKey = attachmentKey;

			return splashIDRecord;
		}
	}
}
