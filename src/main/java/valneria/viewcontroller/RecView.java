/*
 * Shows a filtered list of bookkeeping records from rec_table, with a record count and a net
 * total, and lets the user search, sort, edit, map and delete them. onCreate reads the launch
 * extras and fills the lookup lists with loadLookupTables. It then shows the password screen, the
 * search dialog or the first query. reloadRecords turns the filter fields into SQL and fills
 * fifteen parallel lists that RecordAdapter draws row by row. Edits and deletions come back
 * through onActivityResult, which patches the lists at selectedIndex. In period modes 1001–1004 a
 * horizontal swipe restarts this activity with the date range shifted by one period.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;
import com.lib.valneria.widget2;

import valneria.config.Keys;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.view.PullToRefreshListView;
import valneria.view.autoTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity holding all query state in fields. The filter strings are set from the launch extras,
 * from the dialogs, or from the Bundle that reloadRecords receives, and every reload reads them
 * again.
 */
public class RecView extends Activity {

  // ======================
  // === Global Vars ======
  // ======================

  public Cursor recordCursor;
  /**
   * Cursors used while a table is read; each one is closed right after its rows are copied into
   * the lists below, so none stays open between calls.
   */
  public Cursor kindCursor;
  public Cursor kindsCursor;
  public Cursor inKindCursor;
  public Cursor inKindsCursor;
  public Cursor accountCursor;
  public Cursor itemCursor;

  /**
   * Single helper for every table read and write on this screen; it is created in onCreate before
   * loadLookupTables runs, and several paths call close on it after a batch of reads.
   */
  public DatabaseHelper dbHelper;
  /**
   * The launch extras. The swipe handler also writes the shifted mode, offset and dates into this
   * same Bundle before it restarts the activity with it.
   */
  Bundle extras;
  /**
   * Calendar fields used to seed the two DatePickerDialogs. Months are zero-based, as Calendar
   * gives them, so one is added wherever a month is shown as text.
   */
  Integer startYear;
  Integer startMonth;
  Integer startDay;
  Integer endYear;
  Integer endMonth;
  Integer endDay;

  /**
   * Created only in period modes 1001–1004, where swiping the list moves to the next or previous
   * period.
   */
  private GestureDetector gestureDetector;
  private View.OnTouchListener touchListener;

  // -----------Rec list-----------------------------------
  private ListView recordList;
  public RecordAdapter recordAdapter;

  /**
   * Parallel per-record lists: a record's values sit at the same index in each list, and
   * RecordAdapter reads them by row position. Every removal and clear touches all fifteen lists
   * together, so their indexes stay aligned.
   */
  private ArrayList<Integer> recIds = new ArrayList<Integer>();
  /**
   * Record type as text: "1" is an expense (subtracted from the total, drawn in red) and "2" is
   * income (added, drawn in blue).
   */
  private ArrayList<String> recTypes = new ArrayList<String>();
  private ArrayList<String> summaries = new ArrayList<String>();
  private ArrayList<String> amounts = new ArrayList<String>();
  private ArrayList<String> dates = new ArrayList<String>();
  private ArrayList<String> kindLabels = new ArrayList<String>();
  private ArrayList<String> kindsLabels = new ArrayList<String>();
  /**
   * Column 8 of each record; it is stored and removed with the row, but nothing shown here reads
   * it back.
   */
  private ArrayList<String> details = new ArrayList<String>();
  private ArrayList<String> recordAccountIds = new ArrayList<String>();
  private ArrayList<String> iconKeys = new ArrayList<String>();
  private ArrayList<String> gpsLocations = new ArrayList<String>();
  /**
   * Column 12 as text; "1" marks a transfer record, which cannot be opened in the editor and gets
   * a hint dialog instead.
   */
  private ArrayList<String> transFlags = new ArrayList<String>();
  /**
   * Rate of the record's account, used to weight its amount in the total. A rate of 0 is stored as
   * 1, so such an account counts at face value.
   */
  private ArrayList<Float> rates = new ArrayList<Float>();
  private ArrayList<String> photoPaths = new ArrayList<String>();
  private ArrayList<String> remarks = new ArrayList<String>();

  // -----------lookup tables-----------------------------------
  // kind table
  private List<String> kindNames = new ArrayList<String>();
  /**
   * Copies of the name lists with "----" inserted at position 0, so spinner position p maps to the
   * id at list index p - 1.
   */
  private List<String> kindSpinnerItems = new ArrayList<String>();
  private List<String> kindInSpinnerItems = new ArrayList<String>();
  private List<Integer> kindIds = new ArrayList<Integer>();
  private List<String> kindIcons = new ArrayList<String>();
  // kinds table
  private List<String> kindsNames = new ArrayList<String>();
  private List<Integer> kindsIds = new ArrayList<Integer>();
  // account table
  private List<String> accountNames = new ArrayList<String>();
  private List<String> accountSpinnerItems = new ArrayList<String>();
  /**
   * Account ids with matching names, balances (accountMoney) and rates, all refilled together
   * whenever accounts are reloaded.
   */
  private List<Integer> accountTableIds = new ArrayList<Integer>();
  private List<String> accountMoney = new ArrayList<String>();
  private List<String> accountRates = new ArrayList<String>();
  // item table
  private List<String> itemNames = new ArrayList<String>();
  private List<Integer> itemIds = new ArrayList<Integer>();
  // kind_in table
  private List<String> inKindNames = new ArrayList<String>();
  private List<Integer> inKindIds = new ArrayList<Integer>();
  private List<String> inKindIcons = new ArrayList<String>();
  // kinds_in table
  private List<String> inKindsNames = new ArrayList<String>();
  private List<Integer> inKindsIds = new ArrayList<Integer>();

  // -----------query params------------------------------------
  private String startDate;
  private String endDate;
  /**
   * Filter ids kept as decimal text; reloadRecords parses them with Integer.parseInt to look up
   * their labels, so they must hold digits only.
   */
  private String kindFilter;
  private String kindInFilter;
  private String kindsFilter;
  private String accountFilter;
  private String itemFilter;
  private String remarkFilter;
  private String invoiceFilter;
  private String transFilter;
  /**
   * 1 selects expense kinds and 2 income kinds; Bundle.getInt gives 0 when the key is missing,
   * which adds no type clause to the query.
   */
  private Integer typeFilter;

  /**
   * Text of the dates currently shown in the search dialog; the date pickers overwrite it, and the
   * dialog's OK button reads it.
   */
  private StringBuilder startDateText;
  private StringBuilder endDateText;
  private Spinner accountSpinner;
  private Spinner kindSpinner;
  private Spinner kindInSpinner;
  private EditText startDateEdit;
  private EditText endDateEdit;
  private ArrayAdapter<String> accountAdapter;
  private ArrayAdapter<String> kindAdapter;
  private ArrayAdapter<String> kindInAdapter;
  /**
   * Row that the edit, map and delete actions work on; set by an item click, a long click or a
   * row's info button, and -1 before any of these.
   */
  private int selectedIndex = -1;
  private final String charset = "BIG5";

  // Bundles
  Intent launchIntent;
  /**
   * 1000 unless the launch extras carry "mode"; with extras present but no "mode", getInt makes it
   * 0. Only 1001–1004 (day, week, month, year) turn on swiping.
   */
  private int pageMode = 1000;
  /**
   * Last non-null Bundle given to reloadRecords; the sort dialog reruns the query with it so the
   * filters survive a change of order.
   */
  Bundle queryArgs;
  private Boolean finishOnCancel = false;
  /**
   * Index into the four ORDER BY choices built in reloadRecords; it is kept for the life of the
   * activity and is not passed on a swipe.
   */
  private int sortMode = 0;
  /**
   * Number of periods moved away from the current one; each swipe adds or subtracts one and passes
   * the new value on in "dateAdd".
   */
  private int dateOffset = 0;
  /**
   * Read from the extra "wedget"; any non-zero value skips the password screen.
   */
  private int widgetFlag = 0;
  /**
   * In Edit mode each row shows an info button that opens the row menu, and a plain tap also opens
   * that menu instead of the editor.
   */
  private Keys.EEditMode editMode = Keys.EEditMode.Normal;

  // views
  private Button backButton;
  private Button searchButton;
  private Button queryButton;
  private Button sortButton;
  private Button editButton;
  private TextView totalView;
  private TextView countView;

