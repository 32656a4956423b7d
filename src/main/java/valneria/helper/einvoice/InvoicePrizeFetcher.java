package valneria.helper.einvoice;

import android.content.Context;
import android.os.AsyncTask;

import com.lib.valneria.AppConfig;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Fetches the winning numbers of a two-month term from the e-invoice platform (QryWinningList).
 * execute(termCode) takes the term as ROC year plus the even end month, e.g. "11302". The callback
 * gets the numbers as HTML and, as the invoice filter, the last three digits of every winning
 * number joined by spaces.
 */
public class InvoicePrizeFetcher extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onQueryFinish(boolean bResult, String strResult, String strInvoice);
	}

	private Context context;
	private Callback callback = null;
	private String html = "";
	private String invoice = "";
	private String error = "";

	public InvoicePrizeFetcher(Context context) {
		this.context = context;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String term = params[0];
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("version", "0.2");
		form.put("action", "QryWinningList");
		form.put("invTerm", term);
		form.put("UUID", UUID.randomUUID().toString());
		form.put("appID", CarrierInvoiceSyncTask.appId);

		// postForm gives "" or "0,<message>" on failure; neither parses as JSON.
		String result = EInvoiceHttp.postForm(AppConfig.einvoiceApiUrl + "/PB2CAPIVAN/invapp/InvApp", form);
		try {
			JSONObject json = new JSONObject(result);
			int code = json.getInt("code");
			if (code != 200) {
				error = "錯誤:" + code + ",錯誤訊息：" + json.optString("msg");
				return false;
			}
			StringBuilder page = new StringBuilder();
			StringBuilder tails = new StringBuilder();
			page.append("<html><body><h4>").append(term.substring(0, 3)).append("年")
					.append(Integer.parseInt(term.substring(3)) - 1).append("-")
					.append(Integer.parseInt(term.substring(3))).append("月</h4><table border='1' cellpadding='4'>");
			appendPrize(json, page, tails, "特別獎", "superPrizeAmt", "superPrizeNo");
			appendPrize(json, page, tails, "特獎", "spcPrizeAmt", "spcPrizeNo");
			appendPrize(json, page, tails, "頭獎", "firstPrizeAmt", "firstPrizeNo");
			appendPrize(json, page, tails, "增開六獎", "sixthPrizeAmt", "sixthPrizeNo");
			page.append("</table></body></html>");
			html = page.toString();
			invoice = tails.toString().trim();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			error = "Network error!";
			return false;
		}
	}

	/**
	 * One table row: the prize name and amount, then every number under "<prefix>" and
	 * "<prefix>1".."<prefix>10". Each number's last three digits go into tails.
	 */
	private void appendPrize(JSONObject json, StringBuilder page, StringBuilder tails, String name, String amountKey, String prefix) {
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i <= 10; i++) {
			String no = json.optString(i == 0 ? prefix : prefix + i, "");
			if (no.length() >= 3) {
				numbers.append(no).append("<br>");
				tails.append(no.substring(no.length() - 3)).append(" ");
			}
		}
		if (numbers.length() > 0) {
			page.append("<tr><td>").append(name).append("<br>").append(json.optString(amountKey, "")).append("</td><td>")
					.append(numbers).append("</td></tr>");
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			AppConfig.showMessage(context, error);
		}
		if (callback != null) {
			callback.onQueryFinish(result, html, invoice);
		}
	}
}
