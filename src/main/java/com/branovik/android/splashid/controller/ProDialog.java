package com.branovik.android.splashid.controller;

/**
 * Receives the buttons of the pro dialogs that SplashIDUtils.showFUDPro and showFUDProInstall
 * build.
 */
public interface ProDialog {

	void onUpgradeClicked();

	void onNotnowClicked();
}
