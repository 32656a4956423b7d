/*
 * Shows a transfer form between two accounts and turns it into stored rows or a reusable template.
 * onCreateView binds the views, fills the source, destination and item spinners from DBMethod, and
 * in edit mode fills the form from a saved template (loadTemplet) or from the rows of an existing
 * transfer (loadTransfer). Clicks go through onViewClicked: the save button runs confirmAndSave,
 * which checks the input, shows a summary and on OK calls saveTransfer; the template buttons run
 * saveTemplet. saveTransfer writes the out, fee and in rows and updates both balances. The fee
 * kind and sub-kind chosen in showFeeDialog are kept in AppConfig and preferences, and validateFee
 * checks them.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.DataLoader;
import valneria.helper.RecordHelper;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.model.CategoryRecord;
import valneria.model.CycleRecord;
import valneria.model.Item;
import valneria.model.Kind;
import valneria.model.SubKind;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.MoneyUtils;
import valneria.utils.ThemeLib;
import valneria.view.CWSpinner;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.adapter.ChoiceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * "轉帳記錄" 頁面
 */

public class TransFragment extends BaseFragment {


  /**
   * Opened in onCreateView and closed in onDestroyView. loadTransfer, validateFee and saveTransfer
   * all read and write through it.
   */
  public DatabaseHelper database; //資料庫

  /**
   * 新建
   */
  public static BaseFragment newInstance(String exDate, Keys.ERecordMode mode) {
    // A modeId of 0 makes newInstanceWithModeId leave out "mode" and "modeid", so the fragment
    // opens as a new entry.
    return newInstanceWithModeId(exDate, mode, 0);
  }

  public static BaseFragment newInstanceWithModeId(String exDate, Keys.ERecordMode mode, int modeId) {
    BaseFragment fragment = new TransFragment();
    Bundle args = new Bundle();
    // An empty date is not stored, so onCreateView keeps the default date it sets.
    if (!AppUtils.isEmpty(exDate)) {
      args.putString("exdate", exDate);
    }
    // Only a positive id writes mode "1", which onCreateView reads as edit mode. For example,
    // modeId 7 stores mode "1" and modeid 7, while modeId 0 stores neither.
    if (modeId > 0) {
      args.putString("mode", "1");
      args.putInt("modeid", modeId);
    }
    // mode must not be null here. Its int value is turned back into ERecordMode in onCreateView.
    args.putInt("Mode_Recording", mode.getValue());
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.trans_fragment, null);
    // Binding must happen before any code below touches the view fields. The returned Unbinder is
    // released in onDestroyView.
    unbinder = ButterKnife.bind(this, v);

    Bundle bundle = getArguments();
    mode = bundle.getString("mode");
    // getInt returns 0 when "modeid" is absent, so for a new entry modeId is the string "0", never
    // null.
    modeId = String.valueOf(bundle.getInt("modeid"));

    //開啟SQL
    database = new DatabaseHelper(getActivity());

    // 實作 adapter 所需的 array_list
    DBMethod method = new DBMethod();
    // The spinners' selected positions are used directly as indexes into these two lists by
    // confirmAndSave, saveTransfer and saveTemplet.
    accounts = method.getAccounts(getActivity());
    items = method.getItems(getActivity());
    //實作列表選項
    itemAdapter = new ChoiceAdapter(getActivity(), items);

    //實作列表選項(帳戶)
    accountAdapter = new ChoiceAdapter(getActivity(), accounts);

    //來源帳戶 - 設置自定義Spinner Adapter
    mSpSrcAcc.setAdapter(accountAdapter);
    // 來源帳戶 - 設置 列表標題
    mSpSrcAcc.setDialogText(getString(R.string.tran_dlg_src), "");
    // 來源帳戶 - 設置 點擊列表回呼
    mSpSrcAcc.setOnItemSelectedListener(accountSelectListener);
    //來源帳戶 - 是否顯示 "新增項目" 選項
    mSpSrcAcc.setShowAdd(false);

    //目的帳戶 - 設置自定義Spinner Adapter
    mSpDestAcc.setAdapter(accountAdapter);
    // 目的帳戶 - 設置 列表標題
    mSpDestAcc.setDialogText(getString(R.string.tran_dlg_dest), "");
    // 目的帳戶 - 設置 點擊列表回呼
    mSpDestAcc.setOnItemSelectedListener(accountSelectListener);
    //目的帳戶 - 是否顯示 "新增項目" 選項
    mSpDestAcc.setShowAdd(false);

    //項目 - 設置自定義Spinner Adapter
    mSpItem.setAdapter(itemAdapter);
    // 項目 - 設置 列表標題
    mSpItem.setDialogText(getString(R.string.out_in_dlg_title4), getString(R.string.out_in_dlg_add4));
    // 項目 - 設置 點擊列表回呼
    mSpItem.setOnItemSelectedListener(itemSelectListener);
    //項目 - 是否顯示 "新增項目" 選項
    mSpItem.setShowAdd(false);

