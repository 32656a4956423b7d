/*
 * Shows the sub-kinds stored under one parent kind, each with its money total over a date range,
 * and lets the user add, rename, delete and drag-reorder them. onCreate reads the launching
 * Intent, loads the parent kinds into lookup lists and the sub-kinds into six parallel per-row
 * lists, renumbers their sort values and binds KindAdapter, which reads those lists by position.
 * Row taps, long presses and the row info button all set selectedIndex and then open
 * showRowOptions, whose choice handleRowOption carries out, so selectedIndex must be set before
 * any option runs. A kindType of 1 selects the kind_table/kinds_table pair; any other value
 * selects in_kind_table/in_kinds_table. A drop in the drag list writes one new sort value and
 * re-runs onCreate to reload everything.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.DataLoader;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.MoneyUtils;
import valneria.utils.ThemeLib;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.ItemMoveListener;
import valneria.view.RemoveListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 子類別清單頁面
 */
public class KindView extends Activity {

    private ListView listView;
    /**
     * Shared with the dialog callbacks and the drop listener, which refresh it after changing the
     * per-row lists.
     */
    public KindAdapter adapter;
    /**
     * Reused by onCreate and by the add dialog; each load closes it once its rows are copied into
     * the lists.
     */
    public Cursor rowCursor;
    public Cursor kindCursor;
    /**
     * A new helper is made on every onCreate run; rowAmount, the dialog handlers, the drop handler
     * and finalize all go through this field.
     */
    public DatabaseHelper dbHelper;
    Intent intent;
    Bundle extras;
    /**
     * Kept so that KindAdapter.onItemMoved can call onCreate again with the same bundle.
     */
    Bundle savedState;

    /**
     * Both dates are the range shown in the header and are bound as inclusive bounds on i_date in
     * rowAmount.
     */
    String startDate;
    String endDate;

    /**
     * Filled in onCreate before any row is read, because rowAmount needs each account's rate; the
     * delete path recalculates every account in it.
     */
    private List<Account2> accounts = null;
    /**
     * Per-row lists indexed by list position: kindIds, kindNames, parentLabels, parentIconNames,
     * amounts and sortValues must grow and shrink together, as removeRow and clearRows do, because
     * getView reads all of them at the same position.
     */
    private List<Integer> kindIds = new ArrayList<>();
    private List<String> kindNames = new ArrayList<>();
    private List<String> parentLabels = new ArrayList<>();
    private List<String> unusedNames = new ArrayList<>();
    private List<String> unusedValues = new ArrayList<>();
    /**
     * Totals as strings, one per row, from rowAmount.
     */
    private List<String> amounts = new ArrayList<>();
    private List<String> parentIconNames = new ArrayList<>();
    /**
     * Sort column values as strings; onCreate rewrites them into a spaced sequence and onItemMoved
     * parses the target row's value.
     */
    private List<String> sortValues = new ArrayList<>();

    /**
     * Stays -1 until a row is tapped; handleRowOption indexes the per-row lists with it, and
     * removeRow ignores negative values.
     */
    private Integer selectedIndex = -1;
    /**
     * Read from the "type" extra; it picks the tables, title, colour and icon set, and is also the
     * i_type filter in rowAmount and the type passed to the record count and delete calls.
     */
    private Integer kindType = 1;

    private final String charset = "BIG5";
    /**
     * Bound as the kindid query argument when loading rows and parsed to an int when a new
     * sub-kind is added.
     */
    private String kindId; // 上層費用類別ID

    /**
     * Parallel lookup tables for the parent kinds. The same index holds id, name and icon name,
     * and they are searched by id through AppConfig.valueById.
     */
    private List<Integer> parentIds = new ArrayList<>();
    private List<String> parentNames = new ArrayList<>();
    private List<String> parentIcons = new ArrayList<>();

    /**
     * Both modes are fields that onCreate never resets, so they survive the onCreate re-run that
     * follows a drop.
     */
    private Keys.EEditMode editMode = Keys.EEditMode.Normal;
    private Keys.ESortMode sortMode = Keys.ESortMode.Normal;

    private Button backButton;
    private Button kindButton;
    private Button editButton;
    private Button sortButton;

