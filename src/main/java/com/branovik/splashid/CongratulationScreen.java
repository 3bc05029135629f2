/*
 * Final setup screen. It fills the activation-email message with the address LockSettings reads
 * from the database, hides the sample-data checkbox when started with the upgrade extra, and gives
 * the start button a SetupFinishListener. loadSampleData runs SampleDataLoadTask behind a progress
 * dialog, and startMainActivity marks setup complete and opens the main screen.
 */
package com.branovik.splashid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branovik.splashid.util.DialogFactory;
import com.splashidandroid.R;

public class CongratulationScreen extends BaseActivity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.welcome_dialog);
        setTitle(R.string.setup_complete);
        
        DatabaseHelper dbHelper = DatabaseHelper.openInstance(this);
        LockSettings ls = LockSettings.getInstance(this, dbHelper.db);
        TextView tvMsg2 = (TextView) findViewById(R.id.welcome_msg2);
        tvMsg2.setText(String.format(getString(R.string.msg_sb_nu_step4_activation_email), ls.getEmail()));
        
        if (getIntent().getBooleanExtra("upgrade", false)) {
        	findViewById(R.id.cb_install_samples).setVisibility(View.GONE);
        }

        View btn = findViewById(R.id.start_splashid);
        btn.setOnClickListener(new SetupFinishListener(this, dbHelper));
    }

    final void loadSampleData() {
        ProgressDialog pd = DialogFactory.createProgressDialog(this);
        pd.show();
        new SampleDataLoadTask(this, pd).execute(new Activity[0]);
    }

    final void startMainActivity() {
        // The setup flag is stored before the main screen starts, and finish removes this screen
        // so it is not left behind the main screen.
        AppPreferences.setSetupComplete(this, true);
        Intent firstIntent = new Intent(this, SplashID.class);
        firstIntent.putExtra("first_launch", true);
        startActivity(firstIntent);
        finish();
    }
    
    /**
     * Back is swallowed, so Back cannot leave setup from this screen.
     */
    @Override
    public void onBackPressed() {
    	// Do nothing!
    }
}