  /**
   * Without a start date, the search dialog opens first and cancelling it closes the screen. With
   * a password set, and when not opened from the widget, EmptyView (the password screen) is shown first and loading
   * waits for result 9001.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // A window feature has to be requested before setContentView; the try keeps a failure here
      // from stopping the screen.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // [var] 先取目前package name
    AppConfig.packageName = this.getPackageName().toString();
    // [var] 呼叫各參數並檢核
    AppConfig.init(this);
    // AppConfig is initialised before any AppConfig field (password, recHintShown, vibrateEnabled
    // and so on) is read below.
    AppConfig.initActivity(this, AppConfig.fullScreen);
    SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);

    setContentView(R.layout.recview);

    // 記錄畫面瀏覽
    AnalyticsHelper.trackScreen(this, "/RecView");

    // 判斷是否要顯示提醒訊息
    if (AppConfig.recHintShown == false) {
      // 提醒使用者可以按什麼
      AppConfig.showMessage(this, this.getResources().getString(R.string.rec_hint), true);
      // Saving the flag makes the hint a one-time message; recHintShown covers the rest of this
      // session.
      SharedPreferences.Editor editor = appSettings.edit();
      editor.putBoolean("keyAlert1", true);
      editor.commit();

      AppConfig.recHintShown = true;
    }

    setTitle(this.getResources().getString(R.string.app_name) + "- "
        + this.getResources().getString(R.string.rec_caption));

    // get Launch Intent
    launchIntent = this.getIntent();

    // Bundle.getString returns null for a missing key, and reloadRecords treats null as "no
    // filter" for that field.
    extras = getIntent().getExtras();
    if (extras != null) {
      pageMode = extras.getInt("mode");
      typeFilter = extras.getInt("type");
      kindFilter = extras.getString("kind");
      startDate = extras.getString("startDate");
      endDate = extras.getString("endDate");
      accountFilter = extras.getString("account");
      itemFilter = extras.getString("item");
      transFilter = extras.getString("trans");
      dateOffset = extras.getInt("dateAdd");
      widgetFlag = extras.getInt("wedget");
      remarkFilter = extras.getString("remark");
      invoiceFilter = extras.getString("invoice");
    }

    // The lookup lists must be filled before any query, because reloadRecords uses them to turn
    // filter ids into labels in the condition line.
    dbHelper = new DatabaseHelper(this);
    loadLookupTables();

    // 返回
    backButton = (Button) findViewById(R.id.mBtnBack_rec);
    backButton.setOnClickListener(this.backClickListener);
    // 搜尋
    searchButton = (Button) findViewById(R.id.mBtnSearch_rec);
    searchButton.setOnClickListener(this.searchClickListener);
    // 備註搜尋
    queryButton = (Button) findViewById(R.id.mBtnQuery_rec);
    queryButton.setOnClickListener(this.queryClickListener);
    // 排序
    sortButton = (Button) findViewById(R.id.mBtnSort);
    sortButton.setOnClickListener(this.sortClickListener);
    // 編輯
    editButton = (Button) findViewById(R.id.mBtnEdit);
    editButton.setOnClickListener(this.editClickListener);

    // The password screen takes priority. The first query then runs from onActivityResult once
    // EmptyView returns RESULT_OK.
    if (widgetFlag == 0 && !AppConfig.password.equalsIgnoreCase("")) {
      // 先顯示過渡畫面
      Bundle extras = new Bundle();

      // EmptyView is started with an empty Bundle; only its result code is used, checked in
      // onActivityResult under 9001.
      Intent intent = new Intent();
      intent.setClass(this, EmptyView.class);
      intent.putExtras(extras);
      startActivityForResult(intent, 9001);
    } else {
      // With no start date there is nothing to query yet, so the search dialog opens and
      // cancelling it closes the screen.
      if (startDate == null) {
        showSearchDialog(true);
      } else {
        reloadRecords(extras);
      }
      dbHelper.close();
      
      // applyTheme runs only after the buttons above are found, since it sets their text colours
      // through the fields.
      applyTheme();
    }
  }

  /**
   * Rebuilds the list from the filter fields. It runs one parameterised query on rec_table, then
   * filters rows by transfer setting and invoice suffix in Java. It appends each kept row to the
   * parallel lists, adds up a signed total weighted by account rate, and attaches a new
   * RecordAdapter.
   */
  private void reloadRecords(Bundle extras) {
    // Clearing first stops a second query from appending to the rows of the previous one; the
    // adapter is null only on the first load.
    if (recordAdapter != null) {
      recordAdapter.clearRecords();
    }
    // A Bundle replaces every filter at once, so a missing key clears that filter. For example,
    // the remark dialog's Bundle carries only dates and "remark", which sets kindFilter and
    // accountFilter to null and typeFilter to 0.
    if (extras != null) {
      typeFilter = extras.getInt("type");
      kindFilter = extras.getString("kind");
      kindInFilter = extras.getString("kind_in");
      kindsFilter = extras.getString("kinds");
      startDate = extras.getString("startDate");
      endDate = extras.getString("endDate");
      accountFilter = extras.getString("account");
      itemFilter = extras.getString("item");
      transFilter = extras.getString("trans");
      dateOffset = extras.getInt("dateAdd");
      widgetFlag = extras.getInt("wedget");
      remarkFilter = extras.getString("remark");
      invoiceFilter = extras.getString("invoice");
      queryArgs = extras;
    }

    TextView rangeView = (TextView) findViewById(R.id.queryRange);
    rangeView.setText(getResources().getString(R.string.rec_range) + startDate + "~" + endDate);

    autoTextView strView = (autoTextView) findViewById(R.id.queryStr);
    strView.setText("");
    strView.setText(getResources().getString(R.string.rec_cont));

    totalView = (TextView) findViewById(R.id.totalRec);
    totalView.setText(getResources().getString(R.string.rec_total));
    countView = (TextView) findViewById(R.id.totalCount);
    countView.setText("");
    SQLiteDatabase db = dbHelper.getDatabase();
    // i_money is also cast to a float as fMoney so that sorts 2 and 3 compare amounts as numbers;
    // as text, "9" would sort after "10".
    String querystr = "select *,CAST(";
    querystr += "i_money";
    querystr += " AS FLOAT) as fMoney ";
    querystr += "FROM ";
    querystr += "rec_table";
    // "_id >= 0" gives a WHERE clause that every filter below can extend with " and ...". tags
    // holds the bound values in the same order as the ? marks.
    querystr += " WHERE  " + "_id" + " >=0 ";
    List<String> tags = new ArrayList<String>();

    strView.setText(getResources().getString(R.string.rec_cont));
    // A kind filter uses the expense or income kind table for its label depending on typeFilter.
    // typeFilter 0 adds no type clause and labels the kind from the expense table.
    if (kindFilter != null) {
      querystr += " and " + "i_kind" + "=?";
      tags.add(kindFilter);
      if (typeFilter.intValue() != 0) {
        if (typeFilter.intValue() == 1) {
          querystr += " and " + "i_type" + "=?";
          tags.add(typeFilter.toString());
          strView.setText(strView.getText().toString()
              + getResources().getString(R.string.rec_kind)
              + AppConfig.valueById(this.kindIds, this.kindNames, Integer.parseInt(kindFilter)) + " ");
        } else {
          querystr += " and " + "i_type" + "=?";
          tags.add(typeFilter.toString());
          strView.setText(strView.getText().toString()
              + getResources().getString(R.string.rec_kind)
              + AppConfig.valueById(this.inKindIds, this.inKindNames, Integer.parseInt(kindFilter)) + " ");
        }
      } else {
        strView.setText(strView.getText().toString()
            + getResources().getString(R.string.rec_kind)
            + AppConfig.valueById(this.kindIds, this.kindNames, Integer.parseInt(kindFilter)) + " ");
      }
    }
    // Same pattern as the kind filter, for the second-level kind column i_kinds and the two kinds
    // tables.
    if (kindsFilter != null) {
      querystr += " and " + "i_kinds" + "=?";
      tags.add(kindsFilter);
      if (typeFilter.intValue() != 0) {
        if (typeFilter.intValue() == 1) {
          querystr += " and " + "i_type" + "=?";
          tags.add(typeFilter.toString());
          strView.setText(strView.getText().toString()
              + getResources().getString(R.string.rec_skind)
              + AppConfig.valueById(this.kindsIds, this.kindsNames, Integer.parseInt(kindsFilter)) + " ");
        } else {
          querystr += " and " + "i_type" + "=?";
          tags.add(typeFilter.toString());
          strView.setText(strView.getText().toString()
              + getResources().getString(R.string.rec_skind)
              + AppConfig.valueById(this.inKindsIds, this.inKindsNames, Integer.parseInt(kindsFilter)) + " ");
        }
      } else {
        strView.setText(strView.getText().toString()
            + getResources().getString(R.string.rec_skind)
            + AppConfig.valueById(this.kindsIds, this.kindsNames, Integer.parseInt(kindsFilter)) + " ");
      }
    }
    // Dates are compared as text, which matches calendar order only because they are zero-padded:
    // "03" sorts before "10", while an unpadded "3" would not.
    if (startDate != null) {
      querystr += " and " + "i_date" + ">=?";
      tags.add(startDate);
    }
    if (endDate != null) {
      querystr += " and " + "i_date" + "<=?";
      tags.add(endDate);
    }
    // The label shows the account name for the id; the query matches the stored id.
    if (accountFilter != null) {
      querystr += " and " + "i_account" + "=?";
      tags.add(accountFilter);
      strView.setText(strView.getText().toString()
          + getResources().getString(R.string.rec_acc)
          + AppConfig.valueById(this.accountTableIds, this.accountNames, Integer.parseInt(accountFilter)) + " ");
    }
    if (itemFilter != null) {
      querystr += " and " + "i_item" + "=?";
      tags.add(itemFilter);
      strView.setText(strView.getText().toString()
          + getResources().getString(R.string.rec_item)
          + AppConfig.valueById(this.itemIds, this.itemNames, Integer.parseInt(itemFilter)) + " ");
    }
    // The remark is wrapped in % so that LIKE matches it anywhere in i_remark; a search for "tax"
    // finds any remark containing it.
    if (remarkFilter != null) {
      querystr += " and " + "i_remark" + " LIKE ?";
      tags.add("%" + remarkFilter + "%");
      strView.setText(strView.getText().toString()
          + getResources().getString(R.string.rec_remark) + remarkFilter + " ");
    }
    // Matching against each record's invoice numbers happens while the rows are read, using
    // invoiceTags; here the text is added to the condition line.
    if (invoiceFilter != null) {
      String escapedInvoice = invoiceFilter.replaceAll("'", "''");

      if (escapedInvoice.split(" ").length <= 0) {
        querystr += " and " + "i_invoice" + " LIKE ?";
        tags.add("%" + invoiceFilter + "%");
      }
      strView.setText(strView.getText().toString()
          + getResources().getString(R.string.rec_invoice) + invoiceFilter + " ");
    }
    // Keeps only records whose i_rev1 column is '1', which the transfer flag comment marks as
    // transfers.
    if (transFilter != null) {
      // 轉帳flag
      querystr += " and " + "i_rev1" + "='" + "1" + "'";
      strView.setText(strView.getText().toString() + getResources().getString(R.string.rec_trans));
    }
    // Sort choices in the order the sort dialog lists them: newest date first (ties by creation),
    // oldest first, largest amount first, smallest amount first.
    String[] sort = new String[4];
    sort[0] = "i_date" + " desc," + "i_create" + " desc";
    sort[1] = "i_date" + "," + "i_create";
    sort[2] = " fMoney desc";
    sort[3] = " fMoney";

    querystr += " order by " + sort[sortMode];

    // Space-separated invoice tags. For input "123 456", taskAmount is 2 and a row must match one
    // of the two tags; taskAmount 0 means no invoice filter.
    String[] invoiceTags = null;
    int taskAmount = 0;
    if (invoiceFilter != null) {
      invoiceTags = invoiceFilter.replaceAll("'", "''").split(" ");
      taskAmount = invoiceTags.length;
    }

    // The placeholders get their values from tags, so the filter text is bound, not spliced into
    // the SQL.
    recordCursor = db.rawQuery(querystr, tags.toArray(new String[tags.size()]));
    float totalMoney = 0;
    long count = 0;
    if (recordCursor.moveToFirst()) {
      do {
        boolean add_flag = false;
        // Column 12 holds the transfer flag. With hideTransfers on, flagged rows are skipped
        // unless the transfer filter is set. For example, flag 1 with transFilter null is dropped,
        // while the same row with a transFilter is kept.
        int transFlag = recordCursor.getInt(12);
        if (AppConfig.hideTransfers == true && transFlag == 1) {
          add_flag = false;
        } else {
          add_flag = true;
        }
        if (AppConfig.hideTransfers == true && transFilter != null) {
          add_flag = true;
        }

        if (add_flag) {
          // Once an invoice filter is set, a row is dropped unless its invoice field matches. For
          // "AB12345678,CD87654321", the first entry "AB12345678" gives the suffix "678", which
          // matches the tag "678" ignoring case. Invoice fields that are empty or no more than two
          // characters long never match.
          if (0 < taskAmount) {
            add_flag = false;
            String invoice = recordCursor.getString(11);
            if (AppUtils.isEmpty(invoice) || invoice.length() <= 2) {
            } else {
              String temp = invoice.split(",")[0]; // 取第一張發票字軌
              if (temp.length() >= 3) {
                temp = temp.substring(temp.length() - 3, temp.length()); // 取發票後三碼
                for (int i = 0; i < taskAmount; i++) {
                  if (temp.equalsIgnoreCase(invoiceTags[i])) {
                    add_flag = true;
                  }
                }
              }
            }
          }
          if (add_flag) {
            // Column map used here: 0 id, 1 amount, 2 date, 3 kind, 4 second-level kind, 5 account
            // id, 6 remark, 8 detail, 9 type, 10 photo path, 12 transfer flag, 13 GPS text.
            recIds.add(recordCursor.getInt(0));

            String acc = AppConfig.valueById(accountTableIds, accountNames, recordCursor.getInt(5));
            // The summary line is the account name, followed by " ," and the remark when the
            // remark is not empty.
            if (!recordCursor.getString(6).equalsIgnoreCase("")) {
              acc += " ," + recordCursor.getString(6);
            }

            amounts.add(recordCursor.getString(1));
            dates.add(recordCursor.getString(2));

            summaries.add(acc);
            recTypes.add(recordCursor.getString(9));
            photoPaths.add(recordCursor.getString(10));
            recordAccountIds.add(recordCursor.getString(5));
            gpsLocations.add(recordCursor.getString(13));
            transFlags.add(recordCursor.getString(12));
            details.add(recordCursor.getString(8));
            remarks.add(recordCursor.getString(6));

            // Example: an expense of 100 in an account with rate 30 lowers the total by 3000; with
            // a rate of 0 it lowers it by 100, because 0 becomes 1.
            float rate = AppConfig
                .toFloat(AppConfig.valueById(accountTableIds, accountRates, recordCursor.getInt(5)));
            if (rate == 0)
              rate = 1;
            rates.add(rate);

            // Kind labels and icon keys come from the expense or income tables according to column
            // 9. An expense of 100 and an income of 250, both at rate 1, give a total of 150.
            if (recordCursor.getString(9).equalsIgnoreCase("1") == true) {
              kindLabels.add(AppConfig.valueById(kindIds, kindNames, recordCursor.getInt(3)));
              kindsLabels.add(AppConfig.valueById(kindsIds, kindsNames, recordCursor.getInt(4)));
              iconKeys.add(AppConfig.valueById(kindIds, kindIcons, recordCursor.getInt(3)));
              totalMoney -= (AppConfig.toFloat(recordCursor.getString(1)) * rate);
            }
            if (recordCursor.getString(9).equalsIgnoreCase("2") == true) {
              kindLabels.add(AppConfig.valueById(inKindIds, inKindNames, recordCursor.getInt(3)));
              kindsLabels.add(AppConfig.valueById(inKindsIds, inKindsNames, recordCursor.getInt(4)));
              iconKeys.add(AppConfig.valueById(inKindIds, inKindIcons, recordCursor.getInt(3)));
              totalMoney += (rate * AppConfig.toFloat(recordCursor.getString(1)));
            }
            // Counts only the rows that passed the transfer and invoice checks, so it always
            // equals the number of rows added to the lists.
            count++;
          }
        }
      } while (recordCursor.moveToNext());
    }

    // Both the cursor and the database are closed here, once every needed value has been copied
    // into the lists.
    recordCursor.close();
    db.close();

    // A new adapter is attached on every reload; it reads the outer lists, so it always shows the
    // rows gathered above.
    recordList = (ListView) findViewById(R.id.reclist);
    recordAdapter = new RecordAdapter(this);
    recordList.setAdapter(recordAdapter);
    // 依期間模式可左右滑動切換
     if (this.pageMode >= 1001 && this.pageMode <= 1004) {
    gestureDetector = new GestureDetector(new SwipeGestureListener());
    touchListener = new View.OnTouchListener()	{
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
      }};
      recordList.setOnTouchListener(touchListener);
     }
    recordList.setOnItemClickListener(this.itemClickListener);
    recordList.setOnItemLongClickListener(this.itemLongClickListener);
    this.registerForContextMenu(recordList);

