/*
 * Lets the user browse the app's Dropbox folder and either download backup files or, in export
 * mode, pick a folder whose path goes to the export or backup screen. Opening the view settles
 * credentials first: stored OAuth1 keys are upgraded to an OAuth2 token on a background task, and
 * a missing token starts the Dropbox sign-in. onResume saves the token the sign-in returns. Once a
 * token exists, initDbxClient builds one shared client and loadFileList lists dbPath on a worker
 * thread, passing entries to the UI through fileListHandler while progressHandler shows and hides
 * a dialog. A rejected token clears the saved token and client and restarts sign-in.
 */
package com.branovik.android.splashid.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxOAuth1AccessToken;
import com.dropbox.core.DbxOAuth1Upgrader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.branovik.android.splashid.controller.DBAdapter;
import com.branovik.android.splashid.controller.DownloadFileTask;
import com.branovik.android.splashid.utils.SplashIDUtils;
import com.splashidandroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DropboxFragment extends Fragment {

	/**
	 * Preference key of the OAuth2 token; whether it is stored decides, in onCreateView and
	 * onResume, if sign-in is needed.
	 */
	private final static String ACCESS_KEY_NAME_V2 = "ACCESS_KEY_V2";
	private final static String ACCESS_SECRET_NAME_V2 = "ACCESS_SECRET_V2";

	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	/**
	 * Keys of the older OAuth1 key and secret; when both are stored, onCreateView starts the
	 * upgrade, and the upgrade removes them afterwards.
	 */
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	/**
	 * Token used to build sDbxClient; written by onResume and by Upgrader, the latter on its
	 * worker thread.
	 */
	private String mAccessToken = null;

	private boolean mLoggedIn;

	/**
	 * Built lazily by initDbxClient and set back to null when the server rejects the token, so
	 * that the next initDbxClient builds a new client with the new token.
	 */
	private DbxClientV2 sDbxClient = null;

	/**
	 * Dropbox path listed by loadFileList; the empty string is the app folder's root, shown to the
	 * user as Apps/SplashID.
	 */
	private String dbPath = "";

	private DBAdapter dbAdapter = null;

	private ListView listView = null;

	/**
	 * Entries in adapter order, so a click position indexes straight into this list;
	 * fileListHandler replaces it as a whole.
	 */
	private ArrayList<FileEntity> mFileEntities = null;

	private Stack<String> dbFilePaths = new Stack<String>();

	/**
	 * From the isExport argument; in export mode the Done item appears and list clicks are
	 * ignored, so the folder currently shown is the one picked.
	 */
	private boolean mIsExport = false;
	
	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (this.mIsExport)
			inflater.inflate(R.menu.done_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Reads the top back stack entry, so at least one entry must exist; the picked folder
			// is handed over only when that entry is named manageInfoList.
			String name = fm.getBackStackEntryAt(
					fm.getBackStackEntryCount() - 1).getName();
			if (name != null && name.equals("manageInfoList")) {
				FileBrowserFragment.mQuit = true;
				// Whichever of the export and backup screens is found under its tag receives
				// dbPath, the folder shown when Done was pressed; both are updated if both exist.
				Fragment f = getActivity().getSupportFragmentManager()
						.findFragmentByTag("export");
				if (f != null && f instanceof ExportFragment) {
					((ExportFragment) f).setFilePath(dbPath);
				}
				f = getActivity().getSupportFragmentManager().findFragmentByTag(
						"backup");
				if (f != null && f instanceof BackupFragment) {
					((BackupFragment) f).setFilePath(dbPath);
				}

				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (HomeScreenActivity.STR_PWD == null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.remove(this);
			ft.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_dropbox, null);

		this.mFileEntities = new ArrayList<DropboxFragment.FileEntity>();

		SharedPreferences prefs = getActivity().getSharedPreferences(
				ACCOUNT_PREFS_NAME, 0);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		String key2 = prefs.getString(ACCESS_KEY_NAME_V2, null);

		// Order of precedence: both OAuth1 values start the upgrade, otherwise a missing OAuth2
		// token starts sign-in; with an OAuth2 token already saved nothing happens here, and
		// onResume builds the client and lists the folder.
		if (key != null && secret != null) {
			// v1 detected.. trigger token upgrade
			upgradeOAuth1Token();
		} else if (key2 == null) {
			// login if no token found.
			startOAuthLogin();
		}

		// Arguments are read without a null check, so the fragment must be created through
		// newInstance.
		this.mIsExport = getArguments()
				.getBoolean("isExport", false);

		mProgressDialog = new ProgressDialog(getActivity());
		// Touching outside does not close the dialog; it stays until progressHandler dismisses it
		// when loading ends.
		mProgressDialog.setCanceledOnTouchOutside(false);

		pathView = (TextView) view.findViewById(R.id.tv_path);
		pathView.setText("Apps/SplashID" + this.dbPath);

		this.dbAdapter = new DBAdapter(getActivity());
		this.listView = (ListView) view.findViewById(R.id.lv_db_browser);

		this.listView.setAdapter(this.dbAdapter);
		this.listView.setOnItemClickListener(this.itemClickListener);

		checkAppKeySetup();

		return view;
	}

	/**
	 * Resolves a test ACTION_VIEW intent on the db-<app key> scheme; when no activity answers it,
	 * a toast names the expected scheme and the back stack is popped to leave the screen.
	 */
	private void checkAppKeySetup() {
		BaseFragmentActivity.checkBackground = false;
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		String scheme = "db-" + APP_KEY;
		String uri = scheme + "://" + 1 + "/test";
		testIntent.setData(Uri.parse(uri));
		PackageManager pm = getActivity().getPackageManager();
		if (0 == pm.queryIntentActivities(testIntent, 0).size()) {
			Toast.makeText(
					getActivity(),
					"URL scheme in your app's "
							+ "manifest is not set up correctly. You should have a "
							+ "com.dropbox.client2.android.AuthActivity with the "
							+ "scheme: " + scheme, Toast.LENGTH_SHORT).show();
			getActivity().getSupportFragmentManager().popBackStack();
			return;
		}
	}

	/**
	 * One row of the browser: folders have isDir set and no rev, while files carry the revision
	 * that DownloadFileTask gets along with path and name.
	 */
	public class FileEntity {
		public boolean isDir;

		public String fileName;

		public String filePath;
		public String rev;
	}
	
	public static DropboxFragment newInstance(boolean isExport) {
		DropboxFragment dropboxFragment = new DropboxFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isExport", isExport);
		
		dropboxFragment.setArguments(bundle);
		return dropboxFragment;
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A folder is opened; a file is downloaded only if its name ends in .vid, .vid.zip,
			// .svid or .svid.zip, so backup.svid.zip passes while backup.txt gets the invalid-file
			// toast.
			if (!mIsExport) {
				if (mFileEntities.get(position).isDir) {
					// The path being left goes onto dbFilePaths before dbPath moves into the
					// clicked folder.
					dbFilePaths.push(dbPath);
					dbPath = mFileEntities.get(position).filePath;
					pathView.setText("Apps/SplashID" + dbPath);
					loadFileList();
				} else if (mFileEntities.get(position).fileName
						.endsWith(".vid")
						|| mFileEntities.get(position).fileName
								.endsWith(".vid.zip")
						|| mFileEntities.get(position).fileName
								.endsWith(".svid")
						|| mFileEntities.get(position).fileName
								.endsWith(".svid.zip")) {
					new DownloadFileTask(getActivity(),
							mFileEntities.get(position).rev,mFileEntities.get(position).filePath,mFileEntities.get(position).fileName).execute();
					
				} else {
					Toast.makeText(getActivity(), "Selected file is invalid",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	TextView pathView = null;

	protected boolean enabled = true;

	private void setLoggedIn(boolean loggedIn) {
		this.mLoggedIn = loggedIn;
	}

	private void storeKeys(String key, String secret) {
		// Save the access key for later
		SharedPreferences prefs = getActivity().getSharedPreferences(
				ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		edit.commit();
	}

	/**
	 * Returns the OAuth1 key and secret as a two-element array, or null unless both are stored; a
	 * lone key or secret counts as none.
	 */
	private String[] getKeys() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				ACCOUNT_PREFS_NAME, 0);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * A saved token is used at once; otherwise Auth.getOAuth2Token supplies the one a finished
	 * sign-in left, and only a non-null one is saved and used. With neither, no client is built
	 * and nothing is listed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences prefs = getActivity().getSharedPreferences(
				ACCOUNT_PREFS_NAME, 0);
		String oauth2AccessToken = prefs.getString(ACCESS_KEY_NAME_V2, null);
		mAccessToken = oauth2AccessToken;
		if (oauth2AccessToken == null) {
			oauth2AccessToken = Auth.getOAuth2Token();
			mAccessToken = oauth2AccessToken;
			if (oauth2AccessToken != null) {
				prefs.edit().putString(ACCESS_KEY_NAME_V2, oauth2AccessToken)
						.apply();
				initDbxClient();
				refresh();
			}
		} else {
			initDbxClient();
			refresh();
		}
	}

	void refresh() {
		loadFileList();
	}

	/**
	 * Posts to the main looper because the list is filled on a worker thread, and the adapter
	 * must change on the UI thread.
	 */
	Handler fileListHandler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			mFileEntities = (ArrayList<FileEntity>) msg.obj;
			dbAdapter.setFilesList(mFileEntities);
			dbAdapter.notifyDataSetChanged();
			if (mFileEntities.size() == 0) {
				SplashIDUtils.showToast("No files to show", Toast.LENGTH_SHORT,
						getActivity());
			}
		}
	};

	Handler progressHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// what 0 shows the dialog and any other value dismisses it; loadFileList sends 0
			// before listing and 1 in its finally block, so the dialog closes on success and on
			// failure alike.
			if (msg.what == 0) {
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.show();
			} else {
				mProgressDialog.dismiss();
			}

		}
	};

	private class Authorization extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * onPreExecute builds the upgrader on the UI thread from the stored OAuth1 values,
	 * doInBackground makes the two network calls, and onPostExecute stores the OAuth2 token.
	 */
	private class Upgrader extends AsyncTask<Void, Void, Void> {

		DbxOAuth1Upgrader oauth1Upgrader;
		DbxOAuth1AccessToken oauth1Token;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The OAuth1 token is disabled only after an OAuth2 token was obtained; if either
				// call throws, sign-in restarts and the OAuth1 values are removed, so onCreateView
				// does not try the upgrade again.
				mAccessToken = oauth1Upgrader.createOAuth2AccessToken(oauth1Token);
				oauth1Upgrader.disableOAuth1AccessToken(oauth1Token);

			} catch (DbxException ex) {
				startOAuthLogin();
				getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0)
						.edit().putString(ACCESS_KEY_NAME, null).commit();
				getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0)
						.edit().putString(ACCESS_SECRET_NAME, null).commit();
			}
			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			DbxAppInfo appInfo = new DbxAppInfo(APP_KEY, APP_SECRET, dropboxHost());
			SharedPreferences prefs = getActivity().getSharedPreferences(
					ACCOUNT_PREFS_NAME, 0);
			oauth1Token = new DbxOAuth1AccessToken(prefs.getString(
					ACCESS_KEY_NAME, null), prefs.getString(ACCESS_SECRET_NAME,
					null));

			DbxRequestConfig config = DbxRequestConfig.newBuilder("com.splashidandroid")
					.withHttpRequestor(newRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE)).build();
			oauth1Upgrader = new DbxOAuth1Upgrader(config, appInfo);
		}

		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Acts only with an attached activity and a token; the OAuth1 values are removed and
			// the OAuth2 one saved before the client is built and the folder listed.
			if (getActivity() != null && mAccessToken != null) {
				// Everything went fine without any Ex.
				// Lets save the oauth2Token in SharedPreferences
				getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0)
						.edit().putString(ACCESS_KEY_NAME, null).commit();
				getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0)
						.edit().putString(ACCESS_SECRET_NAME, null).commit();
				getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0)
						.edit().putString(ACCESS_KEY_NAME_V2, mAccessToken)
						.apply();

				initDbxClient();
				refresh();
			}

		}
	}

	/**
	 * The token this sign-in yields is picked up by onResume through Auth.getOAuth2Token when the
	 * user comes back.
	 */
	void startOAuthLogin() {
		Auth.startOAuth2Authentication(getActivity(), APP_KEY);
	}

	void upgradeOAuth1Token(){
		new Upgrader().execute();
	}

	/**
	 * Each call lists dbPath on a new thread; results and progress reach the UI only through the
	 * two main-looper handlers.
	 */
	void loadFileList() {
		// A rejected token nulled the client, so the user signs in again before anything is listed.
		final DbxClientV2 client = sDbxClient;
		if (client == null) {
			startOAuthLogin();
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {
				super.run();

				progressHandler.sendEmptyMessage(0);
				try {
					// Get files and folder metadata from the current Dropbox directory
					ListFolderResult result = client.files().listFolder(dbPath);

					// A new list replaces the shown one on the UI thread, only after listFolder
					// returns, so a failed call keeps the previous entries.
					ArrayList<FileEntity> fileEntities = new ArrayList<FileEntity>();

					List<Metadata> entries = result.getEntries();
					for(int i = 0; i < entries.size(); i++) {

						Metadata metadata = entries.get(i);
						FileEntity fileEntity = new FileEntity();
						fileEntity.fileName = metadata.getName();
						fileEntity.filePath = metadata.getPathDisplay();

						if (metadata instanceof FileMetadata) {
							// Files go to the front and folders to the end, so files come first in
							// reverse order: entries a.vid, Docs, b.vid end up as b.vid, a.vid,
							// Docs. Entries that are neither files nor folders are dropped.
							fileEntities.add(0, fileEntity);
							fileEntity.isDir = false;
							fileEntity.rev = ((FileMetadata) metadata).getRev();
						} else if (metadata instanceof FolderMetadata) {
							fileEntities.add(fileEntity);
							fileEntity.isDir = true;
						}
					}

					fileListHandler.obtainMessage(0, fileEntities).sendToTarget();

				} catch (BadRequestException e) {
					// A bad request or a rejected token clears the saved token and the client, so
					// neither is reused, and sign-in starts again.
					getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0)
							.edit().putString(ACCESS_KEY_NAME_V2, null).apply();
					sDbxClient = null;
					startOAuthLogin();
				}catch (InvalidAccessTokenException e) {

					getActivity().getSharedPreferences(ACCOUNT_PREFS_NAME, 0)
							.edit().putString(ACCESS_KEY_NAME_V2, null).apply();
					sDbxClient = null;
					startOAuthLogin();
				} catch (DbxException e) {
					// Any other Dropbox error is only logged; the shown list stays as it was.
					e.printStackTrace();
				} finally {
					progressHandler.sendEmptyMessage(1);
				}
			}
		};
		thread.start();

	}

	 void initDbxClient() {
		// Builds only when no client exists, so a new mAccessToken takes effect only after
		// sDbxClient was nulled.
		if(sDbxClient == null) {
			StandardHttpRequestor.Config httpRequestorConfig = StandardHttpRequestor.Config.builder().build();
			HttpRequestor standardHttpRequestor = newRequestor(httpRequestorConfig);
			DbxRequestConfig config = DbxRequestConfig.newBuilder("com.splashidandroid").withHttpRequestor(standardHttpRequestor).build();
			sDbxClient = new DbxClientV2(config, mAccessToken, dropboxHost());
		}
	}

	/**
	 * Points the Dropbox clients at a replacement of Dropbox's API on this machine, given as
	 * "host:port" (e.g. 127.0.0.1:8091) and spoken over plain http. Unset, Dropbox's own hosts.
	 */
	public static final String HOST_SETTING = "splashid.dropbox.host";

	public static DbxHost dropboxHost() {
		String local = System.getProperty(HOST_SETTING);
		if (local == null)
			return DbxHost.DEFAULT;
		String name = local.split(":")[0];
		return new DbxHost(name, name, name, name);
	}

	/**
	 * Wraps the standard requestor only when the host property is set, so each request then passes
	 * through PlainHttpRequestor.
	 */
	public static HttpRequestor newRequestor(StandardHttpRequestor.Config config) {
		HttpRequestor standard = new StandardHttpRequestor(config);
		String local = System.getProperty(HOST_SETTING);
		return local == null ? standard : new PlainHttpRequestor(standard, local);
	}

	/**
	 * The SDK builds every address as https://host/path; this sends it to the setting's host:port
	 * over http instead.
	 */
	private static class PlainHttpRequestor extends HttpRequestor {
		private final HttpRequestor standard;
		private final String local;

		PlainHttpRequestor(HttpRequestor standard, String local) {
			this.standard = standard;
			this.local = local;
		}

		private String plain(String url) {
			return "http://" + local + url.substring(url.indexOf('/', "https://".length()));
		}

		/**
		 * Every request kind is forwarded unchanged apart from its rewritten address.
		 */
		@Override
		public Response doGet(String url, Iterable<Header> headers) throws IOException {
			return standard.doGet(plain(url), headers);
		}

		@Override
		public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
			return standard.startPost(plain(url), headers);
		}

		@Override
		public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
			return standard.startPostInStreamingMode(plain(url), headers);
		}

		@Override
		public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
			return standard.startPut(plain(url), headers);
		}
	}
}
