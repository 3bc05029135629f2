package com.branovik.android.splashid.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.splashidandroid.R;

import java.lang.reflect.Field;

/**
 * Puts the font chosen in the settings (an asset named by R.array.font_ttf) in place of the
 * system typefaces and on views already drawn.
 */
public final class FontsOverride {

	/**
	 * Replaces the static Typeface field of that name (DEFAULT, MONOSPACE, SANS_SERIF) with the
	 * asset font. A platform that does not let the field be set keeps its own font.
	 */
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		try {
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, regular);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the chosen font on every TextView under view, keeping each one's style. A null view is
	 * left alone.
	 */
	public static void forceOverrideFonts(Context context, View view) {
		if (view == null)
			return;
		String fontFile = context.getResources().getStringArray(R.array.font_ttf)[SplashIDSharedPreferences.getFontID(context)];
		overrideFonts(Typeface.createFromAsset(context.getAssets(), fontFile), view);
	}

	private static void overrideFonts(Typeface typeface, View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				overrideFonts(typeface, group.getChildAt(i));
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface current = textView.getTypeface();
			textView.setTypeface(typeface, current != null ? current.getStyle() : Typeface.NORMAL);
		}
	}
}
