/*
 * Stand-in for PayPal's mobile payments library (MEP), an outside billing service that is not
 * rebuilt here. The callback through which the library reports the outcome of a checkout; the
 * app's ResultDelegate implements it.
 */
package com.paypal.android.MEP;

public interface PayPalResultDelegate {

	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID,
			String payKey, String errorID, String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
