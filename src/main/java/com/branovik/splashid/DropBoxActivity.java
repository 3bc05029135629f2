/*
 * Lets the user browse a Dropbox app folder and, when opened for export, return the chosen folder
 * path to the caller. onCreate builds a Dropbox session from any access token saved in shared
 * preferences. If the session is not linked, it starts the Dropbox sign-in. onResume finishes that
 * sign-in, saves the new token and loads the current folder. Each resume also decides whether to
 * show the lock screen (request code 9), and onActivityResult rebuilds the cipher key from the
 * password that screen returns and may start a sync.
 */
package com.branovik.splashid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.splashidandroid.R;

import java.util.ArrayList;
import java.util.Stack;

public class DropBoxActivity extends BaseActivity {
	/**
	 * Set back to true by onPause, so the next onResume checks the idle timeout; onResume clears
	 * it once it has run a lock check.
	 */
	protected boolean resumeLocked = true;
    private final static Session.AccessType accessType = Session.AccessType.APP_FOLDER;
    /**
     * Dropbox client shared by the whole activity; the same session is used for the link check,
     * sign-in and folder loads.
     */
    DropboxAPI<AndroidAuthSession> dropboxSession;
    /**
     * Despite its name, this holds whether the session is linked: false makes onCreate start
     * sign-in, and onResume sets it to true after a successful sign-in.
     */
    private boolean authPending;
    /**
     * Folder shown and returned as the "filepath" extra when Done is pressed; it starts at the app
     * folder root.
     */
    String currentPath = "/";
    FolderBrowserAdapter browserAdapter = null;
    private ListView browserList = null;
    ArrayList<DropboxEntry> entries = null;
    Stack<String> pathStack = new Stack<String>();
    /**
     * Read from the "isExport" intent extra; only in this mode is the Done menu shown, so only
     * then can a path be returned.
     */
    boolean exportMode = false;
    ProgressDialog progressDialog = null;
	LockManager lockManager;

    OnItemClickListener itemClickListener = new DropboxItemClickListener(this);

    Handler updateHandler = new DropboxUpdateHandler(this);
    
    Handler loadHandler = new DropboxLoadHandler(this);
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewLayout(R.layout.activity_dropbox);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		entries = new ArrayList<DropboxEntry>();
        AndroidAuthSession session = createSession();
        dropboxSession = new DropboxAPI<AndroidAuthSession>(session);
        
        exportMode = getIntent().getBooleanExtra("isExport", false);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        browserAdapter = new FolderBrowserAdapter(this);
		browserList = (ListView) findViewById(R.id.lv_db_browser);
		browserList.setAdapter(browserAdapter);
		browserList.setOnItemClickListener(itemClickListener);
		
		// If the manifest check fails this calls finish(), but onCreate still runs the lines below
		// in that call.
		verifyAppKeys();
		// isLinked() is true only when a usable access token was set on the session, for example
		// one loaded by createSession.
		setAuthPending(dropboxSession.getSession().isLinked());
		if(!authPending) {
			dropboxSession.getSession().startAuthentication(this);
		} else {
			loadFolder();
		}
		
