/*
 * Builds the text of an sVID export: a header line, then one line for each category, type and
 * record. Each body line is a JSON object encrypted under a random key made for this export and
 * then Base64 encoded. The header carries that key encrypted under the user's password, a SHA-256
 * check value built from the password, the key and a fixed secret, and the user ID, so that
 * SVIDReader can check a password and recover the key. FormatSVIDV drives the order. For a partial
 * export it first collects the type and category IDs of the given records, so only those are
 * written, and it gathers custom icon IDs above 1000 along the way.
 */
package com.branovik.android.splashid.utils;

import android.content.Context;
import android.database.Cursor;

import com.google.gdata.util.common.util.Base64DecoderException;
import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashIDEncryptorUtil;
import com.branovik.android.splashid.entities.SplashIDRecord;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

public final class SVIDGenerator {

	public static final String UTF8 = "UTF-8";
	public static final String SHA256 = "SHA-256";
	public static final int kSVID_VER_1 = 1;

	Context context;
	String password = null;
	String userID = "";

	String cachedKey = null;
	/**
	 * ENCRYPT replaces this on every call, so it holds the cryptor for whichever key was used
	 * last.
	 */
	SplashCryptor cryptor = null;

	private String SECRET_HASH = "<SVID_SECRET_HASH>";
	/**
	 * The constructor overwrites this with a fresh 32-character random word, which becomes the key
	 * for every C, T and R line of this export.
	 */
	public String RANDOM_STRING = "1ABC2DEFG3HIJKL4MNOPQR5STUVWXYZ6";
	/**
	 * When false, categories and types are filtered by categoryUIDs and typeUIDs, and icon IDs
	 * above 1000 are collected in iconIDs.
	 */
	public boolean allRecordSelected = true;

	/**
	 * Filled by FormatSVIDV from the records before CATEGORY_JSON and TYPE_JSON read it; it stays
	 * empty when all records are exported.
	 */
	public ArrayList<String> categoryUIDs = new ArrayList<String>();
	public ArrayList<String> typeUIDs = new ArrayList<String>();
	/**
	 * Icon IDs above 1000 used by exported types and custom records, each listed once, collected
	 * only for partial exports.
	 */
	public ArrayList<Long> iconIDs = new ArrayList<Long>();

	public SVIDGenerator(String password, String uid, Context context,
			boolean isAllRecord) {
		allRecordSelected = isAllRecord;
		this.context = context;
		this.password = password;
		this.userID = uid;

		RANDOM_STRING = new RandomString(32).getRandomWord();

		// A cryptor is made here only for a non-empty password, and ENCRYPT replaces it before it
		// is used.
		if (password != null && !password.equals("")) {
			cryptor = SplashBlowfishCryptor.createRecordDecryptor(password);
		}
	}

	private byte[] BASE64DEC(String input) throws Base64DecoderException {
		return com.google.gdata.util.common.util.Base64.decode(input);
	}

	private String BASE64EN(byte[] input) {
		return com.google.gdata.util.common.util.Base64.encode(input);
	}

	/**
	 * Reads column 0 as id, 1 as name blob and 2 as timestamp, and writes each selected row as
	 * "C," plus the Base64 of the encrypted JSON and a newline. An exception on one row is printed
	 * and the loop goes on to the next row, and the cursor is closed at the end.
	 */
	private String CATEGORY_JSON(SplashIDDatabaseHandler databaseHandler) {

		StringBuilder builder = new StringBuilder();

		Cursor catCursor = databaseHandler.getCategoryDBHandler()
				.getCategoryCursor();

		if (catCursor.moveToFirst()) {
			// loop through all rows
			do {
				try {
					if (allRecordSelected
							|| categoryUIDs.contains(catCursor.getString(0))) {
						JSONObject cateJsonObject = new JSONObject();
						cateJsonObject.put("cid", catCursor.getString(0));
						cateJsonObject.put("name", SplashIDEncryptorUtil
								.convertBlobToString(catCursor.getBlob(1))
								.trim());
						cateJsonObject.put("ts", catCursor.getString(2));

						builder.append("C,");
						builder.append(BASE64EN(ENCRYPT(RANDOM_STRING,
								cateJsonObject.toString())));
						builder.append("\n");
					}
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}

			} while (catCursor.moveToNext());
		}
		catCursor.close();
		return builder.toString();

	}

