/*
 * Exercises the donation screen. A progress dialog shows while a payment library initialises on
 * another thread, and a checkout button is then added to layout01. Clicking the button parses the
 * amount field: a number starts PayPalActivity for a result, and a cancelled result is reported in
 * the info text, while text that is no number gives a toast and starts nothing. Retry runs the
 * initialisation again. With no active network the screen shows a toast and no dialog.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

	/** Waits for the library initialisation thread, then for the checkout button. */
	static CheckoutButton checkoutButton(DonateActivity donate) throws InterruptedException {
		LinearLayout layout = (LinearLayout) donate.findViewById(R.id.layout01);
		// Polls because the button is added from the initialisation thread; the first child of
		// layout01 is taken to be the checkout button.
		PluginServerSupport.waitFor(() -> layout.getChildCount() > 0);
		return (CheckoutButton) layout.getChildAt(0);
	}

	@Test
	public void checkoutWithTheStandInIsCanceled() throws Exception {
		ActivityController<DonateActivity> controller = Robolectric.buildActivity(DonateActivity.class).setup();
		DonateActivity donate = controller.get();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(donate.getString(R.string.Patient), shadowOf(progress).getMessage().toString());
		CheckoutButton checkout = checkoutButton(donate);
		// The dialog is dismissed once the button exists, and Retry stays hidden after an
		// initialisation that succeeded.
		assertTrue(!progress.isShowing());
		assertEquals(View.GONE, donate.findViewById(R.id.Retry).getVisibility());

		((EditText) donate.findViewById(R.id.edit01)).setText("5");
		checkout.performClick();
		ShadowActivity.IntentForResult pay = shadowOf(donate).getNextStartedActivityForResult();
		assertEquals(PayPalActivity.class.getName(), pay.intent.getComponent().getClassName());
		// the payment screen covers this one, which waits for the outcome
		controller.pause().stop();
		assertTrue(!donate.isFinishing());
		PayPalActivity payPal = Robolectric.buildActivity(PayPalActivity.class, pay.intent).create().get();
		// Creating the payment activity already sets RESULT_CANCELED, so no input on that screen
		// is needed for the cancelled outcome.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());
		// Delivers the same result code to DonateActivity, as the framework would when the payment
		// screen closes.
		shadowOf(donate).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
		TextView info = (TextView) donate.findViewById(R.id.info);
		assertEquals(donate.getString(R.string.cancel_donate), info.getText().toString());
		assertEquals(View.VISIBLE, info.getVisibility());
		// leaving the screen afterwards closes it
		controller.restart().start().resume().pause().stop();
		// After a cancelled donation, a further stop finishes the screen instead of leaving it in
		// the back stack.
		assertTrue(donate.isFinishing());
	}

	@Test
	public void amountThatIsNoNumberIsMalformedAndRetryInitialisesAgain() throws Exception {
		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
		CheckoutButton checkout = checkoutButton(donate);
		((EditText) donate.findViewById(R.id.edit01)).setText("five");
		checkout.performClick();
		// The amount is rejected before any activity starts, as the null intent below confirms.
		assertEquals(donate.getString(R.string.malformed), ShadowToast.getTextOfLatestToast());
		Intent none = shadowOf(donate).getNextStartedActivity();
		assertEquals(null, none);

		donate.findViewById(R.id.Retry).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		LinearLayout layout = (LinearLayout) donate.findViewById(R.id.layout01);
		// A second initialisation adds another child rather than replacing the first, hence two
		// children.
		PluginServerSupport.waitFor(() -> layout.getChildCount() == 2);
		assertEquals(2, layout.getChildCount());
		assertTrue(!progress.isShowing());
	}

	@Test
	public void noNetworkSaysSo() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(DonateActivity.class).setup();
		assertEquals(app.getString(R.string.text_network_unavailable), ShadowToast.getTextOfLatestToast());
		// Without a network no progress dialog is shown.
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}
}
