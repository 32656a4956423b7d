/*
 * Displays the accounts stored in the database as a list with running totals, and lets the user
 * add, edit, recalculate, delete and reorder them or open transaction screens. reload is the hub:
 * it reads the accounts through DBMethod, feeds them to the shared adapter with the current edit
 * and sort modes, rewrites every account's sort value and recomputes the totals. Button clicks
 * reach onViewClicked through the Butter Knife bindings. A tap or long press on a row stores its
 * position in selectedIndex and opens an options dialog, and onOptionSelected and onActivityResult
 * act on the account at that index.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.AppConfig;

import valneria.config.Keys;
import valneria.helper.AccountDialog;
import valneria.helper.DataLoader;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.helper.einvoice.CarrierInvoiceSyncTask;
import valneria.helper.einvoice.EinvoiceLinker;
import valneria.model.Account2;
import valneria.utils.DialogUtilis;
import valneria.utils.AppUtils;
import valneria.utils.MoneyUtils;
import valneria.utils.ThemeLib;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.ItemMoveListener;
import valneria.view.RemoveListener;
import valneria.viewcontroller.adapter.AccountAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * AccView is a {@link android.app.Activity Activity} class witch show account list for user select was one account
 * 
 * 
 */
public class AccView extends Activity{

	/**
	 * Kept so that reload can run onCreate again when the list view is not yet set up.
	 */
	Bundle savedState;
	Bundle extras;    
	private TextView totalAccText;
	private TextView totalAssetText;
	private AccountAdapter adapter;

	/**
	 * Created in onCreate after the views are found, and closed in onDestroy.
	 */
	public DatabaseHelper dbHelper;
	Intent launchIntent;

	private Button backButton;
	private Button accountButton;
	private Button transButton;
	private Button transDetailButton;
	private Button recalcButton;
	private Button editButton;
	private Button sortButton;

	/**
	 * Results with code 2001 come from the RecView screens and 131 from the new-transaction
	 * screen; both just reload. Code 121 carries a "Number" extra that becomes the selected
	 * account's initial amount.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handle OK from transaction detail
		if (requestCode == 2001 && resultCode == Activity.RESULT_OK)
		{
			reload();
		}
		
		// Handle OK from Account Init
		if (requestCode == 121 && resultCode == Activity.RESULT_OK)
		{
			Bundle bundle = data.getExtras();
	    	String accInit  = bundle.getString("Number");
			// The database receives the raw string, while the in-memory account gets the parsed
			// value. For example, "12.5" becomes 12.5f, and an empty or non-numeric string such as
			// "abc" becomes 0.
			dbHelper.updateField("acc_table", accounts.get(selectedIndex).id, "accInit", accInit);

			Account2 newAcc = accounts.get(selectedIndex);
			if(AppUtils.isEmpty(accInit) || !MoneyUtils.isNumber(accInit)){
				newAcc.initMoney = 0;
			}else{
				newAcc.initMoney = Float.parseFloat(accInit);
			}
			accounts.set(selectedIndex, newAcc);
		  	// saveAccount recalculates the balance with the new initial amount before reload reads
		  	// the accounts back.
		  	saveAccount(selectedIndex);
			reload();
		}
		
		// Handle OK from New Trans
		if (requestCode == 131 && resultCode == Activity.RESULT_OK)
		{
			reload();
		}
		
		super.onActivityResult(requestCode, resultCode, data);  
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView; any exception it throws is ignored
        // and the screen keeps its title bar.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
        }
		
	
		super.onCreate(savedInstanceState);
		AppConfig.initActivity(this, AppConfig.fullScreen);
		// The layout must be set before ButterKnife.bind, because the binder's required lookups
		// throw if the buttons are not present.
		setContentView(R.layout.accview);
		ButterKnife.bind(this);

		savedState = savedInstanceState;
		AnalyticsHelper.trackScreen(this, "/AccView");

		showLongHintOnce();
		launchIntent = getIntent();

		// Extract extra message data
		extras = getIntent().getExtras();

		// initViews has to come before reload, which reads listView and the two total text views.
		initViews();
		dbHelper = new DatabaseHelper(this);

		// Brings the sort button's label in line with the current sortMode, which is Normal on a
		// fresh instance.
		switch(sortMode){
			case Normal:
				sortMode = Keys.ESortMode.Normal;
				sortButton.setText(getString(R.string.btn_sort));
				break;
			case Edit:
				sortMode = Keys.ESortMode.Edit;
				sortButton.setText(getString(R.string.btn_sort_done));
				break;
		}

 		// Call reload to fill the list view
		reload();

		// Set default select item
		selectedIndex = accounts.size() - 1;

		applyTheme();

	}

	/**
	 * dbHelper is closed in onDestroy, and again here when the activity is garbage-collected.
	 */
	@Override
	protected void finalize()
	{
		dbHelper.close();
	}

