package com.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.tordenia.wifiavhd.R;

/** Drops emoji from a text box and tells the user so. */
public class EmojiFilter implements InputFilter {

	private final Context context;

	public EmojiFilter(Context context) {
		this.context = context;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		boolean dropped = false;
		for (int i = start; i < end; ) {
			int c = Character.codePointAt(source, i);
			i += Character.charCount(c);
			if (isEmoji(c)) {
				dropped = true;
			} else {
				kept.appendCodePoint(c);
			}
		}
		if (!dropped) {
			return null;
		}
		Toast.makeText(context, R.string.not_support_typing_emoji, Toast.LENGTH_SHORT).show();
		return kept;
	}

	/** Pictographs, symbols and dingbats, arrows and stars, and the joiners and selectors that build emoji. */
	private static boolean isEmoji(int c) {
		return (c >= 0x1F000 && c <= 0x1FAFF) || (c >= 0x2300 && c <= 0x23FF) || (c >= 0x2600 && c <= 0x27BF)
				|| (c >= 0x2B00 && c <= 0x2BFF) || c == 0x200D || c == 0x20E3 || c == 0xFE0F || (c >= 0xE0020 && c <= 0xE007F);
	}
}
