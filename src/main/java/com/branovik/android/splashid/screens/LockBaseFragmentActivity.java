package com.branovik.android.splashid.screens;

/**
 * Base of HomeScreenActivity. The lock cycle is BaseFragmentActivity's (visibility, leaving the
 * app with lock-on-exit set clears the password); the subclass itself decides on resume whether
 * to show the lock screen and takes the password back from it.
 */
public class LockBaseFragmentActivity extends BaseFragmentActivity {
}