	@Override
	protected void onDestroy()
	{
		// dbHelper is still null if onCreate stopped before creating it.
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	private void initViews()
	{
		// Sets Bind Listener To Screen Elements
		totalAccText = (TextView) this.findViewById(R.id.totalAcc);
		totalAssetText = (TextView) findViewById(R.id.totalAssest);

		// These are placeholder labels without amounts; updateTotals overwrites both once the
		// accounts are loaded.
		totalAccText.setText(getResources().getString(R.string.acc_total) + AppConfig.currencySymbol + " ");
		totalAssetText.setText(getResources().getString(R.string.acc_total_assest) + AppConfig.currencySymbol + " " + getResources().getString(R.string.acc_total_negative_assest) + AppConfig.currencySymbol + " ");

		backButton = (Button) findViewById(R.id.mBtnBack_acc);
		recalcButton = (Button) findViewById(R.id.mBtnRecalc_acc);
		accountButton = (Button) findViewById(R.id.mBtnAccount_acc);
		transButton = (Button) findViewById(R.id.mBtnTrans_acc);
		transDetailButton = (Button) findViewById(R.id.mBtnTransDetail_acc);
		editButton = (Button) findViewById(R.id.mBtnEdit);
		sortButton = (Button) findViewById(R.id.mBtnSort);

		listView = (ListView)findViewById(R.id.acclist);
		// The drag-and-drop listeners are attached only when the feature flag is on and the layout
		// actually supplies a DragNDropListView.
		if (AppConfig.dragSortEnabled && listView instanceof DragNDropListView) {
			((DragNDropListView) listView).setDropListener(dropListener);
			((DragNDropListView) listView).setRemoveListener(removeListener);
			((DragNDropListView) listView).setDragListener(dragListener);
		}
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

	}

	/**
	 * The preference key "keyAlert3" and the static flag are both set, so the hint does not appear
	 * again in this process or on later launches that load the preference into the flag.
	 */
	private void showLongHintOnce(){
		if (!AppConfig.alert3Shown) {
			AppConfig.showMessage(this, getResources().getString(R.string.acc_longhint), true);

			SharedPreferences.Editor editortmp = PreferenceManager.getDefaultSharedPreferences(
			        this).edit();
			editortmp.putBoolean("keyAlert3", true);
			editortmp.commit();
			AppConfig.alert3Shown = true;
		}
	}

	/**
	 * Recalculates one account's stored balance, then installs a fresh AccountAdapter over the
	 * same list and refreshes the totals. The shared adapter field returns to the list on the next
	 * reload.
	 */
	private void saveAccount(int index){
		//recalculate the account total
		new DBMethod().recalculateAccountMoney(this,accounts.get(index));
		listView.setAdapter(new AccountAdapter(this,accounts));

		updateTotals();
	}

	/**
	 * The balances are summed as strings through MoneyUtils. An icon "m11" parses to 11 and counts
	 * as a negative asset, and any other numeric icon counts as an asset. For example, balances
	 * "100" with icon m1 and "-30" with icon m11 give a total of 70, assets of 100 and negative
	 * assets of 30. An icon that does not parse as a number is logged and counted only in the
	 * overall total.
	 */
	private void updateTotals(){
		String totalmoney = "0", totalas = "0", totalnas = "0";
		for (Account2 acc: accounts){
			totalmoney = MoneyUtils.add(totalmoney, acc.balance);
			try {
				switch(Integer.valueOf(acc.icon.replace("m", ""))){
					case 11: // Counted as negative assets
						totalnas = MoneyUtils.add(totalnas, acc.balance);
						break;
					default:
						totalas = MoneyUtils.add(totalas, acc.balance);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

		}


		// The negative-asset sum is shown as a positive amount.
		totalnas = MoneyUtils.abs(totalnas);

		totalAccText.setText(getResources().getString(R.string.acc_total) + AppConfig.currencySymbol + " " + AppConfig.formatMoney(totalmoney));
		totalAssetText.setText(getResources().getString(R.string.acc_total_assest) + AppConfig.currencySymbol + " " + AppConfig.formatMoney(totalas) + "   " + getResources().getString(R.string.acc_total_negative_assest) + AppConfig.currencySymbol + " " + AppConfig.formatMoney(totalnas));
	}

	private void showAccountDialog(boolean isNew, Account2 account){
		new AccountDialog().show2(this, isNew, account, new DataLoader.AccountSaveListener() {
			@Override
			public void onSaved(boolean isNew, Account2 account) {
				// A new account that has both a carrier number and a carrier code goes to
				// importEInvoice, which reloads when its sync ends. Every other save reloads right
				// away.
				if (isNew) {
					if (!AppUtils.isEmpty(account.carrierNo) && !AppUtils.isEmpty(account.carrierCode)) {
						importEInvoice(account);
						return;
					}
				}
				reload();
			}
		});
	}

	private void importEInvoice(final Account2 account) {
		EinvoiceLinker ecLink = new EinvoiceLinker(this);
		ecLink.setSyncListener(new CarrierInvoiceSyncTask.SyncCallback() {
			@Override
			public void onSyncFinished(boolean success) {
				// When the sync fails, the account is written back as an EasyCard account with its
				// carrier number and without the verify code. The list reloads either way.
				if (!success) {
					dbHelper.updateAccount(account.id + "", account.name, "1", "", "m5",
							MoneyUtils.formatFloat(account.initMoney),
							account.carrierNo, "");
				}
				reload();
			}
		});
		// The callback above runs when this sync finishes, whether it succeeds or fails.
		ecLink.startEinvSync(account.carrierNo, account.carrierCode, account.id, false);
	}

	/**
	 * Written by both row listeners and read by onOptionSelected and by the 121 result handler, so
	 * those rely on the list not changing between the tap and the action.
	 */
	private Integer selectedIndex = -1;
	
	private Keys.EEditMode editMode = Keys.EEditMode.Normal;
	/**
	 * Flips between Normal and Edit, relabels the button and pushes the mode into the adapter so
	 * the rows redraw. reload reapplies the mode later, so it survives a refresh.
	 */
	private void toggleEditMode() {
		switch (editMode){
			case Normal:
				editMode = Keys.EEditMode.Edit;
				editButton.setText(getString(R.string.btn_edit_done));
				break;

			case Edit:
				editMode = Keys.EEditMode.Normal;
				editButton.setText(getString(R.string.btn_edit));
				break;

		}
		adapter.setEditMode(editMode);
		adapter.notifyDataSetChanged();
	}

	private Keys.ESortMode sortMode = Keys.ESortMode.Normal;
	private void toggleSortMode() {
		switch (sortMode){
			case Normal:
				sortMode = Keys.ESortMode.Edit;
				sortButton.setText(getString(R.string.btn_sort_done));
				break;

			case Edit:
				sortMode = Keys.ESortMode.Normal;
				sortButton.setText(getString(R.string.btn_sort));
				break;

		}
		adapter.setSortMode(sortMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The order of the four entries fixes the item indexes 0 to 3 that onOptionSelected
	 * interprets, so both must change together.
	 */
	private void showOptionsDialog() {
		// Setup string array
		List<String> opt = new ArrayList();
		opt.add(getResources().getString(R.string.acc_detail));
		opt.add(getResources().getString(R.string.acc_edit));
		opt.add(getResources().getString(R.string.acc_recalc));
		opt.add(getResources().getString(R.string.acc_del));

		CharSequence[] opta = opt.toArray(new String[opt.size()]);

		// Create Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(AccView.this);
		
		builder.setSingleChoiceItems( opta, 0, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // The dialog closes before the chosen action runs.
		        dialog.cancel();
		        onOptionSelected(item);
		    }
		});
		builder.setTitle( getResources().getString(R.string.main_menu3_title) );
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	           }
	       });
		 
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void onOptionSelected(int option){
		// Account detail activity
		if(option == 0){
			Intent intent = new Intent();
			intent.setClass(AccView.this, RecView.class);
			Bundle bundle = new Bundle();
			// The account id is passed as a string under "account"; the 2001 result code makes the
			// list reload on return.
			bundle.putString("account", Integer.toString(accounts.get(selectedIndex).id));
			bundle.putInt("wedget",1);
			intent.putExtras(bundle);
			startActivityForResult(intent, 2001);
		}
		// Edit account dialog
		if(option == 1){
			showAccountDialog(false,accounts.get(selectedIndex));
		}

		// Recalculate account
		if(option == 2){
			// The recalculated balance is read back from the database by the reload that follows.
			saveAccount(selectedIndex);

			reload();
			
			AppConfig.showMessage(this, getString(R.string.msg_recalc_acc));
		}
		
		// Handle delete
		if (option == 3)
		{
			// The last remaining account cannot be deleted; the user only sees a toast.
			if (accounts.size() <= 1)
			{
				Toast.makeText(this, getResources().getString(R.string.msg_delete_limit1), Toast.LENGTH_SHORT).show();
			}
			else
			{
				final Account2 account = accounts.get(selectedIndex);
				
				DialogUtilis.showConfirm(
						this, 
						getString(R.string.dlg_del_title), 
						getString(R.string.dlg_del_title2),
						String.format(getString(R.string.dlg_del_acc_msg), account.name, account.initMoney),
						getString(R.string.dlg_del_msg2), 
						new DialogUtilis.ConfirmCallback()
						{
							@Override
							public void onConfirm(boolean isOK)
							{
								if (isOK)
								{
									// Delete the account and reload
									dbHelper.deleteAccount(account.id);
									reload();
									Toast.makeText(AccView.this, getResources().getString(R.string.acc_deleted), Toast.LENGTH_SHORT).show();
								}
							}
						});
				
			}
		} 
	}

	/**
	 * Numbers the accounts in their current list order, counting down from 10000 in steps of 10.
	 * The value is decremented before it is assigned, so the first account gets 9990, the second
	 * 9980 and so on. Each value goes to both the object and the accsort column.
	 */
	private void updateSortOrder() {
		int accSort = 10000;
		for (Account2 acc: accounts) {
			acc.sort = accSort -= 10;
			dbHelper.updateField("acc_table", acc.id, "accsort", Integer.toString(accSort));
		}
	}

	/**
	 * With no list view yet, the whole onCreate setup runs again instead. Otherwise the adapter is
	 * created once and then reused with the new list, and the current edit and sort modes are
	 * reapplied to it. The sort values are rewritten from the order just loaded before the totals
	 * are recomputed.
	 */
	public void reload(){
		if(listView == null){
			onCreate(savedState);
		}else{
			accounts = new DBMethod().getAccounts(this);

			if (adapter == null) {
				adapter = new AccountAdapter(this,accounts);
			} else {
				adapter.setAccounts(accounts);
			}
			adapter.setEditMode(editMode);
			adapter.setSortMode(sortMode);
			adapter.notifyDataSetChanged();

			listView.setAdapter(adapter);

			updateSortOrder();
			updateTotals();
		}
	}

	@OnClick
	public void onViewClicked(View view) {
		AppConfig.clickFeedback(this);

		// The ids here are the seven buttons that the Butter Knife binder routes to this method.
		switch (view.getId()) {
			case R.id.mBtnBack_acc:
				// Going back returns RESULT_CANCELED to the caller together with the launching
				// intent.
				setResult(Activity.RESULT_CANCELED, launchIntent);
				finish();
				break;

			case R.id.mBtnEdit:
				toggleEditMode();
				break;

			case R.id.mBtnAccount_acc:
				// New account dialog
				showAccountDialog(true, new Account2());
				break;

			case R.id.mBtnSort:
				// Toggle current sort mode edit
				toggleSortMode();
				break;

			case R.id.mBtnRecalc_acc:
				// Recalculate Account Totals
				for (int idx = 0; idx < accounts.size(); idx++) {
					saveAccount(idx);
				}
				reload();

				// Show success
				AppConfig.showMessage(this, getResources().getString(R.string.acc_resum), false);
				break;

			case R.id.mBtnTrans_acc:
				// Open Add New Transaction Dialog
				Intent intentExpense = new Intent();
				intentExpense.setClass(this, ExpenseManagerController.class);
				Bundle bundle = new Bundle();
				// modeType 3 is the mode this screen requests; the 131 result makes the list
				// reload on return.
				bundle.putInt("modeType", 3);
				intentExpense.putExtras(bundle);
				startActivityForResult(intentExpense,
						131);
				break;

			case R.id.mBtnTransDetail_acc:
				// Open Transaction Detail List
				Intent intent2 = new Intent();
				intent2.setClass(this, RecView.class);
				Bundle bundle2 = new Bundle();
				// The "trans" flag set to "1" asks RecView for the transaction list, as opposed to
				// the "account" id that option 0 sends.
				bundle2.putString("trans", "1");
				bundle2.putInt("wedget",1);
				intent2.putExtras(bundle2);
				startActivityForResult(intent2, 2001);

				break;
		}
	}

	/**
	 * Screen views themes are set through out  
	 */
   @SuppressWarnings("ResourceAsColor")
	private void applyTheme() {
        ThemeLib tl = new ThemeLib(this);
                 
        // One View variable is reused to theme the header, the page background and the footer in
        // turn.
        View vLayout = (RelativeLayout)findViewById(R.id.listHeader);
        vLayout.setBackgroundResource(tl.getResId(ThemeLib.EBgMode.HeaderBG));              
        vLayout = (LinearLayout)findViewById(R.id.bg_accview);
        vLayout.setBackgroundResource(tl.getResId(ThemeLib.EBgMode.BG));
        vLayout = (RelativeLayout)findViewById(R.id.listFooter_acc);
        vLayout.setBackgroundResource(tl.getResId(ThemeLib.EBgMode.BottomBtnBG));


        Button btn = (Button) findViewById(R.id.mBtnBack_acc);
        // The back and edit buttons take a color state list, while the other buttons and both
        // totals take a single color.
        btn.setTextColor(ContextCompat.getColorStateList(this, tl.getResId(ThemeLib.EBgMode.BtnBackColor)));
        recalcButton.setTextColor(ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));
		accountButton.setTextColor(ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));
		transButton.setTextColor(ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));
		transDetailButton.setTextColor(ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));

		editButton.setTextColor(ContextCompat.getColorStateList(this, tl.getResId(ThemeLib.EBgMode.BtnBackColor)));
		sortButton.setTextColor(ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.BtnTextColor)));

		totalAssetText.setTextColor(ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
		totalAccText.setTextColor(ContextCompat.getColor(this, tl.getResId(ThemeLib.EBgMode.TextColor)));
    }  

    
	/**
	 * Replaced as a whole by each reload, so positions in it match the list rows only until the
	 * next reload.
	 */
	private List<Account2> accounts = new ArrayList<Account2>();

	// Show the options dialog on click
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int position,
				long id) {
			//vibrate
			if (AppConfig.vibrateEnabled) {
				Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				mVibrator.vibrate(AppConfig.vibrateDuration);
			}

            // Records which row the options dialog will act on.
            selectedIndex = position;
			showOptionsDialog();
		}
	};
	
	// Show edit option on long click
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
	    public boolean onItemLongClick(AdapterView<?> listView, View arg1, int position, long id) {
	        AppConfig.clickFeedback(AccView.this);
                        
            selectedIndex = position;
			showOptionsDialog();
			// Returning true consumes the long press, so the normal item click does not also fire.
			return true;
		}	    
	};
	
	private ItemMoveListener dropListener = new ItemMoveListener() {
		@Override
		public void onItemMoved(int from, int to) {
			ListAdapter adapter = listView.getAdapter();
			// The move is applied only when the list's current adapter is an AccountAdapter.
			if (adapter instanceof AccountAdapter) {
				((AccountAdapter) adapter).onItemMoved(from, to);
				listView.invalidateViews();
			}
		}
	};
	private RemoveListener removeListener = new RemoveListener() {};
	private DragListener dragListener = new DragListener() {
		int backgroundColor = 0xe0ffffff;
		// Holds the row's original background during a drag so that onStopDrag can put it back.
		Drawable defBackgroundColor;
		public void onStartDrag(View itemView) {
			// The dragged row and its icon are hidden while the drag is in progress.
			itemView.setVisibility(View.INVISIBLE);
			defBackgroundColor = itemView.getBackground();
			itemView.setBackgroundColor(backgroundColor);
			ImageView img = (ImageView)itemView.findViewById(R.id.accIcon);
			if ( img != null ) img.setVisibility(View.INVISIBLE);
		}
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundDrawable(defBackgroundColor);
			ImageView img = (ImageView)itemView.findViewById(R.id.accIcon);
			if ( img != null ) img.setVisibility(View.VISIBLE);
		}
		public void onDrag(int x, int y, ListView listView) {
		}
	};
	/**
	 * Stays null until initViews runs, and reload uses that null to decide whether to set the
	 * screen up again.
	 */
	private ListView listView;
}
