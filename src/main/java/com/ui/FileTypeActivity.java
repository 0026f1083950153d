package com.ui;

import android.app.Activity;

/** A screen of a later issue. */
public class FileTypeActivity extends Activity {
}
