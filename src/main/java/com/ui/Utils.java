package com.ui;

import android.content.Context;

/** Helpers of a screen; RTSPClient only creates it. */
public class Utils {

	private final Context context;
	private final boolean debug;

	public Utils(Context context, boolean debug) {
		this.context = context;
		this.debug = debug;
	}
}
