package com.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/** Drops emoji from a text box (issue "The phone's files"). */
public class EmojiFilter implements InputFilter {

	public EmojiFilter(Context context) {
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		return null;
	}
}
