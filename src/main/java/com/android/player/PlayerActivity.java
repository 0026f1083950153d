package com.android.player;

import android.app.Activity;

/** A screen of a later issue. */
public class PlayerActivity extends Activity {
}
