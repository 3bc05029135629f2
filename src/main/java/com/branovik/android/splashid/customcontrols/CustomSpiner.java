package com.branovik.android.splashid.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also reports every entry the user picks, the entry already chosen included,
 * to the listener set with setOnItemSelectedEvenIfUnchangedListener. Those reports come with a
 * null view, which tells them apart from the Spinner's own reports.
 */
public class CustomSpiner extends Spinner {

	OnItemSelectedListener evenIfUnchangedListener;

	public CustomSpiner(Context context) {
		super(context);
	}

	public CustomSpiner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpiner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
		evenIfUnchangedListener = listener;
	}

	/** The drop-down and the dialog both pick an entry through this method. */
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		if (evenIfUnchangedListener != null) {
			evenIfUnchangedListener.onItemSelected(this, null, position, getItemIdAtPosition(position));
		}
	}
}
