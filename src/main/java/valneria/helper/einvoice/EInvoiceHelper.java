/*
 * Checks whether an e-invoice carrier number and its verification code are accepted by the
 * e-invoice API, using a carrier-invoice check query over a short date window that ends today.
 * verifyCarrier packs the two values into a map. requestVerification builds the GET URL, shows a
 * modal progress dialog kept in the progressDialog field, and sends the request through AsyncHttp.
 * An HTTP 200 reply is handed to parseVerifyResponse, which shows an alert for any API code other
 * than 200. Transport errors and exceptions show a busy alert instead. The callback gets true only
 * when the API code is 200, and each outcome then dismisses the dialog.
 */
package valneria.helper.einvoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.AsyncHttp;
import valneria.utils.DialogUtilis;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class EInvoiceHelper {

    /**
     * Chooses where the query window starts: EInvoiceBarcode goes one month back from today,
     * EInvoiceVerifyBarcode one day back.
     */
    public enum EInvoiceDataMode {
        EInvoiceVerifyBarcode, EInvoiceBarcode
    }

    public interface ResultCallback {
        public void onResult(boolean result);
    }

    /**
     * Assigned per request, and dismissed later from the response or failure callback of that
     * request.
     */
    private ProgressDialog progressDialog;

    /**
     * Always passes verify mode, so the queried window runs from yesterday through today.
     */
    public void verifyCarrier(final Context context, String carrier, String verifyCode, final ResultCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cardNo", carrier);
        params.put("cardPass", verifyCode);
        requestVerification(context, params, EInvoiceDataMode.EInvoiceVerifyBarcode, callback);
    }

    /**
     * endDate is taken from today before the calendar is shifted, and startDate after it;
     * Calendar.MONTH is zero-based, hence month+1. When today is the first of a month, verify
     * mode's start date rolls back to the last day of the previous month.
     */
    private void requestVerification(final Context context, HashMap<String, String> params, EInvoiceDataMode mode, final ResultCallback callback) {
        String cardNo = params.get("cardNo");
        String cardPass = params.get("cardPass");
        Calendar calendar = Calendar.getInstance();
        Integer year = calendar.get(Calendar.YEAR);
        Integer month = calendar.get(Calendar.MONTH);
        Integer day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuilder endDate = new StringBuilder().append(year).append("/")
                .append(AppConfig.twoDigits(month+1)).append("/").append(AppConfig.twoDigits(day));
        switch (mode) {
            case EInvoiceBarcode:
                calendar.add(Calendar.MONTH, -1);
                break;
            case EInvoiceVerifyBarcode:
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
        }

        // The fields are read again because add can also roll the month and the year.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuilder startDate = new StringBuilder().append(year).append("/")
                .append(AppConfig.twoDigits(month+1)).append("/").append(AppConfig.twoDigits(day));

        // Build URL
        String baseURL = AppConfig.einvoiceApiUrl + "/PB2CAPIVAN/invServ/InvServ?";
        // The card number and the verification code are URI-encoded, and a fresh random uuid is
        // generated for each request.
        String queryURL = new StringBuilder()
                .append("version=0.3&cardType=3J0002&cardNo=").append(Uri.encode(cardNo))
                .append("&expTimeStamp=").append(System.currentTimeMillis()).append("10000")
                .append("&action=carrierInvChk&timeStamp=").append(System.currentTimeMillis())
                .append("&startDate=").append(startDate)
                .append("&endDate=").append(endDate)
                .append("&onlyWinningInv=N&uuid=").append(UUID.randomUUID().toString())
                .append("&appID=").append(CarrierInvoiceSyncTask.appId).append("&cardEncrypt=").append(Uri.encode(cardPass))
                .toString();

        // the query carries the carrier credentials, so only the endpoint is logged
        Log.v("com.lib.valneria", baseURL);
        // Reset so the catch block can tell whether the dialog was ever shown before dismissing
        // it.
        progressDialog = null;
        try {
            progressDialog = ProgressDialog.show(context,
                    "",
                    context.getString(R.string.einvoice_verfiying),
                    true);
            AsyncHttp.request(baseURL + queryURL, new AsyncHttp.HttpCallback() {
                @Override
                public void onResponse(int code, String response) {
                    // An HTTP 200 only means the API answered; success also requires the JSON code
                    // to be 200.
                    if (code == 200) {
                        int resultCode = parseVerifyResponse(context, response);
                        callback.onResult( resultCode == 200 );
                    } else {
                        // Any other HTTP status is shown to the user as the busy alert.
                        showBusyAlert(context);
                        callback.onResult(false);
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(int code, String desc) {
                    showBusyAlert(context);
                    callback.onResult(false);
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            // Exceptions from showing the dialog or starting the request are reported like a
            // network failure.
            e.printStackTrace();
            showBusyAlert(context);
            callback.onResult(false);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Only an Activity can post to its UI thread, so other contexts get no alert at all.
     */
    private void showBusyAlert(final Context context) {
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtilis.showAlert(context,
                            context.getString(R.string.alert_title),
                            context.getString(R.string.einvoice_err_busy));
                }
            });
        }
    }

    /*
     * Returns the response code, or -1 when the response can't be parsed;
     * shows an alert for any code other than 200
     */
    private int parseVerifyResponse(final Context context, String response) {
        // -1 is returned when the body is not JSON or has no integer "code".
        int code = -1;
        try {
            JSONObject root = new JSONObject(response);
            final int responseCode = root.getInt("code");
            if (responseCode != 200) {
                // msg is read only for error codes; if it is missing, the exception skips the
                // assignment below, so -1 is returned even though a code was read.
                final String msg = root.getString("msg");
                if (context instanceof  Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 919 gets its own localized template filled with the code and
                            // message; every other code is shown as "code:msg".
                            if (responseCode == 919) {
                                DialogUtilis.showAlert(context,
                                        context.getString(R.string.alert_title),
                                        String.format(context.getString(R.string.einvoice_err_919), responseCode, msg));
                            } else {
                                DialogUtilis.showAlert(context,
                                        context.getString(R.string.alert_title),
                                        String.format("%d:%s", responseCode, msg));
                            }
                        }
                    });
                }
            }
            code = responseCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }
}
