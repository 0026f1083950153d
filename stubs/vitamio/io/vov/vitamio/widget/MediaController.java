/*
 * Stand-in for the Vitamio player library (see io/vov/vitamio/Vitamio.java): Android's
 * MediaController.
 */
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}
}
