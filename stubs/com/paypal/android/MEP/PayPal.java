/*
 * Stand-in for PayPal's mobile payments library (MEP), an outside billing service that is not
 * rebuilt here. Only the members DonateActivity calls: initWithAppID/getInstance/
 * isLibraryInitialized set the screen up, getCheckoutButton gives a plain button and checkout
 * returns the Intent of PayPalActivity, which answers that the payment was not made (canceled).
 * No payment is ever taken.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	/** Extra of the checkout Intent that carries the result delegate. */
	static final String EXTRA_RESULT_DELEGATE = "com.paypal.android.MEP.resultDelegate";

	private static PayPal instance;

	private boolean libraryInitialized;
	private String language;
	private int feesPayer;
	private boolean shippingEnabled;
	private boolean dynamicAmountCalculationEnabled;

	private PayPal() {
	}

	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal();
		instance.libraryInitialized = true;
		return instance;
	}

	/** null until initWithAppID has run. */
	public static PayPal getInstance() {
		return instance;
	}

	public boolean isLibraryInitialized() {
		return libraryInitialized;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setFeesPayer(int feesPayer) {
		this.feesPayer = feesPayer;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
		this.dynamicAmountCalculationEnabled = enabled;
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	/**
	 * The Intent to start for a result; PayPalActivity tells the delegate the payment was
	 * canceled.
	 */
	public Intent checkout(PayPalPayment payment, Context context,
			PayPalResultDelegate resultDelegate) {
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(EXTRA_RESULT_DELEGATE, (java.io.Serializable) resultDelegate);
		return intent;
	}
}
