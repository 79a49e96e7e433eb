// Stand-in for the payment SDK (a billing stand-in): no payment is ever made. pay() answers
// "unpaid" (the user cancelled) unless a test called setAnswerPaid(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean sAnswerPaid;

	private final Activity mActivity;

	public PayTask(Activity activity) {
		mActivity = activity;
	}

	/** For tests only: makes pay() answer paid (true) or unpaid (false, the default). */
	public static void setAnswerPaid(boolean paid) {
		sAnswerPaid = paid;
	}

	/** Returns the payment result string; resultStatus 9000 means paid, 6001 cancelled. */
	public String pay(String orderInfo) {
		// Unlike the real SDK, no payment screen opens; orderInfo is only echoed.
		if (sAnswerPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
