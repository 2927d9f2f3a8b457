/*
 * Builds a dialog from the alert_dialog layout in the AliDialog style. The Builder setters only
 * record resource ids, text and listeners. create() inflates the layout, fills each view, and
 * hides the icon or any button whose id was left at 0. The constructor is private, so create() is
 * the only way to get an instance.
 */
package com.dorvivia.cr.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.g.applock2.R;

/**
 * 程序自定义样式的对话框
 */
public class CustomDialog extends Dialog {

	private CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 创建CustomDialog
	 */
	public static class Builder {
		private Context context;
		private int titleId;
		private int iconId;
		private String message;
		private int positiveButtonTextId;
		private int negativeButtonTextId;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			this.titleId = titleId;
			return this;
		}

		public Builder setIcon(int iconId) {
			this.iconId = iconId;
			return this;
		}

		public Builder setMessage(int messageId) {
			// The resource is turned into text at once, so this overload and the String one fill
			// the same field, and whichever is called last wins.
			this.message = context.getString(messageId);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int textId,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonTextId = textId;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonTextId = textId;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.AliDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);

			TextView title = (TextView) layout.findViewById(R.id.alertTitle);
			// An id of 0 means no title was set, so the title text from the layout stays.
			if (titleId != 0) {
				title.setText(titleId);
			}
			ImageView icon = (ImageView) layout.findViewById(R.id.icon);
			// Without an icon id the image view is removed from layout rather than left as an
			// empty gap.
			if (iconId != 0) {
				icon.setImageResource(iconId);
			} else {
				icon.setVisibility(View.GONE);
			}
			TextView messageView = (TextView) layout.findViewById(R.id.message);
			messageView.setText(message);

			Button positiveButton = (Button) layout.findViewById(R.id.button1);
			// A button is shown only when its text id is non-zero. A click passes on the dialog
			// itself and BUTTON_POSITIVE. The dialog is not dismissed here, so the listener must
			// do that if it wants the dialog closed.
			if (positiveButtonTextId != 0) {
				positiveButton.setText(positiveButtonTextId);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
					}
				});
			} else {
				positiveButton.setVisibility(View.GONE);
			}
			Button negativeButton = (Button) layout.findViewById(R.id.button2);
			if (negativeButtonTextId != 0) {
				negativeButton.setText(negativeButtonTextId);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						negativeButtonClickListener.onClick(dialog,
								DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else {
				negativeButton.setVisibility(View.GONE);
			}

			// The inflated layout becomes the whole content, so the views found above are the ones
			// shown.
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
