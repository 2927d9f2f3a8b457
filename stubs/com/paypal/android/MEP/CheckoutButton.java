/*
 * Stand-in for PayPal's mobile payments library (MEP), an outside billing service that is not
 * rebuilt here. The checkout button: a plain button; updateButton makes it ready for the next
 * checkout.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	CheckoutButton(Context context) {
		super(context);
		setText("PayPal");
	}

	/** Called after every checkout: the button can be pressed again. */
	public void updateButton() {
		setEnabled(true);
	}
}