    // This is the default date, replaced below when an exdate argument is present.
    mEdDate.setText(DateUtils.getDateString(0));
    mEdRemark.setText(getResources().getString(R.string.tran_memo));
    mEdRemark.setOnFocusChangeListener(focusListener);
    mEdRemark.setOnTouchListener(touchListener);
    mEdRemark.setVerticalScrollBarEnabled(true);

    exDate = bundle.getString("exdate");

    if (exDate != null && !exDate.equalsIgnoreCase("")) {
      mEdDate.setText(exDate);
    }

    // If fromInt yields null for the stored value, the mode falls back to Normal.
    recordMode = Keys.ERecordMode.fromInt(bundle.getInt("Mode_Recording" , 0));
    if (recordMode == null)
      recordMode = Keys.ERecordMode.Normal;

    // modeId is never null at this point, so edit mode depends only on mode being "1".
    if (mode != null && mode.equalsIgnoreCase("1") && modeId != null) {
      editMode = true;
    }

    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mEdRemark.getWindowToken(), 0);
    applyTheme();


    AnalyticsHelper.trackScreen(getActivity(), "/TransView");

    //設置預設一進入焦點
    focus = EFocus.Money;

    // Loading comes after every spinner has its adapter, because both loaders choose spinner
    // positions by looking up ids in accounts and items.
    if (editMode) {
      switch (recordMode) {
        case Templet:
          loadTemplet();
          break;
        case Normal:
          loadTransfer();
          break;
      }
    }

    // -----這段是 轉帳範本 要呈現的樣子---
    switch (recordMode) {
      // In template mode the date row and the save button are hidden, and mBtnTemplet becomes the
      // save action. For a new template, mBtnFeeTrans is relabelled as a second save button, and
      // onViewClicked sends it to saveTemplet in this mode. Normal mode keeps the layout as
      // inflated.
      case Templet:
        v.findViewById(R.id.layout_date).setVisibility(View.GONE);
        mBtnTemplet.setText(getString(R.string.btn_save));
        mBtnSaveTrans.setVisibility(View.GONE);

        if (editMode) {
          mBottomLine.setBackgroundColor(Color.TRANSPARENT);
          mBtnFeeTrans.setVisibility(View.GONE);

        } else {
          mBottomLine.setBackgroundResource(R.drawable.img_btn_bg2);
          mBtnFeeTrans.setText(getString(R.string.btn_savenew));

        }
        break;
    }


    return v;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // preferences must exist before confirmAndSave or showFeeDialog write to it. intent is the one
    // handed back through setResult after saving.
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    intent = getActivity().getIntent();
  }

  /**
   * Set only in onCreateView, and true exactly when the "mode" argument was "1".
   */
  private boolean editMode = false; // 編輯模式..
  private String mode; // ModeButton 的值，決定是否為編輯模式
  private String modeId; //  ModeID 值
  private String templetName; // 範本名稱

  /**
   * 載入選定編號的轉帳範本
   * 並顯示在 轉帳輸入頁面
   * 給使用者修改&套用
   */

  public void loadTemplet() {
    // modeId holds the decimal form of the modeid argument, so it parses back to the same template
    // id.
    CycleRecord cur = new RecordHelper().getTemplate(getActivity() ,Integer.valueOf(modeId));

    if (cur == null ) {
      AppUtils.showToast(getActivity() ,"No Data Found");
      return;}

    // Kept so that saveTemplet offers this name as the default in its name dialog.
    templetName = cur.name;

    mEdMoney.setText(cur.money);
    mEdMoneyFee.setText(cur.fee);

    mSpSrcAcc.selectItem(DataLoader.indexOfId(accounts, cur.accountId), true);
    mSpDestAcc.selectItem(DataLoader.indexOfId(accounts, cur.destAccountId), true);
    mEdRemark.setText(cur.remark);
    mSpItem.selectItem(DataLoader.indexOfId(items, cur.itemId), true);

    Activity activity = getActivity();
    // Only a host of type ExpenseManagerController shows the template name as the bar title. Other
    // hosts are left as they are.
    if (activity instanceof ExpenseManagerController) {
      ExpenseManagerController controller = (ExpenseManagerController) activity;
      controller.setBarTitle(templetName);
    }

  }

  /**
   * The rows of the transfer opened for editing (_id, i_money, i_account, i_type each), taken
   * back before the edited transfer is written.
   */
  private List<String[]> editLegs = new ArrayList<>();

  /**
   * Opens an existing transfer: the row given as modeid and the rows written with it (same create
   * time, date and item; flag "1" for the out and in legs, "2" for the fee).
   */
  public void loadTransfer() {
    // The list is cleared first so that a second load does not queue the same rows for reversal
    // twice.
    editLegs.clear();
    // The chosen row supplies the key shared by every row of one transfer: its create time, date
    // and item.
    Cursor row = database.getDatabase().rawQuery("select i_create, i_date, i_item from rec_table where _id=?", new String[] {modeId});
    if (row.moveToFirst()) {
      Cursor legs = database.getDatabase().rawQuery("select _id, i_money, i_account, i_type, i_rev1, i_remark from rec_table"
          + " where i_create=? and i_date=? and i_item=? and i_rev1 in ('1','2')", new String[] {row.getString(0), row.getString(1), row.getString(2)});
      // Each matching row is remembered as {_id, money, account, type}, and its values fill the
      // form.
      while (legs.moveToNext()) {
        editLegs.add(new String[] {legs.getString(0), legs.getString(1), legs.getString(2), legs.getString(3)});
        // The fee row is recognised by its flag before its type is checked, so it never overwrites
        // the amount or the source account.
        if ("2".equals(legs.getString(4))) {
          mEdMoneyFee.setText(legs.getString(1));
        } else if (legs.getInt(3) == 1) {
          mEdMoney.setText(legs.getString(1));
          mSpSrcAcc.selectItem(DataLoader.indexOfId(accounts, legs.getInt(2)), true);
          mEdRemark.setText(legs.getString(5));
        } else {
          mSpDestAcc.selectItem(DataLoader.indexOfId(accounts, legs.getInt(2)), true);
        }
      }
      legs.close();
      // Date and item are taken from the chosen row, since every leg shares them.
      mEdDate.setText(row.getString(1));
      mSpItem.selectItem(DataLoader.indexOfId(items, row.getInt(2)), true);
    }
    row.close();
  }

  /**
   * Works like loadTemplet but shows "0" for an empty money or fee value. It neither sets
   * templetName nor changes the bar title.
   */
  public void fillForm(CycleRecord cycleRecord) {

    if (cycleRecord == null ) {
      AppUtils.showToast(getActivity() ,"No Data Found");
      return;
    }

    mEdMoney.setText(AppUtils.isEmpty(cycleRecord.money) ? "0" : cycleRecord.money);
    mEdMoneyFee.setText(AppUtils.isEmpty(cycleRecord.fee) ? "0" : cycleRecord.fee);

    mSpSrcAcc.selectItem(DataLoader.indexOfId(accounts , cycleRecord.accountId) ,true );
    mSpDestAcc.selectItem(DataLoader.indexOfId(accounts , cycleRecord.destAccountId) ,true );
    mEdRemark.setText(cycleRecord.remark);
    mSpItem.selectItem(DataLoader.indexOfId(items , cycleRecord.itemId), true);

  }

  @Override
  public void onDestroyView() {
    // After unbind the view fields are null, so refreshData's null check on mSpSrcAcc turns it
    // into a no-op.
    super.onDestroyView();
    unbinder.unbind();
    if (database != null) {
      database.close();
    }
  }

  /**
   * Decides which amount field onNumberReceived writes into.
   */
  public enum EFocus {Money, Fee}

  @BindView(R.id.title_money)
  TextView mTitleMoney;
  @BindView(R.id.tMoney)
  EditText mEdMoney;
  @BindView(R.id.title_feemon)
  TextView mTitleFeemon;
  @BindView(R.id.tMoneyFee)
  EditText mEdMoneyFee;
  @BindView(R.id.title_date)
  TextView mTitleDate;
  @BindView(R.id.tDate)
  EditText mEdDate;
  @BindView(R.id.title_tran_src)
  TextView mTitleTranSrc;
  @BindView(R.id.tSource)
  CWSpinner mSpSrcAcc;
  @BindView(R.id.title_tran_dest)
  TextView mTitleTranDest;
  @BindView(R.id.tDest)
  CWSpinner mSpDestAcc;
  @BindView(R.id.title_item)
  TextView mTitleItem;
  @BindView(R.id.tItem)
  CWSpinner mSpItem;
  @BindView(R.id.title_remark)
  TextView mTitleRemark;
  @BindView(R.id.tRemark)
  EditText mEdRemark;
  @BindView(R.id.outHeader)
  LinearLayout mOutHeader;
  @BindView(R.id.btnFee_trans)
  Button mBtnFeeTrans;
  @BindView(R.id.btnSave_trans)
  Button mBtnSaveTrans;
  @BindView(R.id.bottom)
  RelativeLayout mBottom;
  @BindView(R.id.bg_transview)
  RelativeLayout mBgTransview;
  @BindView(R.id.scrollview)
  ScrollView mScrollview;
  @BindView(R.id.btn_templet)
  Button mBtnTemplet;
  @BindView(R.id.bottom_line)
  LinearLayout mBottomLine;

  Unbinder unbinder;

  private SharedPreferences preferences;
  private Intent intent;
  private String convertedAmount;

  private EFocus focus = EFocus.Money; // 決定目前“焦點”在哪裡  {Money, Fee}
  private ArrayAdapter<String> subKindAdapter;
  private ArrayAdapter<String> kindAdapter;
  private ChoiceAdapter accountAdapter, itemAdapter;
  private List<Account2> accounts = new ArrayList<>();
  private List<Kind> kinds = new ArrayList<>();
  private List<SubKind> subKinds = new ArrayList<>();
  private List<Item> items = new ArrayList<>();
  private Spinner subKindSpinner;
  private Spinner kindSpinner;
  /**
   * The kind position kindSelectListener last handled. It stays -1 until showFeeDialog sets it.
   */
  private int kindPosition = -1;
  private String exDate = "";
  private Keys.ERecordMode recordMode = Keys.ERecordMode.Normal;

  /**
   * **** 下列為特測設計  - 收支/轉帳 檢查輸入資料區域 ****
   */
  private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // hasFocus is ignored, so onEditDone runs both when the remark field gains focus and when it
      // loses it.
      onEditDone();
    }
  };

  private View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // While a touch is on the remark box, the parent may not take the gesture, so the text
      // itself can scroll. The block is lifted on ACTION_UP.
      if (v.getId() == R.id.tRemark) {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_UP:
            v.getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }
      }
      // Returning false leaves the touch to the EditText's own handling as well.
      return false;
    }
  };


  @OnClick(value = {R.id.tMoney, R.id.tMoneyFee, R.id.tDate, R.id.tRemark, R.id.btnFee_trans, R.id.btnSave_trans, R.id.btn_templet})
  public void onViewClicked(View view) {
    if (AppConfig.vibrateEnabled)
      ((Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
    switch (view.getId()) {
      case R.id.tMoney:
        // focus is set before showCalculator so that onNumberReceived later writes into this
        // field.
        focus = EFocus.Money;
        showCalculator((EditText) view);
        break;
      case R.id.tMoneyFee:
        focus = EFocus.Fee;
        showCalculator((EditText) view);
        break;
      case R.id.tDate:
        showDatePicker((EditText) view);
        break;
      case R.id.tRemark:
        onEditDone();
        // Moves the form to vertical scroll offset 1000 after the remark field is tapped.
        mScrollview.scrollTo(0, 1000);
        break;

      case R.id.btnFee_trans:
        // In template mode this button is the second template save set up in onCreateView.
        // Otherwise it opens the fee kind settings.
        if (recordMode == Keys.ERecordMode.Templet) {
          saveTemplet(view);
        } else {
          showFeeDialog();
        }
        break;

      case R.id.btnSave_trans:
        confirmAndSave();
        break;

      case R.id.btn_templet:
        saveTemplet(view);
        break;
    }
  }
  /**
   * **** 上列為特測設計  - 收支/轉帳 檢查輸入資料區域 ****
   */

  // 來源/目的帳戶
  private AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View spinner, int i, long l) {
      // Position -1 starts adding an account through DataLoader. On success both spinners get a
      // new adapter over the reloaded list, and the spinner that raised the event selects the
      // list's last entry.
      if (i == -1) {

        AppConfig.hideKeyboard(getActivity());
        DataLoader loader = new DataLoader();
        loader.addAccount(getActivity(), new DataLoader.LoadCallback() {
          @Override
          public void onAdded(List<? extends CategoryRecord> list) {

            // Both account spinners share one adapter, so both are reset even though only one of
            // them asked.
            accounts = (List<Account2>) list;
            accountAdapter = new ChoiceAdapter(getActivity(), accounts);

            mSpSrcAcc.setAdapter(accountAdapter);
            mSpDestAcc.setAdapter(accountAdapter);

            if (spinner == mSpSrcAcc) {
              mSpSrcAcc.setSelection(accounts.size() - 1);
            } else if (spinner == mSpDestAcc) {
              mSpDestAcc.setSelection(accounts.size() - 1);
            }
          }

          @Override
          public void onCancelled() {
            // On cancel or failure, only the spinner that raised the event goes back to its
            // earlier selection.
            if (spinner == mSpSrcAcc) {
              mSpSrcAcc.restoreSelection();
            } else if (spinner == mSpDestAcc) {
              mSpDestAcc.restoreSelection();
            }
          }

          @Override
          public void onFailed() {
            if (spinner == mSpSrcAcc) {
              mSpSrcAcc.restoreSelection();
            } else if (spinner == mSpDestAcc) {
              mSpDestAcc.restoreSelection();
            }
          }
        });
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
  };

  // 項目
  private AdapterView.OnItemSelectedListener itemSelectListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      int mod;
      mod = -1;
      // The same add flow as for accounts, using the item list and mSpItem.
      if (i == mod) {
        AppConfig.hideKeyboard(getActivity());
        DataLoader loader = new DataLoader();
        loader.addItem(getActivity(), new DataLoader.LoadCallback() {
          @Override
          public void onAdded(List<? extends CategoryRecord> list) {
            items = (List<Item>) list;
            itemAdapter = new ChoiceAdapter(getActivity(), items);

            mSpItem.setAdapter(itemAdapter);
            mSpItem.setSelection(items.size() - 1);
          }

          @Override
          public void onCancelled() {
            mSpItem.restoreSelection();
          }

          @Override
          public void onFailed() {
            mSpItem.restoreSelection();
          }
        });
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
  };

  // 費用視窗
  private AdapterView.OnItemSelectedListener kindSelectListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      // Sub-kinds are reloaded only when the kind position differs from kindPosition. Setting a
      // new adapter also resets the sub-kind choice.
      if (kindSpinner.getSelectedItemPosition() != kindPosition) {
        AppConfig.hideKeyboard(getActivity());

        Kind kind = kinds.get(kindSpinner.getSelectedItemPosition());
        DBMethod method = new DBMethod();
        subKinds = method.getSubKinds(getActivity(), DBMethod.EKindMode.expense, kind);
        List<String> subKindsString = new ArrayList<>();
        for (SubKind subKind : subKinds) {
          subKindsString.add(subKind.name);
        }
        subKindAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, subKindsString.toArray(new String[subKindsString.size()]));
        subKindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subKindSpinner.setAdapter(subKindAdapter);
        // Recording the handled position makes repeated callbacks for the same kind do nothing.
        kindPosition = i;
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
  };


  /**
   * 檢查輸入資料後 顯示轉帳確認視窗
   */

  private void confirmAndSave() {
    try {
      // 若 轉出帳戶與轉入帳戶相同 則離開這個 流程
      if (mSpSrcAcc.getSelectedItemPosition() == mSpDestAcc.getSelectedItemPosition()) {
        AppConfig.showMessage(getActivity(), getResources().getString(R.string.tran_alert), true);
        return;
      }

      // 檢查 轉出金額
      if (!MoneyUtils.isNumber(mEdMoney.getText().toString())) {
        mEdMoney.setText("0");
      }
      try {
        Float.valueOf(mEdMoney.getText().toString());
      } catch (Exception e) {
        mEdMoney.setText("0");
      }
      if (AppConfig.toFloat(mEdMoney.getText().toString()) == 0) {
        AppConfig.showMessage(getActivity(), getResources().getString(R.string.tran_zero), true);
        return;
      }

      // 檢查 費用
      if (!MoneyUtils.isNumber(mEdMoneyFee.getText().toString())) {
        mEdMoneyFee.setText("0");
      }
      try {
        Float.valueOf(mEdMoneyFee.getText().toString());
      } catch (Exception e) {
        mEdMoneyFee.setText("0");
      }

      // 第一次轉帳 先提示並開啟費用視窗
      if (!AppConfig.hintShown) {
        AppConfig.showMessage(getActivity(), getResources().getString(R.string.tran_hint), true);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("keyAlert7", true);
        editor.commit();
        AppConfig.hintShown = true;
        showFeeDialog();
        return;
      }

      Account2 srcAccount = accounts.get(mSpSrcAcc.getSelectedItemPosition());
      Account2 destAccount = accounts.get(mSpDestAcc.getSelectedItemPosition());

      // 依兩帳戶幣別換算轉入金額
      String rate = MoneyUtils.exchangeRate(srcAccount.rate, destAccount.rate, 10);
      convertedAmount = MoneyUtils.round(MoneyUtils.multiply(mEdMoney.getText().toString(), rate), 2);

      new AlertDialog.Builder(getActivity())
          .setTitle(getResources().getString(R.string.tran_m1))
          .setMessage(getResources().getString(R.string.tran_m2) + srcAccount.name + "\n"
              + getResources().getString(R.string.tran_m3) + srcAccount.rate + ":1\n"
              + getResources().getString(R.string.tran_m4) + mEdMoney.getText().toString() + "\n"
              + getResources().getString(R.string.tran_m5) + mEdMoneyFee.getText().toString()
              + "\n---------------------------\n"
              + getResources().getString(R.string.tran_m6) + destAccount.name + "\n"
              + getResources().getString(R.string.tran_m7) + destAccount.rate + ":1\n"
              + getResources().getString(R.string.tran_m8) + convertedAmount)

          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // The fee category is checked only when OK is pressed. A missing kind or sub-kind
              // stops the save with a message.
              if (validateFee()) {
                saveTransfer();
              }
            }
          })

          .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              /* User clicked Cancel */
            }
          })
          .show();
    } catch (Exception e) {
      // 輸入或資料異常時 提示使用者
      e.printStackTrace();
      AppUtils.showToast(getActivity(), getString(R.string.err_0x2001));
    }
  }

  /**
   * 顯示費用視窗
   */

  private void showFeeDialog() {
    //初始化內容


    View v3 = LayoutInflater.from(getActivity()).inflate(R.layout.kindselect, null);

    //kind初始化
    kinds = new DBMethod().getKinds(getActivity(), DBMethod.EKindMode.expense);
    // Note the ids: k_kinds holds the sub-kinds and k_kind holds the kinds.
    subKindSpinner = (Spinner) v3.findViewById(R.id.k_kinds);
    kindSpinner = (Spinner) v3.findViewById(R.id.k_kind);
    List<String> kindsString = new ArrayList<>();
    for (Kind kind : kinds) {
      kindsString.add(kind.name);
    }
    kindAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, kindsString);
    kindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    kindSpinner.setAdapter(kindAdapter);
    kindSpinner.setOnItemSelectedListener(kindSelectListener);
    // kindPosition is set before the selection so kindSelectListener treats the preset as
    // unchanged and keeps the sub-kind selection made below.
    // Before any fee kind was chosen (a new install keeps id 0) the first kind is offered.
    kindPosition = Math.max(DataLoader.indexOfId(kinds, AppConfig.feeKindId), 0);
    kindSpinner.setSelection(kindPosition);


    //subKind初始化
    Kind kind = kinds.get(kindSpinner.getSelectedItemPosition());
    DBMethod method = new DBMethod();
    subKinds = method.getSubKinds(getActivity(), DBMethod.EKindMode.expense, kind);

    List<String> subKindsString = new ArrayList<>();
    for (SubKind subKind : subKinds) {
      subKindsString.add(subKind.name);
    }
    subKindAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, subKindsString);
    subKindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    subKindSpinner.setAdapter(subKindAdapter);
    // The saved sub-kind is preselected. Math.max falls back to the first entry when its id is not
    // in this list.
    subKindSpinner.setSelection(Math.max(DataLoader.indexOfId(subKinds, AppConfig.feeSubKindId), 0));

    //費用視窗內容
    new AlertDialog.Builder(getActivity())
        .setTitle(getResources().getString(R.string.tran_fee))
        .setView(v3)

        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {

            try {
              // Both ids go into AppConfig, where saveTransfer and validateFee read them, and into
              // preferences under keyFeeKind and keyFeeSKind.
              AppConfig.feeKindId = kinds.get(kindSpinner.getSelectedItemPosition()).id;
              AppConfig.feeSubKindId = subKinds.get(subKindSpinner.getSelectedItemPosition()).id;

              SharedPreferences.Editor editor = preferences.edit(); //設定檔開啟編輯
              editor.putInt("keyFeeKind", AppConfig.feeKindId);
              editor.putInt("keyFeeSKind", AppConfig.feeSubKindId);
              editor.commit(); //設定檔確認

            } catch (NullPointerException | IndexOutOfBoundsException e) {
              AppUtils.showToast(getActivity(), getString(R.string.err_msg_reselect_fee));
              e.printStackTrace();

            }
          }
        })

        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            /* User clicked Cancel */
          }
        })
        .show();
  }

  private boolean validateFee() {
    // 檢查 轉出金額
    if (!MoneyUtils.isNumber(mEdMoney.getText().toString())) {
      mEdMoney.setText("0");
    }
    try {
      Float.valueOf(mEdMoney.getText().toString());
    } catch (Exception e) {
      mEdMoney.setText("0");
    }

    // 檢查 費用
    if (AppConfig.toFloat(mEdMoneyFee.getText().toString()) != 0) {
      Cursor cursor = database.getDatabase().rawQuery("select * from kind_table WHERE _id=" + AppConfig.feeKindId, null);
      Cursor cursor2 = database.getDatabase().rawQuery("select * from kinds_table WHERE _id=" + AppConfig.feeSubKindId, null);
      // Each branch closes both cursors before returning.
      if (cursor.getCount() > 0)
        if (cursor2.getCount() > 0) {
          cursor.close();
          cursor2.close();
          return true;
        } else {
          AppConfig.showMessage(getActivity(), getString(R.string.fee_set_err), false);
          cursor.close();
          cursor2.close();
          return false;
        }
      else {
        AppConfig.showMessage(getActivity(), getString(R.string.fee_set_err), false);
        cursor.close();
        cursor2.close();
        return false;
      }

    } else {
      return true;
    }
  }

  /**
   * 保存 錢的移動紀錄
   * [ [轉出紀錄] [轉入紀錄] [費用紀錄] ]
   * [轉出及收入帳戶紀錄 更新餘額]
   */

  private void saveTransfer() {

    // An edited transfer: its old rows are taken back off their accounts and removed first.
    for (String[] leg : editLegs) {
      // Type "1" legs, the money taken out, have their amount added back; other legs have it
      // subtracted. Each row is then deleted. For example, an out leg of 100 on an account at 400
      // sets the account to 500.
      Cursor c = database.getDatabase().rawQuery("select accMoney from acc_table where _id=?", new String[] {leg[2]});
      if (c.moveToFirst()) {
        String balance = leg[3].equals("1") ? MoneyUtils.add(c.getString(0), leg[1]) : MoneyUtils.subtract(c.getString(0), leg[1]);
        database.updateField("acc_table", Integer.parseInt(leg[2]), "accMoney", balance);
      }
      c.close();
      database.deleteById("rec_table", Integer.parseInt(leg[0]));
    }
    // accounts is reloaded after a reversal because the balance updates below start from
    // Account2.balance.
    if (!editLegs.isEmpty()) {
      editLegs.clear();
      accounts = new DBMethod().getAccounts(getActivity());
    }

    // Accounts and item are read by spinner position in the current lists.
    Account2 destAccount = accounts.get(mSpDestAcc.getSelectedItemPosition());
    Account2 srcAccount = accounts.get(mSpSrcAcc.getSelectedItemPosition());
    Item item = items.get(mSpItem.getSelectedItemPosition());

    String money = mEdMoney.getText().toString(); //轉出金額
    String moneyFee = mEdMoneyFee.getText().toString(); //費用
    String date = mEdDate.getText().toString(); //日期
    String srcId = Integer.toString(srcAccount.id); //轉出帳戶id
    String dstId = Integer.toString(destAccount.id); //轉入帳戶id
    String remark = mEdRemark.getText().toString(); //備註
    String tranItemId = Integer.toString(item.id); //項目id
    String srcAccCode = srcAccount.rate; //轉出帳戶幣別
    String dstAccCode = destAccount.rate; //轉入帳戶幣別

    // 儲存 [轉出紀錄]
    database.insertRecord(money, date, "0", "0", srcId, remark, tranItemId, DateUtils.getDateString(1), "", "", "", "", "1", srcAccCode, "");

    // 儲存 [費用紀錄]
    if (AppConfig.toFloat(moneyFee) != 0) {
      database.insertRecord(moneyFee, date, Integer.toString(AppConfig.feeKindId), Integer.toString(AppConfig.feeSubKindId), srcId, "[" + getString(R.string.msg_fee) + "]" + remark, tranItemId, DateUtils.getDateString(1), "", "", "", "", "2", srcAccCode, "");
    }

    // 儲存 [轉入紀錄]
    database.insertRecord(convertedAmount, date, "0", "0", dstId, remark, tranItemId, DateUtils.getDateString(1), "", "", "", "", "1", dstAccCode);

    // 修改 [轉出帳戶] 餘額
    String srcBalance = MoneyUtils.subtract(MoneyUtils.subtract(srcAccount.balance, mEdMoney.getText().toString()), mEdMoneyFee.getText().toString());
    database.updateField("acc_table", srcAccount.id, "accMoney", srcBalance);

    // 修改 [轉入帳戶] 餘額
    String dstBalance = MoneyUtils.add(destAccount.balance, convertedAmount.toString());
    database.updateField("acc_table", destAccount.id, "accMoney", dstBalance);

    // 結束這使用者活動
    AppConfig.showMessage(getActivity(), getResources().getString(R.string.tran_finish), false);
    AppConfig.markDataChanged(getActivity());
    // The activity finishes right after, so the form is not reset here.
    getActivity().setResult(Activity.RESULT_OK, intent);
    getActivity().finish();

  }

  /**
   * 保存 轉帳範本的函數
   */
  private void saveTemplet(final View view) {
    // 若 轉出帳戶與轉入帳戶相同 則離開這個 流程
    if (mSpSrcAcc.getSelectedItemPosition() == mSpDestAcc.getSelectedItemPosition()) {
      // Accounts are compared by spinner position, as in confirmAndSave.
      AppConfig.showMessage(getActivity(), getResources().getString(R.string.tran_alert), true);
      return;
    }

    // 檢查 費用資料 是否正常 (若 費用資料異常 則離開這個函數)
    if (!validateFee()) {
      return;
    }

    // When editing a template, it keeps its id and sort (sort is 0 if the stored record is
    // gone). A new template takes the next id from RecordHelper.
    final CycleRecord record = new CycleRecord();

    Account2 srcAccount = accounts.get(mSpSrcAcc.getSelectedItemPosition());
    Account2 destAccount = accounts.get(mSpDestAcc.getSelectedItemPosition());
    Item item = items.get(mSpItem.getSelectedItemPosition());

    if (editMode && recordMode == Keys.ERecordMode.Templet) {
      record.id = Integer.valueOf(modeId);
      CycleRecord existRecord = new RecordHelper().getTemplate(getActivity(), Integer.valueOf(modeId));
      record.sort = existRecord != null ? existRecord.sort : 0;
    } else {
      record.id = RecordHelper.nextTemplateId(getActivity());
    }

    record.name = templetName;
    record.money = mEdMoney.getText().toString();
    record.date = mEdDate.getText().toString();
    record.status = 0;
    record.flag = 0;
    record.accountId = srcAccount.id;
    record.itemId = item.id;
    record.remark = mEdRemark.getText().toString();
    // Templates saved here always carry type 3, with status and flag 0.
    record.type = 3;
    record.extra = "";
    record.rate = String.valueOf(srcAccount.rate);
    record.destAccountId = destAccount.id; // 轉入帳戶
    record.destAccountName = destAccount.name;
    record.destAccountCode = String.valueOf(destAccount.rate);
    record.fee = mEdMoneyFee.getText().toString();

    // The dialog is prefilled with the template name, or with the remark when there is no name
    // yet.
    String tmpRestTarget = record.name;

    if (AppUtils.isEmpty(record.name)) {
      tmpRestTarget = record.remark;
    }

    DialogUtilis.showInputDialog(getActivity(), getString(R.string.template_set_name), tmpRestTarget, new DialogUtilis.InputCallback() {
      @Override
      public void onInput(boolean success, String reason) {
        // If success is false, nothing happens. An empty name shows template_enter_name and
        // nothing is saved.
        if (success) {
          if (AppUtils.isEmpty(reason)) {
            AppConfig.showMessage(getActivity(), getString(R.string.template_enter_name));

          } else {
            RecordHelper helper = new RecordHelper();
            record.name = reason;

            // The third argument is false when editing a template in template mode and true
            // otherwise. It is passed unchanged to RecordHelper.saveTemplate.
            if (mode != null && mode.equalsIgnoreCase("1") && recordMode == Keys.ERecordMode.Templet) {
              helper.saveTemplate(getActivity() , record ,false);
            } else {
              helper.saveTemplate(getActivity() , record ,true);
            }

            AppConfig.showMessage(getActivity(), getString(R.string.template_save_ok));
            getActivity().setResult(Activity.RESULT_OK, intent);

            // mBtnTemplet closes the screen in template mode and otherwise leaves the form as it
            // is. mBtnFeeTrans clears money, fee and remark so the next template can be entered.
            if (view == mBtnTemplet) {
              if (recordMode == Keys.ERecordMode.Templet) {
                closeWithTransition();
              }

            } else {
              (TransFragment.this).mEdMoney.setText("0");
              (TransFragment.this).mEdMoneyFee.setText("0");
              (TransFragment.this).mEdRemark.setText("");
            }

            // Only an ExpenseManagerController host is asked to refresh its list.
            Activity activity = getActivity();
            if (activity instanceof ExpenseManagerController) {
              ExpenseManagerController controller = (ExpenseManagerController) activity;
              controller.refreshAdapter();
            }

          }
        }
      }
    });
  }


  @Override
  public void refreshData() {
    // mSpSrcAcc is null before binding and after unbind, so nothing runs then.
    if (mSpSrcAcc != null) {
      DBMethod method = new DBMethod();

      // The list held by the old adapters is emptied before the lists and adapters are replaced.
      // Listeners are set again on each spinner with the new adapter.
      accounts.clear();
      accounts = method.getAccounts(getActivity());
      accountAdapter = new ChoiceAdapter(getActivity(), accounts);

      mSpSrcAcc.setAdapter(accountAdapter);
      mSpSrcAcc.setOnItemSelectedListener(accountSelectListener);
      mSpSrcAcc.setOnDoneListener(this);

      mSpDestAcc.setAdapter(accountAdapter);
      mSpDestAcc.setOnItemSelectedListener(accountSelectListener);
      mSpDestAcc.setOnDoneListener(this);

      items.clear();
      items = method.getItems(getActivity());

      itemAdapter = new ChoiceAdapter(getActivity(), items);

      mSpItem.setAdapter(itemAdapter);
      mSpItem.setOnItemSelectedListener(itemSelectListener);
      mSpItem.setOnDoneListener(this);
    }
  }

  @Override
  protected void onDateInserted(EditText editText, StringBuilder sb) {
    editText.setText(sb);
  }

  @Override
  public void onNumberReceived(String number) {
    // An empty number is written as "0". focus, set when a field was clicked, picks which field
    // receives it.
    String money = AppUtils.isEmpty(number) ? "0" : number;
    switch (focus) {
      case Money:
        mEdMoney.setText(money);
        break;
      case Fee:
        mEdMoneyFee.setText(money);
        break;
    }

  }

  private void applyTheme() {
    ThemeLib themeLib = new ThemeLib(getActivity());
    // Colours come from ThemeLib resource ids resolved through ContextCompat. onCreateView calls
    // this once, after the views are bound.
    mBottom.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.BottomBtnBG));
    mBtnSaveTrans.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
    mBtnFeeTrans.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
    mBtnTemplet.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.BtnTextColor)));

    mTitleMoney.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    mTitleFeemon.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    mTitleDate.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    mTitleTranSrc.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    mTitleTranDest.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    mTitleItem.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));
    mTitleRemark.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), themeLib.getResId(ThemeLib.EBgMode.TextColor)));

  }
}