    // Count and total are formatted with AppConfig. The total is the signed, rate-weighted sum
    // built in the loop above.
    countView.setText(getResources().getString(R.string.rec_rec) + AppConfig.formatNumber("", count));
    totalView.setText(getResources().getString(R.string.rec_total)
        + AppConfig.currencySymbol + " "
        + AppConfig.formatMoney(AppConfig.formatNumber("", totalMoney)));

    if (count == 0) {
      AppConfig.showMessage(this, getResources().getString(R.string.rec_nodata), false);
    }

    strView.startScroll();

  }

  /**
   * Handles three result paths: 9001 from the password screen, 1001/1002 from the record editor,
   * and everything else only reaches super.
   */
  @Override
  protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
    // ----------- 查詢RecView ------------------
    if (requestCode == 9001 && resultCode != RESULT_OK) {
      // A cancelled password screen closes this screen. The check below needs RESULT_OK, so
      // finishing here is never followed by a load.
      this.finish();
    }
    // After a successful password check, loading follows the same path that onCreate takes when no
    // password is set.
    if (requestCode == 9001 && resultCode == RESULT_OK) {

      if (startDate == null) {
        showSearchDialog(true);
      } else {
        reloadRecords(extras);
      }
    dbHelper.close();
    applyTheme();
    }

    // Editor result for an expense (1001) or an income (1002) record at selectedIndex. The
    // returned data must carry extras, which are read without a null check.
    if ((requestCode == 1001 || requestCode == 1002)
         
        && resultCode == RESULT_OK) {
      Bundle modeBundle = data.getExtras();

    // refresh account table
      accountNames.clear();
      accountTableIds.clear();
      accountMoney.clear();
      accountRates.clear();
      // Accounts are reloaded because an edit can change balances and rates. loadLookupTables then
      // clears and refills all account lists again in accsort order, and that order is the one the
      // patch below uses.
      accountCursor = dbHelper.queryTable("acc_table");
     if (accountCursor.moveToFirst()) {
        do {
          accountNames.add(accountCursor.getString(1));
          accountTableIds.add(accountCursor.getInt(0));
          accountMoney.add(accountCursor.getString(4));
          accountRates.add(accountCursor.getString(2));

        } while (accountCursor.moveToNext());

      }
      accountCursor.close();
      dbHelper.close();
      loadLookupTables();

      // A deletion made in the editor removes the row at selectedIndex from all fifteen lists, the
      // same set that removeRecord clears.
      if (modeBundle.getBoolean("delete")) {
        this.recIds.remove(selectedIndex);
        this.recTypes.remove(selectedIndex);
        this.summaries.remove(selectedIndex);
        this.amounts.remove(selectedIndex);
        this.dates.remove(selectedIndex);
        this.kindLabels.remove(selectedIndex);
        this.kindsLabels.remove(selectedIndex);
        this.details.remove(selectedIndex);
        this.recordAccountIds.remove(selectedIndex);
        this.iconKeys.remove(selectedIndex);
        this.gpsLocations.remove(selectedIndex);
        this.transFlags.remove(selectedIndex);
        this.rates.remove(selectedIndex);
        this.photoPaths.remove(selectedIndex);
          this.remarks.remove(selectedIndex);

        } else {
        // Otherwise the row is patched in place from the editor's Bundle. The record's type is
        // kept, so its labels are drawn from the expense or the income tables according to the old
        // recTypes value.
        final String recordId = modeBundle.getString("_ID");

        final String money = modeBundle.getString("Money");
        final String date = modeBundle.getString("Date");
        
        final String kind = Integer.toString(modeBundle.getInt("Kind"));
        final String kinds = Integer.toString(modeBundle.getInt("Kinds"));
        final String accounts = Integer.toString(modeBundle.getInt("AccountDialog"));
        final String remark = modeBundle.getString("Remark");
        final String item = Integer.toString(modeBundle.getInt("Item"));
        final String photoPath = modeBundle.getString("Photo");
        final String location = modeBundle.getString("GPS");

        this.photoPaths.set(selectedIndex, photoPath);
        this.recordAccountIds.set(selectedIndex, accounts);
        this.amounts.set(selectedIndex, money);
        this.dates.set(selectedIndex, date);

        String newSummary;
        // Prefixing "0" still parses to the same id: the account 5 arrives as "5", becomes "05"
        // and parses to 5.
        newSummary = AppConfig.valueById(accountTableIds, accountNames, Integer.parseInt("0" + accounts));
        if (remark != null && !remark.equalsIgnoreCase("")) {
          newSummary += " ," + remark;
        }

        this.summaries.set(selectedIndex, newSummary);
        this.gpsLocations.set(selectedIndex, location);
        // Same rate rule as during loading: the account's rate, with 0 replaced by 1.
        this.rates.set(selectedIndex, AppConfig.toFloat(AppConfig.valueById(accountTableIds, accountRates, Integer.parseInt("0" + accounts)).toString()));
        if (this.rates.get(selectedIndex) == 0)
          this.rates.set(selectedIndex, 1f);
        if (this.recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
          this.kindLabels.set(selectedIndex, AppConfig.valueById(kindIds, kindNames, Integer.parseInt("0" + kind)));
          this.kindsLabels.set(selectedIndex, AppConfig.valueById(kindsIds, kindsNames, Integer.parseInt("0" + kinds)));
          this.iconKeys.set(selectedIndex, AppConfig.valueById(kindIds, kindIcons, Integer.parseInt("0" + kind)));
        } else if (this.recTypes.get(selectedIndex).equalsIgnoreCase("2")) {
          this.kindLabels.set(selectedIndex,
                              AppConfig.valueById(inKindIds, inKindNames, Integer.parseInt("0" + kind)));
          this.kindsLabels.set(selectedIndex,
              AppConfig.valueById(inKindsIds, inKindsNames, Integer.parseInt("0" + kinds)));
          this.iconKeys.set(selectedIndex, AppConfig.valueById(inKindIds, inKindIcons, Integer.parseInt("0" + kind)));
        }
      }

      // Redraws the list first, then recomputes the total over every remaining row with the same
      // signs as reloadRecords: expenses subtract, anything else adds.
      recordAdapter.notifyDataSetChanged();

        float totalMoney = 0;
      for (int i = 0; i < recIds.size(); i++) {
        if (recTypes.get(i).equalsIgnoreCase("1")) {
          float n = AppConfig.toFloat(amounts.get(i));
          totalMoney -= (rates.get(i) * n);
        } else {
          float m = AppConfig.toFloat(amounts.get(i));
          totalMoney += rates.get(i) * m;
        }

      }
      // The count is read from the adapter, which reflects the lists after any removal above.
      countView.setText(getResources().getString(R.string.rec_rec)
                        + AppConfig.formatNumber("", recordAdapter.getCount()));
      totalView.setText(getResources().getString(R.string.rec_total) + AppConfig.currencySymbol + 
                        " " + AppConfig.formatMoney(AppConfig.formatNumber("", totalMoney)));

  
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  // ======================
  // === Interactions =====
  // ======================

  // 0.Back
  private View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (AppConfig.vibrateEnabled) {
        ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
          .vibrate(AppConfig.vibrateDuration);
      }
      // Returns the original launch Intent with RESULT_OK, so the caller gets back the extras it
      // passed in.
      RecView.this.setResult(RESULT_OK, launchIntent);
      RecView.this.finish();
    }
  };

  // 1.Search
  private View.OnClickListener searchClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (AppConfig.vibrateEnabled) {
        ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
          .vibrate(AppConfig.vibrateDuration);
      }
      // false means cancelling this dialog only closes it; the screen stays open on the current
      // results.
      showSearchDialog(false);

    }
  };

  // 2.Showing calendar
  private View.OnClickListener startDateClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      // The picker opens on the stored date. Calendar months start at 0, so the picker's month 2
      // is written as "03". The new text goes into startDateText, which the search dialog's OK
      // button reads.
      new DatePickerDialog(RecView.this, new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
          startYear = year;
          startMonth = month;
          startDay = dayOfMonth;
          startDateText = new StringBuilder().append(year).append("/")
                                             .append(padTwoDigits(month + 1)).append("/")
                                             .append(padTwoDigits(dayOfMonth));
          startDateEdit.setText(startDateText);
        }
      }, startYear, startMonth, startDay).show();
    }
  };

  private View.OnClickListener endDateClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Mirror of the start picker for endYear, endMonth, endDay and endDateText.
      new DatePickerDialog(RecView.this, new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
          endYear = year;
          endMonth = month;
          endDay = dayOfMonth;
          endDateText = new StringBuilder().append(year).append("/").append(padTwoDigits(month + 1))
                                           .append("/").append(padTwoDigits(dayOfMonth));
          endDateEdit.setText(endDateText);
        }
      }, endYear, endMonth, endDay).show();

    }
  };

  /**
   * Remark search: the box is prefilled with the current remark filter. OK reruns the query
   * keeping only the date range.
   */
  private View.OnClickListener queryClickListener
      = new View.OnClickListener() {
    public void onClick(View v) {
      if (AppConfig.vibrateEnabled) {
        ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
          .vibrate(AppConfig.vibrateDuration);
      }

      LayoutInflater inflater = LayoutInflater.from(RecView.this);
      View textEntryView = inflater.inflate(R.layout.datainput, null);

      final EditText inputview = (EditText) textEntryView.findViewById(R.id.input);
      if (RecView.this.remarkFilter != null) {
        inputview.setText(RecView.this.remarkFilter);
      }

      new AlertDialog.Builder(RecView.this)

      .setTitle(getString(R.string.rec_schmemo))


          .setView(textEntryView)


          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              String keywords = inputview.getText().toString();
              // 依備註重新查詢記帳記錄
              Bundle extras = new Bundle();
              // Only the dates and the remark go into this Bundle, so reloadRecords clears the
              // kind, account, item, invoice and transfer filters.
              extras.clear();
              if (startDate != null) {
                extras.putString("startDate", startDate);
              }
              if (endDate != null) {
                extras.putString("endDate", endDate);
              }
              extras.putString("remark", keywords);
              reloadRecords(extras);
            }
          })

          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
          })
          .show();
      v.setVisibility(View.VISIBLE);
    }
  };

  /**
   * Sort dialog: it opens with the current sortMode checked, and picking an entry stores its index
   * and reruns the query.
   */
  private View.OnClickListener sortClickListener
      = new View.OnClickListener() {
    public void onClick(View v) {
      if (AppConfig.vibrateEnabled) {
        ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
          .vibrate(AppConfig.vibrateDuration);
      }

      List<String> itemList = new ArrayList<String>();

      itemList.add(getResources().getString(R.string.rec_sort1));
      itemList.add(getResources().getString(R.string.rec_sort2));
      itemList.add(getResources().getString(R.string.rec_sort3));
      itemList.add(getResources().getString(R.string.rec_sort4));

      final CharSequence[] items = itemList.toArray(new String[itemList.size()]);
      AlertDialog.Builder builder = new AlertDialog.Builder(RecView.this);
      builder.setSingleChoiceItems(items, sortMode, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int selectedIndex) {
          RecView.this.sortMode = selectedIndex;
          // When queryArgs is null, reloadRecords keeps the current filter fields and only the
          // ORDER BY changes.
          reloadRecords(queryArgs);
          dialog.cancel();

        }

      });
      builder.setTitle(getResources().getString(R.string.rec_sorttitle));
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }
  };

  // 4.Edit mode
  private View.OnClickListener editClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (AppConfig.vibrateEnabled) {
        ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
          .vibrate(AppConfig.vibrateDuration);
      }
      // Toggles between Normal and Edit and swaps the button text to match.
      switch (editMode) {
        case Normal:
          editMode = Keys.EEditMode.Edit;
          editButton.setText(getString(R.string.btn_edit_done));
          break;
        case Edit:
          editMode = Keys.EEditMode.Normal;
          editButton.setText(getString(R.string.btn_edit));
          break;
        default:
          break;
      }
      // Redrawing makes getView show or hide each row's info button for the new mode.
      if (recordAdapter != null) {
        recordAdapter.notifyDataSetChanged();
      } else {
        recordAdapter = new RecordAdapter(RecView.this);
      }
    }
  };

  /**
   * Attached to kindInSpinner in showSearchDialog. Choosing a non-blank income kind resets the
   * expense spinner to "----", so the OK handler sees only one of the two kinds.
   */
  private AdapterView.OnItemSelectedListener kindItemSelectedListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
      // 選了收入類別時, 清除支出類別
      adapterView.setVisibility(View.VISIBLE);

      if (RecView.this.kindInSpinner.getSelectedItemPosition() != 0) {
        RecView.this.kindSpinner.setSelection(0);
      }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
      return;
    }
  };

  /**
   * Attached to kindSpinner. Choosing a non-blank expense kind resets the income spinner to
   * "----".
   */
  private AdapterView.OnItemSelectedListener kindInItemSelectedListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
      // 選了支出類別時, 清除收入類別
      adapterView.setVisibility(View.VISIBLE);

      if (RecView.this.kindSpinner.getSelectedItemPosition() != 0) {
        RecView.this.kindInSpinner.setSelection(0);
      }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
      return;
    }
  };

  /**
   * Attached to the account spinner; it changes nothing but visibility, and the choice is read
   * only when OK is pressed.
   */
  private AdapterView.OnItemSelectedListener accountItemSelectedListener = new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
      adapterView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
      return;
    }
  };

  // ------onRefresh---------------------------------------------------------------------------------

  private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
    @Override
    public void onRefresh() {
      Log.d("listview", "pull");
    }
  };

  private AdapterView.OnItemClickListener itemClickListener
      = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The clicked position indexes the parallel lists, and later edit results are applied to
      // this same index.
      selectedIndex = position;
      if (AppConfig.vibrateEnabled) {
        ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
          .vibrate(AppConfig.vibrateDuration);
      }

      // ----------- 查詢開銷 ---------------------
      if (transFlags.get(selectedIndex) == null ||
          (transFlags.get(selectedIndex) != null &&
          !(transFlags.get(selectedIndex).toString().equalsIgnoreCase("1")))) {
        // Only non-transfer rows reach this branch. Normal mode opens the editor, while Edit mode
        // opens the row menu instead.
        if (RecView.this.editMode == Keys.EEditMode.Normal) {
          if (RecView.this.recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
            // 跳到開銷編輯畫面
            Intent intent1 = new Intent();
            intent1.setClass(RecView.this, ExpenseManagerController.class);
            // 準備一個Bundle要帶進下一個畫面的參數
            Bundle mode1 = new Bundle();
            // The editor receives "mode" "1", the record id and modeType 1 for an expense. Request
            // code 1001 sends its result to the edit branch of onActivityResult.
            mode1.putString("mode", "1");
            mode1.putString("modeid", Integer.toString(recIds.get(selectedIndex)));

            mode1.putInt("modeType", 1);
              // 把bundle放進intent中
            intent1.putExtras(mode1);
            startActivityForResult(intent1, 1001);

            overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
          } else {
            // 跳到收入編輯畫面
            Intent intent1 = new Intent();
            intent1.setClass(RecView.this, ExpenseManagerController.class);

            // 準備一個Bundle要帶進下一個畫面的參數
            Bundle mode1 = new Bundle();
            mode1.putString("mode", "1");
            mode1.putString("modeid", Integer.toString(recIds.get(selectedIndex)));
            // modeType 2 and request code 1002 mark an income record; the result path is the same
            // as for 1001.
            mode1.putInt("modeType", 2);
              // 把bundle放進intent中
            intent1.putExtras(mode1);
            startActivityForResult(intent1, 1002);

            overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
          }
        } else {

          showRowMenu();
        }
      } else {

        // Transfer rows are not opened in the editor; a hint dialog is shown that includes the
        // row's remark.
        String msg = String.format(getString(R.string.dlg_trans_hint),
                                   remarks.get(selectedIndex));
        DialogUtilis.showAlert(RecView.this,
                       getString(R.string.alert_title), msg);
      }
    }

  };

  private AdapterView.OnItemLongClickListener itemLongClickListener
      = new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      // Records the row before opening the menu, because every menu action reads selectedIndex.
      selectedIndex = position;
      showRowMenu();
      // return false : 會產生listView onclick事件
      return true;
    }

  };

  // ======================
  // === Helper Methods ===
  // ======================

  private void showSearchDialog(Boolean finishOnCancel) {
    // 搜尋條件畫面
    LayoutInflater inflater = LayoutInflater.from(RecView.this);
    // Builds the search dialog. Its fields show the current filters where they are set, and
    // otherwise the default period from AppConfig.startDay and AppConfig.endDay.
    View textEntryView = inflater.inflate(R.layout.searchinput, null);

    startDateEdit = (EditText) textEntryView.findViewById(R.id.s_startDate);
    this.endDateEdit = (EditText) textEntryView.findViewById(R.id.s_endDate);
    final EditText remarkEdit = (EditText) textEntryView.findViewById(R.id.oRemark);
    final EditText invoiceEdit = (EditText ) textEntryView.findViewById(R.id.oInvoice);
    // Today's date seeds the picker fields. The text set from it here is replaced below by the
    // configured default period, and then by any existing start or end date.
    Calendar cal = Calendar.getInstance();
    startYear = cal.get(Calendar.YEAR);
    startMonth = cal.get(Calendar.MONTH);
    startDay = cal.get(Calendar.DAY_OF_MONTH);
    endYear = cal.get(Calendar.YEAR);
    endMonth = cal.get(Calendar.MONTH);
    endDay = cal.get(Calendar.DAY_OF_MONTH);
    startDateEdit.setText(new StringBuilder().append(startYear).append("/")
                                             .append(padTwoDigits(startMonth + 1)).append("/")
                                             .append(padTwoDigits(startDay)));
    startDateEdit.setOnClickListener(this.startDateClickListener);
    endDateEdit.setText(new StringBuilder().append(endYear).append("/")
                                           .append(padTwoDigits(endMonth + 1)).append("/")
                                           .append(padTwoDigits(endDay)));
    endDateEdit.setOnClickListener(this.endDateClickListener);
    kindSpinner = (Spinner) textEntryView.findViewById(R.id.oKind);
    kindInSpinner = (Spinner) textEntryView.findViewById(R.id.oKind_in);
    accountSpinner = (Spinner) textEntryView.findViewById(R.id.oAccount);

    if (remarkFilter != null) {
      remarkEdit.setText(remarkFilter);
    }
    
    if (invoiceFilter != null) {
      invoiceEdit.setText(invoiceFilter);
    }

    // setup kind spinner

    kindSpinnerItems.clear();
    // "----" at position 0 stands for no kind filter, so each real kind sits one position after
    // its index in kindNames.
    kindSpinnerItems.addAll(kindNames);
    kindSpinnerItems.add(0, "----");
    kindAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item,
                                           kindSpinnerItems);
    kindAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
    kindSpinner.setAdapter(kindAdapter);

    if (kindAdapter.getCount() >= 2) {
      kindSpinner.setSelection(1);
    }

    // The listener that resets the income spinner is attached to this expense spinner.
    kindSpinner.setOnItemSelectedListener(this.kindInItemSelectedListener);
        
    // Position 0 is the default. An expense kind filter (type 1) then selects its entry at the
    // position AppConfig.indexOf returns plus one, so an id found at list index 1 lands on spinner
    // position 2.
    kindSpinner.setSelection(0);

    if (kindFilter != null && typeFilter.intValue() == 1) {
      kindSpinner.setSelection(AppConfig.indexOf(kindIds, Integer.parseInt(kindFilter)) + 1, true);
    }

    // setup kind in spinner
    kindInSpinnerItems.clear();
    kindInSpinnerItems.addAll(inKindNames);
    kindInSpinnerItems.add(0, "----");
    kindInAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item,
                                             kindInSpinnerItems);
    kindInAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
    kindInSpinner.setAdapter(kindInAdapter);

    if (kindInAdapter.getCount() >= 2) {
      kindInSpinner.setSelection(1);
    }

    kindInSpinner.setOnItemSelectedListener(this.kindItemSelectedListener);
        
    kindInSpinner.setSelection(0);

    // An income kind filter (type 2) selects its entry in the income spinner with the same
    // plus-one offset.
    if (kindFilter != null && typeFilter.intValue() == 2) {
      kindInSpinner.setSelection(AppConfig.indexOf(inKindIds, Integer.parseInt(kindFilter)) + 1, true);
    }


    // setup account spinner
    accountSpinnerItems.clear();
    // The account spinner follows the same pattern: "----" first, and any current account filter
    // selected at its index plus one.
    accountSpinnerItems.addAll(accountNames);
    accountSpinnerItems.add(0, "----");
    accountAdapter = new ArrayAdapter<String>(this, R.layout.sst_simple_spinner_item,
                                              accountSpinnerItems);
    accountAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
    accountSpinner.setAdapter(accountAdapter);
    if (accountAdapter.getCount() >= 2) {
      accountSpinner.setSelection(1);
    }

    accountSpinner.setOnItemSelectedListener(this.accountItemSelectedListener);
        
    accountSpinner.setSelection(0);
    if (accountFilter != null) {
      accountSpinner.setSelection(AppConfig.indexOf(accountTableIds, Integer.parseInt(accountFilter)) + 1,
                                  true);
    }


    // Stored for the Cancel button, which closes the whole screen only when this is true.
    this.finishOnCancel = finishOnCancel;

    // 依設定的起始日計算預設查詢區間
    Calendar cal1 = Calendar.getInstance();
    // Default period start: startDay 0 means the first of the current month, and any other value
    // is that day of the current month. With startDay 25, the period starts on the 25th.
    if (AppConfig.startDay == 0) {
      // 取月的第1天
      cal1.set(Calendar.DATE, 1);
    } else {
      cal1.set(Calendar.DATE, AppConfig.startDay);
    }

    startDateText = new StringBuilder().append(cal1.get(Calendar.YEAR)).append("/")
                                       .append(AppConfig.twoDigits(cal1.get(Calendar.MONTH) + 1)).append("/")
                                       .append(AppConfig.twoDigits(cal1.get(Calendar.DAY_OF_MONTH)));

    startDateEdit.setText(startDateText);

    // Default period end: endDay 0 takes the last day of the start's month. Otherwise it takes
    // endDay in the next month, capped at that month's length, so endDay 31 in a 30-day month
    // gives the 30th.
    if (AppConfig.endDay == 0) {
      // 取得目前月最大日,設定值給該日.
      cal1.set(Calendar.DATE, cal1.getActualMaximum(Calendar.DATE));
    } else {
      cal1.set(Calendar.DATE, 1);
      // 結束日落在下個月
      cal1.add(Calendar.MONTH, 1);
      cal1.set(Calendar.DATE, Math.min(AppConfig.endDay, cal1.getActualMaximum(Calendar.DATE)));
    }


    endDateText = new StringBuilder().append(cal1.get(Calendar.YEAR)).append("/")
                                     .append(AppConfig.twoDigits(cal1.get(Calendar.MONTH) + 1)).append("/")
                                     .append(AppConfig.twoDigits(cal1.get(Calendar.DAY_OF_MONTH)));

    endDateEdit.setText(endDateText);

    // Existing date filters win over the configured default period.
    if (startDate != null) {
      startDateText = new StringBuilder(startDate);
      startDateEdit.setText(startDate);
    }

    if (endDate != null) {
      endDateText = new StringBuilder(endDate);
      endDateEdit.setText(endDate);
    }

    new AlertDialog.Builder(RecView.this)


        .setTitle(this.getResources().getString(R.string.rec_search))


        .setView(textEntryView)


       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            // Builds a Bundle holding every filter and passes it to reloadRecords. Keys set to
            // null clear their filters there.
            Bundle extras = new Bundle();
            extras.putString("startDate", startDateText.toString());
            extras.putString("endDate", endDateText.toString());

            

            // The item and transfer filters have no field in this dialog, so their current values
            // are carried over unchanged.
            if (itemFilter != null) {
              extras.putString("item", itemFilter.toString());
            }

            if (accountFilter != null) {
              extras.putString("account", accountFilter);
            }
            if (transFilter != null) {
              extras.putString("trans", transFilter);
            }

            startDate = startDateText.toString();
            endDate = endDateText.toString();


            // ArrayAdapter item ids equal positions, so id 0 is "----". Spinner position 3 maps to
            // accountTableIds.get(2).
            if (accountSpinner.getSelectedItemId() != 0) {
              int i = accountTableIds.get(accountSpinner.getSelectedItemPosition() - 1);
              accountFilter = Long.toString(i);
              extras.putString("account", accountFilter);
            } else {
              extras.putString("account", null);
            }

            // When both kind spinners are set, the expense kind wins and "type" is 1; the income
            // kind gives type 2. With neither, "type" is absent and reloadRecords reads it as 0.
            if (kindSpinner.getSelectedItemId() != 0) {
              int j = kindIds.get(kindSpinner.getSelectedItemPosition() - 1);
              kindFilter = Long.toString(j);
              extras.putInt("type", 1);
              extras.putString("kind", kindFilter);


            } else if (kindInSpinner.getSelectedItemId() != 0) {
              int j = inKindIds.get(kindInSpinner.getSelectedItemPosition() - 1);
              kindFilter = Long.toString(j);
              extras.putInt("type", 2);
              extras.putString("kind", kindFilter);

            } else {
              extras.putString("kind", null);

            }
            // An empty box sends null, which reloadRecords turns into no remark filter; the
            // invoice box below works the same way.
            if (!remarkEdit.getText().toString().equalsIgnoreCase("")) {
              remarkFilter = remarkEdit.getText().toString();
              extras.putString("remark", remarkFilter);
            } else {
              extras.putString("remark", null);
            }
            
            if (!invoiceEdit.getText().toString().equalsIgnoreCase("")) {
              invoiceFilter = invoiceEdit.getText().toString();
              extras.putString("invoice", invoiceFilter);
            } else {
              extras.putString("invoice", null);
            }
            reloadRecords(extras);
          }
        })

        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          // Cancel closes the screen only when the dialog opened on a screen with no query yet, so
          // there would be no list left to show.
          public void onClick(DialogInterface dialog, int whichButton) {
            if (RecView.this.finishOnCancel.booleanValue()) {
              RecView.this.finish();
            }
          }
        })
        .show();

  }

  // Padding to 2 digits
  private String padTwoDigits(int digits) {
    // Pads single-digit values with a leading zero: 7 gives "07" and 12 stays "12". This keeps the
    // date text comparable as plain text in the query.
    String result = digits + "";
    if (result.length() == 1) {
      result = "0" + result;
    }
    return result;
  }

  @Override
  protected void finalize() {
    // Closes the helper when the activity object is finalised.
    dbHelper.close();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Handles only the first back press (repeat count 0), returning the same result as the back
    // button.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      // 直接返回上一頁
      setResult(RESULT_OK, launchIntent);
      finish();
      return true;
          }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Starts widget2.UpdateService only when the screen was launched without extras.
    if (launchIntent.getExtras() == null)
            startService(new Intent(this, widget2.UpdateService.class));
  }


  /**
   * Per-row view references, stored as the row's tag so that recycled rows skip findViewById.
   */
  private class ViewHolder {
    TextView nameView;
    TextView moneyView;
    TextView dateView;
    TextView kindView;
    ImageView iconView;
    ImageView infoButton;
    RelativeLayout infoLayout;
  }

  /**
   * Adapter over the outer parallel lists. The row count is recIds.size(), the item id is the
   * position, and removeRecord/clearRecords change the lists and redraw the list.
   */
  public class RecordAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public RecordAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {

      return recIds.size();
    }

    @Override
    public Object getItem(int position) {
      return recIds.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder;
      // Rows are inflated only when no recycled view is given; otherwise the tagged holder is
      // reused.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.rec_layout, null);
        holder = new ViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.fName);
        holder.moneyView = (TextView) convertView.findViewById(R.id.fMoney);
        holder.dateView = (TextView) convertView.findViewById(R.id.fDate);
        holder.kindView = (TextView) convertView.findViewById(R.id.fKind);
        holder.iconView = (ImageView) convertView.findViewById(R.id.fIcon);
        holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
        holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.nameView.setText(summaries.get(position).toString());
      holder.dateView.setText(dates.get(position).toString());
      // The second-level kind label is shown by default; transfer rows replace it below with a
      // transfer label.
      holder.kindView.setText(kindsLabels.get(position).toString());

      // Income rows: blue amount with the income prefix, and an icon from the income icon key.
      if (recTypes.get(position).toString().equalsIgnoreCase("2")) {
        holder.moneyView.setTextColor(getResources().getColor(R.color.blue));
        holder.moneyView.setText(AppConfig.incomePrefix
                                 + " " + AppConfig.currencySymbol + " "
                                 + AppConfig.formatMoney(amounts.get(position).toString()));
        holder.iconView
            .setImageResource(AppConfig.getIncomeIconResId(RecView.this, iconKeys.get(position).toString()));

        if (!(transFlags.get(position) == null) &&
            transFlags.get(position).equalsIgnoreCase("1")) {

          holder.kindView.setText(R.string.text_trans_income);
        }
      }

      // Expense rows: red amount with the expense prefix, and an icon from the expense icon key.
      if (recTypes.get(position).toString().equalsIgnoreCase("1")) {
        holder.moneyView.setTextColor(getResources().getColor(R.color.red));
        holder.moneyView.setText(AppConfig.expensePrefix
                                 + " " + AppConfig.currencySymbol + " "
                                 + AppConfig.formatMoney(amounts.get(position).toString()));
        holder.iconView
            .setImageResource(AppConfig.getExpenseIconResId(RecView.this, iconKeys.get(position).toString()));

        if (!(transFlags.get(position) == null) &&
            transFlags.get(position).equalsIgnoreCase("1")) {
          holder.kindView.setText(R.string.text_trans_expense);
        }
      }

      // When photos are enabled, a record's photo replaces its kind icon.
      if (AppConfig.showPhotos && !AppUtils.isEmpty(photoPaths.get(position))) {
        Bitmap bitmap = AppConfig.loadBitmap(photoPaths.get(position));
        holder.iconView.setImageBitmap(bitmap);
      }

      // Because rows are recycled, each call sets the info area's visibility explicitly. In Edit
      // mode the button gets a listener bound to this row's position.
      switch (editMode) {
        case Normal:
          holder.infoLayout.setVisibility(View.GONE);
          break;
        case Edit:
          holder.infoLayout.setVisibility(View.VISIBLE);
          holder.infoButton.setOnClickListener(new RowMenuClickListener(position));
          break;
        default:
          break;
      }

      return convertView;
    }

    /**
     * Removes one row from all fifteen lists and redraws; a negative position (such as
     * selectedIndex -1) is ignored.
     */
    public void removeRecord(int pos) {
      if (pos >= 0) {
        recIds.remove(pos);
        recTypes.remove(pos);
        amounts.remove(pos);
        summaries.remove(pos);
        dates.remove(pos);
        rates.remove(pos);
        kindLabels.remove(pos);
        kindsLabels.remove(pos);
        details.remove(pos);
        recordAccountIds.remove(pos);
        iconKeys.remove(pos);
        gpsLocations.remove(pos);
        transFlags.remove(pos);
        photoPaths.remove(pos);
        remarks.remove(pos);

        notifyDataSetChanged();
      }
    }

    /**
     * Empties all fifteen lists and redraws; reloadRecords calls this before it runs a new query.
     */
    public void clearRecords() {
      recIds.clear();
      recTypes.clear();
      amounts.clear();
      rates.clear();
      summaries.clear();
      dates.clear();
      kindLabels.clear();
      kindsLabels.clear();
      details.clear();
      recordAccountIds.clear();
      iconKeys.clear();
      gpsLocations.clear();
      transFlags.clear();
      photoPaths.clear();
      remarks.clear();

      notifyDataSetChanged();
    }
  }

  /**
   * Listener that captures the row position when the row is drawn, so the info button acts on the
   * row it belongs to.
   */
  class RowMenuClickListener implements View.OnClickListener {
    private int position;

    RowMenuClickListener(int pos) {
      this.position = pos;
    }

    @Override
    public void onClick(View v) {
      // 震動
      AppConfig.clickFeedback(RecView.this);
      selectedIndex = position;

      showRowMenu();
    }
  }

  /**
   * Row menu with three entries whose order matches onRowMenuSelected: 0 edit, 1 map, 2 delete.
   * Entry 0 is only pre-checked; tapping any entry closes the dialog and runs that action.
   */
  private void showRowMenu() {
    List<String> itemList = new ArrayList<String>();

    itemList.add(getResources().getString(R.string.rec_menu1));
    itemList.add(getResources().getString(R.string.rec_menu2));
    itemList.add(getResources().getString(R.string.rec_menu3));

    final CharSequence[] items = itemList.toArray(new String[itemList.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(RecView.this);
    builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        dialog.cancel();

        onRowMenuSelected(item);
      }
    });

    builder.setTitle(getResources().getString(R.string.main_menu3_title));
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();

  }

  /**
   * Runs the chosen row action on selectedIndex. Edit repeats the tap logic, including the
   * transfer hint, but without the mode check.
   */
  private void onRowMenuSelected(int item) {
    if (item == 0) {
      if(!(transFlags.get(selectedIndex) == null) &&
         (transFlags.get(selectedIndex).toString().equalsIgnoreCase("1"))){

        String msg = String.format(getString(R.string.dlg_trans_hint),
                                   remarks.get(selectedIndex));
        DialogUtilis.showAlert(RecView.this,
                       getString(R.string.alert_title), msg);
      } else if (RecView.this.recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
        // 跳到開銷編輯畫面
        Intent intent1 = new Intent();
        intent1.setClass(RecView.this, ExpenseManagerController.class);
        // 準備一個Bundle要帶進下一個畫面的參數
        Bundle mode1 = new Bundle();
        mode1.putString("mode", "1");
        mode1.putString("modeid", Integer.toString(recIds.get(selectedIndex)));

        mode1.putInt("modeType", 1);
        // 把bundle放進intent中
        intent1.putExtras(mode1);
        startActivityForResult(intent1, 1001);

        overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
      } else {
        // 跳到收入編輯畫面
        Intent intent1 = new Intent();
        intent1.setClass(RecView.this, ExpenseManagerController.class);

        // 準備一個Bundle要帶進下一個畫面的參數
        Bundle mode1 = new Bundle();
        mode1.putString("mode", "1");
        mode1.putString("modeid", Integer.toString(recIds.get(selectedIndex)));
        mode1.putInt("modeType", 2);
        // 把bundle放進intent中
        intent1.putExtras(mode1);
        startActivityForResult(intent1, 1002);

        overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
      }
    }

    if (item == 1) {


      // GPS text is "lat,lon". Spaces are removed before splitting, so "12.5, 45.25" gives
      // latitude 12.5 and longitude 45.25.
      if (!AppUtils.isEmpty(gpsLocations.get(selectedIndex))) {
        // 跳到地圖畫面
        Intent intent2 = new Intent();
        intent2.setClass(RecView.this, CashMap.class);
        Bundle gpsBundle = new Bundle();

        String gps = gpsLocations.get(selectedIndex).replaceAll(" ", "");

        String[] locString = gps.split(",");

        gpsBundle.putDouble("Bundle_GPS_Lat", Double.valueOf(locString[0]));
        gpsBundle.putDouble("Bundle_GPS_Lon", Double.valueOf(locString[1]));

        intent2.putExtras(gpsBundle);
        // The map's own request code (10005), so its result does not reach the edit-result branch.
        startActivityForResult(intent2, 10005);
      } else {
        AppUtils.showToast(RecView.this, getString(R.string.map_hint));
      }
    }
    // 刪除
    if (item == 2) {
      // Deletion happens only after the user confirms in a dialog.
      DialogUtilis.showConfirm(this,
                     getString(R.string.alert_title), getString(R.string.title_delete_sure),
                     new DialogUtilis.ConfirmCallback() {
        @Override
        public void onConfirm(boolean confirmed) {
          if (confirmed) {
            deleteRecord();
          }
        }
      });
    }

  }

  /**
   * Deletes the selected record. It first reverses the record's effect on its account balance: an
   * expense adds the amount back and an income takes it off, so a balance of 500 becomes 620 after
   * deleting a 120 expense. Then it removes the row and refreshes the accounts and totals.
   */
  private void deleteRecord() {
    // 先取得相關資料 for 退帳用
    int recID = recIds.get(selectedIndex);
    String amount = amounts.get(selectedIndex);

    // [退帳]
    if (recTypes.get(selectedIndex).equalsIgnoreCase("1")) {
      // The account is found by parsing the row's account id text. The balance change uses the raw
      // amount, not the rate-weighted one.
      Float accMoney = AppConfig.toFloat(AppConfig.valueById(accountTableIds, accountMoney,
                                              Integer.parseInt(recordAccountIds.get(selectedIndex))));
      accMoney += AppConfig.toFloat(amount);
      dbHelper.updateField("acc_table",
                                  Integer.parseInt(recordAccountIds.get(selectedIndex)),
                                  "accMoney",
                                  Float.toString(accMoney));
    }
    if (recTypes.get(selectedIndex).equalsIgnoreCase("2")) {
      Float accMoney = AppConfig.toFloat(AppConfig.valueById(accountTableIds, accountMoney,
                                              Integer.parseInt(recordAccountIds.get(selectedIndex))));
      accMoney -= AppConfig.toFloat(amount);
      dbHelper.updateField("acc_table",
                                  Integer.parseInt(recordAccountIds.get(selectedIndex)),
                                  "accMoney",
                                  Float.toString(accMoney));
    }

  
    // 異動資料庫
    recordAdapter.removeRecord(selectedIndex);
    
    // The database delete uses the id saved before the row was removed from the lists.
    dbHelper.deleteById("rec_table", recID);

    Toast.makeText(this, getResources().getString(R.string.rec_delete1),
                   Toast.LENGTH_SHORT).show();
        
    // Accounts are reloaded so that a later deletion starts from the balance just written.
    accountNames.clear();
    accountTableIds.clear();
    accountMoney.clear();
    accountRates.clear();
    accountCursor = dbHelper.queryTable("acc_table");

    if (accountCursor.moveToFirst()) {
      do {
        accountNames.add(accountCursor.getString(1));
        accountTableIds.add(accountCursor.getInt(0));
        accountMoney.add(accountCursor.getString(4));
        accountRates.add(accountCursor.getString(2));

      } while (accountCursor.moveToNext());

    }
    accountCursor.close();
    dbHelper.close();
        
    // 重新計算總金額
    float totalMoney = 0;
    // The total is rebuilt from the remaining rows with the same signs and rates as reloadRecords.
    for (int i = 0; i < recIds.size(); i++) {
      if (recTypes.get(i).equalsIgnoreCase("1")) {
        float n = AppConfig.toFloat(amounts.get(i));
        totalMoney -= (rates.get(i) * n);
      } else {
        float m = AppConfig.toFloat(amounts.get(i));
        totalMoney += (rates.get(i) * m);
      }
    }

    countView.setText(getResources().getString(R.string.rec_rec)
                      + AppConfig.formatNumber("", recordAdapter.getCount()));
    totalView.setText(getResources().getString(R.string.rec_total)
                      + AppConfig.currencySymbol + " "
                      + AppConfig.formatMoney(AppConfig.formatNumber("", totalMoney)));

    recordAdapter.notifyDataSetChanged();
  }


  /**
   * Fills every lookup list from its table, clearing each list first so repeated calls do not
   * append. Column use: id 0; name 1 (column 2 for the second-level kind tables); icon 4 for
   * kinds; rate 2 and balance 4 for accounts.
   */
  private void loadLookupTables() {

    // kind table
    kindCursor = dbHelper.getDatabase().rawQuery("select * from kind_table order by sort desc", null);
    kindNames.clear();
    kindIds.clear();
    kindIcons.clear();
    if (kindCursor.moveToFirst()) {
      do {
        kindNames.add(kindCursor.getString(1));
        kindIds.add(kindCursor.getInt(0));
        kindIcons.add(kindCursor.getString(4));
      } while (kindCursor.moveToNext());

    }
    kindCursor.close();

    // kinds table
    kindsNames.clear();
    kindsIds.clear();
    kindsCursor = dbHelper.queryTable("kinds_table");
    if (kindsCursor.moveToFirst()) {
      do {
        kindsNames.add(kindsCursor.getString(2));
        kindsIds.add(kindsCursor.getInt(0));
      } while (kindsCursor.moveToNext());

    }
    kindsCursor.close();

    // kind in table
    inKindCursor = dbHelper.getDatabase().rawQuery("select * from in_kind_table order by sort desc", null);
    inKindNames.clear();
    inKindIds.clear();
    inKindIcons.clear();
    if (inKindCursor.moveToFirst()) {
      do {
        inKindNames.add(inKindCursor.getString(1));
        inKindIds.add(inKindCursor.getInt(0));
        inKindIcons.add(inKindCursor.getString(4));
      } while (inKindCursor.moveToNext());

    }
    inKindCursor.close();

    // kinds in table
    inKindsNames.clear();
    inKindsIds.clear();
    inKindsCursor = dbHelper.queryTable("in_kinds_table");
    if (inKindsCursor.moveToFirst()) {
      do {
        inKindsNames.add(inKindsCursor.getString(2));
        inKindsIds.add(inKindsCursor.getInt(0));
      } while (inKindsCursor.moveToNext());

    }
    inKindsCursor.close();

    // account table
    accountCursor = dbHelper.getDatabase().rawQuery("select * from acc_table order by accsort desc", null);
    accountNames.clear();
    accountTableIds.clear();
    accountMoney.clear();
    accountRates.clear();
    if (accountCursor.moveToFirst()) {
      do {
        accountNames.add(accountCursor.getString(1));
        accountTableIds.add(accountCursor.getInt(0));
        accountMoney.add(accountCursor.getString(4));
        accountRates.add(accountCursor.getString(2));

      } while (accountCursor.moveToNext());

    }
    accountCursor.close();

    // item table
    itemCursor = dbHelper.queryTable("item_table");
    itemNames.clear();
    itemIds.clear();
    if (itemCursor.moveToFirst()) {
      do {
        itemNames.add(itemCursor.getString(1));
        itemIds.add(itemCursor.getInt(0));
      } while (itemCursor.moveToNext());

    }
    itemCursor.close();

  }
  
  /**
   * Applies the background and text colours chosen by ThemeLib. It needs searchButton,
   * queryButton, sortButton and editButton to be assigned first, as onCreate does.
   */
  private void applyTheme() {
    ThemeLib themeLib = new ThemeLib(this);
    RelativeLayout listHeader = (RelativeLayout ) findViewById(R.id.listHeader);
    listHeader.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.HeaderBG));
    
    LinearLayout main_bg = (LinearLayout) findViewById(R.id.bg_recview);
    main_bg.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BG));
    RelativeLayout main_footer_bg = (RelativeLayout)findViewById(R.id.listFooter_end);
    main_footer_bg.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BottomBtnBG));
    
    TextView back_text = (TextView) findViewById(R.id.mBtnBack_rec);
    back_text.setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this,
                                                        themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
    
    searchButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                                                        themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
    queryButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                                                             themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
    sortButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                                                            themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
    editButton.setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this,
                                                           themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
    
    TextView rangeView = (TextView) findViewById(R.id.queryRange);
    rangeView.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                                                          themeLib.getResId(ThemeLib.EBgMode.TextColor)));

    TextView countView = (TextView) findViewById(R.id.totalCount);
    countView.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                                                          themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    
    TextView totalView = (TextView) findViewById(R.id.totalRec);
    totalView.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                                                          themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    
    autoTextView strView = (autoTextView) findViewById(R.id.queryStr);
    strView.setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                                                        themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    

  }

  /**
   * Handles flings on the list in period modes only: a horizontal fling restarts this activity one
   * period later or earlier.
   */
  public class SwipeGestureListener implements GestureDetector.OnGestureListener {

    /**
     * These callbacks return false, which leaves the touch to the list's own scrolling and clicks.
     */
    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

    // The first or second event can be null, and then the fling is ignored.
    if (e1 == null || e2 == null)
      return false;
    // A vertical drift over 250 pixels is treated as a scroll, not a page change.
    if (Math.abs(e1.getY() - e2.getY()) > 250)
        return false;

    // A right-to-left fling needs more than 150 pixels of travel and a speed above 200. It moves
    // one period later.
    if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 200) {
    // right to left swipe
      if (AppConfig.vibrateEnabled) {
          ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
              .vibrate(AppConfig.vibrateDuration);
      }
      Intent mainView = new Intent();
      mainView.setClass(RecView.this, RecView.class);

      // extras is non-null here, since pageMode can only be 1001–1004 when it came from the launch
      // extras.
      if (pageMode >= 1001 && pageMode <= 1004) {
          extras.putInt("mode", pageMode);
          // From offset 0, this fling writes 1 into "dateAdd". The start and end of the shifted
          // period are then asked of DateUtils for the current mode.
          dateOffset += 1;
          extras.putInt("dateAdd", dateOffset);
      }

      switch (pageMode) {
        case 1001:
          extras.putString("startDate", DateUtils.getDayDate(Integer.valueOf(0), dateOffset));
          extras.putString("endDate", DateUtils.getDayDate(Integer.valueOf(0), dateOffset));
          break;

        case 1002:
          extras.putString("startDate", DateUtils.getWeekDate(Integer.valueOf(2), dateOffset));
          extras.putString("endDate", DateUtils.getWeekDate(Integer.valueOf(3), dateOffset));
          break;

        case 1003:
          extras.putString("startDate", DateUtils.getMonthDate(RecView.this,
                                                    Integer.valueOf(2), dateOffset));
          extras.putString("endDate", DateUtils.getMonthDate(RecView.this,
                                                  Integer.valueOf(3), dateOffset));
          break;
        case 1004:
          extras.putString("startDate", DateUtils.getYearDate(Integer.valueOf(2), dateOffset));
          extras.putString("endDate", DateUtils.getYearDate(Integer.valueOf(3), dateOffset));
          break;
      }

      mainView.putExtras(extras);
      // The new instance opens on the shifted Bundle and this one finishes, so swiping does not
      // pile up screens.
      startActivityForResult(mainView, 2001);
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      // 結束自己
      RecView.this.finish();
      return true;
    }  else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 200) {
    // left to right swipe
      if (AppConfig.vibrateEnabled) {
          ((Vibrator) RecView.this.getSystemService(Context.VIBRATOR_SERVICE))
              .vibrate(AppConfig.vibrateDuration);
      }

      // A left-to-right fling moves one period earlier, by lowering the offset; the rest mirrors
      // the branch above.
      Intent mainView = new Intent();
      mainView.setClass(RecView.this, RecView.class);
      if (pageMode >= 1001 && pageMode <= 1004) {
          extras.putInt("mode", pageMode);
          dateOffset -= 1;
          extras.putInt("dateAdd", dateOffset);
      }
      switch (pageMode) {

        case 1001:
          extras.putString("startDate", DateUtils.getDayDate(Integer.valueOf(0), dateOffset));
          extras.putString("endDate", DateUtils.getDayDate(Integer.valueOf(0), dateOffset));
          break;

        case 1002:

          extras.putString("startDate", DateUtils.getWeekDate(Integer.valueOf(2), dateOffset));
          extras.putString("endDate", DateUtils.getWeekDate(Integer.valueOf(3), dateOffset));
          break;

        case 1003:
          extras.putString("startDate", DateUtils.getMonthDate(RecView.this,
                                                    Integer.valueOf(2), dateOffset));
          extras.putString("endDate", DateUtils.getMonthDate(RecView.this,
                                                  Integer.valueOf(3), dateOffset));
          break;
        case 1004:
          extras.putString("startDate", DateUtils.getYearDate(Integer.valueOf(2), dateOffset));
          extras.putString("endDate", DateUtils.getYearDate(Integer.valueOf(3), dateOffset));
          break;

      }


      mainView.putExtras(extras);
      startActivityForResult(mainView, 2001);


      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      // 結束自己
      RecView.this.finish();
      return true;
    }
    return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Returning false keeps ordinary scrolling with the list.
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }
  }
}
