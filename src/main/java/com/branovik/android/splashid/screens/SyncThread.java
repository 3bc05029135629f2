/*
 * Runs one WiFi sync session with a desktop over a TCP socket on its own thread, then reports the
 * outcome to a Handler. run connects and calls performSync, which drives a fixed sequence of
 * lock-step exchanges: the version check, sending the phone database, agreeing on the sync
 * direction, sending attachments, the finalize handshake, receiving the desktop database and
 * attachments, then custom icons in both directions. Every exchange is built from readMessage and
 * sendMessage, and each message is answered with "OK" before the next one is sent; files travel as
 * a name, a length, then raw bytes. Version flags set by checkVersion and the sync direction
 * stored in the static mSyncModeDirection decide which steps run, and resultCode collects the code
 * reported on failure. When the desktop side wins or the two sides merge, the received temporary
 * database replaces the local one only after the whole exchange has succeeded.
 */
package com.branovik.android.splashid.screens;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;
import com.branovik.android.splashid.utils.DebugLogPrinter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * <p>
 * Class for syncing using WiFi
 * </p>
 */
public class SyncThread extends Thread {

	/**
	 * Used by getAppVersion and checkVersion to cut the version out of the desktop's first
	 * message: take the text from index 9 up to the last "d", then at most its first three
	 * characters.
	 */
	private static final String SPLASHID = "SplashID";
	private static final String STRING_TO_FIND = "d";
	private static final int MIN_LENGTH = 3;
	private static final int STARTING_INDEX_OF_VERSION = 9;
	private static final int START_INDEX = 0;
	private static final int END_INDEX = 3;

	// minimum supported desktop version
	private static final float COMPATIBLE_VERSION = 6.2f;
    // desktop version from which the newer wifi sync protocol is used
    private static final float WIFI_SYNC_CHANGE_VERSION = 8.3f;

	/**
	 * Three-digit numbers that checkVersion builds from the desktop's version parts, e.g. parts 8,
	 * 3, 2 give 832; at or above these the icon and attachment steps are enabled.
	 */
	private static final int ICON_SYNC_VERSION = 831;
	private static final int ATTACHMENT_SYNC_VERSION = 832;

	/**
	 * Handed to the handler as the message object. Steps overwrite it when they fail, performSync
	 * clears it at the start, and run sets it to "00000000" on success.
	 */
	String resultCode = "00000006";

	/**
	 * run posts what 100 to this handler on success and -1 on failure, each time with a result
	 * code string as the object.
	 */
	Handler handler = null;
	Context context = null;

	HashMap hashMapOne = new HashMap();
	HashMap hashMapTwo = new HashMap();
	HashMap hashMapThree = new HashMap();

	float desktopVersion;
	String host;
	int port;
	/**
	 * databasePath is the local database file; receiveDesktopDatabase writes the desktop copy next
	 * to it with "tempdb" appended.
	 */
	String databasePath;
	String filesPath;
	// true when the desktop version is 8.3 or newer
	private static boolean RESET_TYPECAT_VERSION = false;
	/**
	 * Holds the sync direction when the desktop appends it to its "OK" reply in syncDatabase; when
	 * set, negotiateSyncMode uses it instead of reading another message.
	 */
	private String mSyncMode = null;
	/**
	 * Static flags that checkVersion clears and sets each session. They gate sendAttachments, the
	 * receiveAttachments call in performSync, and sendCustomIcons.
	 */
	private static boolean IS_ATTACHMENT_SYNC_VERSION = false;
	private static boolean IS_ICON_SYNC_VERSION = false;

	/**
	 * The raw version message is kept so that checkVersion can parse all three parts after
	 * getAppVersion has reduced it to a float.
	 */
	String desktopVersionString;

	/**
	 * filesPath swaps the "databases/splashid" part of the path for "files", e.g. "/d/app/"
	 * followed by that part becomes "/d/app/files". If path lacks that part, filesPath is the same
	 * as path.
	 */
	public SyncThread(Context c, Handler h, String host, String path, int port) {
		handler = h;
		context = c;
		this.host = host;
		this.databasePath = path;
		this.filesPath = path.replace("databases/splashid", "files");
		this.port = port;
	}

	/*
	 * Parses the version number out of the version string
	 */
	private float getAppVersion(String versionStr) {

		// Returns the major version with one decimal. When the text contains SPLASHID and the part
		// from index 9 to the last "d" is "8.3.2", that part is longer than three characters, so
		// it is cut to "8.3" and parsed as 8.3. Without SPLASHID, "6.2.1" also gives 6.2, while
		// "7" is parsed whole. In the first form a missing "d" or non-numeric text throws, and
		// checkVersion catches it.
		float appver = 0;
		if (versionStr.contains(SPLASHID)) {
			String version = versionStr.substring(STARTING_INDEX_OF_VERSION,
					versionStr.lastIndexOf(STRING_TO_FIND));
			if (version.length() > MIN_LENGTH)
				appver = Float.parseFloat(version.substring(START_INDEX,
						END_INDEX));
			else
				appver = Float.parseFloat(version);
		} else {
			if (versionStr.length() > MIN_LENGTH)
				appver = Float.parseFloat(versionStr.substring(START_INDEX,
						END_INDEX));
			else
				appver = Float.parseFloat(versionStr);
		}
		return appver;

	}

