/*
 * Welcome screen that shows a portrait or landscape layout, raises a sync prompt dialog when there
 * is no network, and may swap the welcome image. Its button then moves on to UserNameActivity.
 */
package com.branovik.splashid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.branovik.splashid.dialog.DialogFactory;
import com.splashidandroid.R;

public class GetStartedScreen extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // One layout is given for portrait and one for landscape.
    setContentLayouts(R.layout.screen_welcome, R.layout.screen_welcome_land);
    boolean networkAvailable = NetworkUtil.isNetworkAvailable(this);
    // Without a network connection, show the dialog
    if( !networkAvailable ) {
        DialogFactory.show(this, new SyncPromptListener(this));
    }
    ImageView iv1 = (ImageView)findViewById(R.id.imageView1);
    // The preference hides imageView1 and shows imageView2 in its place.
    if(AppPreferences.useAlternateWelcome(this)){
      iv1.setVisibility(View.GONE);
      iv1 = (ImageView)findViewById(R.id.imageView2);
      iv1.setVisibility(View.VISIBLE);
    }
  }

  public void onClickGetStarted(View v) {
    startActivity(new Intent(this, UserNameActivity.class));
    // finish removes this screen, so Back from UserNameActivity does not return to it.
    finish();
  }

}
