/*
 * Implements the PayPal payment callbacks by writing a status code into the static
 * DonateActivity.result: 1 for success, 2 for failure, 3 for cancellation; the callbacks'
 * arguments are not read.
 */
package com.dorvivia.g.applock2;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class ResultDelegate implements PayPalResultDelegate, Serializable{

	private static final long serialVersionUID = 10001;


	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		
		DonateActivity.result = 1;
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID,
			String payKey, String errorID, String errorMessage) {
		
		DonateActivity.result = 2;
	}

	@Override
	public void onPaymentCanceled(String paymentStatus) {
		
		DonateActivity.result = 3;
	}
	
}
