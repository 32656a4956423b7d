/*
 * Shows each kind's budget (preMoney) and its actual amount for a date range, for expense or
 * income kinds. From there the user can edit a kind's budget, open its records, delete it, change
 * the monthly budget and swipe between months. onCreate reads the range from the launch extras,
 * loads accounts and both kind lists, sums each kind's records through queryAmount and picks
 * currentList by mode. It then builds the views, rewrites the sort order and computes the totals.
 * Menu actions and calculator callbacks change currentList and the database, then call
 * refreshTotals or reload so the screen follows.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.DataLoader;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.model.Kind;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.MoneyUtils;
import valneria.utils.ThemeLib;
import valneria.view.CalculatorPopup;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.ItemMoveListener;
import valneria.view.RemoveListener;
import valneria.viewcontroller.adapter.PreAdapter;

import java.util.ArrayList;
import java.util.List;

import me.itangqi.waveloadingview.WaveLoadingView;

public class PreView extends Activity {

    /**
     * These fields are filled by ButterKnife.bind in onCreate. Several of them share ids with the
     * plain fields found again in initViews, so both names point at the same views.
     */
    @BindView(R.id.total_budget)
    TextView
                        mTotalBudget;
    @BindView(R.id.input_budget)
    EditText
                        mInputBudget;
    @BindView(R.id.budget_expense)
    TextView
                        mBudgetExpense;
    @BindView(R.id.budget_last)
    TextView
                        mBudgetLast;
    @BindView(R.id.title_expense)
    TextView
                        mTitleExpense;
    @BindView(R.id.title_budget)
    TextView
                        mTitleBudget;
    @BindView(R.id.waveLoadingViewGroup)
    LinearLayout
                        mWaveLoadingViewGroup;
    @BindView(R.id.acc_queryTotal)
    TextView
                        mTitleTotalPreIn;
    @BindView(R.id.acc_queryTotal2)
    TextView
                        mTitleTotalIn;
    @BindView(R.id.budget_group)
    LinearLayout
                        mBudgetGroup;
    /**
     * Assigned by findViewById in initViews. budgetExpenseText, budgetLastText and budgetInput are
     * the same views as mBudgetExpense, mBudgetLast and mInputBudget.
     */
    private ListView                preList;
    private Button                  kindButton;
    private Button                  itemButton;
    private Button                  editButton;
    private Button                  sortButton;
    private TextView                budgetExpenseText;
    private TextView                budgetLastText;
    private EditText                budgetInput;
    private WaveLoadingView         waveView;
    private DatabaseHelper          dbHelper;
    /**
     * Accounts, which queryAmount searches by id to get each record's rate. Each load of the kind
     * amounts needs them loaded first.
     */
    private List<Account2>               kindList     = null;
    /**
     * currentList is always the same object as expenseList or incomeList, never a copy. Writes
     * through currentList, such as a new preMoney, also reach the lists that refreshTotals sums.
     */
    private List<Kind>              currentList   = null;
    private List<Kind>              cachedList   = null;
    private List<Kind>              expenseList  = null;
    private List<Kind>              incomeList   = null;
    /**
     * Set by the item click and long-click listeners just before the menu opens. Menu actions and
     * calculator or result callbacks index currentList with it, so it must still match the tapped
     * row when they run.
     */
    private Integer                 selectedPos  = -1;
    /**
     * Month offset carried in the "dateAdd" extra; each fling moves it up or down by one before
     * relaunching.
     */
    private int                     dateOffset   = 0;
    private Intent                  launchIntent;
    private Bundle                  extras;
    /**
     * Pushed into the adapter by the toggles and by reload. toggleKindMode resets both modes to
     * Normal.
     */
    private Keys.EEditMode              editMode     = Keys.EEditMode.Normal;
    private Keys.ESortMode              sortMode     = Keys.ESortMode.Normal;
    private String                  startDate;
    private String                  endDate;
    private DBMethod.EKindMode                 kindMode     = DBMethod.EKindMode.expense;
    /**
     * Kept so that reload and the new-kind callback can run onCreate again with the same state.
     */
    private Bundle                  savedState;
    private GestureDetector         gestureDetector;
    private View.OnTouchListener    touchListener;
    /**
     * Recomputed from scratch by refreshTotals on every call. budgetUsed is the sum of preMoney
     * over expense kinds and serves as the lowest allowed monthly budget.
     */
    private float totalIn = 0;
    private float totalExpense = 0;
    private float budgetUsed = 0;
    private float totalPreIn = 0;
    public PreAdapter adapter;

    /**
     * Forwards a finished drag move to the adapter and redraws the rows. The move is ignored
     * unless the list's adapter is a PreAdapter.
     */
    private ItemMoveListener        dropListener = new ItemMoveListener() {
        @Override
        public void onItemMoved(int from, int to) {

            ListAdapter adapter = preList.getAdapter();

            if (adapter instanceof PreAdapter) {
                ((PreAdapter) adapter).onItemMoved(from, to);
                preList.invalidateViews();
            }
        }
    };


    private RemoveListener          removeListener = new RemoveListener() {
    };

    /**
     * While a row is dragged, the row and its icon are hidden and its background swapped for the
     * highlight colour. onStopDrag shows them again and puts the saved background back.
     */
    private DragListener            dragListener = new DragListener() {

        @Override
        public void onDrag(int startIndex, int endIndex, ListView listView) {
        }

        // Shared between onStartDrag and onStopDrag; it holds the background of the row whose drag
        // is in progress.
        Drawable    background;
        int highlightColor= 0xE0FFFFFF;
        @Override
        public void onStartDrag(View view) {
            view.setVisibility(View.INVISIBLE);
            background = view.getBackground();
            view.setBackgroundColor(highlightColor);
            ImageView v = (ImageView) view.findViewById(R.id.preIcon);
            if (v!=null) v.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopDrag(View view) {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundDrawable(background);
            ImageView v = (ImageView) view.findViewById(R.id.preIcon);
            if (v!=null) v.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Request codes 2001 (records screen or a swiped month) and 6001 (ItemView) trigger a full
     * reload with freshly queried data. Code 121 returns a "Number" extra that becomes the
     * selected kind's budget. Code 3001 from KindView has no branch here.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            reload(true);
        }
        if (requestCode == 6001 && resultCode == Activity.RESULT_OK) {
            reload(true);
        }
        if(requestCode==121&& resultCode==RESULT_OK){
            // The number is stored in the database as text and parsed to a float for the in-memory
            // kind. The table depends on the current mode, so selectedPos and kindMode must still
            // match the row the user chose.
            String pinpad = data.getExtras().getString("Number");
            if (kindMode == DBMethod.EKindMode.expense) {
                dbHelper.updateField("kind_table", currentList.get(selectedPos).id,"preMoney",pinpad);
            } else {
                dbHelper.updateField("in_kind_table", currentList.get(selectedPos).id,"preMoney",pinpad);
            }
            currentList.get(selectedPos).preMoney=Float.valueOf(pinpad);
            adapter.notifyDataSetChanged();
            refreshTotals();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-bar request has to come before setContentView. Any failure is only printed, so
        // the screen still opens with a title.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppConfig.initActivity(this, AppConfig.fullScreen);
        savedState = savedInstanceState;
        setContentView(R.layout.preview_new);
        // Binding runs after setContentView because the binder looks up its views in the content
        // just set.
        ButterKnife.bind(this);
        showHintIfNeeded();

        launchIntent = getIntent();
        extras = getIntent().getExtras();
        // The launching intent must carry extras with type, startDate, endDate and dateAdd. The
        // date strings are compared directly against i_date in queryAmount.
        int type = extras.getInt("type");
        startDate = extras.getString("startDate");
        endDate = extras.getString("endDate");
        dateOffset = extras.getInt("dateAdd");

        // Created before the amount loops because queryAmount opens its database through this
        // helper.
        dbHelper = new DatabaseHelper(this);

        kindList =  new DBMethod().getAccounts(this);
        expenseList = new DBMethod().getKinds(this, DBMethod.EKindMode.expense);
        incomeList = new DBMethod().getKinds(this, DBMethod.EKindMode.income);
        // Each kind's amount becomes the rate-adjusted sum of its records in the range. The last
        // argument selects record type 1 for expense kinds and 2 for income kinds.
        for (Kind k : expenseList
                ) k.amount = Float.valueOf(queryAmount(Integer.toString(k.id), this.startDate, this.endDate, 1));
        for (Kind k : incomeList
                ) k.amount = Float.valueOf(queryAmount(Integer.toString(k.id), this.startDate, this.endDate, 2));

        // default falls through into case 1, so any type other than 2 opens the expense view.
        switch (type) {
            default:

            case 1:
                this.kindMode = DBMethod.EKindMode.expense;
                this.currentList = this.expenseList;
                break;

            case 2:
                this.kindMode = DBMethod.EKindMode.income;
                this.currentList = this.incomeList;
                break;
        }

        dbHelper.close();
        // initViews must run before updateSortOrder, refreshTotals and setAdapter, because it
        // assigns preList and the text views they write to.
        initViews();
        updateSortOrder();
        refreshTotals();

        // The adapter receives currentList itself, so later in-place changes show after
        // notifyDataSetChanged.
        adapter = new PreAdapter(this, currentList, kindMode);
        preList.setAdapter(adapter);

        AnalyticsHelper.trackScreen(this, "/PreView");

        applyTheme();
    }

    @Override 
    public void onStop() { 
        super.onStop(); 
    } 
 
    /**
     * Closes the helper when the activity object is garbage-collected.
     */
    @Override 
    protected void finalize() { 
        dbHelper.close(); 
    } 

    private void showHintIfNeeded() {
        // Shows the hint once per process through AppConfig.preHintShown, and also stores
        // "keyAlert2" as true in the default preferences.
        if (AppConfig.preHintShown == false) {
            AppConfig.showMessage(this, getResources().getString(R.string.pre_hint), true);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("keyAlert2", true);
            editor.commit();
            AppConfig.preHintShown = true;
        }
    }

    private void initViews() {
        // The range label is the two extra strings joined by "~".
        TextView queryRange = (TextView) findViewById(R.id.acc_queryRange);
        queryRange.setText(this.startDate + "~" + this.endDate);

        this.preList = (ListView) findViewById(R.id.prelist);
        this.preList.setOnItemClickListener(itemClickListener);
        this.preList.setOnItemLongClickListener(itemLongClickListener); 

        // Drag callbacks are attached only when the app-wide flag is on and the layout's list is a
        // DragNDropListView.
        if (AppConfig.dragSortEnabled == true) {
            if (this.preList instanceof DragNDropListView) {
                ((DragNDropListView) this.preList).setDropListener(dropListener);
                ((DragNDropListView) this.preList).setRemoveListener(removeListener);
                ((DragNDropListView) this.preList).setDragListener(dragListener);
            }
        }

        // Every touch on the list goes to the gesture detector. When it reports a handled fling,
        // the touch listener returns true and the list does not process that event itself.
        gestureDetector = new GestureDetector(new FlingListener());
        touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        this.preList.setOnTouchListener(touchListener);
 
        this.kindButton = (Button) findViewById(R.id.mBtnKind_pre); 
        this.itemButton = (Button) findViewById(R.id.mBtnItem_pre); 
        this.editButton = (Button) findViewById(R.id.mBtnEdit); 
        this.sortButton = (Button) findViewById(R.id.mBtnSort); 

        budgetExpenseText = (TextView) findViewById(R.id.budget_expense);
        budgetLastText = (TextView) findViewById(R.id.budget_last);
        budgetInput = (EditText) findViewById(R.id.input_budget);
 
        // Sets the sort and edit button labels from the current modes. On a fresh screen both
        // modes are Normal, but when reload reruns onCreate the existing modes are kept.
        switch (this.sortMode) { 
            case Edit: 
                this.sortMode = Keys.ESortMode.Edit; 
                this.sortButton.setText(getString(R.string.btn_sort_done)); 
                break; 
 
            default: 
            case Normal:
                this.sortMode = Keys.ESortMode.Normal;
                this.sortButton.setText(getString(R.string.btn_sort));
                break; 
        }
 
        switch (this.editMode) { 
            case Edit: 
                this.editButton.setText(getString(R.string.btn_edit_done)); 
                break; 
 
            default: 
            case Normal: 
                this.editButton.setText(getString(R.string.btn_edit));
                break; 
        }
        RadioGroup seg = (RadioGroup) findViewById(R.id.segmented_control);
        // The listener only toggles when the chosen option differs from kindMode. Because of that,
        // the seg.check calls below, made after kindMode is already set, fire it without switching
        // the mode back.
        seg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                switch (i) {
                    case R.id.opt_1: {
                        if (kindMode != DBMethod.EKindMode.expense)
                            toggleKindMode();
                    }
                    break;
                    case R.id.opt_2: {
                        if (kindMode != DBMethod.EKindMode.income)
                            toggleKindMode();
                    }
                    break;
                }
            }
        });
        // Expense mode shows the budget group and hides the two income totals; income mode does
        // the reverse. toggleKindMode applies the same rule.
        if (this.kindMode == DBMethod.EKindMode.expense) {
            seg.check(R.id.opt_1);
            mTitleTotalIn.setVisibility(View.GONE);
            mTitleTotalPreIn.setVisibility(View.GONE);
            mBudgetGroup.setVisibility(View.VISIBLE);
        } else {
            seg.check(R.id.opt_2);
            mTitleTotalPreIn.setVisibility(View.VISIBLE);
            mTitleTotalIn.setVisibility(View.VISIBLE);
            mBudgetGroup.setVisibility(View.GONE);
        }

        waveView = (WaveLoadingView) findViewById(R.id.waveLoadingView);
        waveView.setShapeType(WaveLoadingView.ShapeType.SQUARE);

        waveView.setTopTitle(getString(R.string.title_budget_balance2));
        waveView.setTopTitleColor(Color.DKGRAY);

        waveView.setTopTitleSize(12);
        waveView.setBottomTitleColor(Color.WHITE);
        waveView.setBottomTitleSize(16);
        waveView.setBorderWidth(0);
        waveView.setAmplitudeRatio(30);
        // Initial colours use the above-half tier from updateBudgetView. A failing resource lookup
        // is printed and leaves the defaults.
        try {
            mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_1);
            waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color));
            waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Flips the mode and the matching visibility, resets edit and sort to Normal, and reloads with
     * bDataChanged false. It switches between the lists already loaded without querying amounts
     * again.
     */
    private void toggleKindMode() {
        AppConfig.clickFeedback(this);
        if (this.kindMode == DBMethod.EKindMode.expense) {
            this.kindMode = DBMethod.EKindMode.income;
            mTitleTotalPreIn.setVisibility(View.VISIBLE);
            mTitleTotalIn.setVisibility(View.VISIBLE);
            mBudgetGroup.setVisibility(View.GONE);
        } else {
            this.kindMode = DBMethod.EKindMode.expense;
            mTitleTotalIn.setVisibility(View.GONE);
            mTitleTotalPreIn.setVisibility(View.GONE);
            mBudgetGroup.setVisibility(View.VISIBLE);
        }
        editMode = Keys.EEditMode.Normal;
        sortMode = Keys.ESortMode.Normal;
        reload(false);
    }

    /**
     * Cycles edit mode, relabels the button, and gives the adapter the new mode before redrawing.
     * Sort mode is left alone.
     */
    private void toggleEditMode() { 
        switch (this.editMode) { 
            default: 
            case Normal: 
                this.editMode = Keys.EEditMode.Edit; 
                this.editButton.setText(getString(R.string.btn_edit_done)); 
                break; 
 
            case Edit: 
                this.editMode = Keys.EEditMode.Normal; 
                this.editButton.setText(getString(R.string.btn_edit)); 
                break; 
        }

        this.adapter.setEditMode(editMode);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Same cycle as toggleEditMode, but for sort mode and the sort button.
     */
    private void toggleSortMode() { 
        switch (this.sortMode) {
            default:
            case Normal:
                this.sortMode = Keys.ESortMode.Edit;
                this.sortButton.setText(getString(R.string.btn_sort_done));
                break;

            case Edit:
                this.sortMode = Keys.ESortMode.Normal;
                this.sortButton.setText(getString(R.string.btn_sort));
                break;
        }
        this.adapter.setSortMode(sortMode);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Sums the money of records with the given type and kind whose i_date lies between the bounds,
     * both inclusive, comparing the date strings. Each amount is multiplied by its account's rate
     * and added as a string through MoneyUtils. The result string is parsed with Float.valueOf by
     * the callers.
     */
    private String queryAmount(String kind, String startDate, String endDate, int type) {
        SQLiteDatabase db = dbHelper.getDatabase(); 
        Cursor cursor = null; 
        String strSum = "0";
        String strSum2 = "0";
        cursor = db.rawQuery("select  " 
                + "i_type" + "," + "i_money" + "," + "i_account" 
                + "  FROM " + "rec_table" 
                + " WHERE " + "i_type" + "=? and " + "i_kind" + "=? and " 
                + "i_date" + ">=? and " + "i_date" + " <=?", new String[]{Integer.toString(type), kind, startDate, endDate});

        if (cursor.moveToFirst()){ 
            do{
                // Finds the record's account in kindList by the id in column 2, so the account
                // list must be loaded before this runs.
                String _unit = kindList.get(DataLoader.indexOfId(kindList, cursor.getInt(2))).rate;
                // A rate that is not a number, or is "0", is replaced by "1". For example, a
                // record of 100 on such an account contributes multiply("100", "1") instead of
                // zero.
                if (MoneyUtils.isNumber(_unit)== false || _unit.equalsIgnoreCase("0"))
                    _unit="1";
                // The query already filters on i_type, so only the sum for the requested type
                // grows. Rows of other types never reach either sum.
                if (cursor.getInt(0)==1){
                    strSum = MoneyUtils.add(strSum, MoneyUtils.multiply(cursor.getString(1), _unit));
                }
                if (cursor.getInt(0)==2){
                    strSum2 = MoneyUtils.add(strSum2, MoneyUtils.multiply(cursor.getString(1), _unit));
                }
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        // The database taken from dbHelper is closed after every query; the next call fetches it
        // again through getDatabase.
        db.close();
        // Any type other than 1 returns the second sum, which is "0" unless type was 2.
        if (type==1)
            return strSum;
        else
            return strSum2;
    }

    // ====================================================================
    // item methods
    // ====================================================================

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() { 
        // Optionally vibrates, remembers the tapped row in selectedPos and opens the kind menu.
        @Override 
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }
            selectedPos = position;
            showItemMenu();
        } 
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Does the same as a tap, with click feedback instead of vibration. Returning true
        // consumes the long press so the tap listener does not also fire.
        @Override
        public boolean onItemLongClick(AdapterView<?> l, View v, int position,
                long id) {
            AppConfig.clickFeedback(PreView.this);
            selectedPos = position;
            showItemMenu();
            return true;
        }
    };

    private void showItemMenu() {
 
        // The five entries map by position to handleMenuAction's codes 0 to 4. Their order here
        // must match those branches.
        final List<String>  items = new ArrayList<String>(); 
 
        items.add(getResources().getString(R.string.pre_menu0));
        items.add(getResources().getString(R.string.pre_menu1));
        items.add(getResources().getString(R.string.pre_menu2));
        items.add(getResources().getString(R.string.pre_menu3));
        items.add(getResources().getString(R.string.pre_menu4));

        CharSequence[] cs = items.toArray(new String[items.size()]);
 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Entry 0 starts out checked, but tapping any entry, including that one, closes the dialog
        // and runs its action.
        builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel(); 
                handleMenuAction(item); 
            } 
        });

        builder.setTitle(getResources().getString(R.string.main_menu3_title));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel(); 
            } 
        });
 
        builder.create().show(); 

    } 
 
    /**
     * Runs one menu action on currentList at selectedPos: 0 opens that kind's records, 1 edits the
     * kind, 2 opens KindView, 3 edits its budget through the calculator, and 4 deletes the kind
     * after confirmation.
     */
    private void handleMenuAction(int action) {
        AppConfig.clickFeedback(this);
        if (action == 0) {

            // Opens RecView with type 1 for expense or 2 for income, plus the kind id and the
            // current range. Its OK result (2001) reloads everything.
            Intent intent = new Intent();
            intent.setClass(this, RecView.class);
            Bundle bundle = new Bundle();
            if (this.kindMode == DBMethod.EKindMode.expense) {
                bundle.putInt("type", 1);
            } else {
                bundle.putInt("type", 2);
            }
            bundle.putInt("wedget", 1);
            bundle.putString("kind", Integer.toString(currentList.get(selectedPos).id));
            bundle.putString("startDate", startDate);
            bundle.putString("endDate", endDate);

            intent.putExtras(bundle);
            startActivityForResult(intent, 2001);
        }
        if (action == 3) {
            // The calculator starts from the kind's current budget. Its result is written to the
            // table for the current mode and to the in-memory kind, then the totals are
            // recomputed.
            CalculatorPopup.showCalculator(this, MoneyUtils.formatFloat(currentList.get(selectedPos).preMoney), new CalculatorPopup.ResultCallback() {
                @Override
                public void onResult(double result) {
                    // Whole results lose the ".0": 250.0 becomes "250", while 12.5 stays "12.5".
                    // For a negative value the remainder is not above zero, so -12.5 is cast to
                    // long and becomes "-12".
                    String s = result % 1.0 > 0 ? (result + "") : (((long) result) + "");

                    if (kindMode == DBMethod.EKindMode.expense) {
                        dbHelper.updateField("kind_table", currentList.get(selectedPos).id,"preMoney",s);
                    } else {
                        dbHelper.updateField("in_kind_table", currentList.get(selectedPos).id,"preMoney",s);
                    }
                    currentList.get(selectedPos).preMoney=Float.valueOf(s);
                    adapter.notifyDataSetChanged();
                    refreshTotals();
                }
            });
        }

        if (action == 4) {
            // The last remaining kind of a mode cannot be deleted. Otherwise the confirm message
            // shows the name and the count of records filed under the kind.
            if (currentList.size() <= 1) { 
                Toast.makeText(this, getResources().getString(R.string.msg_delete_limit1), Toast.LENGTH_SHORT).show();
            } else {
                final Kind kind = currentList.get(selectedPos);
                final int count = new DBMethod().countRecordsByKind(this, kind.id, kindMode == DBMethod.EKindMode.expense ? 1 : 2);
                DialogUtilis.showConfirm(this, getString(R.string.dlg_del_title), getString(R.string.dlg_del_title2), String.format(getString(R.string.dlg_del_kind_msg), kind.name, String.valueOf(count)), getString(R.string.dlg_del_msg2), new DialogUtilis.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean bConfirmed) {
                        if (bConfirmed) {
                            if (kindMode == DBMethod.EKindMode.expense) {
                                dbHelper.deleteKind(kind.id, 1);
                            } else {
                                dbHelper.deleteKind(kind.id, 2);
                            }
                            // reload(true) re-reads both lists and their amounts. When the kind
                            // had records, every account's money is then recalculated with
                            // DBMethod.
                            reload(true);
                            Toast.makeText(PreView.this, getResources().getString(R.string.pre_delete2), Toast.LENGTH_SHORT).show();
                            // 更新所有帳戶
                            if (count > 0) {
                                DBMethod dbMethod = new DBMethod();
                                for (Account2 acc :
                                        kindList) {
                                    dbMethod.recalculateAccountMoney(PreView.this, acc);
                                }
                            }
                        }
                    }
                });
            } 
 
        } 
 
        if (action == 1) {
            DataLoader dataLoader = new DataLoader();
            // Edits the selected kind through DataLoader's dialog. On completion only the adapter
            // and totals are refreshed, with no new query.
            dataLoader.showKindDialog(this, false, currentList.get(selectedPos), new DataLoader.Callback() {
                @Override
                public void onDone() {
                    adapter.notifyDataSetChanged();
                    refreshTotals();
                }
            }, kindMode);
        }

        if (action == 2) {
            // Opens KindView for the kind and range with request code 3001. onActivityResult takes
            // no action for that code.
            Intent intent = new Intent();
            intent.setClass(this, KindView.class);
            Bundle bundle = new Bundle();
            bundle.putString("kind", Integer.toString(currentList.get(selectedPos).id));
            bundle.putString("startDate", this.startDate);
            bundle.putString("endDate", this.endDate);
            if (this.kindMode == DBMethod.EKindMode.expense) {
                bundle.putInt("type", 1);
            } else {
                bundle.putInt("type", 2);
            }

            intent.putExtras(bundle);
            startActivityForResult(intent, 3001);
        }
    } 
 
    // ==================================================================== 
    // sort 
    // ==================================================================== 
 
    private void updateSortOrder() { 
        // Gives the kinds descending sort values in their current list order, from 9990 down in
        // steps of 10, and writes each to the table for the current mode. For example, three kinds
        // get 9990, 9980 and 9970.
        int sort = 10000;
        for (Kind kind : currentList) { 
            sort -= 10;
            kind.sort = sort;

            if (kindMode == DBMethod.EKindMode.expense) {
                dbHelper.updateField("kind_table", kind.id,"sort",Integer.toString(sort));
            } else {
                dbHelper.updateField("in_kind_table", kind.id,"sort",Integer.toString(sort));
            }

        } 
    }

    /**
     * Draws the wave as the share of the monthly budget still left. For a budget of 1000 and
     * expenses of 300, percent is 30 and the remainder is 70, so the title reads "70%", progress
     * is 70 and the amplitude is (int) 33 / 2 = 16.
     */
    private void updateBudgetView(float budgetExpense) {
        float budget = AppConfig.budgetMonth;
        if (budget > 0) {
            float percent = (budgetExpense / budget) * 100;
            float otherPercent = 100 - percent;
            if (otherPercent > 0) {
                waveView.setBottomTitle(AppConfig.formatNumber("##0.#;-##0.#", otherPercent) + "%");
                waveView.setProgressValue((int) otherPercent);
                waveView.setAmplitudeRatio((int) (percent + 3) / 2);
                try {
                    // Colour tiers: a remainder above 50 percent uses the first wave colour, above
                    // 30 the half colour, anything lower the last colour with the theme text
                    // colour for the title.
                    if (otherPercent > 50) {
                        waveView.setBottomTitleColor(Color.WHITE);
                        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_1);
                        waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color));
                    } else if (otherPercent > 30) {
                        waveView.setBottomTitleColor(Color.WHITE);
                        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_2);
                        waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color_half));
                    } else {
                        waveView.setBottomTitleColor(android.support.v4.content.ContextCompat.getColor(this, new ThemeLib(this).getResId(ThemeLib.EBgMode.TextColor)));
                        mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_wave_3);
                        waveView.setWaveColor(getResources().getColor(R.color.budget_wave_color_last));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (otherPercent > 50) {
                        waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color));
                    } else if (otherPercent > 30) {
                        waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color_half));
                    } else {
                        waveView.setBorderColor(getResources().getColor(R.color.budget_wave_color_last));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                waveView.setBottomTitleColor(android.support.v4.content.ContextCompat.getColor(this, new ThemeLib(this).getResId(ThemeLib.EBgMode.TextColor)));
                // 100% + over
                waveView.setBottomTitle("0%");
                waveView.setProgressValue(0);
                try {
                    mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_empty);
                    waveView.setWaveColor(getResources().getColor(R.color.trans));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The remaining amount is not clamped, so overspending shows a negative figure; for
            // example, a budget of 1000 and expenses of 1200 give -200.
            budgetLastText.setText(AppConfig.formatMoney(MoneyUtils.formatFloat(budget - budgetExpense)));
        } else {
            waveView.setBottomTitleColor(android.support.v4.content.ContextCompat.getColor(this, new ThemeLib(this).getResId(ThemeLib.EBgMode.TextColor)));
            waveView.setBottomTitle("0%");
            waveView.setProgressValue(0);
            try {
                mWaveLoadingViewGroup.setBackgroundResource(R.drawable.keypad_budget_empty);
                waveView.setWaveColor(getResources().getColor(R.color.trans));
            } catch (Exception e) {
                e.printStackTrace();
            }
            budgetLastText.setText("0");
        }
    }

    /**
     * Sums amounts and budgets over both lists, whichever mode is shown, then fills the labels and
     * the wave from the expense figures.
     */
    private void refreshTotals() {
        totalIn = 0;
        totalExpense = 0;
        budgetUsed = 0;
        totalPreIn = 0;

        for (Kind k: this.expenseList
             ) {
            totalExpense += k.amount;
            budgetUsed += k.preMoney;
        }
        for (Kind k: this.incomeList
                ) {
            totalIn += k.amount;
            totalPreIn += k.preMoney;
        }

        // The monthly budget may not be less than the sum of expense budgets. With a monthly
        // budget of 500 and kind budgets summing to 650, it is raised to 650 and saved under
        // "keyBudgetMonth".
        if (budgetUsed > AppConfig.budgetMonth) {
            AppConfig.budgetMonth = budgetUsed;
            AppUtils.setFloatPref(this, "keyBudgetMonth", budgetUsed);
        }

        // The input shows formatted money; the calculator branch of onViewClicked strips commas
        // before reading it back.
        budgetInput.setText((AppConfig.formatMoney(MoneyUtils.formatFloat(AppConfig.budgetMonth))));
        budgetExpenseText.setText((AppConfig.formatMoney(MoneyUtils.formatFloat(totalExpense))));
        mTitleTotalPreIn.setText(String.format("%s %s %s", getString(R.string.title_budget_total), AppConfig.currencySymbol, AppConfig.formatMoney(MoneyUtils.formatFloat(totalPreIn))));
        mTitleTotalIn.setText(String.format("%s %s %s", getString(R.string.comm_total), AppConfig.currencySymbol, AppConfig.formatMoney(MoneyUtils.formatFloat(totalIn))));

        updateBudgetView(totalExpense);
    }

    /**
     * If the views were never built it runs onCreate again. Otherwise it reloads accounts,
     * optionally re-reads both kind lists with fresh amounts, repoints currentList by mode and
     * refreshes the adapter with the current modes. Last it rewrites the sort order and the
     * totals.
     */
    public void reload(boolean bDataChanged) {
        if (this.preList == null) {
            onCreate(this.savedState);
        } 
 
        else { 
            this.kindList = new DBMethod().getAccounts(this);
            // With bDataChanged false the existing lists and amounts are reused and only
            // currentList is switched.
            if (bDataChanged){
                expenseList = new DBMethod().getKinds(this, DBMethod.EKindMode.expense);
                incomeList = new DBMethod().getKinds(this, DBMethod.EKindMode.income);
                for (Kind k : expenseList
                        ) k.amount = Float.valueOf(queryAmount(Integer.toString(k.id), startDate, endDate, 1));
                for (Kind k : incomeList
                        ) k.amount = Float.valueOf(queryAmount(Integer.toString(k.id), startDate, endDate, 2));
            }
            switch (this.kindMode) {
                case expense: {
                    currentList = expenseList;
                    break;
                }
                case income: {
                    currentList = incomeList;
                    break;
                }
            }
            if (this.adapter == null) {
                this.adapter = new PreAdapter(this, this.currentList, this.kindMode);
            } else {
                adapter.updateItems(currentList, this.kindMode);
            }
            adapter.setEditMode(editMode);
            adapter.setSortMode(sortMode);
            adapter.notifyDataSetChanged();
            // Setting the adapter again also covers the case where this call created the adapter.
            preList.setAdapter(adapter);
            updateSortOrder();
            refreshTotals();
        }
    } 

    /**
     * A horizontal fling moves one month. Vertical drift over 250 px cancels it; otherwise a move
     * of more than 150 px with horizontal speed over 200 counts. A leftward fling goes to
     * dateOffset + 1 and a rightward one to dateOffset - 1. Either way the new range is written
     * into the activity's own extras bundle and a new PreView is started with request code 2001.
     */
    public class   FlingListener implements GestureDetector.OnGestureListener {
        /**
         * Returning false here means the detector does not claim the down event.
         */
        public boolean onDown(MotionEvent e) { 
            return false;
        }
        
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
            float v_distance = e1.getY() - e2.getY(); 
            if (Math.abs(v_distance) > 250)
                return false;
            if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 200) {
                finish();
                if (AppConfig.vibrateEnabled) {
                    Vibrator myVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    myVibrator.vibrate(AppConfig.vibrateDuration);
                }

                Intent intent = new Intent();
                intent.setClass(PreView.this, PreView.class);
                dateOffset++; 
                // Start and end strings for the new offset come from DateUtils.getMonthDate and
                // overwrite the range taken from the original intent.
                extras.putString("startDate", DateUtils.getMonthDate(PreView.this, 2, dateOffset));
                extras.putString("endDate", DateUtils.getMonthDate(PreView.this, 3, dateOffset));
                extras.putInt("dateAdd", dateOffset);

                intent.putExtras(extras);
                startActivityForResult(intent, 2001);
                finish();
                return true;
            } else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 200) {
                finish();
                if (AppConfig.vibrateEnabled) {
                    Vibrator myVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    myVibrator.vibrate(AppConfig.vibrateDuration);
                }

                Intent intent = new Intent();
                intent.setClass(PreView.this, PreView.class);
                dateOffset--; 
                extras.putString("startDate", DateUtils.getMonthDate(PreView.this, 2, dateOffset));
                extras.putString("endDate", DateUtils.getMonthDate(PreView.this, 3, dateOffset));
                extras.putInt("dateAdd", dateOffset);

                intent.putExtras(extras);
                startActivityForResult(intent, 2001);
                return true;
            } else {
                return false;
            }
        }
        public void onLongPress(MotionEvent e) {
        }
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
        public void onShowPress(MotionEvent e) {
        }
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    } 

    /**
     * Dispatches every bound click by view id, after click feedback.
     */
    @OnClick
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(this);
        switch (view.getId()) {
            case R.id.mBtnBack_pre:
                // Back returns RESULT_CANCELED with the launch intent to the caller.
                setResult(RESULT_CANCELED, launchIntent);
                finish();
                break;
            case R.id.mBtnEdit:
                toggleEditMode();
                break;
            case R.id.mBtnKind_pre:
                DataLoader dataLoader = new DataLoader();
                // Opens DataLoader's dialog for a new Kind in the current mode. When it is done
                // the whole screen is rebuilt through onCreate.
                dataLoader.showKindDialog(this, true, new Kind(), new DataLoader.Callback() {
                    @Override
                    public void onDone() {
                        onCreate(PreView.this.savedState);
                    }
                }, kindMode);
                break;
            case R.id.mBtnItem_pre: {
                // ItemView always gets the range from DateUtils.getMonthDate without an offset,
                // not the swiped month. Its OK result (6001) triggers a reload.
                Intent intent = new Intent();
                intent.setClass(this, ItemView.class);
                Bundle bundle = new Bundle();
                bundle.putString("startDate", DateUtils.getMonthDate(this, 2));
                bundle.putString("endDate", DateUtils.getMonthDate(this, 3));
                intent.putExtras(bundle);
                startActivityForResult(intent, 6001);
            }
            break;
            case R.id.mBtnSort:
                toggleSortMode();
                break;
            case R.id.img_pen:
            case R.id.input_budget:
                // The pen icon and the budget input both open the calculator on the current budget
                // text, with thousands commas removed so it can be parsed.
                CalculatorPopup.showCalculator(PreView.this, budgetInput.getText().toString().replace(",", ""), new CalculatorPopup.ResultCallback() {
                    @Override
                    public void onResult(double result) {
                        String s = result % 1.0 > 0 ? (result + "") : (((long) result) + "");
                        // A monthly budget below the sum of expense kind budgets is refused: it is
                        // set to that sum, saved and explained. For example, with kind budgets of
                        // 800, entering 600 leaves 800.
                        if (Float.valueOf(s) < budgetUsed) {
                            AppConfig.budgetMonth = budgetUsed;
                            AppUtils.setFloatPref(PreView.this, "keyBudgetMonth", budgetUsed);
                            AppConfig.showMessage(PreView.this, getResources().getString(R.string.msg_budget_limit1), true);
                        } else {
                            budgetInput.setText((AppConfig.formatMoney(MoneyUtils.formatFloat(Float.valueOf(s)))));
                            AppConfig.budgetMonth = Float.valueOf(s);
                            AppUtils.setFloatPref(PreView.this, "keyBudgetMonth", AppConfig.budgetMonth);
                        }
                        // Runs in both branches, rewriting the input text and the wave from the
                        // stored budget.
                        refreshTotals();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void applyTheme() {
        // Takes every background and text colour from ThemeLib resource ids. It uses kindButton,
        // the other buttons and waveView, so it must run after initViews.
        ThemeLib tl = new ThemeLib(this);

        ((RelativeLayout) findViewById(R.id.listHeader)).setBackgroundResource(tl.getResId(ThemeLib.EBgMode.HeaderBG));
        ((LinearLayout) findViewById(R.id.bg_preview)).setBackgroundResource(tl.getResId(ThemeLib.EBgMode.BG));
        ((RelativeLayout) findViewById(R.id.listFooter_pre)).setBackgroundResource(tl.getResId(ThemeLib.EBgMode.BottomBtnBG));
        ((Button) findViewById(R.id.mBtnBack_pre)).setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this, tl.getResId(ThemeLib.EBgMode.BtnBackColor)));
        kindButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));
        itemButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));
        editButton.setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this, tl.getResId(ThemeLib.EBgMode.BtnBackColor)));
        sortButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));
        ((TextView) findViewById(R.id.acc_queryRange)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
        ((TextView) findViewById(R.id.acc_queryTotal)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
        ((TextView) findViewById(R.id.acc_queryTotal2)).setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));

        mTotalBudget.setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
        mBudgetLast.setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
        mTitleExpense.setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
        mTitleBudget.setTextColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
        waveView.setTopTitleColor(android.support.v4.content.ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
    }
}