	/*
	 * Logger for calculating total number of records in DB
	 */
	private void logRecordsDB(String Msg, String dbPath) {
		// Opens the file at dbPath, counts every row of recordstable and writes the count to the
		// WiFi sync log. It only logs; a failed query is printed and ignored.
		SQLiteDatabase sqldatabase = context.openOrCreateDatabase(dbPath,
				0, null);

		if (sqldatabase.isOpen()) {
			try {
				Cursor cursor = sqldatabase.rawQuery(
						"SELECT * from recordstable", null);
				cursor.moveToFirst();

				DebugLogPrinter.writeWiFiSyncLog(Msg,
						"total record in Records Table : "
								+ cursor.getCount());
				cursor.close();

				sqldatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			DebugLogPrinter.writeWiFiSyncLog(Msg, "Cant open DB");
		}
	}

	/**
	 * helper method for copying bytes from the input to the output stream
	 * through the buffer
	 */
	private int readBuffer(BufferedInputStream bis, byte[] buffer,
			int availableBytes, BufferedOutputStream bos) {
		// Loops until the counted bytes reach availableBytes. An IOException stops the loop early,
		// and the count reached so far is returned.
		int totalBytes = 0;
		while (totalBytes < availableBytes) {
			try {
				int bytesRead = bis.read(buffer);
				bos.write(buffer);
				totalBytes = totalBytes + bytesRead;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		return totalBytes;
	}

	/**
	 * This method verifies and replaces database file from tempdb to
	 * SplashID_database_file
	 */
	private boolean verifyAndReplaceDB(String oldDBPath, String newDBPath) {
		// Returns true only when the database named by the last segment of oldDBPath opens and the
		// temp file has been copied over newDBPath. The copy truncates the target (append is
		// false), and the temp file is deleted afterwards. Any exception returns false, and run
		// then reports "00000003".
		SQLiteDatabase sqldatabase = null;
		try {
			boolean checkOldDBOpen = false;

			logRecordsDB("Desktop DB", oldDBPath);

			// For an oldDBPath ending in "databases/nametempdb" the name is "nametempdb".
			// openOrCreateDatabase resolves a bare name inside the app's database directory.
			String[] temp = oldDBPath.split("/");
			String dbName = "";
			if (temp.length > 0)
				dbName = temp[temp.length - 1];

			sqldatabase = context.openOrCreateDatabase(dbName, 0, null);

			if (sqldatabase.isOpen()) {

				// Only for desktops older than 8.3: adds a DATESTAMP column to both deleted
				// tables. If either statement fails, for example because the column already
				// exists, the exception is printed and the replacement still goes ahead.
				if (!RESET_TYPECAT_VERSION) {
					// add the DATESTAMP column to the deleted category and
					// type tables
					try {
						String datestampForCat = "ALTER TABLE deletedcatagoriestable ADD COLUMN "
								+ "DATESTAMP LONG DEFAULT '0';";
						String datestampForType = "ALTER TABLE deletedtypestable ADD COLUMN "
								+ "DATESTAMP LONG DEFAULT '0';";
						sqldatabase.execSQL(datestampForCat);
						sqldatabase.execSQL(datestampForType);
						checkOldDBOpen = false;
					} catch (Exception ex) {
						checkOldDBOpen = false;
						ex.printStackTrace();
					}
				}

				// The copy depends only on the database having opened; whether the ALTER
				// statements worked does not matter here.
				checkOldDBOpen = true;
			}

			if (checkOldDBOpen == true) {
				File oldfile = new File(oldDBPath);

				// copy tempdb with database name
				InputStream inputStream = new FileInputStream(oldfile);
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(newDBPath,
							false);
					byte[] buf = new byte[4096];
					int len = 0;
					// Copies in 4096-byte blocks until read returns 0 or -1, writing only the
					// bytes actually read.
					while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
						outputStream.write(buf, 0, len);
					}
				} finally {
					try {
						inputStream.close();
					} finally {
						if (outputStream != null) {
							outputStream.close();
						}
					}
				}

				// delete previous temp file
				oldfile.delete();
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing here covers every exit, including the early return of false.
			if (sqldatabase != null && sqldatabase.isOpen()) {
				sqldatabase.close();
			}
		}
		return true;

	}

	/**
	 * First of android has to decide with desktop about the sync mode.
	 */
	protected boolean negotiateSyncMode(Socket s) {
		// mSyncMode is non-null only when syncDatabase found the mode appended to the desktop's
		// "OK"; otherwise the desktop sends the mode as a message of its own. Either way it lands
		// in the static mSyncModeDirection, which later steps read to choose their path.
		if (mSyncMode == null) {
			// receive syncmode from desktop
			SyncActivityBase.mSyncModeDirection = readMessage(s);
		} else {
			SyncActivityBase.mSyncModeDirection = mSyncMode;
		}

		// Replies "OK" to acknowledge the mode. A failed send still returns true; only a missing
		// mode fails with "00000006".
		if (SyncActivityBase.mSyncModeDirection != null) {
			// message "OK"
			if (sendMessage("OK", s)) {
				return true;
			}

		} else {
			// if no message read then sync failed
			resultCode = "00000006";
			return false;
		}

		return true;
	}

	/**
	 * Handles the end-of-sync message sent by the desktop.
	 */
	protected boolean handleSyncFinalize(Socket s) {
		// Recognises three replies. "SyncFinalize" succeeds: in phone-overrides mode the phone
		// answers "SyncSuccess", otherwise it answers "OK" and needs another "OK" back. "00000005"
		// is kept as resultCode and acknowledged. "SyncFailed" is acknowledged, and the message
		// that follows becomes resultCode. Anything else fails with "00000006".
		String rxMsg = readMessage(s);

		if (rxMsg != null && rxMsg.equals("SyncFinalize")) {
			if (SyncActivityBase.mSyncModeDirection != null
					&& SyncActivityBase.mSyncModeDirection
							.equals("SyncModeIphoneOverides")) {
				sendMessage("SyncSuccess", s);
			} else {
				sendMessage("OK", s);
				rxMsg = readMessage(s);
				if (rxMsg != null && rxMsg.equals("OK")) {
					// do nothing
				} else {
					resultCode = "00000006";
					return false;
				}
			}
		} else if (rxMsg != null && rxMsg.equals("00000005")) {
			resultCode = rxMsg;
			sendMessage("OK", s);
			return false;
		} else if (rxMsg != null && rxMsg.equals("SyncFailed")) {
			sendMessage("OK", s);
			rxMsg = readMessage(s);
			if (rxMsg != null) {
				resultCode = rxMsg;
				sendMessage("OK", s);
			}
			return false;
		} else {
			resultCode = "00000006";
			return false;
		}
		return true;
	}

	/*
	 * Check desktop version
	 */
	protected boolean checkVersion(Socket s) {

		try {

			// The first message of the session is the desktop's version text.
			desktopVersionString = readMessage(s);
			if (desktopVersionString != null) {
				desktopVersion = getAppVersion(desktopVersionString);
			} else {
				resultCode = "00000008";
				return false;
			}

			// These flags are static, so they are cleared here before being set again for this
			// desktop.
			IS_ICON_SYNC_VERSION = false;
			IS_ATTACHMENT_SYNC_VERSION = false;

			// desktop version validation
			if (desktopVersion < COMPATIBLE_VERSION) {
				// Below 6.2 the desktop is told it is too old, and the session ends with
				// "00000008".
				resultCode = "00000008";
				sendMessage("DesktopVersionIsOlder", s);
				return false;

			} else if (desktopVersion < WIFI_SYNC_CHANGE_VERSION) {
				// From 6.2 up to below 8.3 the phone sends a plain "OK", and verifyAndReplaceDB
				// will add the DATESTAMP columns later.
				RESET_TYPECAT_VERSION = false;
				if (sendMessage("OK", s)) {
				}
			} else {
				// desktop version is 8.3 or newer
				RESET_TYPECAT_VERSION = true;
				// From 8.3 on, the phone answers with the protocol version it will use. The text
				// is cut as in getAppVersion, and its first three dot-separated parts are folded
				// into a number, with missing parts counting as 0. "8.3.2" gives 8*100+3*10+2 =
				// 832, which reaches ATTACHMENT_SYNC_VERSION, so "8.4.2" is sent and both flags
				// are set. "8.3.1" gives 831 and enables icons only; "8.3" gives 830.
				String version = desktopVersionString.substring(
						STARTING_INDEX_OF_VERSION,
						desktopVersionString.lastIndexOf(STRING_TO_FIND));
				String[] versionParts = version.split("\\.");
				int versionNumber = 0;
				for (int i = 0; i < 3; i++) {
					versionNumber = versionNumber * 10
							+ (i < versionParts.length ? Integer.parseInt(versionParts[i].trim()) : 0);
				}
				if (versionNumber >= ATTACHMENT_SYNC_VERSION) {
					IS_ATTACHMENT_SYNC_VERSION = true;
					IS_ICON_SYNC_VERSION = true;
					sendMessage("8.4.2", s);
				} else if (versionNumber >= ICON_SYNC_VERSION) {
					sendMessage("8.3.1", s);
					IS_ICON_SYNC_VERSION = true;
				} else {
					sendMessage("8.3", s);
				}
			}
		} catch (Exception e) {
			// Any parse or I/O exception returns false and leaves resultCode unchanged.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * This method is to read all files till the end from the socket streams
	 * 
	 */
	protected boolean receiveAttachments(Socket s) {
		// Takes "FileSend" offers, acknowledges each one and lets receiveFile store it in
		// filesPath, until the desktop sends "EndOfFiles". The stop flag is checked after each
		// file. When it is set, "SyncHasToStop" is sent and the loop breaks, and the method then
		// returns false whichever message came last.
		boolean result = true;

		if (!SyncActivityBase.mSyncHasToStop) {

			String recMessage = readMessage(s);
			while (recMessage != null && recMessage.equals("FileSend")) {
				sendMessage("OK", s);

				if (!receiveFile(s, "attachments", filesPath)) {
					sendMessage("SyncHasToStop", s);
					resultCode = "00000006";
					return false;
				}

				recMessage = readMessage(s);
				if (SyncActivityBase.mSyncHasToStop) {
					sendMessage("SyncHasToStop", s);
					result = false;
					break;
				}

			} // send completed
			if (recMessage != null && recMessage.equals("EndOfFiles")) {
				sendMessage("OK", s);

			} else {
				resultCode = "00000006";
				return false;
			}

		} else {
			sendMessage("SyncHasToStop", s);
			return false;
		}
		return result;
	}

	/**
	 * This method requests to desktop to send database file and receive it
	 * synchronously.
	 * 
	 */
	protected boolean receiveDesktopDatabase(Socket s) {

		// Runs the desktop-to-phone database transfer: the request, "OK" both ways, then
		// "FileSend" and "OK". receiveFile writes the bytes to databasePath plus "tempdb", the
		// file run later passes to verifyAndReplaceDB. After "EndOfFiles" the phone answers "OK",
		// or "SyncHasToStop" when stopping. One more "OK" from the desktop leads to finalizeSync.
		boolean result = true;

		try {
			sendMessage("SendDesktopDatabase", s);
			String rxMsg = readMessage(s);
			if (rxMsg != null && rxMsg.equals("OK")) {

				sendMessage("OK", s);

				rxMsg = readMessage(s);
				if (rxMsg != null && rxMsg.equals("FileSend")) {

					sendMessage("OK", s);

					// data base temp file will be received
					result = receiveFile(s, databasePath + "tempdb",
							databasePath);

					rxMsg = readMessage(s);
					if (rxMsg != null
							&& rxMsg.equals("EndOfFiles")) {
						if (!SyncActivityBase.mSyncHasToStop) {
							sendMessage("OK", s);
						} else {
							sendMessage("SyncHasToStop", s);
							return false;
						}
					} else {
						resultCode = "00000006";
						return false;
					}

					rxMsg = readMessage(s);
					if (rxMsg != null && rxMsg.equals("OK")) {

						// finalizeSync's return value is not checked; the method still returns the
						// receiveFile outcome.
						finalizeSync(s);
					} else {
						resultCode = "00000006";
						return false;
					}
				} // filesend if
				else {
					resultCode = "00000006";
					return false;
				}
			} // send database if
			else {
				resultCode = "00000006";
				return false;
			}
		} // try block end
		catch (Exception e) {
			resultCode = "00000006";
		}

		return result;

	}

	/**
	 * This method is to receive the files from the socket streams.
	 * 
	 */
	protected boolean receiveFile(Socket s, String filename, String extensionPath) {
		// Receives one file in steps, each acknowledged with "OK": the name, the length as decimal
		// text, then that many raw bytes, then a closing "OK" from the phone. The filename
		// argument picks the target. "tempimages" and "attachments" build the file name from the
		// name the desktop sent; any other value is itself the output path and gets overwritten.
		FileOutputStream fos = null;
		try {

			// filename has to be received
			String fileName = readMessage(s);
			if (fileName != null) {
				sendMessage("OK", s);
			} else {
				resultCode = "00000006";
				return false;
			}

			// file length has to be received
			String length = readMessage(s);
			int fileLength = 0;
			try {
				fileLength = (int) Long.parseLong(length);
				sendMessage("OK", s);

			} catch (Exception e) {
				e.printStackTrace();
				DebugLogPrinter.writeWiFiSyncLog("ERROR BEFORE RECEIVING FILE",
						e.getMessage());
				resultCode = "00000006";
				return false;
			}
			BufferedInputStream bis = new BufferedInputStream(
					s.getInputStream(), 4096);
			if (filename != null
					&& filename.equals("tempimages")) {
				// Icon names are decimal: "0012.png" becomes the file "12" in extensionPath's
				// directory, matching the names sendCustomIcons sends. A name that is not a number
				// throws and fails the transfer.
				fileName = "" + Long.parseLong(fileName.toLowerCase().replace(
						".png", ""));
				DebugLogPrinter.writeWiFiSyncLog("FILE IMAGE", fileName);
				File customImage = new File(extensionPath.substring(0,
						extensionPath.lastIndexOf("/") + 1)
						+ fileName);
				// Delete the file if it exists
				if (customImage.exists()) {
					customImage.delete();
				}
				// Any old file was deleted just above, so append mode starts from an empty file.
				fos = new FileOutputStream(customImage, true);
			} else if (filename != null
					&& filename.equals("attachments")) {
				// Attachment names are hexadecimal: "1f.sfa" becomes the file "31" in
				// extensionPath, the reverse of the conversion in sendAttachments.
				fileName = "" + Long.parseLong(fileName.toLowerCase().replace(
						".sfa", ""), 16);
				DebugLogPrinter.writeWiFiSyncLog("FILE ATTACHMENT", fileName);
				File customImage = new File(extensionPath, fileName);
				// Delete the file if it exists
				if (customImage.exists()) {
					customImage.delete();
				}
				fos = new FileOutputStream(customImage, true);
			} else {
				fos = new FileOutputStream(filename, false);
			}
			DebugLogPrinter.writeWiFiSyncLog("FILE CONTENT",
					"Start Receiving bytes");
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int chunkSize = 4096;
			// receive file
			while (fileLength > 0) {
				// Each pass reads up to 4096 bytes and subtracts what was read until the announced
				// length is used up; both branches do the same thing. If the stream ends early,
				// read returns -1, the write with that count throws, and the transfer fails.
				int count = 0;
				byte[] incomingBytes = new byte[chunkSize];
				DebugLogPrinter.writeWiFiSyncLog("FILE CONTENT",
						Arrays.toString(incomingBytes));
				if (fileLength >= chunkSize) {
					count = bis.read(incomingBytes);
					fos.write(incomingBytes, 0, count);
					fileLength = fileLength - count;
				} else {
					count = bis.read(incomingBytes);
					fos.write(incomingBytes, 0, count);
					fileLength = fileLength - count;
				}
			}
			DebugLogPrinter
					.writeWiFiSyncLog("FILE CONTENT", "END Receiving bytes");
			fos.close();
			sendMessage("OK", s);
		} catch (Exception e) {
			// On any failure the file stream is closed, the stack trace goes to the sync log and
			// resultCode becomes "00000006".
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			DebugLogPrinter.writeWiFiSyncLog("ERROR RECEIVING FILE",
					sw.toString());
			resultCode = "00000006";
			return false;
		}
		return true;
	}

	/*
	 * 
	 * Receiving Custom Icons images from desktop-side
	 */
	protected boolean receiveCustomIcons(Socket s) {
		// Skipped in phone-overrides mode or when no mode was agreed. Otherwise it asks for the
		// desktop icons and takes "FileSend" offers through receiveFile with the "tempimages"
		// target, which stores each icon next to the database file, until "EndOfFiles" arrives. As
		// in receiveAttachments, a stop request after any file makes the method return false.
		boolean result = true;

		// nothing to receive when the phone overrides the desktop
		if (SyncActivityBase.mSyncModeDirection == null
				|| SyncActivityBase.mSyncModeDirection
						.equals("SyncModeIphoneOverides")) {
			return result;
		}

		sendMessage("SendDesktopCustomIcons", s);
		if (!SyncActivityBase.mSyncHasToStop) {

			String rxMsg = readMessage(s);

			// now receiving file from desktop
			while (rxMsg != null && rxMsg.equals("FileSend")) {

				sendMessage("OK", s);

				if (!receiveFile(s, "tempimages", databasePath)) {
					sendMessage("SyncHasToStop", s);
					resultCode = "00000006";
					return false;
				}

				// after receiving file rxMsg has to be checked for
				// more files.
				rxMsg = readMessage(s);

				if (SyncActivityBase.mSyncHasToStop) {
					sendMessage("SyncHasToStop", s);
					result = false;
					break;
				}

			} // send complete till now

			if (rxMsg != null && rxMsg.equals("EndOfFiles")) {

				sendMessage("OK", s);
			} else {
				resultCode = "00000006";
				return false;
			}
		} else {
			sendMessage("SyncHasToStop", s);
			return false;
		}

		return result;

	}

	/*
	 * This method read message from the desktop
	 * 
	 * @returns message string completely received from the desktop
	 */
	protected String readMessage(Socket s) {
		// Reads one message with a single read of up to 4096 bytes and no timeout, since 0 means
		// wait without limit. There is no length prefix or delimiter, so message boundaries rely
		// on the lock-step exchange in which each side waits for a reply before sending again. A
		// fresh unbuffered DataInputStream holds no bytes back between calls. The unused zero
		// bytes at the end of the buffer are removed by trim. An I/O error or end of stream yields
		// the empty string, never null.
		String msg = null;
		byte[] msgBytes = new byte[4096];
		try {
			s.setSoTimeout(0);
			DataInputStream dis = new DataInputStream(s.getInputStream());
			dis.read(msgBytes);
			msg = new String(msgBytes);
			msg = msg.trim();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			msg = "";
		} catch (IOException e) {
			e.printStackTrace();
			msg = "";
		}

		DebugLogPrinter.writeWiFiSyncLog("Received", msg);
		return msg;
	}

	/**
	 * This method is for sending all files existing in the system.
	 * 
	 */
	protected boolean sendAttachments(Socket s) {

		// nothing to send when the desktop overrides the phone
		if (SyncActivityBase.mSyncModeDirection == null
				|| SyncActivityBase.mSyncModeDirection
						.equals("SyncModeDesktopOverides") || !IS_ATTACHMENT_SYNC_VERSION) {
			return true;
		}

		try {

			// The desktop may first ask with "SendNewAndModifiedAttachments", which is
			// acknowledged; any other first message is consumed and the transfer starts anyway.
			String rxMsg = readMessage(s);
			if (rxMsg != null && rxMsg.equals("SendNewAndModifiedAttachments")) {
				sendMessage("OK", s);
				rxMsg = readMessage(s);
				if (rxMsg != null && !rxMsg.equals("OK")) {
					resultCode = "00000006";
					return false;
				}
			}

			File dir = new File(filesPath);

			// listFiles returns null when filesPath is not a readable directory; the loop then
			// throws and the catch returns false. Only files whose names parse as a long are sent.
			File[] fileStr = dir.listFiles();

			for (File file : fileStr) {
				try {
					Long.parseLong(file.getName());
				} catch (Exception e) {
					continue;
				}
				// send all files from local directory
				if (!SyncActivityBase.mSyncHasToStop) {

					sendMessage("FileSend", s);
					rxMsg = readMessage(s);
					if (rxMsg != null && !rxMsg.equals("OK")) {
						resultCode = "00000006";
						return false;
					}
					// Each attachment is announced under its name in hexadecimal plus ".sfa", so
					// the file "31" goes out as "1f.sfa". Its length and raw bytes follow, and
					// each step waits for "OK".
					Long attachmentHex = Long.parseLong(file.getName());
					sendMessage(Long.toHexString(attachmentHex) + ".sfa", s);
					rxMsg = readMessage(s);
					if (rxMsg != null && !rxMsg.equals("OK")) {
						resultCode = "00000006";
						return false;
					}

					sendMessage(file.length() + "", s);
					rxMsg = readMessage(s);

					if (rxMsg != null && !rxMsg.equals("OK")) {
						resultCode = "00000006";
						return false;
					}

					sendFile(s, file);

					rxMsg = readMessage(s);
					if (rxMsg != null && !rxMsg.equals("OK")) {
						sendMessage("SyncHasToStop", s);
						return false;
					}

				} // if count begins
				else {
					sendMessage("SyncHasToStop", s);
					return false;
				}

			} // exit for loop

			if (SyncActivityBase.mSyncHasToStop) {
				sendMessage("SyncHasToStop", s);
				return false;
			}

			// send complete message
			sendMessage("EndOfFiles", s);
			rxMsg = readMessage(s);

			if (rxMsg != null && !rxMsg.equals("OK")) {
				resultCode = "00000006";
				return false;
			}

			// In two-way sync mode the phone sends one extra "OK" after the desktop has confirmed
			// "EndOfFiles".
			if (SyncActivityBase.mSyncModeDirection
					.equals("SyncModeSynchronization")) {
				sendMessage("OK", s);
			}

		} // try block end
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/*
	 * send database file with chunk of bytes in synchronized way
	 */
	protected void sendDatabaseFile(Socket s) {
		// Streams the whole local database file. The byte count comes from available(), which
		// gives the bytes left in a local file, and each pass reads at most 4096 bytes. The reply
		// read afterwards is consumed without being checked.
		try {
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			FileInputStream fis = new FileInputStream(databasePath);
			try {
				int count = fis.available();

				while (count > 0) {
					byte[] outgoingBytes = new byte[4096];
					int bytesRead;

					if (count >= 4096) {
						bytesRead = fis.read(outgoingBytes, 0, 4096);
						dos.write(outgoingBytes, 0, bytesRead);

					} else {
						bytesRead = fis.read(outgoingBytes, 0, count);
						dos.write(outgoingBytes, 0, bytesRead);
					}
					count = count - bytesRead;

				}
			} finally {
				fis.close();
			}
			String rxMsg = readMessage(s);
			if (rxMsg != null && rxMsg.equals("OK")) {
				// do nothing
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method sends the phone database file to the desktop.
	 * 
	 */
	protected boolean syncDatabase(Socket s) {

		// Sends the phone database: an optional request prompt, then "FileSend", the fixed file
		// name, the size from File.length, the raw bytes through sendDatabaseFile, and
		// "EndOfFiles", each waiting for "OK". It returns true only after the last reply;
		// exceptions are printed and leave the result false.
		boolean result = false;

		try {

			String rxMsg = readMessage(s);
			if (rxMsg != null && rxMsg.equals("SendiPhoneDatabase")) {
				sendMessage("OK", s);
				rxMsg = readMessage(s);
				if (rxMsg != null && !rxMsg.equals("OK")) {
					resultCode = "00000006";
					return false;
				}
			}

			if (!SyncActivityBase.mSyncHasToStop) {

				sendMessage("FileSend", s);
				rxMsg = readMessage(s);
				if (rxMsg != null && !rxMsg.equals("OK")) {
					resultCode = "00000006";
					return false;
				}
				sendMessage("SplashIDDataBase.db", s);

				rxMsg = readMessage(s);
				if (rxMsg != null && !rxMsg.equals("OK")) {
					resultCode = "00000006";
					return false;
				}

				logRecordsDB("Android DB", databasePath);
				sendMessage(new File(databasePath).length() + "", s);
				rxMsg = readMessage(s);

				if (rxMsg != null && !rxMsg.equals("OK")) {
					resultCode = "00000006";
					return false;
				}
				sendDatabaseFile(s);

				if (SyncActivityBase.mSyncHasToStop) {
					sendMessage("SyncHasToStop", s);
					return false;
				}

				sendMessage("EndOfFiles", s);
				rxMsg = readMessage(s);

				String reqOK = "";

				// the desktop may append the sync mode to its OK reply
				if (rxMsg.contains("OKSyncModeSynchronization")) {
					// A reply such as "OKSyncModeDesktopOverides" is split: its first two
					// characters "OK" become the reply checked below, and the rest goes into
					// mSyncMode for negotiateSyncMode. A plain "OK" leaves mSyncMode untouched.
					reqOK = rxMsg.substring(0, 2);
					mSyncMode = rxMsg.substring(2, rxMsg.length());
					rxMsg = reqOK;
				} else if (rxMsg
						.contains("OKSyncModeDesktopOverides")) {
					reqOK = rxMsg.substring(0, 2);
					mSyncMode = rxMsg.substring(2, rxMsg.length());
					rxMsg = reqOK;
				} else if (rxMsg
						.contains("OKSyncModeIphoneOverides")) {
					reqOK = rxMsg.substring(0, 2);
					mSyncMode = rxMsg.substring(2, rxMsg.length());
					rxMsg = reqOK;
				}

				if (rxMsg != null && !rxMsg.equals("OK")) {
					resultCode = "00000006";
					return false;
				}
			} else {
				sendMessage("SyncHasToStop", s);
				return false;
			}

			result = true;
		} // try block end
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * This method sends file to the desktop.
	 * 
	 * @param File object.
	 */
	protected void sendFile(Socket s, File file) {
		// Writes the file's bytes with no header or end marker, so the receiver knows where the
		// file ends only from the length sent just before. I/O errors are printed and not passed
		// to the caller, which then waits for the desktop's "OK".
		try {
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			FileInputStream fis = new FileInputStream(file);
			try {
				int count = fis.available();

				while (count > 0) {
					byte[] outgoingBytes = new byte[4096];
					int bytesRead;

					if (count >= 4096) {
						bytesRead = fis.read(outgoingBytes, 0, 4096);
						dos.write(outgoingBytes, 0, bytesRead);

					} else {
						bytesRead = fis.read(outgoingBytes, 0, count);
						dos.write(outgoingBytes, 0, bytesRead);
					}
					count = count - bytesRead;
				}
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * This method sends iphone custom icons to the desktop
	 */
	protected boolean sendCustomIcons(Socket s) {
		// nothing to send when the desktop overrides the phone
		if (SyncActivityBase.mSyncModeDirection == null
				|| SyncActivityBase.mSyncModeDirection
						.equals("SyncModeDesktopOverides") || !IS_ICON_SYNC_VERSION ) {
			return true;
		}

		try {

			// Handles the optional request prompt the same way as sendAttachments.
			String rxMsg = readMessage(s);
			if (rxMsg != null && rxMsg.equals("SendiPhoneCustomIcons")) {
				sendMessage("OK", s);
				rxMsg = readMessage(s);
				if (rxMsg != null && !rxMsg.equals("OK")) {
					resultCode = "00000006";
					return false;
				}
			}

			File dir = new File(databasePath);

			// Icons are the files with numeric names in the database's directory. Each one is
			// announced under its decimal name plus ".png", e.g. "1234.png", which is the form
			// receiveFile parses for "tempimages". If listFiles returns null, the loop throws and
			// the method returns false.
			File[] fileStr = dir.getParentFile().listFiles();

			for (File file : fileStr) {
				try {
					Long.parseLong(file.getName());
				} catch (Exception e) {
					continue;
				}
				if (!SyncActivityBase.mSyncHasToStop) {

					sendMessage("FileSend", s);
					rxMsg = readMessage(s);
					if (rxMsg != null && !rxMsg.equals("OK")) {
						resultCode = "00000006";
						return false;
					}
					sendMessage(file.getName() + ".png", s);
					rxMsg = readMessage(s);
					if (rxMsg != null && !rxMsg.equals("OK")) {
						resultCode = "00000006";
						return false;
					}
					sendMessage(file.length() + "", s);
					rxMsg = readMessage(s);

					if (rxMsg != null && !rxMsg.equals("OK")) {
						resultCode = "00000006";
						return false;
					}

					sendFile(s, file);

					rxMsg = readMessage(s);
					if (rxMsg != null && !rxMsg.equals("OK")) {
						sendMessage("SyncHasToStop", s);
						return false;
					}

				} // if count begins
				else {
					sendMessage("SyncHasToStop", s);
					return false;
				}

			} // exit for loop

			if (SyncActivityBase.mSyncHasToStop) {
				sendMessage("SyncHasToStop", s);
				return false;
			}

			// send complete message
			sendMessage("EndOfFiles", s);
			rxMsg = readMessage(s);

			if (rxMsg != null && !rxMsg.equals("OK")) {
				resultCode = "00000006";
				return false;
			}

		} // try block end
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * This method sends message to the desktop
	 * 
	 * @param msg String
	 */
	protected boolean sendMessage(String msg, Socket s) {
		// Writes the message bytes with no terminator, so the receiver's single read marks where
		// the message ends. It returns true once the write has succeeded.
		boolean sent = false;
		try {
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			dos.write(msg.getBytes(), 0, msg.length());
			sent = true;
			dos.flush();

		} catch (IOException e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			DebugLogPrinter.writeWiFiSyncLog("ERROR SENDING MSG", sw.toString());
		}

		DebugLogPrinter.writeWiFiSyncLog("Sent", msg);

		return sent;

	}

	/**
	 * Completion of the sync
	 */
	protected boolean finalizeSync(Socket s) {
		// Sends "SyncFinalize" in two-way mode and "SyncSuccess" when the desktop overrides; any
		// other mode sends nothing. Send failures are ignored, so only a stop request makes this
		// return false.
		if (!SyncActivityBase.mSyncHasToStop) {

			if (SyncActivityBase.mSyncModeDirection != null
					&& SyncActivityBase.mSyncModeDirection
							.equals("SyncModeSynchronization")) {
				if (sendMessage("SyncFinalize", s)) {

				}
			} else if (SyncActivityBase.mSyncModeDirection != null
					&& SyncActivityBase.mSyncModeDirection
							.equals("SyncModeDesktopOverides")) {
				if (sendMessage("SyncSuccess", s)) {

				}
			}
		} // sync has to stop
		else {
			sendMessage("SyncHasToStop", s);
			return false;
		}
		return true;
	}

	/**
	 * This method is to sync using wifi.
	 * 
	 */
	protected boolean performSync(Socket s) {
		try {
			// Cleared so that only codes set during this session are reported; a step that fails
			// without setting a code leaves it empty.
			resultCode = "";

			try {
				SplashIDDatabaseHandler database = new SplashIDDatabaseHandler(
						this.context);
				// A failure here is printed, and the sync continues.
				database.closeCursor();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The order follows the desktop's side of the protocol, because each step expects the
			// messages the previous one left. Changing it would put the two sides out of step, and
			// the first failing step ends the session.
			if (!checkVersion(s)) {         // check desktop version
				return false;
			} else if (!syncDatabase(s)) {  // send phone database
				return false;
			} else if (!negotiateSyncMode(s)) {        // negotiate sync mode replace to desktop/replace to device/sync
				return false;
			} else if (!sendAttachments(s)) {         // Send attachments
				return false;
			} else if (!handleSyncFinalize(s)) {       // sync finalize message
				return false;
			}
			// A null mode also skips these steps.
			if (SyncActivityBase.mSyncModeDirection != null
					&& !SyncActivityBase.mSyncModeDirection
							.equals("SyncModeIphoneOverides")) {       // skipped when the phone overrides the desktop

				if (!receiveDesktopDatabase(s)) {  // receive desktop database
					return false;
				} else if (IS_ATTACHMENT_SYNC_VERSION && !receiveAttachments(s)) {   //Received Desktop attachment only with ATTACHMENT Version
					return false;
				}
			}
			// Icons are exchanged in every mode. The two methods return early on their own when
			// they have nothing to do.
			if (!sendCustomIcons(s)) {        // send phone custom icons
				return false;
			} else if (!receiveCustomIcons(s)){  // receive desktop custom icons
				return false;
			}
		} catch (Exception e) {
			// Any exception escaping a step ends the session with "00000006".
			e.printStackTrace();
			resultCode = "00000006";
			return false;
		}
		return true;
	}

	/**
	 * After performSync, run always reads one more message and answers "OK" if it is
	 * "EndConnection", whatever the sync result. On success it posts what 100; in any mode other
	 * than phone-overrides, the temp database is swapped in first, and a failed swap posts -1 with
	 * "00000003". A failed sync posts -1 with resultCode, and an I/O error on the socket posts -1
	 * with "00000006". The socket is closed after the result is posted.
	 */
	@Override
	public void run() {
		Socket s = new Socket();
		InetSocketAddress addr = new InetSocketAddress(host, port);

		try {
			// A timeout of 0 makes connect wait without limit.
			s.connect(addr, 0);

			boolean bResult = performSync(s);

			// send the end marker if need be
			String message = readMessage(s);
			if (message != null && message.equals("EndConnection")) {
				sendMessage("OK", s);
			}
			if (bResult) {

				resultCode = "00000000";

				// No desktop database was received in these cases, so there is nothing to swap in.
				if (SyncActivityBase.mSyncModeDirection == null
						|| SyncActivityBase.mSyncModeDirection
								.equals("SyncModeIphoneOverides")) {
					// dont need to verify and replace temp db with SplashIDDatabase
					handler.sendMessage(handler.obtainMessage(100, resultCode));

				} else if (verifyAndReplaceDB(databasePath + "tempdb",
						databasePath))
					handler.sendMessage(handler.obtainMessage(100, resultCode));
				else {
					resultCode = "00000003";
					handler.sendMessage(handler.obtainMessage(-1, "00000003"));
				}
			} else {
				// report failed sync
				handler.sendMessage(handler.obtainMessage(-1, resultCode));
			}
		} catch (IOException e) {
			e.printStackTrace();
			resultCode = "00000006";
			handler.sendMessage(handler.obtainMessage(-1, "00000006"));
		}
		try {
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