		lockManager = LockManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidAuthSession session = dropboxSession.getSession();
        // True only when returning from the Dropbox sign-in screen with a grant; a normal resume
        // skips this block.
        if(session.authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                session.finishAuthentication();

                TokenPair access = session.getAccessTokenPair();
                // Persisting the token lets createSession give the next launch a linked session,
                // so sign-in is not repeated.
                saveAccessKeys(access.key, access.secret);
                setAuthPending(true);
                loadFolder();
            } catch (IllegalStateException e) {
                Toast.makeText(this, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        
        
        // Show the lock screen (request code 9) when a password is set and
        // either locking on resume is enabled or the idle timeout has passed.
        if(LockSettings.isPasswordEnabled(this) && AppPreferences.isLockOnStart(this) && LockManager.isLockAllowed(this) )
		{
        	resumeLocked = false;
			startActivityForResult(new Intent(this,BlankActivity.class), 9);
			LockManager.getInstance().stopTimer();
		}	
        else if(LockSettings.isPasswordEnabled(this) && resumeLocked && LockManager.isLockAllowed(this))
		{
        	resumeLocked = false;
			// Minutes to milliseconds in long arithmetic: a 5 minute timeout gives 300000 ms.
			long idleTimeout = LockSettings.getIdleTimeoutMinutes(this)*60000L;
			if ( (System.currentTimeMillis()-LockManager.getInstance().lastActivityTime) > idleTimeout )
			{
				startActivityForResult(new Intent(this,BlankActivity.class), 9);
				LockManager.getInstance().stopTimer();
			}
		}

        // Registered on every resume, whether or not the lock screen was started.
        LockManager.register(this);
    }

    /**
     * Stops the activity with a toast when no installed activity handles the "db-" scheme URI that
     * the Dropbox sign-in screen returns to.
     */
    private void verifyAppKeys() {
        String errorMsg = null;
        if("YOUR_DROPBOX_APP_KEY".startsWith("CHANGE") || "YOUR_DROPBOX_APP_SECRET".startsWith("CHANGE")) {
            errorMsg = "You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.";
        } else {
            
            // Check if the app has set up its manifest properly.
            Intent testIntent = new Intent(Intent.ACTION_VIEW);
            String scheme = "db-YOUR_DROPBOX_APP_KEY";
            String uri = scheme + "://" + 1 + "/test";
            testIntent.setData(Uri.parse(uri));
            PackageManager pm = getPackageManager();
            // Zero matches means the manifest declares no activity for this scheme, so sign-in
            // could never return to the app.
            if (0 == pm.queryIntentActivities(testIntent, 0).size()) {
                errorMsg = "URL scheme in your app's " +
                   "manifest is not set up correctly. You should have a " +
                   "com.dropbox.client2.android.AuthActivity with the " +
                   "scheme: " + scheme;
            }
        }
        
        if(errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Builds an app-folder session, with the saved access token when one exists, or without one so
     * that sign-in is needed.
     */
    private AndroidAuthSession createSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session;
        String[] stored = loadSavedKeys();
        if(stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, accessType, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, accessType);
        }
        return session;
    }

    private void setAuthPending(boolean b) {
        authPending = b;
    }

    private void saveAccessKeys(String key, String secret) {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ACCESS_KEY", key);
        edit.putString("ACCESS_SECRET", secret);
        // commit() writes synchronously, so the token is stored before loadFolder runs.
        edit.commit();
    }

    /**
     * Returns {key, secret}, or null if either value is missing, so a half-saved token is never
     * used.
     */
    private String[] loadSavedKeys() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        String key = prefs.getString("ACCESS_KEY", null);
        String secret = prefs.getString("ACCESS_SECRET", null);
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
     * Each call starts a new DropboxFs on this activity; nothing here stops a load that is already
     * running.
     */
    void loadFolder() {
		new DropboxFs(this).start();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean returnValue;
    	// In export mode the menu is only the Done item, and the base class menu is not added.
    	if (exportMode) {
    		getSupportMenuInflater().inflate(R.menu.done_menu, menu);
            return true;
    	} else {
    		returnValue = super.onCreateOptionsMenu(menu);
    	}
        
        return returnValue;
    	
    }

    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
    	case R.id.action_done:
    		Intent resultIntent = new Intent();
    		// Returns the folder being viewed, not a selected file.
    		resultIntent.putExtra("filepath", currentPath);
    		setResult(RESULT_OK, resultIntent);
			finish();
			returnValue = true;
    		break;
    	default:
    		returnValue = super.onMenuItemSelected(featureId, item);
		}
		
		return returnValue;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// A RESULT_OK reply whose "result" extra is the string "false" is passed on to this
    	// activity's caller, and the activity finishes without handling the request code.
    	if(resultCode == RESULT_OK) {
    		if(data != null)
    		{
    			String s = data.getStringExtra("result");
    			if(s != null && s.equals("false")) {
    				setResult(RESULT_OK, data);
                    finish();
                    return;
    			}
    		}
    	}
    	if(requestCode == 9)
		{
    		if(data!=null)
    		{
				SplashID.password = data.getStringExtra("password");
				String password = SplashID.password;
				// Stays an EmptyCipherKey unless stored key bytes longer than one byte exist for
				// the password; otherwise a PasswordHasher keyed from the decoded, trimmed key
				// bytes is used.
				CipherKey key = new EmptyCipherKey();
				byte[] savedKey = PasswordHasher.getKeyBytes(password);
				if (savedKey != null) {
					if (savedKey.length > 1)
					{
						PasswordHasher hasher = new PasswordHasher();
						key = hasher;
						byte[] decodedKey = PasswordHasher.decodeKey(savedKey);
						hasher.setKey(DatabaseHelper.deriveKey(new String(decodedKey).trim()));
					}
				}
				// Installs the key globally, so later reads and writes use it.
				CipherHolder.currentKey = key;
    		}

			// A sync starts only if sync is enabled, the device is online and an account exists.
			if ( !AppPreferences.isSyncDisabled(this) )
			{
				if ( NetworkUtil.isConnected(this) )
				{
					// If connected to internet and account is established, then sync
					if ( AppPreferences.hasAccount(this) )
					{
						(new SyncTask()).execute(this);
					}	
				}
			}

		}        
    	
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	// Marks that the activity left the foreground, so onResume may check the idle timeout and
    	// show the lock screen.
    	resumeLocked = true;
    }
    
}
