/*
 * Stand-in for PayPal's mobile payments library (MEP), an outside billing service that is not
 * rebuilt here. The payment that DonateActivity fills in; only the setters it calls.
 */
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String currencyType;
	private String recipient;
	private BigDecimal subtotal;
	private int paymentType;
	private String merchantName;
	private String description;
	private String customID;
	private String ipnUrl;
	private String memo;

	public PayPalPayment() {
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
