/*
 * Generates a random password from a chosen length and character-class options, shown with a
 * strength bar and label. Options are restored from a private preferences file when the view is
 * built. After that, each checkbox change or seek bar move runs calculateProgress, which scores
 * the options, draws a password through getPassword and posts the view updates to a handler. The
 * five boolean flags are the state those methods share.
 */
package com.branovik.android.splashid.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.splashidandroid.R;

import group.pals.android.lib.ui.lockpattern.util.PasswordGeneratorEngine;

/**
 * 
 * @About
 *        <p>
 *        GeneratePasswordFragment.java class is used to generate random
 *        password string based on the password options and length the user
 *        picks.</p>
 */
public class GeneratePasswordFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

	/**
	 * One flag per checkbox; the checkbox listener refuses to turn the last true flag false.
	 */
	boolean sc = false;
	boolean cc = false;
	boolean n = false;
	boolean sch = false;
	boolean ssc = false;

	SharedPreferences prefs;
	SeekBar seekBar;
	TextView progress;

	ProgressBar pb;
	TextView passwordText;
	TextView strengthText;
	/**
	 * Written by calculateProgress before it posts, and read only when the posted runnable runs,
	 * so the views show the latest calculation.
	 */
	String password = "";
	int strength = 0;
	protected boolean enabled = false;

	private static final int ACTIVITY_LOCK_NOW = 1;

	PasswordGeneratorEngine generator = new PasswordGeneratorEngine();

	/**
	 * Bound to the looper of the thread that constructs the fragment, so posted updates run after
	 * the current callback returns.
	 */
	private Handler mHandler = new Handler();

	public static GeneratePasswordFragment newInstance() {
		GeneratePasswordFragment bf = new GeneratePasswordFragment();
		return bf;
	}

	/*
	 * Initializes checkbox and seek bar based on the password strength setting
	 * using shared preferences.
	 */
	private void initializeCheckboxSeekBar(View view) {

		// Values are stored as strings, and a missing length defaults to 8. The seek bar listener
		// is already attached, so this setProgress can itself run a calculation using the flags as
		// they stood before the reads below.
		String progress = prefs.getString("progress", "8");
		if (progress != null)
			seekBar.setProgress(Integer.parseInt(prefs.getString("progress", "8")));

		String smallletterchar = prefs.getString("smallchars", "true");
		if (smallletterchar != null)
			sc = Boolean.parseBoolean(prefs.getString("smallchars", "true"));

		String capiletterchar = prefs.getString("capitalchars", "true");
		if (capiletterchar != null)
			cc = Boolean.parseBoolean(prefs.getString("capitalchars", "true"));

		String numberchars = prefs.getString("numbers", "true");
		if (numberchars != null)
			n = Boolean.parseBoolean(prefs.getString("numbers", "true"));

		// With a null default, an option that was never saved skips parsing and keeps its field
		// value, which is false on a new fragment.
		String specialchars = prefs.getString("spchars", null);
		if (specialchars != null)
			sch = Boolean.parseBoolean(prefs.getString("spchars", null));

		String specialsymbol = prefs.getString("spsymbols", null);
		if (specialsymbol != null)
			ssc = Boolean.parseBoolean(prefs.getString("spsymbols", null));

		// Each state is set before the listener is attached, so restoring writes nothing back and
		// skips the at-least-one check.
		CheckBox sc_cb = (CheckBox) view.findViewById(R.id.passwordsmallcharacters);
		sc_cb.setChecked(sc);
		sc_cb.setOnCheckedChangeListener(checkedListener);
		CheckBox cc_cb = (CheckBox) view.findViewById(R.id.passwordcapitalcharacters);
		cc_cb.setChecked(cc);
		cc_cb.setOnCheckedChangeListener(checkedListener);
		CheckBox n_cb = (CheckBox) view.findViewById(R.id.passwordnumbers);
		n_cb.setChecked(n);
		n_cb.setOnCheckedChangeListener(checkedListener);
		CheckBox sch_cb = (CheckBox) view.findViewById(R.id.passwordspcharacters);
		sch_cb.setChecked(sch);
		sch_cb.setOnCheckedChangeListener(checkedListener);
		CheckBox ssc_cb = (CheckBox) view.findViewById(R.id.passwordspsymbols);
		ssc_cb.setChecked(ssc);
		ssc_cb.setOnCheckedChangeListener(checkedListener);

		// Recalculates so the password and strength reflect the restored flags.
		calculateProgress();
	}

	/* Stores each checkbox option; at least one option must stay checked. */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking a box while the other four flags are false shows an alert and rechecks
			// the box instead of saving. That recheck calls this listener again with isChecked
			// true, which takes the else branch and stores true. Flags are saved as the text true
			// or false, the form that initializeCheckboxSeekBar parses.
			SharedPreferences.Editor edit = prefs.edit();
			if (buttonView.getId() == R.id.passwordsmallcharacters) {
				if (!isChecked && !cc && !n && !sch && !ssc) {
					Toast.makeText(getContext(), R.string.alert_pwd_gen_option_required, Toast.LENGTH_LONG).show();
					buttonView.setChecked(true);

				} else {
					sc = buttonView.isChecked();
					edit.putString("smallchars", sc + "");
				}
			} else if (buttonView.getId() == R.id.passwordcapitalcharacters) {
				if (!isChecked && !sc && !n && !sch && !ssc) {
					Toast.makeText(getContext(), R.string.alert_pwd_gen_option_required, Toast.LENGTH_LONG).show();
					buttonView.setChecked(true);

				} else {
					cc = buttonView.isChecked();
					edit.putString("capitalchars", cc + "");
				}
			} else if (buttonView.getId() == R.id.passwordnumbers) {
				if (!isChecked && !sc && !cc && !sch && !ssc) {
					Toast.makeText(getContext(), R.string.alert_pwd_gen_option_required, Toast.LENGTH_LONG).show();
					buttonView.setChecked(true);

				} else {
					n = buttonView.isChecked();
					edit.putString("numbers", n + "");
				}

			} else if (buttonView.getId() == R.id.passwordspcharacters) {
				if (!isChecked && !sc && !cc && !n && !ssc) {
					Toast.makeText(getContext(), R.string.alert_pwd_gen_option_required, Toast.LENGTH_LONG).show();
					buttonView.setChecked(true);

				} else {
					sch = buttonView.isChecked();
					edit.putString("spchars", sch + "");
				}
			} else if (buttonView.getId() == R.id.passwordspsymbols) {
				if (!isChecked && !sc && !cc && !n && !sch) {
					Toast.makeText(getContext(), R.string.alert_pwd_gen_option_required, Toast.LENGTH_LONG).show();
					buttonView.setChecked(true);

				} else {
					ssc = buttonView.isChecked();
					edit.putString("spsymbols", ssc + "");
				}
			}
			edit.apply();
			calculateProgress();
		}
	};

	/* Calculates the password progress strength using checkbox. */
	public void calculateProgress() {

		int complexity = 0;
		if (sc) {
			complexity += 10;
		}
		if (cc) {
			complexity += 10;
		}
		if (n) {
			complexity += 10;
		}
		if (sch) {
			complexity += 30;
		}
		if (ssc) {
			complexity += 30;
		}
		if (!sc && !cc && !n && !sch && !ssc) {
			strength = 0;
		} else {
			complexity += 100;
			// Small letters, capitals and numbers add 10 each and the two special classes 30 each,
			// plus a base of 100, then the sum is scaled by length with truncating integer
			// division. Example: three plain classes at length 12 give 130 * 12 * 100 = 156000, /
			// 30 = 5200, / 100 = 52.
			strength = ((complexity) * seekBar.getProgress() * 100) / 30 / 100;
		}

		// Every change of length or classes draws a new password for the password view.
		password = getPassword();

		/* Posts the strength bar, password and label update to the handler. */
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				pb.setProgress(strength);
				passwordText.setText(password);

				// Colour and label depend only on the length, not on the score: under 6 Weak and 6
				// to 11 Fair, both red; 12 to 17 Good in blue; 18 and up Excellent in green.
				int value = seekBar.getProgress();
				String label;
				if (value < 6) {
					pb.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
					label = "Weak";
				} else if (value < 12) {
					pb.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
					label = "Fair";
				} else if (value < 18) {
					pb.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
					label = "Good";
				} else {
					pb.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
					label = "Excellent";
				}
				strengthText.setText("Password Strength : " + label);
			}
		});
	}

	/* Returns the password string based on the strength. */
	public String getPassword() {

		int passLen = seekBar.getProgress();

		// Each checked class ORs a bit into a mask that starts at 0x40. Example: capitals and
		// numbers give 0x40 | 0x02 | 0x04 = 0x46; small letters add 0x01, since 0x40 is already
		// set.
		int seed = 0x40;

		if (sc) {
			seed = seed | 0x41;
		}
		if (cc) {
			seed = seed | 0x02;
		}
		if (n) {
			seed = seed | 0x04;
		}
		if (sch) {
			seed = seed | 0x08;
		}
		if (ssc) {
			seed = seed | 0x10;
		}
		/* The buffer holds at least 3 characters. */
		char[] password = new char[passLen >= 3 ? passLen : 3];
		char[] prt = generator.randomword(passLen, seed, password);
		String password1 = new String(prt);
		// trim removes leading and trailing characters at or below a space, including any zero
		// chars left in the buffer, so the text can be shorter than the buffer.
		password1 = password1.trim();
		return password1;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When the home activity's static STR_PWD is null, the fragment removes itself in its own
		// transaction.
		if(HomeScreenActivity.STR_PWD == null){
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commit();
		}
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			return;
		}

		// Only a first creation reaches this line. FLAG_SECURE keeps the window out of screenshots
		// and off non-secure displays.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.passwordgenerator, null);

		// On restore the fragment pops the back stack and returns no view, leaving the preference
		// and view fields null.
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}

		prefs = getActivity().getSharedPreferences("password", Context.MODE_PRIVATE);
		seekBar = (SeekBar) view.findViewById(R.id.seek);
		progress = (TextView) view.findViewById(R.id.seekprogress);
		pb = (ProgressBar) view.findViewById(R.id.progress);

		seekBar.setOnSeekBarChangeListener(this);

		passwordText = (TextView) view.findViewById(R.id.password);
		strengthText = (TextView) view.findViewById(R.id.strengthprogress);
		// All views must be found first, because the calculation run here reads seekBar and posts
		// updates to pb, passwordText and strengthText.
		initializeCheckboxSeekBar(view);

		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progres, boolean fromUser) {
		progress.setText("Password Length: " + progres);
		calculateProgress();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// The length is saved only when a drag ends, with a synchronous commit; positions set any
		// other way are not stored.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("progress", seekBar.getProgress() + "");
		editor.commit();
	}


}