    /**
     * Builds the whole screen and is also re-entered by onItemMoved, so every list it fills is
     * cleared first and every button label is set from the current mode rather than a fixed one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature throws once content has been added, which is the case when
        // onItemMoved calls onCreate again; the catch lets that re-run carry on.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppConfig.initActivity(this, AppConfig.fullScreen);

        setContentView(R.layout.kindview);

        this.savedState = savedInstanceState;

        AnalyticsHelper.trackScreen(this, "/KindView");

        intent = getIntent();
        extras = getIntent().getExtras();
        // Requires the launching Intent to carry extras with "kind", "startDate", "endDate" and
        // "type".
        kindId = extras.getString("kind"); // 上層費用類別ID
        startDate = extras.getString("startDate");
        endDate = extras.getString("endDate");
        // Bundle.getInt returns 0 for a missing key, which falls into the non-1 branch everywhere.
        kindType = extras.getInt("type");

        ((TextView) findViewById(R.id.kind_queryRange)).setText(getResources().getString(R.string.kind_range) + startDate + "~" + endDate);
        // Chooses the title string from kindType with the same 1-or-other rule used for the
        // tables.
        if (kindType == 1)
            setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.kind_ekind));
        else
            setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.kind_ikind));

        dbHelper = new DatabaseHelper(this);

        // 讀取帳戶資料
        accounts = new DBMethod().getAccounts(this);

        // Parent kinds are read in full so each sub-kind row can show its parent's name and icon.
        if (kindType == 1)
            kindCursor = dbHelper.queryTable("kind_table");
        else
            kindCursor = dbHelper.queryTable("in_kind_table");
        if (kindCursor.moveToFirst()) {
            // 讀出類別資料放入List
            do {
                // Column 0 is the parent id, column 1 its name and column 4 its icon name; the
                // three lists stay index-aligned for AppConfig.valueById.
                parentIds.add(kindCursor.getInt(0));
                parentNames.add(kindCursor.getString(1));
                parentIcons.add(kindCursor.getString(4));
            } while (kindCursor.moveToNext());
        }
        kindCursor.close();

        // Cleared because onCreate can run again on the same instance, and without this the rows
        // would be appended twice.
        kindIds.clear();
        kindNames.clear();
        parentLabels.clear();
        parentIconNames.clear();
        amounts.clear();
        sortValues.clear();

        if (kindType == 1) {
            // Highest sort value first, so the row at position 0 has the largest sort number.
            rowCursor = dbHelper.getDatabase().rawQuery("select * from kinds_table where kindid=? order by kindid,sort desc", new String[]{kindId});
        } else {
            rowCursor = dbHelper.getDatabase().rawQuery("select * from in_kinds_table where kindid=? order by kindid,sort desc", new String[]{kindId});
        }

        if (rowCursor.moveToFirst()) {
            // 讀出類別資料放入List
            do {
                kindIds.add(rowCursor.getInt(0));
                kindNames.add(rowCursor.getString(2));
                // Column 1 of a sub-kind row is its parent id, used to look up the parent's name
                // and icon name.
                parentLabels.add(AppConfig.valueById(parentIds, parentNames, rowCursor.getInt(1)));
                parentIconNames.add(AppConfig.valueById(parentIds, parentIcons, rowCursor.getInt(1)));
                // One rec_table query is run for each sub-kind row to get its total.
                amounts.add(rowAmount(rowCursor.getString(0), startDate, endDate));
                // Column 6 holds the stored sort value, which the loop below overwrites.
                sortValues.add(rowCursor.getString(6));
            } while (rowCursor.moveToNext());
        }

        // 重新設定次數並修正全部一樣的問題
        int sortValue = 10000;
        // Renumbers in the current order: with three rows the values become 9990, 9980 and 9970,
        // so equal stored values become distinct and a gap of 10 is left for the +5 insertion done
        // in onItemMoved.
        for (int i = 0; i < kindIds.size(); i++) {
            sortValue = sortValue - 10;
            sortValues.set(i, Integer.toString(sortValue));
            if (kindType == 1) {
                dbHelper.updateField("kinds_table", kindIds.get(i).intValue(), "sort", Integer.toString(sortValue));
            } else {
                dbHelper.updateField("in_kinds_table", kindIds.get(i).intValue(), "sort", Integer.toString(sortValue));
            }
        }
        // The helper is closed here, and later handlers still call it for their updates and
        // queries.
        rowCursor.close();
        dbHelper.close();

        adapter = new KindAdapter(KindView.this);
        listView = (ListView) findViewById(R.id.prelist_kind);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // A single tap and a long press both lead to the same options dialog.
        listView.setOnItemLongClickListener(itemLongClickListener);

        // access DragListView
        if (AppConfig.dragSortEnabled && listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(dropListener);
            ((DragNDropListView) listView).setRemoveListener(removeListener);
            ((DragNDropListView) listView).setDragListener(dragListener);
        }

        // Context menu items 0 and 1 share the option numbers of the dialog and go through
        // handleRowOption.
        this.registerForContextMenu(listView);

        backButton = (Button) findViewById(R.id.mBtnBack_kind);
        backButton.setOnClickListener(backListener);

        kindButton = (Button) findViewById(R.id.mBtnKind_kind);
        kindButton.setOnClickListener(addKindListener);

        editButton = (Button) findViewById(R.id.mBtnEdit);
        editButton.setOnClickListener(editModeListener);
        // The label follows the current mode so that a re-run of onCreate keeps it matching the
        // mode.
        editButton.setText(getString(editMode == Keys.EEditMode.Edit ? R.string.btn_edit_done : R.string.btn_edit));

        sortButton = (Button) findViewById(R.id.mBtnSort);
        sortButton.setOnClickListener(sortModeListener);

        // Only the label changes here; each case assigns the mode it already has.
        switch (sortMode) {
            case Normal:
                sortMode = Keys.ESortMode.Normal;
                sortButton.setText(getString(R.string.btn_sort));
                break;
            case Edit:
                sortMode = Keys.ESortMode.Edit;
                sortButton.setText(getString(R.string.btn_sort_done));
                break;
        }

        // Must run after the buttons are found, since applyTheme colours the kindButton,
        // editButton and sortButton fields.
        applyTheme();
    }

    /**
     * Closes the helper when the activity object is finalized by the garbage collector.
     */
    @Override
    protected void finalize() {
        dbHelper.close();
    }

