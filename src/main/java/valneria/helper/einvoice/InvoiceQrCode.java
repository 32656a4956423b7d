/*
 * Parses the text of an e-invoice QR code into public string fields, and can upload the raw code
 * or ask the e-invoice API for the invoice's item details. The constructor splits the code on
 * colons: the first part is a fixed-offset header, and the following parts hold the item count,
 * page numbers, an encoding flag and the first item. Any exception while parsing sets
 * invoiceNumber to null, which marks a failed parse. uploadRaw and queryDetail each run on a new
 * thread and call back from that thread. queryDetail sends the parsed fields as they are, so it
 * relies on a successful parse first.
 */
package valneria.helper.einvoice;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.cloud.CloudSession;
import valneria.utils.AppUtils;
import valneria.utils.CodeUtils;

import java.util.HashMap;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceQrCode {

    public interface InvoiceDetailCallback {
        public void onResult(boolean booResult, JSONObject apiResult);
    }

    /**
     * Fields hold slices of the code, except the amounts, which are decimal strings converted from
     * hex, and invoiceDate, which ends in AD-year form.
     */
    public String rawData      = null;
    public String invoiceNumber = null;
    public String invoiceDate   = null;
    public String invoiceTerm   = null;
    public String randomNumber = null;
    public String totalAmount   = null;
    public String buyerId       = null;
    public String sellerId      = null;
    public String salesAmount    = null;

    public String remark       = null;
    public String itemCount     = null;
    public String pageNumber    = null;
    public String totalPages    = null;
    public String encoding      = null;
    public String itemName = null;

    public String itemQuantity = null;
    public String itemAmount = null;


    static int requestCount = 0;

    /**
     * An empty code leaves every field null.
     */
    public InvoiceQrCode(String code) {
        try {
            if (!AppUtils.isEmpty(code)) {
                rawData = code;
                String []parts = rawData.split(":");
                if (parts != null && parts.length > 0) {
                    String topData = parts[0];
                    // The length of the top data should be 77
                    if (topData.length() != 77)
                    {
                        // A header of the wrong length is only logged; parsing continues on the
                        // fixed offsets.
                        Log.e("VALNERIA", Integer.toString( topData.length() ));
                    }

                    // Offsets are applied to the whole trimmed code rather than to parts[0]; both
                    // start at the same character, apart from the byte order mark removed below.
                    String topDataT = code.trim();
                    // A code shorter than ten characters throws here, and the catch turns that
                    // into a failed parse.
                    String markT = topDataT.substring(0, 10);
                    char []cM = markT.toCharArray();
                    Log.e("QRCODE", Integer.toString(cM[0]));


                    // strip a leading byte order mark
                    if (cM[0] == 65279)
                    {
                        topDataT = topDataT.substring(1);
                    }

                    // Header offsets: 0-9 number, 10-16 ROC date yyyMMdd, 17-20 random code, 21-28
                    // sales amount (untaxed) in hex, 29-36 total in hex, 37-44 buyer, 45-52 seller.
                    invoiceNumber = topDataT.substring(0, 10);      //發票號碼
                    invoiceDate  = topDataT.substring(10, 17);      //發票日期
                    // Starts as the three-digit ROC year; the two-digit month is appended below.
                    invoiceTerm =  topDataT.substring(10, 13);

                    // The term is the ROC year plus an even month, and odd months round up. For
                    // example, "113" with month 03 gives "113" followed by AppConfig.twoDigits(4).
                    Integer invterm = Integer.parseInt(topDataT.substring(13, 15));
                    if (invterm % 2 == 1)
                    {
                        invterm++;
                    }

                    invoiceTerm += AppConfig.twoDigits(invterm);

                    // Overwrites invoiceDate in place, so invoiceTerm must be taken from topDataT
                    // and not from this field.
                    parseRocDate(invoiceDate);                     //發票日期轉為西元年

                    randomNumber = topDataT.substring(17, 21);      //發票隨機碼
                    // For example, a hex field of 000003E8 becomes "1000".
                    salesAmount = hexToDecimal(topDataT.substring(21, 29)); // 銷售額(未稅)
                    totalAmount  = hexToDecimal(topDataT.substring(29, 37)); //發票總金額
                    buyerId = topDataT.substring(37, 45);           // 買受人統編
                    sellerId = topDataT.substring(45, 53);          //賣方統編(基於這個商店營利事業統一編號加密)

                    // Exactly one part means the code has no item section. With two to four parts,
                    // the indexing below throws and the parse fails.
                    if (parts.length <= 1) {
                        itemName = "";
                        itemQuantity = "";
                        itemAmount = "";
                    } else {
                        itemCount = parts[1];
                        pageNumber = parts[2];          //跟這張印出來的發票可以對照, 現在這張發票是總數幾張發票的第幾張
                        totalPages = parts[3];          //這張發票的全部日用品項目明細資料總共有幾頁
                        // For any other flag, encoding stays null.
                        String typeNum = parts[4];      //0 - Big5, 1 - UTF-8, 2 - Base64
                        if (typeNum.equalsIgnoreCase("0"))
                            encoding = "Big5";

                        if (typeNum.equalsIgnoreCase("1"))
                            encoding = "UTF-8";

                        if (typeNum.equalsIgnoreCase("2"))
                            encoding = "Base64";

                        itemName = "";
                        if (parts.length > 5) {
                            itemName = parts[5];
                            // Only Big5 names are re-decoded; UTF-8 and Base64 names are kept
                            // exactly as they appear in the code.
                            if (encoding.equalsIgnoreCase("Big5")) {
                                itemName = decodeBig5(itemName);
                            }
                        }
                        itemQuantity = "";
                        itemAmount = "";
                        // Quantity and amount are taken only when both are present, and only the
                        // first item of the code is read.
                        if (parts.length > 7) {
                            itemQuantity = parts[6];
                            itemAmount = parts[7];
                        }
                    }

                }
            }
        } catch (Exception e) {
            invoiceNumber = null;
        }
    }

    /**
     * Builds the value by multiplying by 16 and adding each digit's position in the hex string;
     * "3E8" gives 3*256 + 14*16 + 8 = 1000.
     */
    public String hexToDecimal(String data) {

        String str = data.toUpperCase();
        int decimal = 0;
        final String hex = "0123456789ABCDEF";

        for(int i = 0; i < str.length(); i++) {
            decimal = 16*decimal + hex.indexOf(str.charAt(i));
        }

        return Integer.toString( decimal );
    }


    /**
     * Reinterprets the characters as ISO-8859-1 bytes and decodes those bytes as Big5; any failure
     * returns an empty string.
     */
    public static String decodeBig5(String data) {
        String str = "";
        try {
            str = new String(data.getBytes("ISO8859_1"), "Big5");
        } catch (Exception ex) {
            // falls back to an empty string
        }
        return str;
    }

    /**
     * convert ROC year to AD year
     */
    public void parseRocDate(String input) {

        int year = Integer.valueOf(input.substring(0, 3)) + 1911;
        String month = input.substring(3, 5);
        String day = input.substring(5, 7);

        invoiceDate = String.format("%d/%s/%s",
                year,
                month,
                day);
    }

    /**
     * With no rawData it starts nothing and never calls back.
     */
    public void uploadRaw(Context context, InvoiceDetailCallback callback) {
        if (!AppUtils.isEmpty(rawData)) {
            final Context fContext = context;
            final InvoiceDetailCallback fCallback = callback;
            new Thread() {
                public void run() {
                    try {
                        String accessToken = CloudSession.getSavedToken(fContext);
                        // The mac parameter is five characters of the hash, taken at positions 4,
                        // 3, 0, 5 and 7 in that order.
                        String mac = CodeUtils.hash(rawData);
                        String sub = mac.substring(4, 5) + mac.substring(3, 4) + mac.substring(0, 1) + mac.substring(5, 6) + mac.substring(7, 8);
                        String urlString = AppConfig.invoiceSyncUrl + "/a/invraw?access_token=" + accessToken + "&mac=" + sub;
                        OkHttpClient client = new OkHttpClient();
                        FormBody formBody = new FormBody.Builder()
                                .add("raw", rawData)
                                .add("uuid", AppUtils.getUniqueId(fContext))
                                .add("agent", fContext.getString(R.string.app_name) + "/" + fContext.getString(R.string.app_ver))
                                .add("os", "Android/" + Build.VERSION.SDK_INT)
                                .build();
                        Request request = new Request.Builder()
                                .url(urlString)
                                .post(formBody)
                                .build();
                        // execute blocks, which is why the call runs on its own thread.
                        Response response = client.newCall(request).execute();
                        if (!response.isSuccessful()) {
                            response.close();
                            fCallback.onResult(false, null);
                        } else {
                            String result = response.body().string();
                            JSONObject invRaw = new JSONObject(result);
                            // A success body that is not a JSON object throws and reaches the
                            // catch, which reports false.
                            fCallback.onResult(true, invRaw);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fCallback.onResult(false, null);
                    }
                }
            }.start();
        }
    }
    
    /**
     * Does not check invoiceNumber, so fields from a failed parse are sent as null values.
     */
    public void queryDetail(InvoiceDetailCallback callback) {
        final InvoiceDetailCallback fCallback = callback;
        final InvoiceQrCode self = this;
        new Thread() {
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("version", "0.3");
                params.put("type", "Barcode");
                params.put("invNum", self.invoiceNumber);
                params.put("action", "qryInvDetail");
                params.put("generation", "V2");
                params.put("invDate", self.invoiceDate);
                // randomNumber is sent twice, as "encrypt" and as "randomNumber".
                params.put("encrypt", self.randomNumber);
                params.put("sellerID", self.sellerId);
                params.put("UUID", UUID.randomUUID().toString());
                params.put("randomNumber", self.randomNumber);
                params.put("appID", CarrierInvoiceSyncTask.appId);
                params.put("invTerm", self.invoiceTerm);

                // postForm does not throw; its empty or "0,..." error strings fail the JSON parse
                // below and lead to a false result.
                String result = EInvoiceHttp.postForm(
                        AppConfig.einvoiceApiUrl + "/PB2CAPIVAN/invapp/InvApp", params);

                try {
                    JSONObject invApp = new JSONObject(result);
                    String responseCode = invApp.getString("code");
                    if (responseCode.equalsIgnoreCase("200"))
                    {
                        StringBuffer details = new StringBuffer();
                        JSONArray tmpDetailArray = invApp.getJSONArray("details");
                        for (int i = 0; i < tmpDetailArray.length(); i++) {
                            JSONObject tmpProduct = tmpDetailArray.getJSONObject(i);
                            details.append(String.format("%sx%s=%s,\n",
                                    tmpProduct.getString("description"),
                                    tmpProduct.getString("quantity"),
                                    tmpProduct.getString("amount")));
                        }
                    }
                    // Reports true for any reply with a "code" string, including codes other than
                    // 200, so the caller must check the code in apiResult.
                    fCallback.onResult(true, invApp);
                } catch (Exception e) {
                    e.printStackTrace();
                    fCallback.onResult(false, null);
                }
            }
        }.start();
    }

}
