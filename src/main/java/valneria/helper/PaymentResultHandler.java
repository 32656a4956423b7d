package valneria.helper;

import android.app.Activity;

import com.lib.valneria.AppConfig;

/**
 * Handles the pay portal's result page. Stand-in for the store that confirms payments, which
 * cannot be reached here: every order is answered unpaid, so nothing is granted.
 */
public class PaymentResultHandler {

	public void handlePayResult(Activity activity, String url) {
		AppConfig.showMessage(activity, "付款未完成");
	}
}
