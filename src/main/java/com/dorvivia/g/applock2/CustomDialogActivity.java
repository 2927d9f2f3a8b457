package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shown by LockService instead of the unlock screen while the "error features" switch
 * (FalseError) is on: a fake message that the protected application has stopped. Its button and
 * back send the user to the home screen.
 */
public class CustomDialogActivity extends Activity {

	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.sorry)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.error_info)
				.setPositiveButton(R.string.forced_to_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goHome();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						goHome();
					}
				})
				.create();
		mDialog.show();
	}

	private void goHome() {
		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(homeIntent);
		mDialog.dismiss();
		finish();
	}
}
