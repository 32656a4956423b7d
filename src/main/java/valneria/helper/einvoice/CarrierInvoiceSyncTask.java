/*
 * Downloads the last month of a carrier's e-invoices from the e-invoice web service and records
 * the new ones in the local ledger. The constructor reads the carrier credentials, target category
 * and account from a Bundle. onPreExecute fixes the date range and may show a cancelable dialog,
 * then doInBackground fetches the invoice list. parseInvoiceList fills a set of parallel lists and
 * fetches item details only for invoices not yet stored. onPostExecute inserts the missing rows
 * into rec_table, deducts their total from the account in acc_table, and reports through a message
 * and the callback.
 */
package valneria.helper.einvoice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.DateUtils;
import valneria.utils.HttpClientFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String arguments given to execute are never read; all inputs come from the constructor's
 * Bundle.
 */
public class CarrierInvoiceSyncTask extends AsyncTask<String, Void, Void> {
	public DatabaseHelper dbHelper;

	private ProgressDialog progressDialog;
	/**
	 * These lists are index-aligned: entry i of each one describes the i-th invoice in the list
	 * response, and the size of indexes is used as the invoice count.
	 */
	private List<Integer> indexes = new ArrayList();
	private List<String> invoiceNumbers = new ArrayList();
	private List<String> cardTypes = new ArrayList();
	private List<String> cardNos = new ArrayList();
	private List<String> detailPayloads = new ArrayList();
	private List<String> amounts = new ArrayList();
	private List<String> invoiceDates = new ArrayList();
	private List<String> invoiceTimes = new ArrayList();
	private List<String> sellerNames = new ArrayList();
	private List<String> sellerAddresses = new ArrayList();
	private List<String> sellerBans = new ArrayList();
	private List<String> itemSummaries = new ArrayList();
	/**
	 * Holds the raw list body, or "error" after a network failure or a non-200 code; onPostExecute
	 * reads it to decide success.
	 */
	private String response;
	
	public interface SyncCallback {
		void onSyncFinished(boolean success);
	}

	String invoiceDate;
	String invoiceTimeStamp;
	String itemDetails;
	String detailResponse;
	int savedCount = 0; // 新存入筆數
	int skippedCount = 0; // 重複略過筆數
	StringBuilder startDate = new StringBuilder(""); // yyyy/MM/dd
	StringBuilder endDate = new StringBuilder(""); // yyyy/MM/dd

	/**
	 * These credentials are static, so every instance shares them and constructing another task
	 * overwrites them.
	 */
	public static String mobileCode;
	public static String verifyCode;
	public static Integer einvAccount = 0;
	public static String cardType;

	public static String appId = "YOUR_EINVOICE_APP_ID"; // 每個 App 各自登記的 ID

	/**
	 * Written into each new record's i_kind and i_kinds columns; Bundle.getString without a
	 * default yields null when a key is absent.
	 */
	String kindId = "0";
	String kindIds = "0";

	private Context context = null;
	
	private boolean backgroundDownload = false;
	
	SyncCallback callback = null;

	public CarrierInvoiceSyncTask(Context context, Bundle data, SyncCallback callback) {
		this.context = context;
		this.callback = callback;
		mobileCode = data.getString("keyMobileCode", "");
		mobileCode = mobileCode.toUpperCase();	// 轉大寫
		verifyCode = data.getString("keyVerifyCode", "");
		einvAccount = data.getInt("keyEinvAccount", 0);
		cardType = data.getString("keyCardType", "");
		kindId = data.getString("keyKindID");
		kindIds = data.getString("keyKindIDs");
		this.backgroundDownload = data.getBoolean("keyOpenBackgroundDownload");
		dbHelper = new DatabaseHelper(context);
	}

