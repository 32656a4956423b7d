package valneria.helper;

import android.content.Context;

import com.google.gson.Gson;

import valneria.model.SubscribeData;
import valneria.utils.AppUtils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for member subscription functionality
 */
public class MemberHelper {
    
    /**
     * Permission modes for subscription
     */
    public enum MemberPermissionMode { 
        MAGAZINE,  // Magazine subscription
        PRO        // Pro subscription
    }

    /**
     * Parse subscription data from web response and save to preferences
     * @param context Application context
     * @param webdata JSON string containing subscription data
     * @return true if successful, false otherwise
     */
    public static boolean saveSubscribeData(Context context, String webdata) {
        boolean result = false;

        // Only statusCode 200 stores the "serials" array, as raw JSON text. Any other code, a
        // missing array or bad JSON leaves the stored data unchanged and returns false.
        try {
            JSONObject json = new JSONObject(webdata);
            int code = json.getInt("statusCode");
            
            if (code == 200) {
                JSONArray arr = json.getJSONArray("serials");
                if (arr != null) {
                    AppUtils.setStringPref(context, "SubscribeDatas", arr.toString());
                    result = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Load subscription data from preferences
     * @param context Application context
     * @return Array of SubscribeData objects, null if none or on error
     */
    private static SubscribeData[] loadSubscribeData(Context context) {
        SubscribeData[] result = null;

        try {
            Gson gs = new Gson();
            String webdata = AppUtils.getStringPref(context, "SubscribeDatas", "");

            // An empty preference, which clearSubscribeData writes, means no subscription and
            // yields null.
            if (!AppUtils.isEmpty(webdata)) {
                result = gs.fromJson(webdata, SubscribeData[].class);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(context, ex.getMessage());
        }

        return result;
    }
    
    /**
     * Clear subscription data from preferences
     * @param context Application context
     */
    public static void clearSubscribeData(Context context) {
        AppUtils.setStringPref(context, "SubscribeDatas", "");
    }

    /**
     * Check if user has Pro subscription
     * @param context Application context
     * @return true if subscribed to Pro
     */
    public static boolean isProSubscribed(Context context) {
        boolean isSed = false;
        // 1: PRO
        // 2: 雜誌
        isSed = hasSerial(context, "1");
        return isSed;
    }

    /**
     * Check if user has specific serial
     * @param context Application context
     * @param serial Serial type to check
     * @return true if user has the specified serial
     */
    private static boolean hasSerial(Context context, String serial) {
        boolean result = false;

        try {
            SubscribeData[] datas = loadSubscribeData(context);

            if (datas == null || datas.length <= 0) {
                return false;
            }

            for (SubscribeData data : datas) {
                // The type is matched case-insensitively. An entry with a null type throws, the
                // catch below handles it, and the check returns false.
                if (data.type.equalsIgnoreCase(serial)) {
                    return true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    
    /**
     * Get expiry date for specific subscription type
     * @param context Application context
     * @param mode Permission mode to check
     * @return Expiry date string in format "yyyy/MM/dd", null if not found
     */
    public static String getExpiryDate(Context context, MemberPermissionMode mode) {
        String result = null;

        try {
            String type = null;

            switch (mode) {
                case MAGAZINE:
                    type = "2";
                    break;
                case PRO:
                    type = "1";
                    break;
            }

            SubscribeData[] datas = loadSubscribeData(context);

            if (datas == null || datas.length <= 0) {
                return result;
            }

            for (SubscribeData data : datas) {
                if (data.type.equalsIgnoreCase(type) && data.expiryTime != null) {
                    // expiryTime is epoch seconds held as a string, so multiplying by 1000 gives
                    // milliseconds. The first matching entry with a time wins, formatted in the
                    // device time zone.
                    Timestamp timestamp = new Timestamp(Long.valueOf(data.expiryTime) * 1000);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timestamp);

                    DateFormat df = null;
                    df = new SimpleDateFormat("yyyy/MM/dd");
                    result = df.format(calendar.getTime());
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Check if Pro subscription is active
     * @param context Application context
     * @return true if Pro is active
     */
    public static boolean isProActive(Context context) {
        // Same as isProSubscribed: any stored Pro serial counts as active, and expiryTime is not
        // compared.
        return isProSubscribed(context);
    }
}
