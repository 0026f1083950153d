/*
 * Builds the app's alert dialog in two steps: the Builder collects the title, message, optional
 * custom view, error flag, cancelability and up to three button labels with listeners, then
 * create() fills a new dialog_alert_general dialog with them. show() calls create(), shows the
 * result and keeps it, so a later setCancelable call also reaches the open dialog. Each button
 * slot index (0, 1, 2) picks both the layout button and the DialogInterface constant its listener
 * receives. A shown button calls its listener and then always dismisses the dialog.
 */
package com.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordenia.wifiavhd.R;

/**
 * The app's alert dialog (layout dialog_alert_general): a title, a message or a custom view, and
 * up to three buttons. An error dialog shows its title in the error colour.
 */
public class CamAlertDialog extends android.app.Dialog {

	public CamAlertDialog(Context context) {
		super(context, R.style.Dialog_General);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private boolean isError;
		private boolean cancelable = true;
		/**
		 * Slot 0 is positive, 1 neutral, 2 negative; the listener array uses the same indexes, and
		 * a slot whose text stays null is hidden by create().
		 */
		private final CharSequence[] buttonText = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListener = new DialogInterface.OnClickListener[3];
		/**
		 * Set only by show(); a dialog made by a bare create() is not stored, so setCancelable
		 * cannot reach it.
		 */
		private CamAlertDialog dialog;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			return setTitle(context.getText(title));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setIsError(boolean isError) {
			this.isError = isError;
			return this;
		}

		/** Applies to the dialog already shown too. */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			if (dialog != null) {
				dialog.setCancelable(cancelable);
			}
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return button(0, text, listener);
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return button(0, context.getText(text), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return button(1, text, listener);
		}

		public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
			return button(1, context.getText(text), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return button(2, text, listener);
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return button(2, context.getText(text), listener);
		}

		/**
		 * Calling a setter again for the same slot replaces both its text and its listener.
		 */
		private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonText[index] = text;
			buttonListener[index] = listener;
			return this;
		}

		public CamAlertDialog create() {
			final CamAlertDialog d = new CamAlertDialog(context);
			// Android requires window features before setContentView, so this call must stay ahead
			// of the next line.
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_alert_general);
			TextView titleView = (TextView) d.findViewById(R.id.title);
			titleView.setText(title);
			if (isError) {
				titleView.setTextColor(context.getResources().getColor(R.color.darkorange));
			}
			TextView messageView = (TextView) d.findViewById(R.id.message);
			messageView.setText(message);
			// Only a null message hides the view; an empty string still leaves an empty, visible
			// text line.
			messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
			if (view != null) {
				((FrameLayout) d.findViewById(R.id.custom_view)).addView(view,
						new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			int[] ids = { R.id.positive_btn, R.id.Neutral_btn, R.id.negative_btn };
			for (int i = 0; i < ids.length; i++) {
				Button button = (Button) d.findViewById(ids[i]);
				// Copied into a final local for each pass so every click handler keeps its own
				// slot's listener.
				final DialogInterface.OnClickListener listener = buttonListener[i];
				// For example i = 2 gives BUTTON_NEGATIVE, so one listener shared by several
				// buttons can tell which one was tapped.
				final int which = i == 0 ? DialogInterface.BUTTON_POSITIVE
						: i == 1 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE;
				if (buttonText[i] == null) {
					button.setVisibility(View.GONE);
					continue;
				}
				button.setText(buttonText[i]);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(d, which);
						}
						// Runs after the listener in every case, so a listener cannot keep the
						// dialog open, for instance after rejecting its input.
						d.dismiss();
					}
				});
			}
			d.setCancelable(cancelable);
			return d;
		}

		public CamAlertDialog show() {
			// Every call builds a new dialog; calling show() twice opens two, and only the second
			// is kept.
			dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