	@Override
	protected void onPreExecute() {
		// 設定起始時間, yyyy/MM/dd
		Calendar calendar = Calendar.getInstance();
		// The range runs from one month back to today, and Calendar.MONTH is zero-based, so a
		// month value of 2 is written as 03.
		calendar.add(Calendar.MONTH, -1);
		Integer cal1 = calendar.get(Calendar.YEAR);
		Integer cal2 = calendar.get(Calendar.MONTH);
		Integer cal3 = calendar.get(Calendar.DAY_OF_MONTH);

		startDate = new StringBuilder().append(cal1).append("/")
				.append(AppConfig.twoDigits(cal2 + 1)).append("/")
				.append(AppConfig.twoDigits(cal3));

		// 設定結束時間 , yyyy/MM/dd
		Calendar calendar2 = Calendar.getInstance();
		Integer cal10 = calendar2.get(Calendar.YEAR);
		Integer cal20 = calendar2.get(Calendar.MONTH);
		Integer cal30 = calendar2.get(Calendar.DAY_OF_MONTH);

		endDate = new StringBuilder().append(cal10).append("/")
				.append(AppConfig.twoDigits(cal20 + 1)).append("/")
				.append(AppConfig.twoDigits(cal30));

		// The dialog exists only in foreground mode; cancelling it cancels the task with
		// interruption.
		if(!backgroundDownload)
		{
			progressDialog = ProgressDialog
					.show(context,
							"",
							context.getString(R.string.syncing_hint)
									+ startDate
									+ "~" + endDate, true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					CarrierInvoiceSyncTask.this.cancel(true);
					progressDialog.dismiss();
				}
			});
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		// Builds the invoice-list request; the card number and verify code are percent-encoded,
		// and a fresh uuid is generated for each request.
		String url = AppConfig.einvoiceApiUrl + "/PB2CAPIVAN/invServ/InvServ"
				+ "?version=0.3&cardType="
				+ cardType
				+ "&"
				+ "cardNo="
				+ Uri.encode(mobileCode)
				+ "&"
				+ "expTimeStamp="
				+ (System.currentTimeMillis())
				+ "10000"
				+ "&"
				+ "action=carrierInvChk&timeStamp="
				+ System.currentTimeMillis()
				+ "&"
				+ "startDate="
				+ startDate
				+ "&"
				+ "endDate="
				+ endDate
				+ "&onlyWinningInv=N&uuid="
				+ UUID.randomUUID().toString()
				+ "&appID="
				+ appId
				+ "&"
				+ "cardEncrypt="
				+ Uri.encode(verifyCode);

		response = fetchUrl(url);

		// Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, so nothing
		// is written and the callback is not called.
		if (response == "error") {
			this.cancel(true);
			if(!backgroundDownload)
				progressDialog.dismiss();
			AppConfig.showMessage(context, "Network error!"); // 手機無網路連線
		} else {
			parseInvoiceList(response);
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(Void result) {
		if(!backgroundDownload)
			progressDialog.dismiss();
		// parseInvoiceList sets response to "error" when the service returns a non-200 code, so
		// that case reports false to the callback.
		boolean success = !response.equalsIgnoreCase("") && !response.equalsIgnoreCase("error");
		if (success) {
			SQLiteDatabase db = dbHelper.getDatabase();
			savedCount = 0;
			skippedCount = 0;
			float totalAmount = 0;
			for (int i = 0; i < indexes.size(); i++) {
				// An invoice counts as stored when a row has the same date, an i_invoice starting
				// with its number, and a non-empty i_rev4; rows whose i_rev4 is empty or NULL do
				// not match.
				Cursor c = db.rawQuery("select _id from " + "rec_table"
								+ " where (i_invoice like ?) and (i_date = ?) and (i_rev4 != ?)",
						new String[] { invoiceNumbers.get(i) + "%", invoiceDates.get(i), ""});
				if (c.getCount() == 0) {
					savedCount++;
					// Remark combines items, seller ban and name, and card type and number, for
					// example "Teax2=50,(12345678,Shop)\n[type,card]"; i_rev3 gets seller name and
					// address, and i_rev4 the raw detail JSON.
					String strInsData = new StringBuilder().append("insert into ").append("rec_table")
							.append(" (i_Money,i_invoice, i_date, i_kind,i_kinds,i_account,i_remark,i_create,i_item,i_type,i_rate,i_rev3,i_rev4,i_gps)")
							.append("values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();

					db.execSQL(
							strInsData,
							new String[] { amounts.get(i),
									invoiceNumbers.get(i), invoiceDates.get(i),
									kindId, kindIds, einvAccount.toString(),
									itemSummaries.get(i) + "(" + sellerBans.get(i) + "," + sellerNames.get(i) + ")\n" + "[" + mapCardType(cardTypes.get(i)) + "," + cardNos.get(i) + "]",
									DateUtils.getDateString(1), "1", "1", "1",
									"(" + sellerNames.get(i) + "," + sellerAddresses.get(i) + ")", detailPayloads.get(i), "0,0" });

					// Only newly inserted invoices add to the total deducted from the account
					// below.
					totalAmount += Float.parseFloat(amounts.get(i));
				}
				else
					skippedCount++;

				c.close();
				Log.e("einv", invoiceNumbers.get(i));
			}

			// If the account row exists its balance drops by the new total, e.g. accMoney 500 with
			// new invoices of 120 and 80 becomes 300; if no row matches, no balance changes.
			Cursor c2 = db.rawQuery("select _id,accMoney from " + "acc_table" + "  where _id=?",
					new String[] { einvAccount.toString() }); // search the account PK

			if (c2.getCount() == 0) {
				// 等於0是查詢結果為null
			} else {
				// 不等於0
				c2.moveToFirst();
				float am = c2.getFloat(1) - totalAmount;
				dbHelper.updateField("acc_table", einvAccount, "accMoney", Float.toString(am));
			}// end else
			c2.close();

			// A summary of listed, saved and skipped counts is shown whenever something new was
			// saved, but when nothing was saved it appears only in foreground mode.
			if (savedCount > 0) {
				AppConfig.showMessage(
						context,
						mapCardType(cardType)
								+ context.getString(R.string.sync_done_hint1)
								+ Integer.toString(indexes.size()) 
								+ context.getString(R.string.sync_done_hint2)
								+ savedCount
								+ context.getString(R.string.sync_done_hint3)
								+ skippedCount
								+ context.getString(R.string.sync_done_hint4));
			} else if(!backgroundDownload) {
				AppConfig.showMessage(
						context,
						mapCardType(cardType)
								+ context.getString(R.string.sync_done_hint1)
								+ Integer.toString(indexes.size()) 
								+ context.getString(R.string.sync_done_hint2)
								+ savedCount
								+ context.getString(R.string.sync_done_hint3)
								+ skippedCount
								+ context.getString(R.string.sync_done_hint4));
			}
			
			if(callback != null)
		    	callback.onSyncFinished(true);
		}// end if
		else {
			if(callback != null)
		    	callback.onSyncFinished(false);
		}
	}

	/**
	 * Reads the body line by line with a "\n" after each line and returns it; the status code is
	 * not checked, a protocol or IO failure returns "error", and the client is shut down after
	 * every call.
	 */
	private String fetchUrl(String url) {
		String result = "";
		HttpClient httpClient2 = HttpClientFactory.createClient();
		HttpGet httpGET = new HttpGet(url);

		try {
			HttpResponse response = httpClient2.execute(httpGET);
			InputStream ins = response.getEntity().getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(ins,
					"utf8"), 9999999);
			StringBuilder buf = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null)
				buf.append(line + "\n");
			ins.close();
			result = buf.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = "error";
		} catch (IOException e) {
			e.printStackTrace();
			result = "error";
		} finally {
			httpClient2.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * A non-200 code shows the service message in foreground mode and marks the response as
	 * "error"; otherwise each element of details is parsed into the parallel lists.
	 */
	private void parseInvoiceList(String response) {
		try {
			JSONObject jsonObj = new JSONObject(response);
			Integer code = jsonObj.getInt("code");
			String msg = jsonObj.getString("msg");
			if (code != 200) {
				// 查詢失敗
				if (!backgroundDownload)
					AppConfig.showMessage(context, mapCardType(cardType) + "錯誤:" + code
							+ ",錯誤訊息：" + msg);
				
				this.response = "error";
			} else {
				String details2 = jsonObj.getString("details");
				JSONArray keyPoints = new JSONArray(details2);
				// Clearing all lists together keeps index i pointing at the i-th element of
				// details.
				indexes.clear();
				invoiceNumbers.clear();
				cardTypes.clear();
				cardNos.clear();
				detailPayloads.clear();
				amounts.clear();
				invoiceDates.clear();
				invoiceTimes.clear();
				sellerNames.clear();
				sellerBans.clear();
				sellerAddresses.clear();
				itemSummaries.clear();

				SQLiteDatabase db = dbHelper.getDatabase();
				savedCount = 0;
				skippedCount = 0;
				for (int i = 0; i < keyPoints.length(); i++) {
					JSONObject dateObj = keyPoints.getJSONObject(i);
					JSONObject timeObj = dateObj.getJSONObject("invDate");
					long timeStamp = timeObj.getLong("time");

					// invDate.time is epoch milliseconds, formatted as yyyy/MM/dd in the device
					// time zone, the same format stored in i_date, so the duplicate query compares
					// like strings.
					Timestamp ts = new Timestamp(timeStamp);
					Calendar cal = Calendar.getInstance();
					cal.setTime(ts);
					invoiceDate = new SimpleDateFormat("yyyy/MM/dd").format(cal
							.getTime());

					String invoiceNumber = keyPoints.getJSONObject(i)
							.getString("invNum");
					invoiceNumbers.add(invoiceNumber);
					cardTypes.add(keyPoints.getJSONObject(i).getString("cardType"));
					cardNos.add(keyPoints.getJSONObject(i).getString("cardNo"));
					amounts.add(keyPoints.getJSONObject(i).getString("amount"));
					invoiceDates.add(invoiceDate);
					invoiceTimes.add(keyPoints.getJSONObject(i).getString("invoiceTime"));
					sellerNames.add(keyPoints.getJSONObject(i).getString("sellerName"));
					sellerBans.add(keyPoints.getJSONObject(i).getString("sellerBan"));
					// sellerAddress is optional; when it is absent, an empty string keeps the list
					// aligned.
					String addr;
					try{
						addr = keyPoints.getJSONObject(i).getString("sellerAddress");	// this field may be missing
					} catch (JSONException e) {
						addr = "";
						e.printStackTrace();
					}
					sellerAddresses.add(addr);
					indexes.add(i);
					invoiceTimeStamp = timeObj.getString("time");
					// Reset for each invoice, so an already stored invoice or a failed detail
					// request leaves empty strings in its slot.
					itemDetails = "";
					detailResponse = "";

					Cursor c = db.rawQuery("select _id from " + "rec_table"
									+ " where (i_invoice like ?) and (i_date = ?) and (i_rev4 != ?)",
							new String[] { invoiceNumber + "%", invoiceDate, ""});

					// Item details are requested only for invoices not already stored, which saves
					// one request per known invoice.
					if (c.getCount() == 0) {
						// 等於0是查詢結果為null
						// 取得消費明細
						HttpClient httpClient2 = null;
						try {
							String url = AppConfig.einvoiceApiUrl + "/PB2CAPIVAN/invServ/InvServ"
									+ "?version=0.3&cardType="
									+ cardType
									+ "&"
									+ "cardNo="
									+ Uri.encode(mobileCode)
									+ "&"
									+ "expTimeStamp="
									+ (System.currentTimeMillis())
									+ "10000"
									+ "&"
									+ "action=carrierInvDetail&timeStamp="
									+ System.currentTimeMillis()
									+ "&"
									+ "invNum="
									+ invoiceNumbers.get(i)
									+ "&"
									+ "invDate="
									+ invoiceDates.get(i)
									+ "&"
									+ "uuid="
									+ UUID.randomUUID().toString()
									+ "&"
									+ "appID="
									+ appId
									+ "&"
									+ "cardEncrypt="
									+ Uri.encode(verifyCode);

							HttpGet getRequest = new HttpGet(url);

							httpClient2 = HttpClientFactory.createClient();
							HttpResponse response2 = httpClient2
									.execute(getRequest);

							int statusCode = response2.getStatusLine()
									.getStatusCode();

							// Any other status leaves both detail strings empty.
							if (statusCode == 200) {
								HttpEntity entity2 = response2.getEntity();
								detailResponse = EntityUtils.toString(entity2);
								JSONObject jsonObj2 = new JSONObject(
										detailResponse);
								String details3 = jsonObj2
										.getString("details");
								JSONArray keyPoints2 = new JSONArray(
										details3);
								// Each item adds description, "x", quantity, "=", amount and ",",
								// so Tea, quantity 2, amount 50 gives "Teax2=50,".
								for (int j = 0; j < keyPoints2.length(); j++) {
									itemDetails = itemDetails + keyPoints2.getJSONObject(j).getString("description") + "x";
									itemDetails = itemDetails + keyPoints2.getJSONObject(j).getString("quantity") + "=";
									itemDetails = itemDetails + keyPoints2.getJSONObject(j).getString("amount") + ",";
								}
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (JSONException e2) {
							e2.printStackTrace();
						} finally {
							if (httpClient2 != null) httpClient2.getConnectionManager().shutdown();
						}
					}
					// Appended for every invoice, stored or not, so these two lists stay the same
					// length as the others.
					detailPayloads.add(detailResponse);
					itemSummaries.add(itemDetails);
					Log.e("einv", itemDetails);
				}// end for
			}// end else
		} catch (JSONException e) {
			// Malformed or incomplete server response.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any of the three carrier codes inside the string with a localized name; any other
	 * value comes back unchanged.
	 */
	private String mapCardType(String type)
	{
		type = type.replace("3J0002", context.getResources().getString(R.string.einvoice_type1));
		type = type.replace("1K0001", context.getResources().getString(R.string.einvoice_type2));
		type = type.replace("2G0001", context.getResources().getString(R.string.einvoice_type3));
		return type;
	}
}
