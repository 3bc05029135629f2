/*
 * Stand-in for the desktop app's Wi-Fi sync peer (the desktop program can't be had). It answers the
 * phone's discovery broadcast on UDP 4998 and serves the TCP sync session on port 5698 as SyncThread
 * speaks it, keeping its own copy of the database, the attachments and the custom icons in a folder.
 * It answers in the mode it is started with: SyncModeIphoneOverides keeps the phone's database,
 * SyncModeDesktopOverides sends back its own, SyncModeSynchronization merges the phone's into its own
 * (per uid the newer DATESTAMP wins; deletions listed on either side apply) and sends back the result.
 * The merge uses android.database.sqlite, so the peer runs inside the Robolectric process (a test or
 * the start), on its own threads.
 */
package com.branovik.android.splashid.stubdesktop;

import android.database.sqlite.SQLiteDatabase;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DesktopSyncPeer {
	public static final String SYNCHRONIZATION = "SyncModeSynchronization";
	public static final String PHONE_OVERRIDES = "SyncModeIphoneOverides";
	public static final String DESKTOP_OVERRIDES = "SyncModeDesktopOverides";
	/** The peer's database in its folder; attachments are kept in Files/, custom icons in Icons/. */
	public static final String DATABASE = "SplashIDDataBase.db";

	private static final String[][] MERGED_TABLES = {
			{ "recordstable", "deletedrecordstable" },
			{ "typestable", "deletedtypestable" },
			{ "catagoriestable", "deletedcatagoriestable" } };

	private final File database;
	private final File attachments;
	private final File icons;
	private final String name;
	private final String version;
	private final String mode;
	private DatagramSocket udp;
	private ServerSocket tcp;
	private InputStream in;
	private OutputStream out;
	private String pending = "";

	/**
	 * @param name the name shown in the phone's list of desktops
	 * @param version the version line the session opens with, as "SplashID 8.4.2d"
	 * @param mode one of the three SyncMode strings
	 */
	public DesktopSyncPeer(File folder, String name, String version, String mode) {
		database = new File(folder, DATABASE);
		attachments = new File(folder, "Files");
		icons = new File(folder, "Icons");
		this.name = name;
		this.version = version;
		this.mode = mode;
	}

	/**
	 * Starts a peer in the folder that -Dsplashid.desktop names, in the mode of
	 * -Dsplashid.desktop.mode (synchronization when unset); returns null when no folder is set.
	 */
	public static DesktopSyncPeer startFromSettings() throws IOException {
		String folder = System.getProperty("splashid.desktop");
		if (folder == null) return null;
		DesktopSyncPeer peer = new DesktopSyncPeer(new File(folder), "Desktop", "SplashID 8.4.2d",
				System.getProperty("splashid.desktop.mode", SYNCHRONIZATION));
		peer.start();
		return peer;
	}

	/** Binds UDP 4998 and TCP 5698 on every address and serves them on two daemon threads. */
	public void start() throws IOException {
		attachments.mkdirs();
		icons.mkdirs();
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(4998));
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(5698));
		daemon(this::answerDiscovery);
		daemon(this::serveSessions);
	}

	public void stop() {
		udp.close();
		try {
			tcp.close();
		} catch (IOException ignored) {
			// closing only
		}
	}

	private static void daemon(Runnable job) {
		Thread t = new Thread(job, "desktop-sync-peer");
		t.setDaemon(true);
		t.start();
	}

	/** "AndroidSyncRequest|<port>" is answered with "<name>$<version>" to the sender's port. */
	private void answerDiscovery() {
		byte[] buf = new byte[256];
		while (!udp.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				udp.receive(request);
				String text = new String(buf, 0, request.getLength(), StandardCharsets.US_ASCII).trim();
				if (!text.startsWith("AndroidSyncRequest|")) continue;
				int port = Integer.parseInt(text.substring(text.indexOf('|') + 1));
				byte[] reply = (name + "$" + version).getBytes(StandardCharsets.US_ASCII);
				udp.send(new DatagramPacket(reply, reply.length, request.getAddress(), port));
			} catch (IOException | NumberFormatException e) {
				// a closed socket ends the loop; a bad request is dropped
			}
		}
	}

	private void serveSessions() {
		while (!tcp.isClosed()) {
			try (Socket s = tcp.accept()) {
				s.setSoTimeout(20000);
				in = s.getInputStream();
				out = s.getOutputStream();
				pending = "";
				session();
			} catch (IOException | RuntimeException e) {
				// a broken session ends; the next one is served
			}
		}
	}

	/** The desktop's side of SyncThread.performSync and run, step by step. */
	private void session() throws IOException {
		send(version);
		String answer = read();
		if (answer.equals("DesktopVersionIsOlder")) {
			end();
			return;
		}
		// the phone answers "8.4.2" when it syncs attachments and icons, "8.3.1" icons only
		boolean withAttachments = answer.equals("8.4.2");
		boolean withIcons = withAttachments || answer.equals("8.3.1");
		boolean phoneOverrides = mode.equals(PHONE_OVERRIDES);
		boolean desktopOverrides = mode.equals(DESKTOP_OVERRIDES);
		File phoneDb = new File(database.getParentFile(), "phone.db");

		send("SendiPhoneDatabase");
		if (!expect("OK")) return;
		send("OK");
		if (!receiveFiles(phoneDb, "OK" + mode) || !expect("OK")) return;
		if (withAttachments && !desktopOverrides) {
			send("SendNewAndModifiedAttachments");
			if (!expect("OK")) return;
			send("OK");
			if (!receiveFiles(attachments, "OK")) return;
			if (mode.equals(SYNCHRONIZATION) && !expect("OK")) return;
			if (phoneOverrides) pause();
		}
		send("SyncFinalize");
		if (phoneOverrides) {
			if (!expect("SyncSuccess")) return;
			Files.move(phoneDb.toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			if (!expect("OK")) return;
			send("OK");
			if (!expect("SendDesktopDatabase")) return;
			if (!database.exists()) Files.copy(phoneDb.toPath(), database.toPath());
			else if (!desktopOverrides) merge(phoneDb);
			send("OK");
			if (!expect("OK") || !sendFiles(new File[] { database }, DATABASE)) return;
			send("OK");
			if (!expect(desktopOverrides ? "SyncSuccess" : "SyncFinalize")) return;
			if (withAttachments && !sendFiles(attachments.listFiles(), null)) return;
		}
		if (withIcons && !desktopOverrides) {
			send("SendiPhoneCustomIcons");
			if (!expect("OK")) return;
			send("OK");
			if (!receiveFiles(icons, "OK")) return;
			if (phoneOverrides) pause();
		}
		if (!phoneOverrides && (!expect("SendDesktopCustomIcons") || !sendFiles(icons.listFiles(), null))) return;
		end();
	}

	private void end() throws IOException {
		send("EndConnection");
		expect("OK");
	}

	/**
	 * Takes "FileSend", name, length, bytes (each acknowledged with "OK") until "EndOfFiles", which
	 * is answered with endAck. A file goes into target when it is a folder, else to target itself.
	 */
	private boolean receiveFiles(File target, String endAck) throws IOException {
		String msg = read();
		while (msg.equals("FileSend")) {
			send("OK");
			String fileName = new File(read()).getName();
			send("OK");
			byte[] bytes = new byte[Integer.parseInt(read())];
			send("OK");
			new DataInputStream(in).readFully(bytes);
			Files.write((target.isDirectory() ? new File(target, fileName) : target).toPath(), bytes);
			send("OK");
			msg = read();
		}
		if (!msg.equals("EndOfFiles")) return false;
		send(endAck);
		return true;
	}

	/** Sends each file as the phone's receiveFile takes it, under its own name or the one given. */
	private boolean sendFiles(File[] files, String fileName) throws IOException {
		for (File f : files) {
			send("FileSend");
			if (!expect("OK")) return false;
			send(fileName != null ? fileName : f.getName());
			if (!expect("OK")) return false;
			byte[] bytes = Files.readAllBytes(f.toPath());
			send(String.valueOf(bytes.length));
			if (!expect("OK")) return false;
			out.write(bytes);
			out.flush();
			if (!expect("OK")) return false;
		}
		send("EndOfFiles");
		return expect("OK");
	}

	/**
	 * Merges the phone's records, types and categories into the peer's database: a row of the phone
	 * replaces the peer's one with the same uid when its DATESTAMP is newer; then the rows that either
	 * side lists as deleted go. Custom types the peer lacks are added.
	 */
	private void merge(File phoneDb) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL("ATTACH DATABASE ? AS phone", new Object[] { phoneDb.getPath() });
			for (String[] t : MERGED_TABLES) {
				db.execSQL("INSERT OR REPLACE INTO main." + t[0] + " SELECT * FROM phone." + t[0] + " AS n"
						+ " WHERE NOT EXISTS (SELECT 1 FROM main." + t[0] + " AS o"
						+ " WHERE o.uid = n.uid AND IFNULL(o.DATESTAMP, 0) >= IFNULL(n.DATESTAMP, 0))");
				db.execSQL("INSERT OR IGNORE INTO main." + t[1] + " SELECT * FROM phone." + t[1]);
				db.execSQL("DELETE FROM main." + t[0] + " WHERE uid IN (SELECT uid FROM main." + t[1] + ")");
			}
			db.execSQL("INSERT OR IGNORE INTO main.customtypestable SELECT * FROM phone.customtypestable");
			db.execSQL("DETACH DATABASE phone");
		} finally {
			db.close();
		}
	}

	/** One message, one write: the phone takes each with a single read(). */
	private void send(String msg) throws IOException {
		out.write(msg.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** The next message ("" once the phone has closed). */
	private String read() throws IOException {
		fill();
		String msg = pending;
		pending = "";
		return msg;
	}

	/**
	 * True when the next message is msg. The phone sends some messages back to back without waiting
	 * for an answer, so one read may hold two: what follows msg is kept for the next read.
	 */
	private boolean expect(String msg) throws IOException {
		fill();
		if (!pending.startsWith(msg)) return false;
		pending = pending.substring(msg.length());
		return true;
	}

	private void fill() throws IOException {
		if (!pending.isEmpty()) return;
		byte[] buf = new byte[4096];
		int n = in.read(buf);
		pending = n > 0 ? new String(buf, 0, n, StandardCharsets.US_ASCII).trim() : "";
	}

	/**
	 * Where the desktop speaks twice in a row, the phone must have taken the first message with its
	 * read() before the second one is written.
	 */
	private static void pause() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
