/*
 * Base for fragments, giving them shared fields for a progress dialog, alert dialog, check box,
 * autocomplete view and a sorted string set. It also offers a private reader for a stored access
 * key and secret. Its lifecycle overrides only hand off to the superclass.
 */
package com.branovik.android.splashid.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import java.util.Set;
import java.util.TreeSet;

public abstract class BaseFragment extends Fragment {
	protected ProgressDialog progressDialog;
	Set<String> items = new TreeSet<String>();
	String[] keys = null;
	protected CheckBox checkBox = null;
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	AutoCompleteTextView autoCompleteView = null;
	protected AlertDialog alertDialog = null;
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	/**
	 * Reads the "prefs" preferences file in mode 0 and returns a two-element array, with the key
	 * at index 0 and the secret at index 1. It returns this only when both entries are stored. If
	 * either is missing, the result is null rather than a partial array, so callers must check for
	 * null.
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
