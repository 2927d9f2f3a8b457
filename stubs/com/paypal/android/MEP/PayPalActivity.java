/*
 * Stand-in for PayPal's mobile payments library (MEP), an outside billing service that is not
 * rebuilt here. The checkout screen that PayPal.checkout's Intent starts: no payment is made, it
 * tells the result delegate the payment was canceled and finishes with RESULT_CANCELED.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalResultDelegate resultDelegate = (PayPalResultDelegate) getIntent()
				.getSerializableExtra(PayPal.EXTRA_RESULT_DELEGATE);
		resultDelegate.onPaymentCanceled("CANCELED");
		setResult(RESULT_CANCELED);
		finish();
	}
}
