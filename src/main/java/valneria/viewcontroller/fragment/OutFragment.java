/*
 * Records an outgoing amount: the form picks a kind, sub-kind, account and item from SQLite
 * tables, and saving inserts or updates a rec_table row and subtracts the amount from the chosen
 * account's balance. When the launching intent carries a "mode" extra, onCreateView fills the form
 * from an existing row; otherwise it starts blank with today's date and, if enabled, the device
 * location. Results from QR invoice scanning, speech recognition, photo picking, the calculator
 * and the map picker come back through onActivityResult by request code and fill form fields.
 * Saving runs checkAndSave, then validateSelections, then saveRecord, which either finishes the
 * activity or clears the form for another entry.
 */
package valneria.viewcontroller.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;
import com.lib.valneria.R2;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.helper.einvoice.InvoiceQrCode;
import valneria.utils.AddressLookup;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ImageUtils;
import valneria.utils.ThemeLib;
import valneria.view.CWSpinner;
import valneria.view.CalculatorPopup;
import valneria.viewcontroller.CashMap;
import valneria.viewcontroller.adapter.ChoiceAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutFragment extends BaseFragment {

    /**
     * Static like the camera paths: the last tracked fix is shared across instances.
     * currentGeoPoint is cleared when a new form opens.
     */
    private static GeoPoint lastGeoPoint;
    /**
     * Refreshed by locationListener on every fix while tracking is on; saveRecord falls back to it
     * when selectedLatLng is still null at save time.
     */
    private static GeoPoint currentGeoPoint;
    /**
     * Full-size source image for a crop, from the camera target or a picked album file; being
     * static, the value outlives this fragment instance within the process.
     */
    private static String cameraSourcePath = "";
    /**
     * Destination of the cropped image, a timestamped name ending in "_catch.jpg"; request code 5
     * takes this path as the record's photo.
     */
    private static String cameraOutputPath = "";
    /**
     * Non-null when the launching intent has a "mode" extra; it switches onCreateView to loading a
     * row and saveRecord to updating that row and refunding its old amount first.
     */
    private String editMode;
    /**
     * The _id of the rec_table row to load, taken from the "modeid" extra and bound as the query
     * parameter.
     */
    private String editId;
    /**
     * File Uri of the camera target picture, set when the camera is chosen and read back when
     * request 1009 returns.
     */
    private Uri cameraUri2;
    private LocationManager locationManager;
    /**
     * Starting fix from initLocation, taken from GPS first and from the network provider when GPS
     * has none; it stays null if neither has a fix or both providers are disabled.
     */
    private Location lastLocation;
    /**
     * Coordinates stored with the record. They come from the loaded row, the first fix, or the map
     * picker, and saveRecord prefers them over currentGeoPoint.
     */
    private LatLng selectedLatLng;
    /**
     * Preview inside the add-kind dialog; the icon picker writes the chosen drawable into it, so
     * it refers to the dialog opened last.
     */
    private ImageView kindIcon;
    /**
     * Today's date at view creation; month keeps Calendar's zero-based value, so one is added
     * before it is shown.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Each ChoiceAdapter is built from the lists below without their placeholder slot, so adapter
     * position equals spinner position.
     */
    private ChoiceAdapter kindAdapter;
    private ChoiceAdapter subKindAdapter;
    private ChoiceAdapter accountAdapter;
    private ChoiceAdapter itemAdapter;
    /**
     * Adapter for the four account types in the add-account dialog; it is rebuilt each time that
     * dialog opens.
     */
    private ArrayAdapter<String> accountTypeAdapter;

    /**
     * Returned by ButterKnife.bind and released in onDestroyView, after which the bound view
     * fields must not be used.
     */
    Unbinder unbinder;

    /**
     * Form scroll container; the focus and click handlers scroll it to the bottom.
     */
    @BindView(R2.id.oScroll)
    ScrollView mScrollview;

    // 其他介面
    @BindView(R2.id.btnInvoice)
    Button mBtnInvoice;
    @BindView(R2.id.btnVoice)
    LinearLayout mBtnVoice;
    @BindView(R2.id.btnMap)
    LinearLayout mBtnMap;

    @BindView(R2.id.oTitle6)
    TextView mTitleVoice;
    @BindView(R2.id.oTitle7)
    TextView mTitleInvoice;

    @BindView(R2.id.ooBtn)
    LinearLayout mBottomLine;
    @BindView(R2.id.oLine1)
    LinearLayout mBgOutview;
    @BindView(R2.id.oLine2)
    RelativeLayout mBottom;

    // 最上排介面
    @BindView(R2.id.outPhoto)
    ImageView mImgPhoto;
    @BindView(R2.id.oMoney)
    EditText mEdMoney;
    @BindView(R2.id.oDate)
    EditText mEdDate;
    @BindView(R2.id.spKind)
    CWSpinner mSpKind;
    @BindView(R2.id.spKinds)
    CWSpinner mSpKinds;
    @BindView(R2.id.spAcc)
    CWSpinner mSpAcc;
    @BindView(R2.id.spItem)
    CWSpinner mSpItem;
    @BindView(R2.id.oInvoice)
    EditText mEdInvoice;
    @BindView(R2.id.oRemark)
    EditText mEdRemark;

    @BindView(R2.id.oTitle2)
    TextView mTitleKind;
    @BindView(R2.id.oTitlekind)
    TextView mTitlekinds;
    @BindView(R2.id.oTitle3)
    TextView mTitleAccount;
    @BindView(R2.id.oTitle4)
    TextView mTitleItem;
    @BindView(R2.id.oTitleRemark)
    TextView mTitleRemark;
    @BindView(R2.id.btnPhoto)
    Button mBtnPhoto;

    @BindView(R2.id.txtOutLocation)
    TextView mTxtLocation;
    @BindView(R2.id.btnSaveNew)
    Button mBtnSaveNew;
    @BindView(R2.id.btnSave)
    Button mBtnSave;
    /**
     * Cursor fields are reused by every query of their table and closed right after the rows are
     * copied into the lists.
     */
    public Cursor kindCursor;
    public Cursor subKindCursor;
    public Cursor accountCursor;
    public Cursor itemCursor;
    /**
     * Invoice detail JSON from the online lookup, or the stored value when editing; it is passed
     * unchanged to insertRecord or updateRecord.
     */
    private String jsonData = "";
    /**
     * Icon code for a kind being added; reset to "k99" when the add-kind dialog opens and replaced
     * when an icon is picked in the grid.
     */
    private String kindIconName = "";
    /**
     * The loaded row's id, put into the "_ID" extra; it stays empty for new entries.
     */
    private String recordId = "";
    /**
     * Amount of the edited record as loaded; saveRecord adds it back to the old account before
     * charging the new amount.
     */
    private float moneyValue = 0;
    /**
     * Account id of the edited record as loaded, used to find the account that receives the
     * refund; it stays 0 for new entries.
     */
    private int accountId = 0;

    /**
     * Phrases from the last speech result; the choice dialog indexes into this list, so it must
     * not change while the dialog is open.
     */
    private List<String> voiceResults = new ArrayList<>();

    /**
     * Kind lists run in parallel: kindNames and kindIds begin with a placeholder (label, id -1),
     * so spinner position p is list index p+1, while kindCodes has no placeholder and its index
     * equals the spinner position.
     */
    private List<String> kindNames = new ArrayList<>();
    private List<String> kindCodes = new ArrayList<>();
    private List<Integer> kindIds = new ArrayList<>();

    /**
     * Sub-kinds of the selected kind, with the same placeholder at index 0; loadSubKinds refills
     * both lists whenever the kind changes.
     */
    private List<String> subKindNames = new ArrayList<>();
    private List<Integer> subKindIds = new ArrayList<>();

    /**
     * Account lists: names, ids and balances carry the placeholder at index 0, while icons and
     * rates do not. For spinner position 2 the id is accountIds.get(3) but the rate is
     * accountRates.get(2).
     */
    private List<String> accountNames = new ArrayList<>();
    private List<String> accountIcons = new ArrayList<>();
    private List<Integer> accountIds = new ArrayList<>();
    private List<Float> accountBalances = new ArrayList<>();
    private List<String> accountRates = new ArrayList<>();

    /**
     * Items follow the same rule as kinds: placeholder at index 0 with id -1, real rows from index
     * 1.
     */
    private List<String> itemNames = new ArrayList<>();
    private List<Integer> itemIds = new ArrayList<>();

    /**
     * The activity's launching intent; saveRecord also uses it to carry the saved values and
     * returns it as the activity result.
     */
    Intent intent;
    Bundle extras;
    public DatabaseHelper dbHelper;

    /**
     * Optional date and amount from the launching intent; onCreateView applies them after any
     * record load, so they overwrite the stored values.
     */
    private String exDate = "";
    private String exMoney = "";

    /**
     * Photo file path saved with the record; an empty string means no photo, which the photo menu
     * checks before opening a viewer.
     */
    private String photoPath = "";
    /**
     * "GPS" or "NET", naming the provider that gave lastLocation in initLocation.
     */
    private String locationSource = "";
    /**
     * Provider chosen by initLocation for updates; null when GPS and network are both disabled,
     * which onCreateView treats as a location error.
     */
    private String locationProvider = "";
    /**
     * Coordinate text from the loaded row, such as "25.03 , 121.56"; when it is non-empty
     * onCreateView skips live tracking, so the stored place is kept.
     */
    private String savedLatLngText = "";
    /**
     * Address text from reverse geocoding or the saved row; it is stored with the record alongside
     * the coordinates.
     */
    private String locationName = "";
    private boolean trackingLocation = false;
    /**
     * True until the first kind selection is handled, so the selection made during setup does not
     * auto-open the sub-kind picker.
     */
    private boolean initialKindSelect = true;
    private boolean isNewEntry = true;
    /**
     * The invoice is stored as "number,suffix" in one column; these hold the two halves between
     * loading, scanning and saving.
     */
    private String invoiceNumber = "";
    private String invoiceSuffix = "";


    /**
     * Builds the form in a fixed order: bind views, load the four pick lists, fill from an
     * existing row or open the calculator, apply intent overrides, then start location tracking.
     * The lists must be filled before the edit branch, because it maps stored ids to spinner
     * positions through them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.out_fragment, null);
        unbinder = ButterKnife.bind(this, view);
        // Cleared on every view creation so a new form carries neither old invoice JSON nor a
        // previous fix held in the static field.
        jsonData = "";
        currentGeoPoint = null;
        AnalyticsHelper.trackScreen(getActivity(), "/OutView");
        final int[] keyQuick = {0};
        AppConfig.initActivity(getActivity(), AppConfig.fullScreen);

        Calendar c = Calendar.getInstance();

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // Calendar months are zero-based, so one is added before padding: month index 2 and day 7
        // produce the "/03/07" part of the text.
        mEdDate.setText(new StringBuilder().append(year).append("/").append(padTwo(month + 1)).append("/").append(padTwo(day)));

        mSpKind.setDialogText(getString(R.string.out_in_dlg_title1), getString(R.string.out_in_dlg_add1));
        mSpKinds.setDialogText(getString(R.string.out_in_dlg_title2), getString(R.string.out_in_dlg_add2));
        mSpAcc.setDialogText(getString(R.string.out_in_dlg_title3), getString(R.string.out_in_dlg_add3));
        mSpItem.setDialogText(getString(R.string.out_in_dlg_title4), getString(R.string.out_in_dlg_add4));

        intent = getActivity().getIntent();

        // Any extras at all mark the entry as not new; each key may still be absent, reading as
        // null, or as 0 for keyQuick.
        if (intent.getExtras() != null) {
            extras = intent.getExtras();
            editMode = extras.getString("mode");
            editId = extras.getString("modeid");
            exDate = extras.getString("exdate");
            exMoney = extras.getString("exmoney");
            keyQuick[0] = extras.getInt("keyQuick");

            isNewEntry = false;
        }

        // The lists are fields that keep their contents between calls, so they are emptied before
        // being refilled from the tables.
        kindNames.clear();
        kindIds.clear();
        kindCodes.clear();
        subKindIds.clear();
        subKindNames.clear();
        accountIcons.clear();
        accountIds.clear();
        accountBalances.clear();
        accountRates.clear();
        accountNames.clear();
        itemIds.clear();
        itemNames.clear();

        // Slot 0 of each list is a placeholder with id -1; the adapters below start at index 1, so
        // that slot never shows as a spinner row.
        kindNames.add(getResources().getString(R.string.out_new_kind));
        subKindNames.add(getResources().getString(R.string.out_new_skind));
        accountNames.add(getResources().getString(R.string.out_new_account));
        itemNames.add(getResources().getString(R.string.out_new_item));
        kindIds.add(-1);
        subKindIds.add(-1);
        accountIds.add(-1);
        itemIds.add(-1);
        // A balance placeholder keeps accountBalances aligned with accountIds, so both are read
        // with position+1.
        accountBalances.add(AppConfig.toFloat("-1"));

        dbHelper = new DatabaseHelper(getActivity());
        SQLiteDatabase db = dbHelper.getDatabase();
        // kind_table columns used: 0 is the id, 1 the name, 4 the icon code; rows come sorted by
        // sort descending, then by _id.
        kindCursor = db.rawQuery("select * from kind_table order by sort desc,_id", null);
        if (kindCursor.moveToFirst()) {
            do {
                kindCodes.add(kindCursor.getString(4));
                kindNames.add(kindCursor.getString(1));
                kindIds.add(Integer.valueOf(kindCursor.getInt(0)));
            } while (kindCursor.moveToNext());
        }
        kindCursor.close();

        // acc_table columns used: 0 id, 1 name, 2 exchange rate, 4 balance, 6 icon code; rows come
        // by accsort descending.
        accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
        if (accountCursor.moveToFirst()) {
            do {
                String acTxt = "";
                String ac2Txt = "";
                // The shown name gets "(rate:1)," when showRate is set and the formatted balance
                // unless hideBalance is set; with both, rate "30" and balance 100 produce the name
                // plus "(30:1)," plus two spaces, currency symbol and amount.
                if (AppConfig.showRate)
                    acTxt = "(" + accountCursor.getString(2) + ":1),";

                if (!AppConfig.hideBalance)
                    ac2Txt = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("", accountCursor.getFloat(4));

                accountNames.add(accountCursor.getString(1) + acTxt + ac2Txt);
                accountIds.add(Integer.valueOf(accountCursor.getInt(0)));
                accountBalances.add(Float.valueOf(accountCursor.getFloat(4)));
                accountRates.add(accountCursor.getString(2));
                // A missing or "0" icon falls back to drawable "m1", so each account row gets
                // exactly one icon entry and accountIcons stays aligned with the displayed names.
                if (!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0")) {
                    accountIcons.add(accountCursor.getString(6));
                } else {
                    accountIcons.add("m1");
                }
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
        db.close();
        db = dbHelper.getDatabase();
        // Items come sorted by rev1 descending; columns 0 and 1 are the id and name.
        itemCursor = db.rawQuery("select * from item_table order by rev1 desc", null);
        if (itemCursor.moveToFirst()) {
            do {
                itemNames.add(itemCursor.getString(1));
                itemIds.add(Integer.valueOf(itemCursor.getInt(0)));
            } while (itemCursor.moveToNext());
        }
        itemCursor.close();
        db.close();

        List<String> sdata = new ArrayList<>();
        List<Integer> idata = new ArrayList<>();
        // kindCodes has no placeholder, so icon i lines up with sdata entry i, which skips
        // kindNames[0].
        for (String c1 : kindCodes) {
            idata.add(AppUtils.getDrawableId(getActivity(), c1));
        }
        for (int j = 1; j < kindNames.size(); j++) {
            sdata.add(kindNames.get(j));
        }
        kindAdapter = new ChoiceAdapter(getActivity(), sdata, idata);
        mSpKind.setAdapter(kindAdapter);
        // If this first selection reaches kindSelectListener, initialKindSelect is still true
        // there, so sub-kinds load without the picker opening on its own.
        initialKindSelect = true;
        mSpKind.setOnItemSelectedListener(kindSelectListener);
        mSpKind.setSelection(0);

        List<String> sdata2 = new ArrayList<>();
        List<Integer> idata2 = new ArrayList<>();
        for (String c2 : accountIcons) {
            idata2.add(AppUtils.getDrawableId(getActivity(), c2));
        }
        for (int k = 1; k < accountNames.size(); k++) {
            sdata2.add(accountNames.get(k));
        }

        accountAdapter = new ChoiceAdapter(getActivity(), sdata2, idata2);
        mSpAcc.setAdapter(accountAdapter);
        mSpAcc.setOnItemSelectedListener(accountSelectListener);

        List<String> sdata3 = new ArrayList<>();
        List<Integer> idata3 = new ArrayList<>();
        for (int k = 1; k < itemNames.size(); k++) {
            sdata3.add(itemNames.get(k));
            // Every item row uses the same "item" drawable.
            idata3.add(AppUtils.getDrawableId(getActivity(), "item"));
        }
        itemAdapter = new ChoiceAdapter(getActivity(), sdata3, idata3);
        mSpItem.setAdapter(itemAdapter);
        mSpItem.setOnItemSelectedListener(itemSelectListener);
        // Focus on the remark or invoice field scrolls the form to its bottom.
        mEdRemark.setOnFocusChangeListener(scrollOnFocusListener);
        mEdInvoice.setOnFocusChangeListener(scrollOnFocusListener);
        dbHelper.close();

        // Edit branch: the row's ids are mapped back to spinner positions through the lists loaded
        // above.
        if (editMode != null) {
            // 編輯修改紀錄至UI
            String where = "select * FROM " + "rec_table" + " WHERE  " + "_id" + " =? ";
            // The id is passed as a bound argument rather than joined into the SQL text.
            String[] whereValues = {editId};
            SQLiteDatabase db2 = dbHelper.getDatabase();
            Cursor findCur = db2.rawQuery(where, whereValues);
            // rec_table columns used: 0 id, 1 amount, 2 date, 3 kind, 4 sub-kind, 5 account, 6
            // remark, 7 item, 10 photo, 11 invoice, 13 coordinates, 15 place name, 16 invoice
            // JSON.
            if (findCur.moveToFirst()) {
                recordId = findCur.getString(0);
                mEdMoney.setText(findCur.getString(1));
                mEdDate.setText(findCur.getString(2));

                // indexOf searches a list that includes the placeholder, so subtracting one turns
                // the list index into a spinner position: a kind id found at index 3 selects row
                // 2.
                mSpKind.selectItem(AppConfig.indexOf(this.kindIds, findCur.getInt(3)) - 1, true);
                int kindSelected = mSpKind.getSelectedItemPosition();
                // Sub-kinds depend on the kind, so they are loaded after the kind is selected and
                // before the stored sub-kind id is looked up among them.
                loadSubKinds(kindSelected);

                mSpKinds.selectItem(AppConfig.indexOf(subKindIds, findCur.getInt(4)) - 1, true);
                mSpAcc.selectItem(AppConfig.indexOf(accountIds, findCur.getInt(5)) - 1, true);
                mSpItem.selectItem(AppConfig.indexOf(itemIds, findCur.getInt(7)) - 1, true);
                mEdRemark.setText(findCur.getString(6));

                // The column holds "number,suffix": text "A,B" gives number A and suffix B, while
                // text without a comma sets only the number.
                String _invoice8data = findCur.getString(11);
                if (!AppUtils.isEmpty(_invoice8data)) {
                    String iv[] = _invoice8data.split(",");
                    if (iv.length > 0)
                        invoiceNumber = iv[0];
                    if (iv.length > 1)
                        invoiceSuffix = iv[1];

                    mEdInvoice.setText(invoiceNumber);
                }

                // The original account and amount are kept so saveRecord can refund them before
                // charging the edited values.
                accountId = findCur.getInt(5);
                moneyValue = findCur.getFloat(1);
                photoPath = findCur.getString(10);
                // Google map -lat/lon
                savedLatLngText = findCur.getString(13);
                locationName = findCur.getString(15);
                jsonData = findCur.getString(16);

                // A stored place name other than "0" is shown directly with its coordinates;
                // otherwise coordinates other than "0,0" are reverse geocoded, falling back to the
                // raw text when the lookup fails.
                if (!AppUtils.isEmpty(locationName) && !AppUtils.isEmpty(savedLatLngText) && !locationName.equalsIgnoreCase("0")) {
                    // Spaces are stripped before splitting, so "25.03 , 121.56", the form
                    // saveRecord writes, parses into the two doubles 25.03 and 121.56.
                    String ar[] = savedLatLngText.replaceAll(" ", "").split(",");
                    selectedLatLng = new LatLng(Double.valueOf(ar[0]), Double.valueOf(ar[1]));
                    mTxtLocation.setText(locationName);
                } else if (!AppUtils.isEmpty(savedLatLngText) && !savedLatLngText.equalsIgnoreCase("0,0")) {
                    try {
                        String ar[] = savedLatLngText.replaceAll(" ", "").split(",");
                        selectedLatLng = new LatLng(Double.valueOf(ar[0]), Double.valueOf(ar[1]));
                        AddressLookup.lookup(selectedLatLng, new AddressLookup.AddressCallback() {
                            @Override
                            public void onAddress(boolean success, String result) {
                                if (success) {
                                    locationName = result;
                                    mTxtLocation.setText(result);
                                } else {
                                    mTxtLocation.setText(savedLatLngText);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(getActivity(), "GPS Error");
                    }
                }
                Bitmap bitmap;

                // A null bitmap, from an empty or unreadable path, leaves the default image in
                // place.
                bitmap = AppConfig.loadBitmap(photoPath);
                if (bitmap != null) {
                    mImgPhoto.setImageBitmap(bitmap);
                }
            }
            findCur.close();
            db2.close();
            // Editing restyles the bottom bar and hides save-and-new, so an edited record can only
            // be saved and closed.
            mBottomLine.setBackgroundResource(R.drawable.img_btn_bg2);
            mBtnSaveNew.setVisibility(View.GONE);

        } else {
            // For a new entry the calculator opens over the amount field when autoCalculator is on
            // or the intent's keyQuick is 1; it receives the activity intent through a static
            // field first.
            if (AppConfig.autoCalculator || keyQuick[0] == 1) {
                CalculatorPopup.resultIntent = intent;
                CalculatorPopup.showCalculatorFor(getActivity(), mEdMoney);
            }
        }
        // Applied after the edit branch, so a non-empty exDate or exMoney replaces what was loaded
        // from the row.
        if (exDate != null && !exDate.equalsIgnoreCase("")) {
            mEdDate.setText(exDate);
        }
        if (exMoney != null && !exMoney.equalsIgnoreCase("")) {
            mEdMoney.setText(exMoney);
        }

        // Tracking starts only when location use is enabled and no coordinates came from a loaded
        // row.
        if (AppConfig.gpsEnabled) {
            if (AppUtils.isEmpty(savedLatLngText)) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    // initLocation fills locationProvider and lastLocation, which the branches
                    // below test.
                    initLocation();
                    if (lastLocation != null) {
                        // The last known fix is shown at once; going through GeoPoint truncates
                        // the coordinates to six decimals.
                        lastGeoPoint = toGeoPoint(lastLocation);
                        currentGeoPoint = lastGeoPoint;
                        // trackingLocation is set whenever updates are requested, so
                        // locationListener acts on the fixes that follow.
                        trackingLocation = true;
                        double lat, lng;
                        lat = currentGeoPoint.getLatitudeE6() / 1e6;
                        lng = currentGeoPoint.getLongitudeE6() / 1e6;
                        selectedLatLng = new LatLng(lat, lng);
                        AddressLookup.lookup(selectedLatLng, new AddressLookup.AddressCallback() {
                            @Override
                            public void onAddress(boolean success, String result) {
                                if (success) {
                                    locationName = result;
                                    mTxtLocation.setText(result);
                                } else {
                                    // When the address lookup fails the coordinates are shown as
                                    // "lat , lng" text instead.
                                    mTxtLocation.setText(Double.toString(lat) + " , " + Double.toString(lng));
                                }
                            }
                        });
                        // Updates every 2000 ms or 10 m. Because selectedLatLng is already set
                        // here, later fixes only refresh currentGeoPoint and leave the shown place
                        // alone.
                        if (locationManager != null)
                            locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
                    } else {
                        // Without a last known fix, updates are requested when a provider exists;
                        // the first fix then sets selectedLatLng and the address through
                        // locationListener.
                        if (locationManager != null && locationProvider != null) {
                            trackingLocation = true;
                            locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
                        } else {
                            // Both providers disabled leaves locationProvider null, so only an
                            // error message is shown and nothing is tracked.
                            AppConfig.showMessage(getActivity(), getResources().getString(R.string.alert_gpserror), false);
                        }
                    }
                } else {
                    AppUtils.showToast(getActivity(), getString(R.string.alert_gpserror));
                }
            }
        }
        applyTheme();
        return view;
    }

    @Override
    public void onCreate(Bundle clientState) {
        super.onCreate(clientState);
    }

    /**
     * Releases the bound views and stops location updates, so locationListener no longer receives
     * fixes once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        if (AppConfig.gpsEnabled) {
            if (locationManager != null)
                locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Fills amount, date, invoice number and remark from scanned QR text. With a network
     * connection it requests invoice details asynchronously behind a wait dialog and applies the
     * reply on the UI thread; offline it uses only fields parsed from the QR text. Text without an
     * invoice number shows a failure toast and changes nothing.
     */
    private void handleInvoice(String contents) {

        final InvoiceQrCode invoice = new InvoiceQrCode(contents);
        if (!AppUtils.isEmpty(invoice.invoiceNumber)) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                final DialogUtilis dialogUtilis = new DialogUtilis();
                dialogUtilis.show(getActivity(), getString(R.string.msg_wait_invoice));
                // The dialog stays up until the callback's finally block dismisses it, whatever
                // the reply.
                invoice.queryDetail(new InvoiceQrCode.InvoiceDetailCallback() {
                    @Override
                    public void onResult(final boolean success, final JSONObject json) {
                        // The callback may arrive on another thread, so every view change is
                        // posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    mEdMoney.setText(invoice.totalAmount == null ? "" : invoice.totalAmount);
                                    if (!AppUtils.isEmpty(invoice.invoiceDate)) {
                                        mEdDate.setText(invoice.invoiceDate);
                                    }
                                    mEdInvoice.setText(invoice.invoiceNumber == null ? "" : invoice.invoiceNumber);
                                    // The QR random number becomes the invoice suffix, which
                                    // saveRecord stores as "number,suffix".
                                    invoiceSuffix = invoice.randomNumber;

                                    String code = (json == null ? null : json.getString("code"));

                                    // The raw reply is kept even when the lookup failed, and is
                                    // saved with the record.
                                    jsonData = json == null ? "" : json.toString();

                                    // Success needs both the callback flag and code "200"; then
                                    // each detail entry adds one line, so description "Tea",
                                    // quantity "2", amount "60" give "Teax2=60," followed by a
                                    // newline.
                                    if (success && code.equalsIgnoreCase("200")) {
                                        StringBuffer details = new StringBuffer();

                                        JSONArray invoiceDetails = json.getJSONArray("details");

                                        for (int i = 0; i < invoiceDetails.length(); i++) {
                                            JSONObject o = invoiceDetails.getJSONObject(i);
                                            details.append(String.format("%sx%s=%s,\n", o.getString("description"), o.getString("quantity"), o.getString("amount")));
                                            // The remark is rewritten each pass with the text so
                                            // far; after the loop it holds every line.
                                            mEdRemark.setText(details.toString());
                                        }

                                    } else {
                                        // Without usable details the remark falls back to the
                                        // single item parsed from the QR text.
                                        String details = String.format("%sx%s=%s", invoice.itemName, invoice.itemQuantity, invoice.itemAmount);
                                        mEdRemark.setText(details);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    dialogUtilis.dismiss();
                                }
                            }
                        });
                    }
                });
            } else {
                // Offline, the QR fields are written as they are, including a date or amount the
                // QR text lacked.
                mEdMoney.setText(invoice.totalAmount);
                mEdDate.setText(invoice.invoiceDate);
                mEdInvoice.setText(invoice.invoiceNumber);
                invoiceSuffix = invoice.randomNumber;
                String details = String.format("%sx%s=%s", invoice.itemName, invoice.itemQuantity, invoice.itemAmount);
                mEdRemark.setText(details);
            }
        } else {
            AppUtils.showToast(getActivity(), getString(R.string.msg_scan_invoice_fail));
        }
    }

    /**
     * Dispatches results by request code; -1 is Activity.RESULT_OK. The zxing parse runs first for
     * every result and answers only its own scan request; the later checks are separate chains, so
     * only branches whose code matches act.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult;

        scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            String contents = scanResult.getContents();
            if (contents != null) {
                handleInvoice(contents);
            } else {
                AppUtils.showToast(getActivity(), getString(R.string.msg_scan_invoice_fail));
            }
        }

        // 1234 is the speech request from startVoiceInput; the recognized phrases become a
        // single-choice list and the chosen one is appended to the current remark.
        if (requestCode == 1234 && resultCode == -1) {
            ArrayList<String> resultDatas = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
            voiceResults.clear();
            for (int i = 0; i < resultDatas.size(); i++) {
                voiceResults.add(resultDatas.get(i));
            }
            CharSequence[] actions = voiceResults.toArray(new String[voiceResults.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(actions, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int location) {
                            mEdRemark.setText(mEdRemark.getText() + voiceResults.get(location));
                            dialog.cancel();
                        }
                    }
            );
            builder.setTitle(getResources().getString(R.string.out_selectvoice));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else if (requestCode == 121 && resultCode == -1) {
            Bundle extras = intent.getExtras();
            String read = extras.getString("Number");
            mEdMoney.setText(read);
        } else if (requestCode == 122 && resultCode == -1) {
            Bundle extras = intent.getExtras();
            String read = extras.getString("Number");
            mEdInvoice.setText(read);
        } else if (requestCode == 1010 && resultCode == -1) {
            Uri uri = intent.getData();
            if (uri.toString().indexOf("content://") >= 0) {
                photoPath = getRealPathFromUri(uri);
            } else {
                photoPath = uri.getPath();
            }
            Bitmap bitmap;
            bitmap = AppConfig.loadBitmap(photoPath);
            mImgPhoto.setImageBitmap(bitmap);
        } else if (requestCode == 1009 && resultCode == -1) {
            if (intent != null) {
                if (intent.getExtras() != null) {
                    photoPath = cameraUri2.getPath();
                    Bitmap bitmap = AppConfig.loadBitmap(cameraUri2.getPath());
                    mImgPhoto.setImageBitmap(bitmap);
                } else {
                    photoPath = cameraSourcePath;
                    Bitmap bitmap = AppConfig.loadBitmap(cameraUri2.getPath());
                    mImgPhoto.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap;
                try {
                    photoPath = cameraUri2.getPath();
                    bitmap = AppConfig.loadBitmap(cameraUri2.getPath());
                    mImgPhoto.setImageBitmap(bitmap);
                } catch (Exception e) {
                    AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_dc_err), false);
                }
            }
        }

        // 11 crops the full-size file at cameraSourcePath into cameraOutputPath.
        if (requestCode == 11 && resultCode == -1) {
            ImageUtils.cropImage(getActivity(), cameraSourcePath, cameraOutputPath);
        } else if (requestCode == 12 && resultCode == -1) {
            Uri selectedImageUri = intent.getData();
            photoPath = ImageUtils.getPathFromUri(getActivity(), selectedImageUri);
            cameraSourcePath = ImageUtils.getPathFromUri(getActivity(), intent.getData());
            if (!AppUtils.isEmpty(cameraSourcePath)) {
                // Names have the form <external storage>/valneria/valneria_<millis>_catch.jpg. mkdir
                // creates only the last folder level.
                String photoName = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + String.valueOf(System.currentTimeMillis());
                String fullName = photoName + "_catch.jpg";
                final File f = new File(Environment.getExternalStorageDirectory() + "/valneria");
                f.mkdir();
                cameraOutputPath = fullName;
                ImageUtils.cropImage(getActivity(), cameraSourcePath, cameraOutputPath);
            } else {
                AppUtils.showToast(getActivity(), getString(R.string.msg_album_err));
            }
        }

        // 5 makes the file at cameraOutputPath the record's photo and shows it, replacing any path
        // set by the album branch.
        if (requestCode == 5 && resultCode == -1) {
            photoPath = cameraOutputPath;
            Bitmap bitmap = AppConfig.loadBitmap(cameraOutputPath);
            mImgPhoto.setImageBitmap(bitmap);
        }

        // 10005 returns from the map picker started in onViewClicked; its coordinates replace
        // selectedLatLng, which saveRecord prefers.
        if (requestCode == 10005 && resultCode == -1) {
            double lat = intent.getExtras().getDouble("Bundle_GPS_Lat");
            double lng = intent.getExtras().getDouble("Bundle_GPS_Lon");
            selectedLatLng = new LatLng(lat, lng);

            // this.intent is the activity intent, not the result parameter; saveRecord rewrites
            // "GPS" from selectedLatLng before storing.
            this.intent.putExtra("GPS", Double.toString(lat) + " , " + Double.toString(lng));
            AddressLookup.lookup(new LatLng(lat, lng), new AddressLookup.AddressCallback() {
                @Override
                public void onAddress(boolean success, String result) {
                    if (success) {
                        locationName = result;
                        mTxtLocation.setText(result);
                    } else {
                        // Bundle.getDouble gives 0.0 for a missing key, so coordinates are not
                        // shown as text when either value is zero.
                        if (lat != 0 && lng != 0) {
                            mTxtLocation.setText(Double.toString(lat) + "," + Double.toString(lng));
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts free-form speech recognition with request code 1234; when no recognizer activity can
     * be started, the exception shows a message instead.
     */
    @Override
    protected void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        try {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.soft_voicetxt));
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            AppConfig.showMessage(getActivity(), getResources().getString(R.string.soft_voice), true);
        }
    }

    /**
     * Resolves a content Uri to a file path by reading the media store DATA column of the first
     * row. managedQuery hands the cursor to the activity to manage, so it is not closed here.
     */
    @Override
    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Acts on fixes only while trackingLocation is set. Every fix refreshes currentGeoPoint, while
     * selectedLatLng and the address change only when no coordinates were chosen before, so a map
     * pick or an earlier fix is not overwritten.
     */
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (trackingLocation) {
                currentGeoPoint = toGeoPoint(location);
                double lat, lng;
                lat = currentGeoPoint.getLatitudeE6() / 1e6;
                lng = currentGeoPoint.getLongitudeE6() / 1e6;
                // update ui only for the first fix
                if (selectedLatLng == null) {
                    selectedLatLng = new LatLng(lat, lng);

                    AddressLookup.lookup(selectedLatLng, new AddressLookup.AddressCallback() {
                        @Override
                        public void onAddress(boolean success, String result) {
                            if (success) {
                                mTxtLocation.setText(result);
                            } else {
                                // A failed lookup shows the raw coordinates as "lat , lng".
                                mTxtLocation.setText(Double.toString(selectedLatLng.latitude) + " , " + Double.toString(selectedLatLng.longitude));
                            }
                        }
                    });
                }
            }
        }

        // Provider status and enable or disable events are ignored; tracking simply continues with
        // whatever fixes arrive.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Chooses a provider and a starting fix. With GPS and network both disabled it sets
     * locationProvider to null and leaves lastLocation untouched; otherwise it takes the best
     * enabled provider for fine accuracy at low power.
     */
    public void initLocation() {
        // 設定資料提供者Provider的選擇標準
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        // Providers that may cost money are allowed, so they do not drop out of getBestProvider's
        // choice.
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            locationProvider = null;
        } else {
            // 由Criteria物件決定提供資料的provider
            locationProvider = locationManager.getBestProvider(criteria, true);
            // The last GPS fix is preferred; the network fix is taken only when GPS has none, and
            // locationSource records which one was used.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationSource = "GPS";
            if (lastLocation == null) {
                locationSource = "NET";
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    /**
     * Converts degrees to integer microdegrees for GeoPoint. The cast truncates toward zero, so
     * latitude 25.0330009 becomes 25033000 and reads back as 25.033; a null location gives null.
     */
    private GeoPoint toGeoPoint(Location location) {
        GeoPoint gp = null;
        try {
            if (location != null) {
                double geoLatitude, geoLongitude;
                geoLatitude = location.getLatitude() * 1e6;
                geoLongitude = location.getLongitude() * 1e6;
                gp = new GeoPoint((int) geoLatitude, (int) geoLongitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gp;
    }

    /**
     * Pads single-digit numbers with a leading zero: 7 gives "07", while 12 stays "12".
     */
    private String padTwo(int t_int) {
        String t_str = t_int + "";
        return (t_str.length() == 1) ? "0" + t_str : t_str;
    }

    /**
     * The large offset is clamped by ScrollView, so each focus change lands at the bottom of the
     * form and brings the lower fields into view.
     */
    private View.OnFocusChangeListener scrollOnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            mScrollview.scrollBy(0, 10000);
        }
    };

    /**
     * One handler for all bound clicks; every click gives click feedback first, then the view id
     * picks the action.
     */
    @OnClick({R2.id.btnInvoice, R2.id.btnVoice, R2.id.btnMap, R2.id.outPhoto, R2.id.oDate,
            R2.id.oMoney, R2.id.oInvoice, R2.id.oRemark, R2.id.btnPhoto, R2.id.btnSaveNew, R2.id.btnSave})
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(getActivity());
        switch (view.getId()) {
            case R.id.btnVoice:
                startVoiceInput();
                break;
            case R.id.btnMap:
                // The map picker starts at the current coordinates when there are any and returns
                // through request 10005.
                Intent googlemap = new Intent();
                googlemap.setClass(getActivity(), CashMap.class);
                if (selectedLatLng != null) {
                    googlemap.putExtra("Bundle_GPS_Lat", selectedLatLng.latitude);
                    googlemap.putExtra("Bundle_GPS_Lon", selectedLatLng.longitude);
                }
                startActivityForResult(googlemap, 10005);
                break;
            case R.id.btnInvoice:
                AnalyticsHelper.trackScreen(getActivity(), "/OutView_QRCode");
                AppConfig.showMessage(getActivity(), getResources().getString(R.string.scanhint), true);
                // The scan result comes back through IntentIntegrator.parseActivityResult in
                // onActivityResult, which hands its text to handleInvoice.
                new IntentIntegrator(getActivity()).initiateScan(IntentIntegrator.QR_CODE_TYPES);
                break;
            case R.id.outPhoto:
                showImageSourceDialog();
                break;
            case R.id.oMoney:
                showCalculator((EditText) view);
                break;
            case R.id.oDate:
                showDatePicker();
                break;
            case R.id.oInvoice:
                mScrollview.scrollBy(0, 10000);
                break;
            case R.id.oRemark:
                mScrollview.scrollBy(0, 10000);
                break;
            case R.id.btnPhoto:
                // The photo button opens the album directly, while a tap on the photo itself
                // offers camera or album.
                ImageUtils.openAlbum(getActivity());
                break;
            case R.id.btnSaveNew:
            case R.id.btnSave:
                // Both save buttons go through checkAndSave; the pressed view is passed along so
                // saveRecord can tell whether to finish or start another entry.
                if (view == mBtnSave || view == mBtnSaveNew) {
                    checkAndSave(view);
                }
                break;
        }
    }

    /**
     * Keeps the pressed button across the zero-amount confirmation and saves only on a positive
     * answer; a negative answer leaves the form untouched.
     */
    final class SaveConfirmCallback implements DialogUtilis.ConfirmCallback {
        private View view;

        SaveConfirmCallback(final View view) {
            this.view = view;
        }

        @Override
        public void onConfirm(boolean result) {
            if (result) {
                saveRecord(this.view);
            }
        }
    }

    /**
     * Checks kind, sub-kind, account and item in that order and stops at the first problem with a
     * message; kind and sub-kind also fail when their lists hold only the placeholder. An amount
     * of exactly "0" asks for confirmation, while text like "0.00" does not match and saves
     * directly.
     */
    private void checkAndSave(View view) {
        if ((mSpKind.getSelectedItemPosition() == -1 || this.kindIds.size() <= 1)) {
            AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint2), false);
        } else if ((mSpKinds.getSelectedItemPosition() == -1 || this.subKindIds.size() <= 1)) {
            AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint3), false);
        } else if (mSpAcc.getSelectedItemPosition() == -1) {
            AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint4), false);
        } else if (mSpItem.getSelectedItemPosition() == -1) {
            AppConfig.showMessage(getActivity(), getResources().getString(R.string.in_hint5), false);
        } else if (validateSelections()) {
            if (mEdMoney.getText().toString().equalsIgnoreCase("0")) {
                DialogUtilis.showConfirm(getActivity(), getString(R.string.alert_title), getString(R.string.msg_money_zero), new SaveConfirmCallback(view));
            } else {
                saveRecord(view);
            }
        }
    }

    /**
     * Maps each spinner position to its list index, position+1, and rejects an index past the end
     * of its list or one whose id is the -1 placeholder. With a placeholder and two accounts the
     * list size is 3, so position 2 gives 3, which is out of range and asks for the account again.
     */
    private boolean validateSelections() {
        boolean result = true;
        int n = mSpKind.getSelectedItemPosition() + 1;
        int n2 = mSpKinds.getSelectedItemPosition() + 1;
        int n3 = mSpAcc.getSelectedItemPosition() + 1;
        int n4 = mSpItem.getSelectedItemPosition() + 1;

        if (n >= this.kindIds.size()) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_kind), false);
            result = false;
        } else if (n2 >= this.subKindIds.size()) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_subkind), false);
            result = false;
        } else if (n3 >= this.accountIds.size()) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_account), false);
            result = false;
        } else if (n4 >= this.itemIds.size()) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_rechoice_item), false);
            result = false;
        } else if (this.kindIds.get(n).intValue() < 0) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_add_kind), false);
            result = false;
        } else if (this.subKindIds.get(n2).intValue() < 0) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_add_subkind), false);
            result = false;
        } else if (this.accountIds.get(n3).intValue() < 0) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_add_account), false);
            result = false;
        } else if (this.itemIds.get(n4).intValue() < 0) {
            AppConfig.showMessage(getActivity(), getString(R.string.plz_add_item), false);
            result = false;
        }

        return result;
    }

    /**
     * Collects the form into extras on the activity intent, adjusts account balances, reloads the
     * account lists, then reads the extras back to insert or update the record. Afterwards it
     * stores the save time, plays a tone, and either finishes with the intent as result or resets
     * the form for another entry.
     */
    private void saveRecord(View view) {
        intent.putExtra("_ID", recordId);
        intent.putExtra("Money", mEdMoney.getText().toString());
        intent.putExtra("Date", mEdDate.getText().toString());
        // Ids use position+1 because their lists start with the placeholder; the rate below uses
        // the bare position because accountRates has none.
        intent.putExtra("Kind", kindIds.get(mSpKind.getSelectedItemPosition() + 1));
        intent.putExtra("Kinds", subKindIds.get(mSpKinds.getSelectedItemPosition() + 1));
        intent.putExtra("AccountDialog", accountIds.get(mSpAcc.getSelectedItemPosition() + 1));
        intent.putExtra("Item", itemIds.get(mSpItem.getSelectedItemPosition() + 1));
        intent.putExtra("Rate", accountRates.get(mSpAcc.getSelectedItemPosition()));
        intent.putExtra("Remark", mEdRemark.getText().toString());
        intent.putExtra("Photo", photoPath);
        invoiceNumber = mEdInvoice.getText().toString();
        // The invoice is stored as "number,suffix"; with no suffix the text ends in a comma, such
        // as "123,".
        intent.putExtra("Invoice", invoiceNumber + "," + invoiceSuffix);
        // Updates stop at save time when location use is on; otherwise "GPS" starts empty.
        if (AppConfig.gpsEnabled) {
            if (locationManager != null)
                locationManager.removeUpdates(locationListener);
        } else {
            intent.putExtra("GPS", "");
        }

        // Coordinates come from selectedLatLng first, then the last tracked fix, else empty,
        // written as "lat , lng", the form onCreateView parses back when editing.
        if (selectedLatLng != null) {
            intent.putExtra("GPS", Double.toString(selectedLatLng.latitude) + " , " + Double.toString(selectedLatLng.longitude));
        } else if (currentGeoPoint != null) {
            double lat, lng;
            lat = currentGeoPoint.getLatitudeE6() / 1e6;
            lng = currentGeoPoint.getLongitudeE6() / 1e6;
            intent.putExtra("GPS", Double.toString(lat) + " , " + Double.toString(lng));
        } else {
            intent.putExtra("GPS", "");
        }

        if (editMode != null) {
            // give the old amount back to the account of the edited record
            float balance, balance2;
            // Example: old account balance 500 and old amount 120 write 620. The cached balance is
            // set to 620 too, so the charge below starts from it when the same account is kept.
            balance = accountBalances.get(AppConfig.indexOf(accountIds, this.accountId)).floatValue();
            balance2 = balance + moneyValue;
            this.dbHelper.updateField("acc_table", accountIds.get(AppConfig.indexOf(accountIds, this.accountId)).intValue(), "accMoney", Float.toString(balance2));
            accountBalances.set(AppConfig.indexOf(accountIds, this.accountId), Float.valueOf(balance2));
        }
        // The new amount is subtracted from the selected account's cached balance: 620 minus 150
        // writes 470. This is why the refund above must also update the cache.
        float balance = accountBalances.get(mSpAcc.getSelectedItemPosition() + 1).floatValue() - AppConfig.toFloat(mEdMoney.getText().toString());
        this.dbHelper.updateField("acc_table", accountIds.get(mSpAcc.getSelectedItemPosition() + 1).intValue(), "accMoney", Float.toString(balance));
        // Account lists are rebuilt from the table so names that show balances reflect the amounts
        // just written.
        accountNames.clear();
        accountIds.clear();
        accountBalances.clear();
        accountIcons.clear();
        accountRates.clear();
        accountNames.add(getResources().getString(R.string.out_new_account));
        accountIds.add(-1);
        accountBalances.add(AppConfig.toFloat("-1"));
        SQLiteDatabase db = this.dbHelper.getDatabase();
        accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
        if (accountCursor.moveToFirst()) {
            do {
                String acTxt = "";
                String ac2Txt = "";
                if (AppConfig.showRate)
                    acTxt = "(" + accountCursor.getString(2) + ":1),";

                if (!AppConfig.hideBalance)
                    ac2Txt = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("", accountCursor.getFloat(4));
                accountNames.add(accountCursor.getString(1) + acTxt + ac2Txt);
                accountIds.add(accountCursor.getInt(0));
                accountBalances.add(accountCursor.getFloat(4));
                accountRates.add(accountCursor.getString(2));
                if (!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0"))
                    accountIcons.add(accountCursor.getString(6));
                else
                    accountIcons.add("m1");
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
        db.close();

        // The values are read back from the intent extras just written, so the stored record
        // matches what the activity result carries.
        extras = intent.getExtras();
        String _ID = extras.getString("_ID");
        String heading = extras.getString("Money");
        String heading2 = extras.getString("Date");
        String x1, x2, x3, x4, x5, x6, x8, x9, x10;
        x1 = Integer.toString(extras.getInt("Kind"));
        x2 = Integer.toString(extras.getInt("Kinds"));
        x3 = Integer.toString(extras.getInt("AccountDialog"));
        x4 = extras.getString("Remark");
        x5 = Integer.toString(extras.getInt("Item"));
        x6 = extras.getString("Photo");
        x8 = extras.getString("Invoice");
        x9 = extras.getString("GPS");
        x10 = extras.getString("Rate");

        // Editing updates the row with the given _ID; each write passes the current time string
        // from DateUtils, and a failure shows the edit error message instead of crashing.
        if (editMode != null) {
            try {
                this.dbHelper.updateRecord(_ID, heading, heading2, x1,
                        x2, x3, x4,
                        x5, DateUtils.getDateString(1),
                        x6, x8, x9, locationName, x10, jsonData);

                AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_edit_hint1), false);
            } catch (Exception e) {
                AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_edit_hint2), false);
            }
        } else {
            // A new entry is inserted with an extra "0" argument in place of a row id; failures
            // show the add error message.
            try {
                this.dbHelper.insertRecord(heading, heading2,
                        x1, x2, x3, x4,
                        x5, DateUtils.getDateString(1),
                        x6, x8, x9, locationName, "0", x10, jsonData);

                AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_add_hint1), false);
            } catch (Exception e) {
                AppConfig.showMessage(getActivity(), getResources().getString(R.string.out_add_hint2), false);
            }
        }

        // Epoch milliseconds do not depend on the time zone, so this is simply the current
        // instant, saved as keyLastTrack.
        long tt = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
        SharedPreferences prefingsub = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String setTone = String.valueOf(prefingsub.getString("keyOutRing", ""));
        Boolean setTone2 = prefingsub.getBoolean("keyOutDef", false);
        SharedPreferences.Editor prefsEditorSub = prefingsub.edit();
        prefsEditorSub.putLong("keyLastTrack", tt);
        prefsEditorSub.commit();
        // keyOutDef false plays the bundled ring1; true plays the ringtone Uri stored in
        // keyOutRing. Playback errors are ignored so the save is not interrupted.
        if (!setTone2) {
            try {
                AppConfig.playRingtone(getActivity(), R.raw.ring1, Uri.parse(""));
            } catch (Exception er) {
            }
        } else {
            try {
                AppConfig.playRingtone(getActivity(), -1, Uri.parse(setTone));
            } catch (Exception er) {
            }
        }

        // Save finishes with RESULT_OK (-1) and the filled intent; save-and-new keeps date, kind,
        // sub-kind, account and item, clears amount, remark and invoice, and reloads the account
        // spinner.
        if (view == mBtnSave) {
            getActivity().setResult(-1, intent);
            getActivity().finish();
        } else {
            mEdMoney.setText("0");
            mEdRemark.setText("");
            mEdInvoice.setText("");
            refreshAccounts();
            this.accountAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Long press on the photo button offers view or remove. Viewing needs a non-empty photoPath
     * and opens the file in an image viewer; removing clears the path and restores the default
     * image.
     */
    @OnLongClick(R2.id.btnPhoto)
    public boolean showPhotoDetailMenu() {
        List<String> actions = new ArrayList<>();
        actions.add(getResources().getString(R.string.main_menu9_1));
        actions.add(getResources().getString(R.string.main_menu9_2));
        CharSequence[] actions3 = actions.toArray(new String[actions.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(actions3, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int location) {
                dialog.cancel();
                if (location == 0) {
                    // An empty path or a viewer that cannot start both show the same photo error.
                    if (photoPath.equalsIgnoreCase("")) {
                        AppConfig.showMessage(getActivity(), getResources().getString(R.string.photoerror), false);
                    } else {
                        try {
                            Intent intent4 = new Intent();
                            intent4.setType("image/*");
                            intent4.setAction(Intent.ACTION_VIEW);
                            intent4.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
                            startActivityForResult(intent4, 8000);
                        } catch (Exception er) {
                            AppConfig.showMessage(getActivity(), getResources().getString(R.string.photoerror), false);
                        }
                    }
                }
                if (location == 1) {
                    photoPath = "";
                    mImgPhoto.setImageResource(R.drawable.coolpix);
                }
            }
        });
        builder.setTitle(getResources().getString(R.string.main_menu9_title));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
        return false;
    }

    /**
     * Offers camera or album. Camera prepares a timestamped source file and crop target before
     * opening the camera; album only prepares the crop target, since the source comes from the
     * picked image.
     */
    @Override
    public void showImageSourceDialog() {
        List<String> actions = new ArrayList<String>();
        actions.add(getResources().getString(R.string.menu_camera));
        actions.add(getResources().getString(R.string.menu_album));
        CharSequence[] actions3 = actions.toArray(new String[actions.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(actions3, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int location) {
                        dialog.cancel();
                        // Both names share one timestamp, so a picture and its crop sit side by
                        // side with the same prefix.
                        if (location == 0) {
                            new Intent("android.media.action.IMAGE_CAPTURE");
                            // Camera pictures go to valneria_<millis>.jpg and the crop to
                            // valneria_<millis>_catch.jpg, both with the same timestamp. cameraUri2
                            // and cameraSourcePath point at the first file.
                            String photoName = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + String.valueOf(System.currentTimeMillis());
                            String fullName = photoName + "_catch.jpg";
                            String fullName2 = photoName + ".jpg";
                            File f = new File(Environment.getExternalStorageDirectory() + "/valneria");
                            f.mkdir();
                            File photoFile = new File(fullName2);
                            cameraUri2 = Uri.fromFile(photoFile);
                            cameraSourcePath = photoFile.getPath();
                            cameraOutputPath = fullName;
                            ImageUtils.openCamera(getActivity(), cameraSourcePath);
                        }
                        // For the album only the crop target is set here; request 12 builds a
                        // fresh output name when the pick returns.
                        if (location == 1) {
                            String photoName = Environment.getExternalStorageDirectory() + "/valneria/valneria_" + String.valueOf(System.currentTimeMillis());
                            String fullName = photoName + "_catch.jpg";
                            cameraOutputPath = fullName;
                            ImageUtils.openAlbum(getActivity());
                        }
                    }
                }
        );
        builder.create().show();
    }


    /**
     * Rebuilds account names, ids, rates and icons from acc_table, swaps in a new adapter, then
     * restores the previous spinner position, so the same row stays selected as long as the table
     * order is unchanged.
     */
    private void refreshAccounts() {
        accountIcons.clear();
        accountNames.clear();
        accountIds.clear();
        accountRates.clear();
        accountNames.add(getResources().getString(R.string.out_new_account));
        accountIds.add(-1);
        SQLiteDatabase db = this.dbHelper.getDatabase();
        accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
        if (accountCursor.moveToFirst()) {
            do {
                String acTxt = "";
                String ac2Txt = "";
                if (AppConfig.showRate)
                    acTxt = "(" + accountCursor.getString(2) + ":1),";

                if (!AppConfig.hideBalance)
                    ac2Txt = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("", accountCursor.getFloat(4));
                accountNames.add(accountCursor.getString(1) + acTxt + ac2Txt);
                accountIds.add(accountCursor.getInt(0));
                accountBalances.add(accountCursor.getFloat(4));
                accountRates.add(accountCursor.getString(2));

                if (!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0"))
                    accountIcons.add(accountCursor.getString(6));
                else
                    accountIcons.add("m1");
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
        db.close();

        List<String> sdata2 = new ArrayList<String>();
        List<Integer> idata2 = new ArrayList<Integer>();
        for (String c2 : accountIcons) {
            idata2.add(AppUtils.getDrawableId(getActivity(), c2));
        }
        for (int k = 1; k < accountNames.size(); k++) {
            sdata2.add(accountNames.get(k));
        }

        accountAdapter = new ChoiceAdapter(getActivity(), sdata2, idata2);

        // The position is read before setAdapter, which may reset the selection.
        int spAcc = mSpAcc.getSelectedItemPosition();
        mSpAcc.setAdapter(accountAdapter);
        mSpAcc.setOnItemSelectedListener(accountSelectListener);
        mSpAcc.setSelection(spAcc);
    }

    /**
     * Reloads sub-kinds for the kind at the given spinner position, whose id is
     * kindIds[position+1], and installs a new adapter. The listener is removed during the reload
     * and attached at the end, so swapping the adapter does not reach subKindSelectListener.
     */
    private void loadSubKinds(int kindSelected) {
        int kindId = kindIds.get(kindSelected + 1);
        mSpKinds.setOnItemSelectedListener(null);
        subKindNames.clear();
        subKindIds.clear();
        subKindNames.add(getResources().getString(R.string.out_new_skind));
        subKindIds.add(-1);

        SQLiteDatabase db = this.dbHelper.getDatabase();
        // The query already filters by kindid, and the loop checks column 1 against the same id
        // before taking a row.
        subKindCursor = db.rawQuery("select * from kinds_table where kindid=" + kindId + " order by sort desc,_id", null);
        if (subKindCursor.moveToFirst()) {
            do {
                if (kindId == subKindCursor.getInt(1)) {
                    subKindNames.add(subKindCursor.getString(2));
                    subKindIds.add(subKindCursor.getInt(0));
                }
            } while (subKindCursor.moveToNext());
        }
        subKindCursor.close();
        this.dbHelper.close();

        List<String> sdata = new ArrayList<String>();
        List<Integer> idata = new ArrayList<Integer>();
        for (int j = 1; j < subKindNames.size(); j++) {
            sdata.add(subKindNames.get(j));
            // Every sub-kind row shows the parent kind's icon, read from kindCodes at the bare
            // position because that list has no placeholder.
            idata.add(AppUtils.getDrawableId(getActivity(), kindCodes.get(kindSelected)));
        }
        subKindAdapter = new ChoiceAdapter(getActivity(), sdata, idata);

        mSpKinds.setAdapter(subKindAdapter);
        mSpKinds.setOnItemSelectedListener(subKindSelectListener);
    }

    /**
     * Opens at today's date rather than the field's current value and writes the choice as
     * yyyy/MM/dd; the callback month is zero-based, so one is added.
     */
    protected void showDatePicker() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                mEdDate.setText(new StringBuilder().append(year).append("/")
                        .append(AppConfig.twoDigits(month + 1)).append("/").append(AppConfig.twoDigits(dayOfMonth)));
            }

        }, year, month, day).show();
    }

    /**
     * Position -1 from CWSpinner opens an add-kind dialog; any other position reloads sub-kinds
     * for the chosen kind and may open the sub-kind picker.
     */
    private AdapterView.OnItemSelectedListener kindSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            int kindSelected;
            if (arg2 == -1) {
                AppConfig.clickFeedback(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View textEntryView = inflater.inflate(R.layout.kindinput, null);
                final EditText kindInput = (EditText) textEntryView.findViewById(R.id.input_kind);
                TextView kindTitle = (TextView) textEntryView.findViewById(R.id.inputtitle_kind);
                kindTitle.setText(getResources().getString(R.string.out_new_kind));
                kindTitle.setVisibility(View.GONE);
                // The preview starts as "k99", so a kind added without picking an icon gets that
                // icon.
                kindIcon = (ImageView) textEntryView.findViewById(R.id.preIcon_kind);
                kindIcon.setOnClickListener(kindIconPickerListener);
                kindIcon.setImageResource(R.drawable.k99);
                kindIconName = "k99";
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.out_new_kind))
                        .setView(textEntryView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (AppUtils.isEmpty(kindInput.getText().toString())) {
                                    DialogUtilis.showAlert(getActivity(), getString(R.string.alert_title), getString(R.string.msg_addnull));
                                    // An empty name is refused and the spinner is put back through
                                    // restoreSelection.
                                    mSpKind.restoreSelection();
                                } else {
                                    Integer i = 0;
                                    // After adding, the kinds are reloaded and i counts the rows,
                                    // so setSelection(i - 1) picks the last row; with five kinds
                                    // it selects position 4.
                                    dbHelper.addKind(kindInput.getText().toString(), kindIconName);
                                    kindCursor = dbHelper.queryTable("kind_table");
                                    kindCodes.clear();
                                    kindNames.clear();
                                    kindIds.clear();
                                    kindNames.add(getResources().getString(R.string.out_new_kind));
                                    kindIds.add(-1);
                                    if (kindCursor.moveToFirst()) {
                                        do {
                                            kindCodes.add(kindCursor.getString(4));
                                            kindNames.add(kindCursor.getString(1));
                                            kindIds.add(Integer.valueOf(kindCursor.getInt(0)));
                                            i = Integer.valueOf(i + 1);
                                        } while (kindCursor.moveToNext());
                                    }
                                    kindCursor.close();

                                    List<String> sdata = new ArrayList<String>();
                                    List<Integer> idata = new ArrayList<Integer>();
                                    for (String c1 : kindCodes) {
                                        idata.add(AppUtils.getDrawableId(getActivity(), c1));
                                    }
                                    for (int j = 1; j < kindNames.size(); j++) {
                                        sdata.add(kindNames.get(j));
                                    }
                                    kindAdapter = new ChoiceAdapter(getActivity(), sdata, idata);
                                    mSpKind.setAdapter(kindAdapter);
                                    // i counts only table rows, so i - 1 is the last real row in
                                    // spinner terms, since the placeholder is not shown.
                                    mSpKind.setSelection(i - 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()

                                                     {
                                                         public void onClick(
                                                                 DialogInterface dialog, int whichButton)

                                                         {
                                                             // Cancel puts the previous kind back, so the -1
                                                             // position never stays selected.
                                                             mSpKind.restoreSelection();
                                                         }
                                                     }
                        )

                        .show();

            } else {
                // Sub-kind lists are reset to the placeholder before loadSubKinds refills them for
                // the newly selected kind.
                subKindNames.clear();
                subKindIds.clear();
                subKindNames.add(getResources().getString(R.string.out_new_skind));
                subKindIds.add(-1);
                kindSelected = mSpKind.getSelectedItemPosition();
                loadSubKinds(kindSelected);

                // Auto-open needs the option on, at least three sub-kinds, and a selection after
                // the first one; (kindSelected + 1) >= 1 holds for every position from 0 up.
                if (AppConfig.autoOpenSubKind && (kindSelected + 1) >= 1
                        && subKindAdapter.getCount() >= 3 && !initialKindSelect) {
                    mSpKinds.performClick();
                }
                // Cleared after the first handled selection, so later kind changes may auto-open
                // the sub-kind picker.
                initialKindSelect = false;
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Shows a grid of kind icons in a dimmed dialog without a title; the nested listener maps the
     * tapped view to an icon code, updates the preview in the add-kind dialog and closes the grid.
     */
    private View.OnClickListener kindIconPickerListener = new View.OnClickListener() {
        // One field per icon in the grid layout; they are filled again each time the grid opens.
        private ImageView kindIcon1, kindIcon2, kindIcon3, kindIcon4, kindIcon5, kindIcon6, kindIcon7, kindIcon8, kindIcon9, kindIcon10;
        private ImageView kindIcon11, kindIcon12, kindIcon13, kindIcon14, kindIcon15, kindIcon16, kindIcon17, kindIcon18, kindIcon19, kindIcon99;
        private ImageView kindIcon101, kindIcon102, kindIcon103, kindIcon104, kindIcon105, kindIcon106, kindIcon107, kindIcon108, kindIcon109, kindIcon110;
        private ImageView kindIcon111, kindIcon112, kindIcon113, kindIcon114, kindIcon115, kindIcon116, kindIcon117, kindIcon118, kindIcon119, kindIcon120;

        private AlertDialog.Builder dialogBuilder;
        private Dialog iconDialog;
        private View.OnClickListener iconClickListener = new View.OnClickListener() {

            // Views are compared by identity, so these fields must hold the views of the grid
            // shown now; each match sets kindIconName and the preview together so they agree.
            @Override
            public void onClick(View v) {
                if (AppConfig.vibrateEnabled) {
                    Vibrator myVibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    myVibrator.vibrate(AppConfig.vibrateDuration);
                }
                if (v == kindIcon1) {
                    kindIconName = "k1";
                    kindIcon.setImageResource(R.drawable.k1);
                }
                if (v == kindIcon2) {
                    kindIconName = "k2";
                    kindIcon.setImageResource(R.drawable.k2);
                }
                if (v == kindIcon3) {
                    kindIconName = "k3";
                    kindIcon.setImageResource(R.drawable.k3);
                }
                if (v == kindIcon4) {
                    kindIconName = "k4";
                    kindIcon.setImageResource(R.drawable.k4);
                }
                if (v == kindIcon5) {
                    kindIconName = "k5";
                    kindIcon.setImageResource(R.drawable.k5);
                }
                if (v == kindIcon6) {
                    kindIconName = "k6";
                    kindIcon.setImageResource(R.drawable.k6);
                }
                if (v == kindIcon7) {
                    kindIconName = "k7";
                    kindIcon.setImageResource(R.drawable.k7);
                }
                if (v == kindIcon8) {
                    kindIconName = "k8";
                    kindIcon.setImageResource(R.drawable.k8);
                }
                if (v == kindIcon9) {
                    kindIconName = "k9";
                    kindIcon.setImageResource(R.drawable.k9);
                }
                if (v == kindIcon10) {
                    kindIconName = "k10";
                    kindIcon.setImageResource(R.drawable.k10);
                }

                if (v == kindIcon11) {
                    kindIconName = "k11";
                    kindIcon.setImageResource(R.drawable.k11);
                }
                if (v == kindIcon12) {
                    kindIconName = "k12";
                    kindIcon.setImageResource(R.drawable.k12);
                }
                if (v == kindIcon13) {
                    kindIconName = "k13";
                    kindIcon.setImageResource(R.drawable.k13);
                }
                if (v == kindIcon14) {
                    kindIconName = "k14";
                    kindIcon.setImageResource(R.drawable.k14);
                }
                if (v == kindIcon15) {
                    kindIconName = "k15";
                    kindIcon.setImageResource(R.drawable.k15);
                }
                if (v == kindIcon16) {
                    kindIconName = "k99";
                    kindIcon.setImageResource(R.drawable.k99);
                }
                if (v == kindIcon17) {
                    kindIconName = "k17";
                    kindIcon.setImageResource(R.drawable.k17);
                }
                if (v == kindIcon18) {
                    kindIconName = "k18";
                    kindIcon.setImageResource(R.drawable.k18);
                }
                if (v == kindIcon19) {
                    kindIconName = "k19";
                    kindIcon.setImageResource(R.drawable.k19);
                }
                if (v == kindIcon99) {
                    kindIconName = "k99";
                    kindIcon.setImageResource(R.drawable.k99);
                }
                if (v == kindIcon101) {
                    kindIconName = "k101";
                    kindIcon.setImageResource(R.drawable.k101);
                }
                if (v == kindIcon102) {
                    kindIconName = "k102";
                    kindIcon.setImageResource(R.drawable.k102);
                }
                if (v == kindIcon103) {
                    kindIconName = "k103";
                    kindIcon.setImageResource(R.drawable.k103);
                }
                if (v == kindIcon104) {
                    kindIconName = "k104";
                    kindIcon.setImageResource(R.drawable.k104);
                }
                if (v == kindIcon105) {
                    kindIconName = "k105";
                    kindIcon.setImageResource(R.drawable.k105);
                }
                if (v == kindIcon106) {
                    kindIconName = "k106";
                    kindIcon.setImageResource(R.drawable.k106);
                }
                if (v == kindIcon107) {
                    kindIconName = "k107";
                    kindIcon.setImageResource(R.drawable.k107);
                }
                if (v == kindIcon108) {
                    kindIconName = "k108";
                    kindIcon.setImageResource(R.drawable.k108);
                }
                if (v == kindIcon109) {
                    kindIconName = "k109";
                    kindIcon.setImageResource(R.drawable.k109);
                }
                if (v == kindIcon110) {
                    kindIconName = "k110";
                    kindIcon.setImageResource(R.drawable.k110);
                }
                if (v == kindIcon111) {
                    kindIconName = "k111";
                    kindIcon.setImageResource(R.drawable.k111);
                }
                if (v == kindIcon112) {
                    kindIconName = "k112";
                    kindIcon.setImageResource(R.drawable.k112);
                }
                if (v == kindIcon113) {
                    kindIconName = "k113";
                    kindIcon.setImageResource(R.drawable.k113);
                }
                if (v == kindIcon114) {
                    kindIconName = "k114";
                    kindIcon.setImageResource(R.drawable.k114);
                }
                if (v == kindIcon115) {
                    kindIconName = "k115";
                    kindIcon.setImageResource(R.drawable.k115);
                }
                if (v == kindIcon116) {
                    kindIconName = "k116";
                    kindIcon.setImageResource(R.drawable.k116);
                }
                if (v == kindIcon117) {
                    kindIconName = "k117";
                    kindIcon.setImageResource(R.drawable.k117);
                }
                if (v == kindIcon118) {
                    kindIconName = "k118";
                    kindIcon.setImageResource(R.drawable.k118);
                }
                if (v == kindIcon119) {
                    kindIconName = "k119";
                    kindIcon.setImageResource(R.drawable.k119);
                }
                if (v == kindIcon120) {
                    kindIconName = "k120";
                    kindIcon.setImageResource(R.drawable.k120);
                }
                // The grid closes after any tap, including one that matched no field.
                iconDialog.dismiss();
            }
        };

        @Override
        public void onClick(View v) {
            // Haptic feedback runs only when vibration is enabled, for the configured duration.
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }

            // 功能：icon選擇
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View kindIconView = inflater.inflate(R.layout.kindicon, null);

            // Each icon view is looked up in the freshly inflated grid and receives the shared
            // click listener below.
            this.kindIcon1 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind1);
            this.kindIcon2 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind2);
            this.kindIcon3 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind3);
            this.kindIcon4 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind4);
            this.kindIcon5 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind5);
            this.kindIcon6 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind6);
            this.kindIcon7 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind7);
            this.kindIcon8 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind8);
            this.kindIcon9 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind9);
            this.kindIcon10 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind10);
            this.kindIcon11 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind11);
            this.kindIcon12 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind12);

            this.kindIcon13 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind13);
            this.kindIcon14 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind14);
            this.kindIcon15 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind15);
            this.kindIcon16 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind16);
            this.kindIcon17 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind17);
            this.kindIcon18 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind18);
            this.kindIcon19 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind19);

            this.kindIcon99 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind99);
            this.kindIcon101 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind101);
            this.kindIcon102 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind102);
            this.kindIcon103 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind103);
            this.kindIcon104 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind104);
            this.kindIcon105 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind105);
            this.kindIcon106 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind106);
            this.kindIcon107 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind107);
            this.kindIcon108 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind108);
            this.kindIcon109 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind109);
            this.kindIcon110 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind110);
            this.kindIcon111 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind111);
            this.kindIcon112 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind112);
            this.kindIcon113 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind113);
            this.kindIcon114 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind114);
            this.kindIcon115 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind115);
            this.kindIcon116 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind116);
            this.kindIcon117 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind117);
            this.kindIcon118 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind118);
            this.kindIcon119 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind119);
            this.kindIcon120 = (ImageView) kindIconView.findViewById(R.id.preIcon_kind120);

            this.kindIcon1.setOnClickListener(this.iconClickListener);
            this.kindIcon2.setOnClickListener(this.iconClickListener);
            this.kindIcon3.setOnClickListener(this.iconClickListener);
            this.kindIcon4.setOnClickListener(this.iconClickListener);
            this.kindIcon5.setOnClickListener(this.iconClickListener);
            this.kindIcon6.setOnClickListener(this.iconClickListener);
            this.kindIcon7.setOnClickListener(this.iconClickListener);
            this.kindIcon8.setOnClickListener(this.iconClickListener);
            this.kindIcon9.setOnClickListener(this.iconClickListener);
            this.kindIcon10.setOnClickListener(this.iconClickListener);
            this.kindIcon11.setOnClickListener(this.iconClickListener);
            this.kindIcon12.setOnClickListener(this.iconClickListener);

            this.kindIcon13.setOnClickListener(this.iconClickListener);
            this.kindIcon14.setOnClickListener(this.iconClickListener);
            this.kindIcon15.setOnClickListener(this.iconClickListener);
            this.kindIcon16.setOnClickListener(this.iconClickListener);
            this.kindIcon17.setOnClickListener(this.iconClickListener);
            this.kindIcon18.setOnClickListener(this.iconClickListener);
            this.kindIcon19.setOnClickListener(this.iconClickListener);

            this.kindIcon99.setOnClickListener(this.iconClickListener);
            this.kindIcon101.setOnClickListener(this.iconClickListener);
            this.kindIcon102.setOnClickListener(this.iconClickListener);
            this.kindIcon103.setOnClickListener(this.iconClickListener);
            this.kindIcon104.setOnClickListener(this.iconClickListener);
            this.kindIcon105.setOnClickListener(this.iconClickListener);
            this.kindIcon106.setOnClickListener(this.iconClickListener);
            this.kindIcon107.setOnClickListener(this.iconClickListener);
            this.kindIcon108.setOnClickListener(this.iconClickListener);
            this.kindIcon109.setOnClickListener(this.iconClickListener);

            this.kindIcon110.setOnClickListener(this.iconClickListener);
            this.kindIcon111.setOnClickListener(this.iconClickListener);
            this.kindIcon112.setOnClickListener(this.iconClickListener);
            this.kindIcon113.setOnClickListener(this.iconClickListener);
            this.kindIcon114.setOnClickListener(this.iconClickListener);
            this.kindIcon115.setOnClickListener(this.iconClickListener);
            this.kindIcon116.setOnClickListener(this.iconClickListener);
            this.kindIcon117.setOnClickListener(this.iconClickListener);
            this.kindIcon118.setOnClickListener(this.iconClickListener);
            this.kindIcon119.setOnClickListener(this.iconClickListener);
            this.kindIcon120.setOnClickListener(this.iconClickListener);

            // The grid's header background follows the current theme.
            ThemeLib themeLib = new ThemeLib(getActivity()); // 畫面背景資訊物件
            RelativeLayout dialogBG;
            dialogBG = (RelativeLayout) kindIconView.findViewById(R.id.top);
            dialogBG.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
            dialogBuilder = new AlertDialog.Builder(getActivity());

            // A plain Dialog with the NewDialog style; the transparent window background and 0.7
            // dim behind make the grid float over the darkened form.
            iconDialog = new Dialog(getActivity(), R.style.NewDialog);
            iconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            iconDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            iconDialog.setContentView(kindIconView);
            iconDialog.getWindow().getAttributes().dimAmount = 0.7f;
            iconDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            iconDialog.show();
        }
    };

    /**
     * Position -1 opens an add-sub-kind dialog, but only while a kind is selected, since the new
     * row is stored under that kind's id.
     */
    private AdapterView.OnItemSelectedListener subKindSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (arg2 == -1 && mSpKind.getSelectedItemPosition() >= 0) {
                if (AppConfig.vibrateEnabled) {
                    Vibrator myVibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    myVibrator.vibrate(AppConfig.vibrateDuration);
                }
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View textEntryView = inflater.inflate(R.layout.datainput, null);
                final EditText subKindInput = (EditText) textEntryView.findViewById(R.id.input);
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.out_new_skind))
                        .setView(textEntryView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (AppUtils.isEmpty(subKindInput.getText().toString())) {
                                    DialogUtilis.showAlert(getActivity(), getString(R.string.alert_title), getString(R.string.msg_addnull));
                                    mSpKinds.restoreSelection();
                                } else {
                                    Integer i = 0;
                                    // The new sub-kind is stored under kindIds[position+1], then
                                    // the list is reloaded through loadSubKinds, which detaches
                                    // and reattaches this listener.
                                    dbHelper.addSubKind(kindIds.get(mSpKind.getSelectedItemPosition() + 1), subKindInput.getText().toString());
                                    loadSubKinds(mSpKind.getSelectedItemPosition());
                                    // getCount() - 1 selects the last row of the reloaded sub-kind
                                    // list.
                                    mSpKinds.setSelection(mSpKinds.getCount() - 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSpKinds.restoreSelection();
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Position -1 opens an add-account dialog with a name, two further text fields and a type
     * spinner; a blank name is refused and the previous account is restored.
     */
    private AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (arg2 == -1) {
                if (AppConfig.vibrateEnabled) {
                    Vibrator myVibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    myVibrator.vibrate(AppConfig.vibrateDuration);
                }
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View textEntryView = inflater.inflate(R.layout.accinput, null);
                final EditText accountNameInput = (EditText) textEntryView.findViewById(R.id.a_input1);
                final EditText accountInput2 = (EditText) textEntryView.findViewById(R.id.a_input2);
                final EditText accountInput3 = (EditText) textEntryView.findViewById(R.id.a_input3);
                // The four account type labels fill the type spinner; their order decides the
                // stored type number.
                final String[] arraySpinner = new String[]{
                        getResources().getString(R.string.account_type1),
                        getResources().getString(R.string.account_type2),
                        getResources().getString(R.string.account_type3),
                        getResources().getString(R.string.account_type4)
                };
                final Spinner accountInputSp4 = (Spinner) textEntryView.findViewById(R.id.a_type);
                accountTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arraySpinner);
                accountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accountInputSp4.setAdapter(accountTypeAdapter);
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.acc_add))
                        .setView(textEntryView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (AppUtils.isEmpty(accountNameInput.getText().toString())) {
                                    DialogUtilis.showAlert(getActivity(), getString(R.string.alert_title), getString(R.string.out_account_hint));
                                    mSpAcc.restoreSelection();
                                } else {
                                    Integer i = 0;
                                    // The type is stored as position+1, so the four types become
                                    // "1" to "4"; the last argument is passed as "0".
                                    dbHelper.addAccount(accountNameInput.getText().toString(), accountInput2.getText().toString(), accountInput3.getText().toString(), Integer.toString(accountInputSp4.getSelectedItemPosition() + 1), "0");
                                    SQLiteDatabase db = dbHelper.getDatabase();
                                    accountCursor = db.rawQuery("select * from acc_table order by accsort desc", null);
                                    accountNames.clear();
                                    accountIds.clear();
                                    accountBalances.clear();
                                    accountIcons.clear();
                                    accountRates.clear();
                                    accountNames.add(getResources().getString(R.string.out_new_account));
                                    accountIds.add(-1);
                                    accountBalances.add(AppConfig.toFloat("-1"));
                                    if (accountCursor.moveToFirst()) {
                                        do {
                                            String acTxt = "";
                                            String ac2Txt = "";
                                            if (AppConfig.showRate)
                                                acTxt = "(" + accountCursor.getString(2) + ":1),";

                                            if (!AppConfig.hideBalance)
                                                ac2Txt = "  " + AppConfig.currencySymbol + AppConfig.formatNumber("", accountCursor.getFloat(4));
                                            accountNames.add(accountCursor.getString(1) + acTxt + ac2Txt);
                                            accountIds.add(accountCursor.getInt(0));
                                            accountBalances.add(accountCursor.getFloat(4));
                                            accountRates.add(accountCursor.getString(2));

                                            if (!AppUtils.isEmpty(accountCursor.getString(6)) && !accountCursor.getString(6).equalsIgnoreCase("0"))
                                                accountIcons.add(accountCursor.getString(6));
                                            else
                                                accountIcons.add("m1");

                                            i = i + 1;
                                        } while (accountCursor.moveToNext());
                                    }
                                    accountCursor.close();
                                    db.close();

                                    List<String> sdata2 = new ArrayList<String>();
                                    List<Integer> idata2 = new ArrayList<Integer>();
                                    for (String c2 : accountIcons) {
                                        idata2.add(AppUtils.getDrawableId(getActivity(), c2));
                                    }
                                    for (int k = 1; k < accountNames.size(); k++) {
                                        sdata2.add(accountNames.get(k));
                                    }
                                    accountAdapter = new ChoiceAdapter(getActivity(), sdata2, idata2);
                                    mSpAcc.setAdapter(accountAdapter);
                                    // i counts the reloaded accounts, so i - 1 selects the last
                                    // row in accsort-descending order.
                                    mSpAcc.setSelection(i - 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSpAcc.restoreSelection();
                            }
                        })
                        .show();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Position -1 opens an add-item dialog; a blank name is refused and the previous item is
     * restored.
     */
    private AdapterView.OnItemSelectedListener itemSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (arg2 == -1) {
                if (AppConfig.vibrateEnabled) {
                    Vibrator myVibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
                    myVibrator.vibrate(AppConfig.vibrateDuration);
                }
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View textEntryView = inflater.inflate(R.layout.datainput, null);
                final EditText itemInput = (EditText) textEntryView.findViewById(R.id.input);
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.out_new_item))
                        .setView(textEntryView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (AppUtils.isEmpty(itemInput.getText().toString())) {
                                    DialogUtilis.showAlert(getActivity(), getString(R.string.alert_title), getString(R.string.msg_addnull));
                                    mSpItem.restoreSelection();
                                } else {
                                    Integer i = 0;
                                    // After adding, the items are reloaded and each shown row
                                    // again gets the shared "item" icon.
                                    dbHelper.addItem(itemInput.getText().toString());
                                    SQLiteDatabase db = dbHelper.getDatabase();
                                    itemCursor = db.rawQuery("select * from item_table order by rev1 desc", null);
                                    itemNames.clear();
                                    itemIds.clear();
                                    itemNames.add(getResources().getString(R.string.out_new_item));
                                    itemIds.add(-1);
                                    if (itemCursor.moveToFirst()) {
                                        do {
                                            itemNames.add(itemCursor.getString(1));
                                            itemIds.add(itemCursor.getInt(0));
                                            i = i + 1;
                                        } while (itemCursor.moveToNext());
                                    }
                                    itemCursor.close();
                                    List<String> sdata3 = new ArrayList<String>();
                                    List<Integer> idata3 = new ArrayList<Integer>();
                                    for (int k = 1; k < itemNames.size(); k++) {
                                        sdata3.add(itemNames.get(k));
                                        idata3.add(AppUtils.getDrawableId(getActivity(), "item"));
                                    }
                                    itemAdapter = new ChoiceAdapter(getActivity(), sdata3, idata3);
                                    mSpItem.setAdapter(itemAdapter);
                                    // i counts the reloaded items, so i - 1 selects the last row
                                    // in rev1-descending order.
                                    mSpItem.setSelection(i - 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSpItem.restoreSelection();
                            }
                        })
                        .show();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Applies ThemeLib resources: backgrounds for the form and bottom bar, button and title text
     * colors, the expense button background for the amount, map and voice controls, and the dialog
     * header color for the four spinners.
     */
    private void applyTheme() {
        ThemeLib themeLib = new ThemeLib(getActivity()); // 畫面背景資訊物件

        mBgOutview.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BG));
        mBottom.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BottomBtnBG));
        mBtnSaveNew.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
        mBtnSave.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
        mBtnInvoice.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));

        mEdMoney.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BtnExpense));
        mBtnMap.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BtnExpense));
        mBtnVoice.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BtnExpense));
        mTitleAccount.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));
        mTitleInvoice.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));
        mTitleItem.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));
        mTitleRemark.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));
        mTitlekinds.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));
        mTitleVoice.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));
        mTitleKind.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));
        mTxtLocation.setTextColor(getResources().getColor(themeLib.getResId(ThemeLib.EBgMode.TextColor)));

        // The spinners take the dialog header color, matching the header of the icon grid.
        mSpKind.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
        mSpKinds.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
        mSpAcc.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
        mSpItem.setColorMode(themeLib.getResId(ThemeLib.EBgMode.DlgTopBG));
    }
}
