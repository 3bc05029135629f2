/*
 * Runs one shared auto-lock check every 30 seconds on a Timer thread. Once more than the
 * configured minutes have passed since startTime, it opens a lock activity on the recipient or,
 * with no activity visible, records a locked screen in preferences. schedule replaces any earlier
 * instance, and after a lock the recipient is dropped so later checks do nothing until
 * resetRecipient supplies one.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.content.Intent;

import com.branovik.android.splashid.screens.FingerprintActivity;
import com.branovik.android.splashid.screens.NewLockScreenActivity;
import com.branovik.android.splashid.utils.SplashIDApplication;
import com.branovik.android.splashid.utils.SplashIDSharedPreferences;
import com.branovik.android.splashid.utils.SplashIDUtils;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class LockTimerTask extends TimerTask {
	private Timer timer;
	/**
	 * Milliseconds: schedule turns minutes into ms, e.g. 5 gives 300000.
	 */
	private long prefLockPeriod;
	public long startTime;
	private Context recipient;
	private Intent intent;
	public static LockTimerTask lockTimerTask;

	public static LockTimerTask getTimerTask() {
		return LockTimerTask.lockTimerTask;
	}

	public static LockTimerTask schedule(Context recipient, long period, long delay) {
		if (LockTimerTask.lockTimerTask != null) {
			LockTimerTask.lockTimerTask.timer.cancel();
			LockTimerTask.lockTimerTask.recipient = null;
			LockTimerTask.lockTimerTask.prefLockPeriod = 0;
			LockTimerTask.lockTimerTask.startTime = 0;
			LockTimerTask.lockTimerTask = null;
		}

		LockTimerTask.lockTimerTask = new LockTimerTask();
		LockTimerTask.lockTimerTask.timer = new Timer();
		LockTimerTask.lockTimerTask.startTime = System.currentTimeMillis();
		LockTimerTask.lockTimerTask.prefLockPeriod = period * 60 * 1000;
		// The first check runs at once, then every 30 s, so a lock can come up to 30 s after the
		// period ends.
		LockTimerTask.lockTimerTask.timer.schedule(LockTimerTask.lockTimerTask, 0, 1000 * 30);
		LockTimerTask.lockTimerTask.recipient = recipient;
		return LockTimerTask.lockTimerTask;
	}

	public void lockWindow() {
		if ((recipient != null && SplashIDUtils.is2FactorAuthRequired(recipient) != 1) && (System.currentTimeMillis() - startTime) > prefLockPeriod) {
			if (SplashIDApplication.isActivityVisible()) {
				startTime = System.currentTimeMillis();
				try {
					// getMethod finds only public methods, so the recipient must expose
					// startActivityForResult(Intent, int); if it does not, the recipient is kept,
					// but startTime was already reset, so the next attempt waits a full period.
					Method method = Class.forName(recipient.getClass().getName()).getMethod("startActivityForResult", new Class[]{Intent.class, int.class});
					if(SplashIDSharedPreferences.getFingerprintUse(recipient)){
						intent = new Intent(recipient, FingerprintActivity.class);
					}
					else{
						intent = new Intent(recipient, NewLockScreenActivity.class);
					}
					intent.putExtra("lockFlag", true);
					method.invoke(recipient, intent, 99);
					recipient = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SplashIDSharedPreferences.setScreenLocked(recipient, true);
				recipient = null;
			}

		}
	}

	public void rescheduleTask() {
		// Only cancels the timer; a new schedule call is needed to resume checks.
		if (lockTimerTask != null) lockTimerTask.timer.cancel();
	}

	public void resetRecipient(Context rec) {
		if (lockTimerTask != null) lockTimerTask.recipient = rec;
	}

	public void resetTime(long cTime) {
		if (recipient != null) SplashIDSharedPreferences.setResetTime(recipient, cTime);
		startTime = cTime;
	}

	@Override
	public void run() {
		try {
			// Exceptions are caught here so one failure does not end the Timer's thread.
			if (recipient != null && !SplashIDSharedPreferences.getShouldLockOnExit(recipient) && SplashIDSharedPreferences.getReadoutTime(recipient) != 0)
			{
				lockWindow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the timer running; with recipient null each run does nothing.
	 */
	public void stop() {
		if (timer != null) {
			recipient = null;
			intent = null;
		}
	}
}