    /**
     * The menu item id is passed straight through as the option number, 0 for edit and 1 for
     * delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        handleRowOption(item.getItemId());
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0 and 1 are the option numbers handleRowOption switches on.
        menu.add(0, 0, 0, getResources().getString(R.string.kind_edit));
        menu.add(0, 1, 0, getResources().getString(R.string.kind_delete2));
    }

    /**
     * 依據類別,日期計算金額
     */
    private String rowAmount(String searchKindID, String startDate, String endDate) {
        // Sums the rec_table records of one sub-kind whose i_type equals kindType and whose i_date
        // lies in the range, converting each amount by its account's rate; e.g. records of 100 at
        // rate "1" and 50 at rate "0" give 100 + 50 × 1 = 150.
        String totalAmount = "0";
        String totalAmount_In = "0";
        SQLiteDatabase db = dbHelper.getDatabase();
        // The dates are compared as stored values, so the order only holds when i_date and the
        // range strings share one format.
        Cursor cursor = db.rawQuery(
                "select  i_type,i_money,i_account  FROM rec_table WHERE "
                        + "i_type=? and i_kinds=? and i_date>=? and "
                        + "i_date <=?",
                new String[]{Integer.toString(kindType), searchKindID, startDate, endDate});

        if (cursor.moveToFirst()) {
            do {
                // The record's account column is matched by id against the loaded accounts to get
                // that account's rate.
                Account2 selectedAccount = accounts.get(DataLoader.indexOfId(accounts, cursor.getInt(2)));
                String currency = selectedAccount.rate;
                // A non-numeric rate or a rate of "0" is treated as 1, so the amount is counted
                // unchanged instead of being dropped or zeroed.
                if (!MoneyUtils.isNumber(currency) || currency.equalsIgnoreCase("0")) {
                    currency = "1";
                }

                // Type 1 and type 2 records go into separate sums; since the query already filters
                // i_type to kindType, only one sum can grow.
                if (cursor.getInt(0) == 1) {
                    totalAmount = MoneyUtils.add(totalAmount, MoneyUtils.multiply(cursor.getString(1), currency));
                }
                if (cursor.getInt(0) == 2) {
                    totalAmount_In = MoneyUtils.add(totalAmount_In, MoneyUtils.multiply(cursor.getString(1), currency));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        String result;
        // Returns the sum that matches kindType, so a kindType other than 1 returns the type 2
        // sum, which stays "0" when kindType is neither 1 nor 2.
        if (kindType == 1) {
            result = totalAmount;
        } else {
            result = totalAmount_In;
        }
        db.close();
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lists edit then delete, so list position 0 or 1 is the option number passed to
     * handleRowOption; choosing an item closes the dialog first.
     */
    private void showRowOptions() {

        // fill dialog items
        List<String> dialogItems = new ArrayList<>();
        dialogItems.add(getResources().getString(R.string.kind_edit));
        dialogItems.add(getResources().getString(R.string.kind_delete2));
        String[] dialogValues = dialogItems.toArray(new String[dialogItems.size()]);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setSingleChoiceItems(dialogValues, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.cancel();
                handleRowOption(item);
            }
        });
        dialogBuilder.setTitle(getResources().getString(R.string.main_menu3_title));
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Works on the row at selectedIndex: 0 renames it, 1 deletes it; other values do nothing.
     */
    private void handleRowOption(int option) {
        switch (option) {
            case 0:// kind_edit
                LayoutInflater adbFactory1 = LayoutInflater.from(KindView.this);
                View editView = adbFactory1.inflate(R.layout.datainput, null);
                final EditText input = (EditText) editView.findViewById(R.id.input);
                // The rename field starts with the current name of the selected row.
                input.setText(kindNames.get(selectedIndex));

                new AlertDialog.Builder(KindView.this).setTitle(getString(R.string.kind_edit)).setView(editView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Integer result = 0;
                                if (kindType == 1) {
                                    // The new name is written to the table, then the in-memory
                                    // list is updated so the row refreshes without reloading from
                                    // the database.
                                    dbHelper.updateField("kinds_table", kindIds.get(selectedIndex), "kindstext", input.getText().toString());
                                } else {
                                    dbHelper.updateField("in_kinds_table", kindIds.get(selectedIndex), "kindstext", input.getText().toString());
                                }

                                kindNames.set(selectedIndex, input.getText().toString());
                                adapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
                break;

            case 1:// kind_delete2
                // Refuses to delete when this parent has one sub-kind or none, so at least one
                // always remains.
                if (kindIds.size() <= 1) {
                    Toast.makeText(KindView.this, getResources().getString(R.string.msg_delete_limit1), Toast.LENGTH_SHORT).show();
                } else {
                    // Records using the sub-kind are counted before deleting, both to show the
                    // number in the confirmation and to decide whether balances need
                    // recalculating.
                    final int deleteCount = new DBMethod().countRecordsBySubKind(KindView.this, kindIds.get(selectedIndex), kindType);
                    DialogUtilis.showConfirm(KindView.this, getString(R.string.dlg_del_title), getString(R.string.dlg_del_title2), String.format(getString(R.string.dlg_del_subkind_msg), kindNames.get(selectedIndex), String.valueOf(deleteCount)), getString(R.string.dlg_del_msg2), new DialogUtilis.ConfirmCallback() {
                                @Override
                                public void onConfirm(boolean confirm) {
                                    if (confirm) {
                                        // Deletes through the helper with kindType, then mirrors
                                        // the deletion in the lists through removeRow.
                                        dbHelper.deleteSubKind(kindIds.get(selectedIndex), kindType);
                                        Toast.makeText(KindView.this, getResources().getString(R.string.kind_delete1), Toast.LENGTH_SHORT).show();

                                        // Every account's balance is recalculated only when at
                                        // least one record used the deleted sub-kind.
                                        if (deleteCount > 0) {
                                            DBMethod dbMethod = new DBMethod();

                                            for (Account2 account : accounts) {
                                                dbMethod.recalculateAccountMoney(KindView.this, account);
                                            }
                                        }
                                        adapter.removeRow(selectedIndex);
                                    }
                                }
                            }
                    );
                }
                break;
        }
    }

    /**
     * Binds the per-row lists of the enclosing activity to kind_rowlayout rows and handles the
     * drop that reorders them.
     */
    public class KindAdapter extends BaseAdapter implements ItemMoveListener, RemoveListener {
        private LayoutInflater inflater;

        public KindAdapter(Context mContext) {
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // The count comes from kindIds, so the other per-row lists must be at least this long.
            return kindIds.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the sub-kind's database id, while getItemId returns only the
            // position.
            return kindIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder ViewHolder;
            // Recycles row views: a new view is inflated and its child views cached in a
            // ViewHolder tag, while a recycled view reuses the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.kind_rowlayout, null);

                ViewHolder = new ViewHolder();
                ViewHolder.title = (TextView) view.findViewById(R.id.preTitle_Kind);
                ViewHolder.kind = (TextView) view.findViewById(R.id.preKind_Kind);
                ViewHolder.out = (TextView) view.findViewById(R.id.preOut_Kind);
                ViewHolder.icon = (ImageView) view.findViewById(R.id.preIcon_Kind);
                ViewHolder.infoButton = (ImageView) view.findViewById(R.id.btnInfo);
                ViewHolder.sortButton = (ImageView) view.findViewById(R.id.btnSort);
                ViewHolder.infoLayout = (RelativeLayout) view.findViewById(R.id.layoutBtnInfo);
                ViewHolder.sortLayout = (RelativeLayout) view.findViewById(R.id.layoutBtnSort);

                view.setTag(ViewHolder);
            } else {
                ViewHolder = (ViewHolder) view.getTag();
            }

            ViewHolder.title.setText(kindNames.get(position).toString());
            ViewHolder.kind.setText("[" + parentLabels.get(position).toString() + "]");

            // Type 1 rows show the expense prefix in red and other types the income prefix in
            // blue, followed by the currency symbol and the amount.
            if (kindType == 1) {
                ViewHolder.out.setText(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " " + amounts.get(position).toString());
                ViewHolder.out.setTextColor(getResources().getColor(R.color.red));
            } else {
                ViewHolder.out.setText(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " " + amounts.get(position).toString());
                ViewHolder.out.setTextColor(getResources().getColor(R.color.blue));
            }

            // The icon comes from the parent kind's icon name, resolved in the icon set that
            // matches kindType.
            if (kindType == 1)
                ViewHolder.icon.setImageResource(AppConfig.getExpenseIconResId(KindView.this, parentIconNames.get(position).toString()));
            else
                ViewHolder.icon.setImageResource(AppConfig.getIncomeIconResId(KindView.this, parentIconNames.get(position).toString()));

            // The sort handle is shown only while sort mode is on.
            switch (sortMode) {
                case Normal:
                    ViewHolder.sortLayout.setVisibility(View.GONE);
                    break;
                case Edit:
                    ViewHolder.sortLayout.setVisibility(View.VISIBLE);
                    break;
            }

            switch (editMode) {
                case Normal:
                    ViewHolder.infoLayout.setVisibility(View.GONE);
                    break;
                case Edit:
                    ViewHolder.infoLayout.setVisibility(View.VISIBLE);
                    // A new listener is set at each bind so that the captured position matches the
                    // row the recycled view now shows.
                    ViewHolder.infoButton.setOnClickListener(new RowOptionsListener(position));
                    break;
            }

            return view;
        }

        /**
         * Removes one position from all six per-row lists together and refreshes the list;
         * negative indexes, such as the initial -1, are ignored.
         */
        public void removeRow(int selectedIndex) {
            if (selectedIndex >= 0) {
                kindIds.remove(selectedIndex);
                kindNames.remove(selectedIndex);
                parentLabels.remove(selectedIndex);
                parentIconNames.remove(selectedIndex);
                amounts.remove(selectedIndex);
                sortValues.remove(selectedIndex);

                notifyDataSetChanged();
            }
        }

        /**
         * Empties the lists without notifying the list; the add handler refills them and then
         * calls notifyDataSetChanged.
         */
        public void clearRows() {
            kindIds.clear();
            kindNames.clear();
            parentLabels.clear();
            parentIconNames.clear();
            amounts.clear();
            sortValues.clear();
        }

        @Override
        public void onItemMoved(int from, int to) {
            // to - from - 1 is zero only when a row is dropped one position below where it
            // started, and that case changes nothing; e.g. from 2 to 3 gives 0, while from 0 to 2
            // gives 1.
            int iUp_Down = to - from - 1;
            if (iUp_Down != 0) {
                if (AppConfig.vibrateEnabled) {
                    Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    myVibrator.vibrate(AppConfig.vibrateDuration);
                }

                // 以目標列的排序值加5調整
                if (kindType == 1) {
                    // Gives the moved row the target row's sort value plus 5: with values 9990,
                    // 9980, 9970, moving row 0 onto row 2 stores 9975, which sorts it between 9980
                    // and 9970; moving row 3 onto row 0 stores 9995, putting it first.
                    dbHelper.updateField("kinds_table", kindIds.get(from), "sort", Integer.toString(Integer.parseInt(sortValues.get(to)) + 5));
                } else {
                    dbHelper.updateField("in_kinds_table", kindIds.get(from), "sort", Integer.toString(Integer.parseInt(sortValues.get(to)) + 5));
                }

                // Re-running onCreate reloads the rows in the new order and renumbers the sort
                // values back to steps of 10.
                KindView.this.onCreate(KindView.this.savedState);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Caches the child views of one row layout, stored in the row view's tag.
         */
        private class ViewHolder {
            TextView title;
            TextView kind;
            TextView out;
            ImageView icon;
            ImageView infoButton;
            ImageView sortButton;
            RelativeLayout infoLayout;
            RelativeLayout sortLayout;
        }
    }

    /**
     * Opens the options dialog for the position captured when the row was bound.
     */
    class RowOptionsListener implements View.OnClickListener {
        private int position;

        RowOptionsListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }
            selectedIndex = position;
            showRowOptions();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {// 點選列表項目顯示選項
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }
            // Selection is recorded before the dialog opens, since the dialog's handler reads
            // selectedIndex.
            selectedIndex = position;
            showRowOptions();
        }
    };

    /**
     * Returning true consumes the long press after opening the options dialog.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            selectedIndex = position;
            showRowOptions();
            return true;
        }
    };

    /**
     * Closes the screen with RESULT_CANCELED, handing back the Intent that started it.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {// 按返回鈕
        public void onClick(View v) {
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    };

    /**
     * Asks for a sub-kind name and adds it under the parent kind kindId, then reloads the rows
     * from the database.
     */
    private View.OnClickListener addKindListener = new View.OnClickListener() { // 按新增類別按鈕
        public void onClick(View v) {
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }
            LayoutInflater adbFactory = LayoutInflater.from(KindView.this);
            View dialogView = adbFactory.inflate(R.layout.datainput, null);

            final EditText input = (EditText) dialogView.findViewById(R.id.input);

            new AlertDialog.Builder(KindView.this).setTitle(getString(R.string.kind_addskind)).setView(dialogView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // An empty name shows an alert and nothing is inserted.
                            if (AppUtils.isEmpty(input.getText().toString())) {
                                DialogUtilis.showAlert(KindView.this, getString(R.string.alert_title), getString(R.string.msg_addnull));
                            } else {
                                Integer result = 0;
                                if (kindType == 1) {
                                    // kindId is parsed with Integer.parseInt, so it must hold a
                                    // decimal number.
                                    dbHelper.addSubKind(Integer.valueOf(Integer.parseInt(kindId)), input.getText().toString());
                                } else {
                                    dbHelper.insertIncomeSubKind(Integer.valueOf(Integer.parseInt(kindId)), input.getText().toString());
                                }
                                // The lists are emptied and refilled from the table so the new row
                                // appears in its stored sort position; here the stored sort values
                                // are used as read, without the renumbering done in onCreate.
                                adapter.clearRows();

                                // 重讀新的資料
                                if (kindType == 1) {
                                    rowCursor = dbHelper.getDatabase().rawQuery("select * from kinds_table where kindid=? order by kindid,sort desc", new String[]{kindId});
                                } else {
                                    rowCursor = dbHelper.getDatabase().rawQuery("select * from in_kinds_table where kindid=? order by kindid,sort desc", new String[]{kindId});
                                }
                                if (rowCursor.moveToFirst()) {
                                    // 讀出類別資料放入List
                                    do {
                                        kindIds.add(rowCursor.getInt(0));
                                        kindNames.add(rowCursor.getString(2));
                                        parentLabels.add(AppConfig.valueById(parentIds, parentNames, rowCursor.getInt(1)));
                                        parentIconNames.add(AppConfig.valueById(parentIds, parentIcons, rowCursor.getInt(1)));
                                        // Each reloaded row gets its total recomputed over the
                                        // same date range.
                                        amounts.add(rowAmount(rowCursor.getString(0), startDate, endDate));
                                        sortValues.add(rowCursor.getString(6));
                                    } while (rowCursor.moveToNext());
                                }

                                rowCursor.close();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    };

    /**
     * Set on the list only when drag sorting is enabled and the list is a DragNDropListView; it
     * forwards drops to the adapter and redraws the visible rows.
     */
    private ItemMoveListener dropListener = new ItemMoveListener() {
        @Override
        public void onItemMoved(int from, int to) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof KindAdapter) {
                ((KindAdapter) adapter).onItemMoved(from, to);
                listView.invalidateViews();
            }
        }
    };

    /**
     * Passed to the drag list together with the other listeners; it adds no behaviour of its own.
     */
    private RemoveListener removeListener = new RemoveListener() {
    };

    /**
     * Hides the dragged row and its icon while dragging, and restores both when the drag stops.
     */
    private DragListener dragListener = new DragListener() {

        // A mostly opaque white, set as the row background while it is being dragged.
        int backgroundColor = 0xe0ffffff;
        Drawable defaultBackground;

        @Override
        public void onStartDrag(View view) {
            view.setVisibility(View.INVISIBLE);
            // The original background is saved so that onStopDrag can put it back.
            defaultBackground = view.getBackground();
            view.setBackgroundColor(backgroundColor);

            ImageView iv = (ImageView) view.findViewById(R.id.preIcon_Kind);
            if (iv != null) {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onStopDrag(View view) {
            view.setVisibility(View.VISIBLE);
            // Restores the background saved in onStartDrag and shows the row and its icon again.
            view.setBackgroundDrawable(defaultBackground);
            ImageView iv = (ImageView) view.findViewById(R.id.preIcon_Kind);
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }
        }

        // Movement during a drag needs no handling; the reorder happens on drop.
        @Override
        public void onDrag(int from, int to, ListView listView) {
        }
    };

    /**
     * Toggles edit mode, which shows or hides each row's info button, and refreshes the list so
     * getView applies the new mode.
     */
    private View.OnClickListener editModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }
            switch (editMode) {
                case Normal:
                    editMode = Keys.EEditMode.Edit;
                    editButton.setText(getString(R.string.btn_edit_done));
                    break;
                case Edit:
                    editMode = Keys.EEditMode.Normal;
                    editButton.setText(getString(R.string.btn_edit));
                    break;
            }

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Toggles sort mode, which shows or hides each row's sort handle, and refreshes the list so
     * getView applies it.
     */
    private View.OnClickListener sortModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppConfig.vibrateEnabled) {
                Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVibrator.vibrate(AppConfig.vibrateDuration);
            }
            switch (sortMode) {
                case Normal:
                    sortMode = Keys.ESortMode.Edit;
                    sortButton.setText(getString(R.string.btn_sort_done));
                    break;
                case Edit:
                    sortMode = Keys.ESortMode.Normal;
                    sortButton.setText(getString(R.string.btn_sort));
                    break;
            }

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Applies the theme's header, page and footer backgrounds and the colours of the buttons and
     * the range label, all looked up through ThemeLib by mode.
     */
    private void applyTheme() {
        ThemeLib theme = new ThemeLib(this);
        ((RelativeLayout) findViewById(R.id.listHeader)).setBackgroundResource(theme.getResId(ThemeLib.EBgMode.HeaderBG));
        ((LinearLayout) findViewById(R.id.bg_kindview)).setBackgroundResource(theme.getResId(ThemeLib.EBgMode.BG));
        ((RelativeLayout) findViewById(R.id.listFooter_pre)).setBackgroundResource(theme.getResId(ThemeLib.EBgMode.BottomBtnBG));
        ((TextView) findViewById(R.id.mBtnBack_kind)).setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this, theme.getResId(ThemeLib.EBgMode.BtnBackColor)));
        kindButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this, theme.getResId(ThemeLib.EBgMode.BtnTextColor)));
        editButton.setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this, theme.getResId(ThemeLib.EBgMode.BtnBackColor)));
        sortButton.setTextColor(android.support.v4.content.ContextCompat.getColor(this, theme.getResId(ThemeLib.EBgMode.BtnTextColor)));
        ((TextView) findViewById(R.id.kind_queryRange)).setTextColor(android.support.v4.content.ContextCompat.getColorStateList(this, theme.getResId(ThemeLib.EBgMode.TextColor)));
    }
}
