package com.meldarex.sabou3;

import android.content.Context;

/**
 * The screen's size, from a Context's display metrics.
 */
public final class DisplayUtils
{
	public static boolean hasScreenWidth(Context context)
	{
		// A width of zero or less counts as no screen width.
		return getScreenWidth(context) > 0;
	}

	/**
	 * @return the width of the screen in pixels.
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
