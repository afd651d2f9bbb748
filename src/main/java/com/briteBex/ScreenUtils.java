/*
 * Reads two screen settings from resources, so their values can vary by device configuration
 * without code changes.
 */
package com.briteBex;

import android.content.Context;

/**
 * Screen settings read from resources.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	static boolean isColumnSizingEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.column_sizing_enabled);
	}

	static int getColumnReferenceWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
	}
}
