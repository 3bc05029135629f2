/*
 * STAND-IN for Dropbox (its API servers and its sign-in), which can't be had here.
 * - A small HTTP server on this machine's loopback address that keeps one account's files in memory
 *   and answers the requests that the Dropbox SDK sends for the app: 2/files/list_folder,
 *   2/files/upload (the app uploads with overwrite), 2/files/download, and the OAuth1 upgrade
 *   (1/oauth2/token_from_oauth1, 1/disable_access_token). Each call needs the account's token.
 *   The app reaches it through the setting DropboxFragment.HOST_SETTING:
 *   System.setProperty("splashid.dropbox.host", "127.0.0.1:" + server.port()).
 * - signIn() stands in for Dropbox's sign-in (the Dropbox app or web page that the SDK's
 *   AuthActivity hands the user to): it hands the account's token back the way AuthActivity does,
 *   as AuthActivity.result, where Auth.getOAuth2Token() reads it. It runs in the app's process.
 */
package com.branovik.android.splashid.stubdropbox;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DropboxServer {

	/** A stored file: its path as given, its content and its revision. */
	static class StoredFile {
		String path;
		byte[] data;
		String rev;
		long modified;
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The account's OAuth2 token, and an OAuth1 token pair it held before (for the upgrade). */
	public final String accessToken = random();
	public final String oauth1Key = random();
	public final String oauth1Secret = random();
	private boolean oauth1Enabled = true;

	/** Files by lower-cased path: Dropbox paths are case-insensitive. */
	private final Map<String, StoredFile> files = new TreeMap<String, StoredFile>();
	private long nextRev = 0x100000000L;
	private HttpServer server;

	private static String random() {
		return String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
	}

	/** Starts on 127.0.0.1:port (0 picks a free port). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Dropbox's sign-in handing the app the account's token, as AuthActivity does. */
	public void signIn() {
		AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
				.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, accessToken).putExtra(AuthActivity.EXTRA_UID, "1");
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String page = exchange.getRequestURI().getPath();
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			synchronized (this) {
				if (page.startsWith("/1/")) {
					upgrade(exchange, page, auth);
				} else if (!auth.equals("Bearer " + accessToken)) {
					error(exchange, 401, "invalid_access_token/", new JSONObject().put(".tag", "invalid_access_token"));
				} else if (page.equals("/2/files/list_folder")) {
					listFolder(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("path"));
				} else if (page.equals("/2/files/upload")) {
					upload(exchange, arg(exchange).getString("path"), body);
				} else if (page.equals("/2/files/download")) {
					download(exchange, arg(exchange));
				} else {
					send(exchange, 404, "text/plain", ("No such call: " + page).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (JSONException e) {
			send(exchange, 400, "text/plain", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONObject arg(HttpExchange exchange) throws JSONException {
		return new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange exchange, int status, String summary, JSONObject error)
			throws IOException, JSONException {
		send(exchange, status, "application/json", new JSONObject().put("error_summary", summary)
				.put("error", error).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange exchange) throws IOException, JSONException {
		error(exchange, 409, "path/not_found/", new JSONObject().put(".tag", "path")
				.put("path", new JSONObject().put(".tag", "not_found")));
	}

	private static String utc(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static JSONObject fileMetadata(StoredFile file) throws JSONException {
		String time = utc(file.modified);
		return new JSONObject().put(".tag", "file").put("name", file.path.substring(file.path.lastIndexOf('/') + 1))
				.put("id", "id:" + file.rev).put("path_lower", file.path.toLowerCase()).put("path_display", file.path)
				.put("client_modified", time).put("server_modified", time).put("rev", file.rev)
				.put("size", file.data.length);
	}

	/** The files and folders right inside path ("" is the top); folders are those that hold files. */
	private void listFolder(HttpExchange exchange, String path) throws IOException, JSONException {
		String prefix = path.toLowerCase() + "/";
		JSONArray entries = new JSONArray();
		String lastFolder = null;
		for (StoredFile file : files.values()) {
			if (!file.path.toLowerCase().startsWith(prefix)) {
				continue;
			}
			int slash = file.path.indexOf('/', prefix.length());
			if (slash < 0) {
				entries.put(fileMetadata(file));
			} else if (!file.path.substring(0, slash).equalsIgnoreCase(lastFolder)) {
				lastFolder = file.path.substring(0, slash);
				entries.put(new JSONObject().put(".tag", "folder").put("name", lastFolder.substring(prefix.length()))
						.put("id", "id:" + lastFolder.toLowerCase()).put("path_lower", lastFolder.toLowerCase())
						.put("path_display", lastFolder));
			}
		}
		if (entries.length() == 0 && path.length() > 0) {
			notFound(exchange);
			return;
		}
		sendJson(exchange, new JSONObject().put("entries", entries).put("cursor", "list:" + path).put("has_more", false));
	}

	private void upload(HttpExchange exchange, String path, byte[] data) throws IOException, JSONException {
		StoredFile file = new StoredFile();
		file.path = path;
		file.data = data;
		file.rev = Long.toHexString(nextRev++);
		file.modified = System.currentTimeMillis();
		files.put(path.toLowerCase(), file);
		sendJson(exchange, fileMetadata(file));
	}

	/** The file at path, or at the revision asked for only while it is the current one. */
	private void download(HttpExchange exchange, JSONObject arg) throws IOException, JSONException {
		StoredFile file = files.get(arg.getString("path").toLowerCase());
		if (file == null || (arg.has("rev") && !arg.getString("rev").equals(file.rev))) {
			notFound(exchange);
			return;
		}
		exchange.getResponseHeaders().set("Dropbox-API-Result", fileMetadata(file).toString());
		send(exchange, 200, "application/octet-stream", file.data);
	}

	/** Trades the OAuth1 token pair (PLAINTEXT signature "appSecret&tokenSecret") for the OAuth2 token. */
	private void upgrade(HttpExchange exchange, String page, String auth) throws IOException, JSONException {
		if (!oauth1Enabled || !auth.contains("oauth_token=\"" + oauth1Key + "\"")
				|| !auth.contains("&" + oauth1Secret + "\"")) {
			error(exchange, 401, "invalid_access_token/", new JSONObject().put(".tag", "invalid_access_token"));
		} else if (page.equals("/1/oauth2/token_from_oauth1")) {
			sendJson(exchange, new JSONObject().put("token_type", "bearer").put("access_token", accessToken));
		} else if (page.equals("/1/disable_access_token")) {
			oauth1Enabled = false;
			sendJson(exchange, new JSONObject());
		} else {
			send(exchange, 404, "text/plain", ("No such call: " + page).getBytes(StandardCharsets.UTF_8));
		}
	}
}