	/**
	 * Fields in order: the format tag, Base64 of RANDOM_STRING encrypted under the password,
	 * Base64 SHA-256 of password + RANDOM_STRING + SECRET_HASH, and userID.
	 * SVIDReader.parseHeaders and isCorrectPassword read these four columns by position and
	 * recompute the same concatenation, so the order and the concatenation must stay in step with
	 * the reader.
	 */
	private String CreateSVIDHeader() {
		return "SplashID sVID File -v1.0," + BASE64EN(ENCRYPT(password, RANDOM_STRING))
				+ "," + com.google.gdata.util.common.util.Base64.encode(SHA256(password
				+ RANDOM_STRING + SECRET_HASH)) + "," + userID + "\n";
	}

	/**
	 * Builds a new cryptor from the key on each call and stores it in the cryptor field.
	 */
	private byte[] ENCRYPT(String key, String input) {
		cryptor = SplashBlowfishCryptor.createRecordDecryptor(key);
		return cryptor.encryptString(input);
	}

	private String RECORD_JSON(ArrayList<SplashIDRecord> records) {

		StringBuilder builder = new StringBuilder();

		for (SplashIDRecord record : records) {

			/**
			 * Generate a JSON object
			 */
			try {
				JSONObject recJsonObject = new JSONObject();
				recJsonObject.put("rid", record.getUid());
				recJsonObject.put("cid", record.getCategoryID());
				recJsonObject.put("tid", record.typeID);

				String[] values = record.values;
				for (int count = 0; count < values.length; count++) {
					// Index 0 becomes f1, so a record with 10 values yields f1 to f10;
					// SVIDReader.parse requires exactly f1 to f10.
					String key = "f" + (count + 1);
					recJsonObject.put(key, values[count]);
				}

				recJsonObject.put("notes", record.notes);
				recJsonObject.put("fav", record.getFlags());

				// A record with its own type embeds its icon, mask and labels under customType.
				// Labels at index 0 and 9 (l1 and l10) are written empty, as TYPE_JSON does.
				if (record.hasCustomType == 1) {
					recJsonObject.put("isCustom", 1);
					try {
						// Get custom type detail
						JSONObject customObj = new JSONObject();
						customObj.put("iid", record.getIconId());
						// For example, icon 1005 in a partial export is added once, while icon 12
						// or 1000 is never added.
						if ((!allRecordSelected)
								&& record.getIconId() > 1000
								&& (!iconIDs.contains(record.getIconId())))
							iconIDs.add(Long.valueOf(record.getIconId()));

						customObj.put("m", record.mask);
						String[] labels = record.fieldNames;
						for (int count = 0; count < labels.length; count++) {
							String key = "l" + (count + 1);
							customObj.put(
									key,
									(count == 0 || count == 9 ? "" : labels[count]));
						}

						recJsonObject.put("customType", customObj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
					recJsonObject.put("isCustom", 0);

				// The attachment block is written only for a non-empty name, and the record's duid
				// goes in as aid.
				if (record.attachmentName != null
						&& !record.attachmentName.isEmpty()) {
					recJsonObject.put("hasAttach", 1);
					// Get attach
					try {
						JSONObject attachObj = new JSONObject();
						attachObj.put("n", record.attachmentName);
						attachObj.put("k", record.attachmentKey);
						attachObj.put("aid", record.duid);
						recJsonObject.put("attach", attachObj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
					recJsonObject.put("hasAttach", 0);

				recJsonObject.put("ts", record.getLastModifiedTime());

				// Encrypt it to records
				builder.append("R,");
				// Uses the same export key as the category and type lines, so one recovered key
				// decrypts the whole file.
				builder.append(BASE64EN(ENCRYPT(RANDOM_STRING,
						recJsonObject.toString())));
				builder.append("\n");
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}
		return builder.toString();
	}

	/**
	 * Hashes the UTF-8 bytes and wraps both checked exceptions in RuntimeException, so callers see
	 * no checked failure.
	 */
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

	/**
	 * Reads column 0 as id, 1 as name, 2 as icon, 3 as mask, 5 to 12 as labels l2 to l9 and 14 as
	 * timestamp, and writes each selected row as a "T," line. Errors on a row are printed and the
	 * loop goes on.
	 */
	private String TYPE_JSON(SplashIDDatabaseHandler databaseHandler) {

		StringBuilder builder = new StringBuilder();

		Cursor typeCursor = databaseHandler.getTypesDBHandler()
				.getAllTypeInfo(false);

		if (typeCursor.moveToFirst()) {
			// loop through all rows
			do {
				try {
					if (allRecordSelected
							|| typeUIDs.contains(typeCursor.getString(0))) {
						JSONObject typeJsonObject = new JSONObject();

						typeJsonObject.put("tid", typeCursor.getString(0));
						typeJsonObject.put("name", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(1))
								.trim());

						// Label 1 is always written empty
						typeJsonObject.put("l1", "");

						typeJsonObject.put("l2", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(5))
								.trim());
						typeJsonObject.put("l3", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(6))
								.trim());
						typeJsonObject.put("l4", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(7))
								.trim());
						typeJsonObject.put("l5", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(8))
								.trim());
						typeJsonObject.put("l6", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(9))
								.trim());
						typeJsonObject.put("l7", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(10))
								.trim());
						typeJsonObject.put("l8", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(11))
								.trim());
						typeJsonObject.put("l9", SplashIDEncryptorUtil
								.convertBlobToString(typeCursor.getBlob(12))
								.trim());

						// Label 10 is always written empty
						typeJsonObject.put("l10", "");

						// For example, icon 1005 in a partial export is added once, while icon
						// 1000 is never added.
						int iconID = typeCursor.getInt(2);
						if ((!allRecordSelected) && iconID > 1000
								&& (!iconIDs.contains((long) iconID)))
							iconIDs.add((long) iconID);

						typeJsonObject.put("iid", iconID);
						typeJsonObject.put("m", typeCursor.getInt(3));
						typeJsonObject.put("ts", typeCursor.getLong(14));

						builder.append("T,");
						builder.append(BASE64EN(ENCRYPT(RANDOM_STRING,
								typeJsonObject.toString())));
						builder.append("\n");
					}

				} catch (Exception ioe) {
					ioe.printStackTrace();
				}

			} while (typeCursor.moveToNext());
		}
		typeCursor.close();
		return builder.toString();

	}

	/**
	 * The header must come first because SVIDReader treats the first line as the header. The ID
	 * lists are filled before CATEGORY_JSON and TYPE_JSON read them. The lists are appended to and
	 * never cleared, so a second call on the same instance keeps the IDs from the first.
	 */
	public String FormatSVIDV(ArrayList<SplashIDRecord> records) {
		StringBuilder builder = new StringBuilder();

		// Create header with the encrypted random string
		builder.append(CreateSVIDHeader());

		// Each call opens a new database handler for the two cursor queries.
		SplashIDDatabaseHandler databaseHandler = new SplashIDDatabaseHandler(
				context);

		if (!allRecordSelected) {
			for (SplashIDRecord record : records) {
				if (!typeUIDs.contains(record.typeID))
					typeUIDs.add(record.typeID);

				if (!categoryUIDs.contains(record.categoryID))
					categoryUIDs.add(record.categoryID);

			}
		}

		builder.append(CATEGORY_JSON(databaseHandler));
		builder.append(TYPE_JSON(databaseHandler));
		builder.append(RECORD_JSON(records));

		return builder.toString();
	}

}
