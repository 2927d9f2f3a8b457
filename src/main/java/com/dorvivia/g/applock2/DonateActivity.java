/*
 * Lets the user donate an entered amount through the PayPal library. onCreate starts the library
 * on a background thread if a network is active and shows a spinner dialog meanwhile. The thread
 * reports through hRefresh, which runs on the main thread and either adds the checkout button or
 * shows a failure, closing the dialog in both cases. A checkout click builds a payment from the
 * amount and the static currency, then launches checkout for a result. onActivityResult chooses
 * its message from the static result field.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.Locale;

public class DonateActivity extends Activity implements View.OnClickListener {

	private static final String appID = "APP-XXXXXXXXXXXXXXXXX";
	private static final String recipient = "donations@mail.example";
	/**
	 * Static value that the spinner overwrites on each selection; it starts as USD, which is ct[0]
	 * and the spinner's first entry.
	 */
	private static String CurrencyType = "USD";
	/**
	 * Array order gives the spinner positions: position 0 is USD and position 1 is HKD.
	 */
	private static final String[] ct = {  
		"USD","HKD" };
	
	TextView info;
	EditText editText;
	Button button;
	Button btnRetry;
	CheckoutButton checkoutButton;
	ProgressDialog m_pDialog;
	private static Thread libraryInitializationThread;
	Spinner spinner;
	private ArrayAdapter<String> adapter;
	private static final int server = 1;
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;
	/**
	 * Built on the main thread along with the activity, so handleMessage runs where views may be
	 * changed; the worker threads only send message codes here.
	 */
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INITIALIZE_SUCCESS:
				setupButtons();
				break;
			case INITIALIZE_FAILURE:
				showFailure();
				break;
			default:
				break;
			}
		}
	};

	AlertDialog dlg;

	/**
	 * Shows a new spinner dialog that the user cannot cancel; setupButtons or showFailure closes
	 * it, and each call replaces m_pDialog.
	 */
	public void startDialog() {

		m_pDialog = new ProgressDialog(this);
		// Set progress style
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pDialog.setTitle(R.string.Tips);
		m_pDialog.setMessage(getString(R.string.Patient));
		m_pDialog.setIcon(R.drawable.icon);
		m_pDialog.setIndeterminate(false);
		m_pDialog.setCancelable(false);
		m_pDialog.show();

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate);

		// 99 matches no case in onActivityResult, so no message appears until result is set to 1,
		// 2 or 3.
		result = 99;

		info = (TextView) findViewById(R.id.info);
		editText = (EditText) findViewById(R.id.edit01);
		spinner = (Spinner) findViewById(R.id.spinner01);
		button = (Button) findViewById(R.id.button01);
		btnRetry = (Button) findViewById(R.id.Retry);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ct);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				arg0.setVisibility(View.VISIBLE);
				// Maps the selected position into ct, for example position 1 gives "HKD".
				CurrencyType = ct[arg2];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DonateActivity.this.finish();
			}

		});
		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A retry always runs initLibrary2, which initialises the library again even if an
				// instance already exists.
				libraryInitializationThread = new Thread() {
					public void run() {
						initLibrary2();
						if (PayPal.getInstance().isLibraryInitialized()) {
							hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
						} else {
							hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
						}
					}
				};
				libraryInitializationThread.start();
				startDialog();

			}
		});
		libraryInitializationThread = new Thread() {
			public void run() {
				initLibrary();
				if (PayPal.getInstance().isLibraryInitialized()) {
					hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
				} else {
					hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
				}
			}
		};

		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// Without an active network, no thread starts and no dialog is shown; only the toast
		// appears.
		if (networkinfo != null && networkinfo.isAvailable()) { 
			try {
				libraryInitializationThread.start();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),R.string.library_initialization_failed,Toast.LENGTH_SHORT).show();
			}
			startDialog();
		} else {
			Toast.makeText(this, R.string.text_network_unavailable,Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Initialises the library unconditionally. The language tag is language + "_" + country from
	 * the default locale, for example "en" and "US" give "en_US".
	 */
	private void initLibrary2() {
		PayPal pp = PayPal.initWithAppID(this, appID, server);
		String ss = Locale.getDefault().getLanguage() + "_"	+ Locale.getDefault().getCountry();
		pp.setLanguage(ss);
		pp.setFeesPayer(0);
		pp.setShippingEnabled(false);
		pp.setDynamicAmountCalculationEnabled(false);

	}

	/**
	 * Initialises and configures the library only when getInstance returns null; an existing
	 * instance keeps its earlier settings.
	 */
	private void initLibrary() {
		PayPal pp = PayPal.getInstance();
		if (pp == null) {
			pp = PayPal.initWithAppID(this, appID, server);
			String ss = Locale.getDefault().getLanguage() + "_"	+ Locale.getDefault().getCountry();
			pp.setLanguage(ss);
			pp.setFeesPayer(0);
			pp.setShippingEnabled(false);
			pp.setDynamicAmountCalculationEnabled(false);
		}
	}

	/**
	 * Called from hRefresh after a successful start. It adds a full-width checkout button to
	 * layout01, then closes the progress dialog and hides Retry.
	 */
	public void setupButtons() {
		checkoutButton = PayPal.getInstance().getCheckoutButton(this,
				3, 0);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		checkoutButton.setLayoutParams(params);
		checkoutButton.setGravity(Gravity.CENTER);
		checkoutButton.setOnClickListener(this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout01);
		layout.addView(checkoutButton);

		m_pDialog.cancel();
		btnRetry.setVisibility(View.GONE);

	}

	public void showFailure() {
		m_pDialog.cancel();
		info.setText(R.string.library_initialization_failed);
		info.setVisibility(View.VISIBLE);

	}

	/**
	 * new BigDecimal throws on input such as "" or "5,00"; "5.00" gives a subtotal of 5.00 in the
	 * currently selected currency.
	 */
	private PayPalPayment exampleSimplePayment() {
		PayPalPayment payment = new PayPalPayment();
		payment.setCurrencyType(CurrencyType);
		payment.setRecipient(recipient);
		payment.setSubtotal(new BigDecimal(editText.getText().toString()));
		payment.setPaymentType(3);
		payment.setMerchantName("Lock Team");
		payment.setDescription("Donation Amount");
		payment.setCustomID("8873482296");
		payment.setIpnUrl("http://ipn.example/");
		payment.setMemo("Thank you for your donation to the Lock team!");
		return payment;
	}

	private static final int request = 1;
	public static int result;
	private boolean onStopFinish = true;

	@Override
	public void onClick(View v) {
		try {
			// validates the entered amount before checkout
			new BigDecimal(editText.getText().toString());
			PayPalPayment payment = exampleSimplePayment();
			Intent paypalIntent = PayPal.getInstance().checkout(payment, this,	new ResultDelegate());
			// Cleared before checkout starts, so the onStop caused by the checkout screen does not
			// finish this activity.
			onStopFinish = false;
			this.startActivityForResult(paypalIntent, request);
		} catch (Exception e) {
			Toast.makeText(this, R.string.malformed, Toast.LENGTH_SHORT).show();
			// Any failure follows the cancel path: the button is refreshed and the message for the
			// current result value, if any, is shown.
			this.onActivityResult(DonateActivity.request, Activity.RESULT_CANCELED,null);
		}
	}

	/**
	 * resultCode is ignored. The static result chooses the message: 1 shows success plus the
	 * thank-you dialog, 2 shows failure, 3 shows cancel, and any other value shows nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == request) {
			checkoutButton.updateButton();

			switch (result) {
			case 1:
				info.setText(R.string.success_donate);
				info.setVisibility(View.VISIBLE);
				showDialog();
				break;
			case 2:
				info.setText(R.string.failure_donate);
				info.setVisibility(View.VISIBLE);
				break;
			case 3:
				info.setText(R.string.cancel_donate);
				info.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

		}
	}

	public void showDialog() {
		dlg = new AlertDialog.Builder(this).setMessage(R.string.Thanks)
				.setPositiveButton(R.string.text_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// dlg is assigned by create() before show(), so it is set when the
								// button is pressed.
								dlg.cancel();

							}
						}).create();
		dlg.show();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * onStopFinish is set back to true on the first stop after a checkout starts, so only that one
	 * stop is skipped.
	 */
	protected void onStop() {
		// The activity finishes when it stops, except while the checkout screen covers it, so
		// leaving the screen discards the entered amount and currency choice.
		if (onStopFinish)
			finish();
		else
			onStopFinish = true;
		super.onStop();
	}
}
