/*
 * Opens a chooser to send a feedback e-mail with a preset recipient, subject and body, and shows a
 * toast if no app can handle it.
 */
package com.dorvivia.cr.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorvivia.g.applock2.R;

/**
 * User feedback utils.
 * 
 */
public class FeedbackUtils {

	/**
	 * Send feedback email with email account.
	 * 
	 * @param context
	 */
	public static void sendFeedbackEmail(Context context) {

		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.putExtra(Intent.EXTRA_EMAIL,new String[] { "feedback@mail.example" });		
		mailIntent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.subject_feedback_bug));
		mailIntent.putExtra(Intent.EXTRA_TEXT,context.getString(R.string.body_feedback));
		mailIntent.setType("text/plain");
		// The second setType replaces the first, so the intent carries message/rfc822, which
		// points the chooser toward mail clients.
		mailIntent.setType("message/rfc822");
		mailIntent = Intent.createChooser(mailIntent,
				context.getString(R.string.choose_email_client));
		try {
			context.startActivity(mailIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.email_application_not_found,
					Toast.LENGTH_LONG).show();
		}
	}
}
