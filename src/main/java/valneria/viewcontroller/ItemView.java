/*
 * Shows every row of item_table as a list with each item's expense and income totals for the date
 * range passed in the launching intent, and lets the user add, rename, refresh, delete and reorder
 * items. onCreate reads the range from the extras, loads the accounts, queries items by rev1
 * descending, fills five parallel lists through sumAmount, renumbers rev1 in the database and
 * binds ItemAdapter to the list view. Edits change the database and then either patch the lists
 * and call notifyDataSetChanged, or reload by re-running onCreate, as a drop and a successful
 * return from RecView do. Clicks on rows or info buttons set selectedPosition before showItemMenu,
 * and handleMenuChoice reads it afterwards.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class ItemView extends Activity {

	/**
	 * Parallel lists indexed by list position: entry i of ids, titles, expenseTexts, incomeTexts
	 * and revs describes the same item, so every add, remove and clear touches all five together.
	 */
	private List<Integer> ids = new ArrayList<Integer>();
	private List<String> titles = new ArrayList<String>();
	private List<String> expenseTexts = new ArrayList<String>();
	private List<String> incomeTexts = new ArrayList<String>();
	/**
	 * Holds each item's rev1 sort value as text; onItemMoved parses the target's entry.
	 */
	private List<String> revs = new ArrayList<String>();

	private ListView listView;
	public ItemAdapter adapter;

	public DatabaseHelper dbHelper;

	public Cursor cursor;
	Intent intent;
	Bundle extras;
	/**
	 * Kept so onItemMoved can re-run onCreate with the bundle the activity was first created with.
	 */
	Bundle savedState;

	String startDate, endDate;
	private String kind;
	private Button backButton;
	private Button kindButton;
	private Button sortButton;
	private Button editButton;

	/**
	 * These modes live in fields, not in the layout, so they survive onCreate being re-run for a
	 * reload; getView reads them to show or hide the sort handle and the info button.
	 */
	private Keys.ESortMode sortMode = Keys.ESortMode.Normal;
	private Keys.EEditMode editMode = Keys.EEditMode.Normal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.initActivity(this, AppConfig.fullScreen);
		// requestWindowFeature has to come before setContentView; when onCreate is re-entered for
		// a reload the content is already set and the call can throw, so the catch lets the reload
		// go on.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.setContentView(R.layout.itemview);

		savedState = savedInstanceState;
		AnalyticsHelper.trackScreen(this, "/ItemView");

		// Cleared because onCreate is also called again to reload, and the lists would otherwise
		// gain a second copy of every item.
		ids.clear();
		titles.clear();
		expenseTexts.clear();
		incomeTexts.clear();
		revs.clear();
		intent = getIntent();
		extras = this.getIntent().getExtras();
		// The launching intent must carry extras with kind, startDate and endDate; the two dates
		// bound every total on this screen.
		kind = extras.getString("kind");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		TextView tv = (TextView)findViewById(R.id.item_queryRange);
		tv.setText(getResources().getString(R.string.item_range) + startDate + "~" + endDate);
		setTitle(getResources().getString(R.string.app_name)+ "- "+getResources().getString(R.string.item_title));

		dbHelper = new DatabaseHelper(this);
		// Accounts must be loaded before the loop below, because sumAmount looks up each record's
		// account in items to get its rate.
		items = new DBMethod().getAccounts(this);
		// Columns are read by index: 0 is the item id, 1 its title and 2 its rev1 value.
		cursor = dbHelper.getDatabase().rawQuery("select * from item_table  order by rev1 desc",null);
		if (cursor.moveToFirst()) {
			do {
				ids.add(cursor.getInt(0));
				titles.add(cursor.getString(1));
				// Type 1 is an expense and type 2 an income.
				expenseTexts.add(sumAmount(cursor.getString(0), startDate, endDate, 1));
				incomeTexts.add(sumAmount(cursor.getString(0), startDate, endDate,2));
				revs.add(cursor.getString(2));
			} while (cursor.moveToNext());
		}
		// Renumber the sort order so every item gets its own rev1 value
		{
			// Example: with three items the values become 9990, 9980 and 9970 in current order,
			// leaving gaps of ten so that onItemMoved can place a value between two neighbours.
			int iCurIdx = 10000;
			for (int iIdx = 0; iIdx < ids.size(); iIdx++) {
				iCurIdx = iCurIdx - 10;
				revs.set(iIdx, Integer.toString(iCurIdx));
				dbHelper.updateField("item_table", ids.get(iIdx),
						"rev1", Integer.toString(iCurIdx));
			}
		}
		cursor.close();
		dbHelper.close();

		// The adapter reads the lists above directly, so it is created only after they are filled.
		adapter = new ItemAdapter(this);
		listView = (ListView) findViewById(R.id.prelist_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		// Drop, remove and drag callbacks are wired only when drag sorting is on and the layout's
		// list is a DragNDropListView.
		if(AppConfig.dragSortEnabled){
			if(listView instanceof DragNDropListView ){
				((DragNDropListView)listView).setDropListener(dropListener);
				((DragNDropListView)listView).setRemoveListener(removeListener);
				((DragNDropListView)listView).setDragListener(dragListener);}
		}
		
		registerForContextMenu(listView);

		backButton = (Button) findViewById(R.id.mBtnBack_item);
		backButton.setOnClickListener(backClickListener);
		kindButton = (Button) findViewById(R.id.mBtnKind_item);
		kindButton.setOnClickListener(addClickListener);
		editButton = (Button) findViewById(R.id.mBtnEdit);
		editButton.setOnClickListener(editClickListener);
		sortButton = (Button) findViewById(R.id.mBtnSort);
		sortButton.setOnClickListener(sortClickListener);
		// Sets the sort button text from the current mode, which matters when onCreate is re-run
		// while sorting is on.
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

		// Runs last because it colours the button fields found above.
		applyTheme();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Sums the records of item itemId whose i_date lies within the inclusive range. Each amount is
	 * multiplied by its account's rate. When type is 1 the expense total is returned, otherwise the
	 * income total. The result is a decimal string, "0" when nothing matches.
	 */
	private String sumAmount(String itemId, String startDate, String endDate,
			int type) {
		// Both totals are built in one pass and type only picks which one to return, so the two
		// calls per item in onCreate scan that item's records twice.
		String expenseSum = "0";
		String incomeSum = "0";
		String sum = "0";
		SQLiteDatabase db = dbHelper.getDatabase();
		// Columns come back as 0 type, 1 amount, 2 account id and 3 the i_rev1 mark; the item id
		// and both dates are bound as parameters.
		Cursor c = db.rawQuery("select  " + "i_type" + ","
				+ "i_money" + ","
				+ "i_account"+","
				+ "i_rev1"+ "  FROM "+"rec_table"+" WHERE  "+"i_item"+
				"=? and "+"i_date"+">=? and "+"i_date"+
				" <=? "+"",
				new String[] { itemId, startDate, endDate });
		if (c.moveToFirst()) {
			int rev=3;
            String expenseAmount="0";
            String incomeAmount="0";
			do {
    			rev=	c.getInt(3);
    			// With skipMarkedRecords on, records whose i_rev1 is 1 are left out. With it off,
    			// every record counts.
    			if((AppConfig.skipMarkedRecords && rev!=1)||!AppConfig.skipMarkedRecords ){
    				// Finds the record's account in items by its id to read the rate.
    				int iIdx = DataLoader.indexOfId(items, c.getInt(2));
    				String rate = items.get(iIdx).rate;
    				// A rate that is not a number or is "0" counts as 1. Example: an expense of
    				// 12.5 on an account with rate 2 adds 25 to expenseSum; with rate "0" it adds
    				// 12.5.
    				if(!MoneyUtils.isNumber(rate)||rate.equalsIgnoreCase("0")){
    					rate ="1";
    				}
					// Records whose type is neither 1 nor 2 go into neither total.
					if (c.getInt(0) == 1) {
						expenseAmount =MoneyUtils.multiply(c.getString(1),rate);
	                    		expenseSum = MoneyUtils.add(expenseSum,expenseAmount);

					}
					if (c.getInt(0) == 2) {
						incomeAmount =MoneyUtils.multiply(c.getString(1),rate);
						incomeSum = MoneyUtils.add(incomeSum,incomeAmount);
					}
    			}
			} while (c.moveToNext());
		} else {
			incomeSum = "0";
			expenseSum = "0";
		}
		c.close();
		if (type == 1) {
			sum = expenseSum;
		} else {
			sum = incomeSum;
		}
		db.close();
		return sum;
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Leaves with RESULT_CANCELED, unlike the hardware back key, which returns RESULT_OK.
			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			LayoutInflater factory = LayoutInflater.from(ItemView.this);
			final View textEntryView = factory.inflate(R.layout.datainput, null);
			final EditText editText = (EditText) textEntryView.findViewById(R.id.input);

			new AlertDialog.Builder(ItemView.this).setTitle(getString(R.string.item_additem)).setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {

						// An empty name is refused with an alert and nothing is written.
						if(AppUtils.isEmpty(editText.getText().toString())) {
							DialogUtilis.showAlert(ItemView.this,getString(R.string.alert_title), getString(R.string.msg_addnull));
						}
						else {
							Integer iItemSelectedID = 0;
							dbHelper.addItem(editText.getText().toString());

							// Clears all five lists and refills them from item_table so the new
							// item appears in rev1 order with freshly computed totals; unlike
							// onCreate, this path does not renumber rev1.
							adapter.clearItems();
							cursor = dbHelper.getDatabase().rawQuery(
									"select * from item_table  order by rev1 desc",
									new String[] {});
							if (cursor.moveToFirst()) {
								do {
									ids.add(cursor.getInt(0));
									titles.add(cursor.getString(1));
									expenseTexts.add(sumAmount(cursor.getString(0),
											startDate, endDate, 1));
									incomeTexts.add(sumAmount(cursor.getString(0),
											startDate, endDate, 2));
									revs.add(cursor.getString(2));
								} while (cursor.moveToNext());
							}
							cursor.close();
							dbHelper.close();
							adapter.notifyDataSetChanged();
						}
					}
				})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
			.show();
		}
	};

	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			// Toggles between sorting and normal; notifyDataSetChanged makes getView show or hide
			// every row's sort handle.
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

	private View.OnClickListener editClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			// Toggles edit mode, which getView uses to show or hide each row's info button.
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

	private ItemMoveListener dropListener = new ItemMoveListener() {
		@Override
		public void onItemMoved(int from, int to) {
			// Hands the drop to the adapter, then redraws every visible row.
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof ItemAdapter) {
				((ItemAdapter) adapter).onItemMoved(from, to);
				listView.invalidateViews();
			}
		}
	};

	private DragListener dragListener = new DragListener() {

		int backgroundColor = 0xe0ffffff;
		Drawable background;

		@Override
		public void onStartDrag(View itemView) {

			// The dragged row is hidden and its background saved so onStopDrag can put it back;
			// onStopDrag relies on onStartDrag having run first for the same row.
			itemView.setVisibility(View.INVISIBLE);


			background = itemView.getBackground();

			itemView.setBackgroundColor(backgroundColor);
			ImageView icon = (ImageView) itemView
					.findViewById(R.id.preIcon_Kind);
			if (icon != null) {
				icon.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onStopDrag(View itemView) {
			// Undoes onStartDrag: shows the row, restores the saved background and shows the icon
			// again.
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundDrawable(background);

			ImageView icon = (ImageView) itemView
					.findViewById(R.id.preIcon_Kind);

			if (icon != null) {
				icon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onDrag(int from, int to, ListView listview) {
		}
	};

	private RemoveListener removeListener = new RemoveListener() {
	};

	/**
	 * Backs the list with the activity's parallel lists; a row position is the index into them,
	 * and getItem gives the item's database id.
	 */
	public class ItemAdapter extends BaseAdapter implements ItemMoveListener,
			RemoveListener {

		private LayoutInflater inflater;

		public ItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ids.size();
		}

		@Override
		public Object getItem(int position) {
			return ids.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder only
			// when no old row is given; otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_rowlayout, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.preTitle_Item);
				holder.inView = (TextView) convertView
						.findViewById(R.id.preIn_Item);
				holder.outView = (TextView) convertView
						.findViewById(R.id.preOut_Item);
				holder.infoButton = (ImageView) convertView
						.findViewById(R.id.btnInfo);
				holder.sortButton = (ImageView) convertView
						.findViewById(R.id.btnSort);
				holder.infoLayout = (RelativeLayout) convertView
						.findViewById(R.id.layoutBtnInfo);
				holder.sortLayout = (RelativeLayout) convertView
						.findViewById(R.id.layoutBtnSort);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleView.setText(titles.get(position).toString());
			holder.inView.setText(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " "
					+ incomeTexts.get(position).toString());
			holder.inView.setTextColor(getResources().getColor(R.color.blue));

			holder.outView.setText(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " "
					+ expenseTexts.get(position).toString());
			holder.outView.setTextColor(getResources().getColor(R.color.red));


			// Both modes are applied on every bind, because a recycled row may still carry the
			// other mode's visibility.
			switch (sortMode) {
				case Normal:
					holder.sortLayout.setVisibility(View.GONE);
					break;
				case Edit:
					holder.sortLayout.setVisibility(View.VISIBLE);
					break;
			}
			switch (editMode) {
				case Normal:
					holder.infoLayout.setVisibility(View.GONE);
					break;
				case Edit:
					holder.infoLayout.setVisibility(View.VISIBLE);
					// A new listener is made on each bind so the button reports this position and
					// not that of the row the view was recycled from.
					holder.infoButton.setOnClickListener(new PositionClickListener(position));
					break;
			}
				
			return convertView;
		}

		@Override
		public void onItemMoved(int from, int to) {
			// A drop into the slot just below its own, where to equals from plus one, returns
			// without any change.
			if ((to - from - 1) == 0) {
				return;
			}
			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);

			// Give the moved item a sort value just above the target item, then reload
			int moveto = 0;
			// Example: after renumbering, rows hold 9990, 9980 and 9970; dropping row 0 on row 2
			// stores 9975 for it, which sorts between 9980 and 9970, and the reload then renumbers
			// all rows back to steps of ten. A null entry counts as 0.
			if (revs.get(to) != null) {
				moveto = Integer.parseInt(revs.get(to));
			}
			dbHelper.updateField("item_table", ids.get(from),
					"rev1", Integer.toString(moveto + 5));
			// Re-running onCreate clears and refills the lists, renumbers rev1 and makes a new
			// adapter.
			onCreate(savedState);
			adapter.notifyDataSetChanged();
		}

		public void removeItem(int which) {
			// A negative index leaves the lists unchanged; otherwise the entry is removed from all
			// five lists at the same index so they stay aligned.
			if (which >= 0) {
				ids.remove(which);
				titles.remove(which);
				expenseTexts.remove(which);
				incomeTexts.remove(which);
				revs.remove(which);
				notifyDataSetChanged();
			}
		}

		/**
		 * Clears the lists without notifying; the caller refills them and then calls
		 * notifyDataSetChanged.
		 */
		public void clearItems() {
			ids.clear();
			titles.clear();
			expenseTexts.clear();
			incomeTexts.clear();
			revs.clear();
		}

		private class ViewHolder {
			TextView titleView;
			TextView inView;
			TextView outView;

			ImageView infoButton;
			ImageView sortButton;

			RelativeLayout infoLayout;
			RelativeLayout sortLayout;
		}
	}

	/**
	 * Remembers the row position it was created for and opens the item menu as if that row had
	 * been clicked.
	 */
	class PositionClickListener implements View.OnClickListener{

		private int position;
		PositionClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			selectedPosition = position;
			showItemMenu();
		}
	}

	/**
	 * Plain and long clicks both open the same menu; the long click returns true so the event is
	 * consumed.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			selectedPosition = position;
			showItemMenu();
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
			selectedPosition = position;
			showItemMenu();
			return true;
		}
	};

	/**
	 * Index of the row the menu acts on; each click path sets it before showItemMenu,
	 * handleMenuChoice and its dialogs read it later, and it stays -1 until a row is chosen.
	 */
	private Integer selectedPosition = -1;
	private void showItemMenu() {
		List<String> menuItems = new ArrayList<String>();

		menuItems.add(getResources().getString(R.string.item_menu1));
		menuItems.add(getResources().getString(R.string.item_menu2));
		menuItems.add(getResources().getString(R.string.item_menu3));
		menuItems.add(getResources().getString(R.string.item_menu4));

		CharSequence[] cs = menuItems.toArray(new String[menuItems.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(ItemView.this);
		// The dialog is dismissed before the choice runs, and the chosen index goes straight to
		// handleMenuChoice, so the order of the four strings above must match its branches.
		builder.setSingleChoiceItems(cs, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				dialog.cancel();
				handleMenuChoice(index);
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2001 is the request code used when RecView is opened from the menu; on RESULT_OK the
		// screen reloads by re-running onCreate, so the totals reflect edits made there.
		if (requestCode == 2001 && resultCode == RESULT_OK) {
			onCreate(extras);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void finalize() {
		
		// Closes the helper's database when the garbage collector finalizes this activity.
		dbHelper.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event, with no repeats, finishes the screen with RESULT_OK;
		// other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Choice 0 opens the item's records, 1 renames the item, 2 recomputes its totals over the
	 * screen's range, and 3 deletes it.
	 */
	private void handleMenuChoice(int which) {
		if (which == 0) {
			Intent intent = new Intent();
			intent.setClass(ItemView.this, RecView.class);

			Bundle bundle = new Bundle();
			// Opens RecView for the selected item with request code 2001, which onActivityResult
			// uses to decide whether to reload.
			bundle.putInt("wedget", 1);
			bundle.putString("item", Integer.toString(ids.get(selectedPosition)));
			intent.putExtras(bundle);
			startActivityForResult(intent, 2001);
		}
		if (which == 1) {

			if(AppConfig.vibrateEnabled) ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			LayoutInflater factory = LayoutInflater.from(ItemView.this);
			final View textEntryView = factory.inflate(R.layout.datainput, null);
			final EditText editText = (EditText) textEntryView.findViewById(R.id.input);
			// The dialog starts with the current title; OK writes the text to itemtext and patches
			// titles in place without re-querying.
			editText.setText(titles.get(selectedPosition));

			new AlertDialog.Builder(ItemView.this).setTitle(getString(R.string.item_updateitem)).setView(textEntryView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					Integer iItemSelectedID = 0;
					dbHelper.updateField("item_table",ids.get(selectedPosition), "itemtext", editText.getText().toString());
					titles.set(selectedPosition,editText.getText().toString());
					adapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		}
		if (which == 2) {
			// The row is recomputed over the screen's range, like every other row.
			expenseTexts.set(selectedPosition, sumAmount(Integer.toString(ids.get(selectedPosition)), startDate, endDate, 1));
			incomeTexts.set(selectedPosition, sumAmount(Integer.toString(ids.get(selectedPosition)), startDate, endDate, 2));
			adapter.notifyDataSetChanged();
		}
		if (which == 3) {

			// The last remaining item cannot be deleted; a toast is shown instead.
			if(ids.size() <= 1){
				Toast.makeText (ItemView.this,getResources().getString(R.string.msg_delete_limit1),Toast.LENGTH_SHORT).show();
			}
			else{
				// The item's record count is taken before deleting, so the message can show it and
				// account balances are recalculated only when records existed.
				final int iDeleteRecCnt = new DBMethod().countRecordsByItem(this, ids.get(selectedPosition));
				final String deleteMsg = String.format(getString(R.string.dlg_del_item_msg),
						titles.get(selectedPosition), String.valueOf(iDeleteRecCnt));

				DialogUtilis.showConfirm(this, getString(R.string.dlg_del_title),
						getString(R.string.dlg_del_title2), deleteMsg, getString(R.string.dlg_del_msg2),
						new DialogUtilis.ConfirmCallback() {

							@Override
							public void onConfirm(boolean confirmOK) {
								if(confirmOK) {
									// After the item is removed from the database, every account
									// balance is recalculated if records were counted, and the row
									// is dropped from the lists by removeItem instead of a full
									// reload.
									dbHelper.deleteItem(ids.get(selectedPosition));
									Toast.makeText (ItemView.this,getResources().getString(R.string.item_delete2),Toast.LENGTH_SHORT).show();

									if(iDeleteRecCnt>0) {
										DBMethod dbMethod = new DBMethod();
										for (Account2 account : items) {
											dbMethod.recalculateAccountMoney(ItemView.this, account);
										}
									}
									adapter.removeItem(selectedPosition);

								}
							}
						});
			}

				}
			}

	private void applyTheme(){

		// Sets backgrounds and text colours from the resources ThemeLib returns for each role; the
		// back and edit buttons take colour state lists, the others a single colour.
		ThemeLib tLib = new ThemeLib(this);
		RelativeLayout listHeader  = (RelativeLayout)findViewById(R.id.listHeader);
		listHeader.setBackgroundResource(tLib.getResId(ThemeLib.EBgMode.HeaderBG));

		LinearLayout listbg = (LinearLayout)findViewById(R.id.bg_itemview);
		listbg.setBackgroundResource(tLib.getResId(ThemeLib.EBgMode.BG));

		RelativeLayout listFooter  = (RelativeLayout)findViewById(R.id.listFooter_pre);
		listFooter.setBackgroundResource(tLib.getResId(ThemeLib.EBgMode.BottomBtnBG));

		TextView backBtn = (TextView)findViewById(R.id.mBtnBack_item);
		backBtn.setTextColor(ContextCompat.getColorStateList(this, tLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
		kindButton.setTextColor(ContextCompat.getColor(this, tLib.getResId(ThemeLib.EBgMode.BtnTextColor)));
		editButton.setTextColor(ContextCompat.getColorStateList(this, tLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
		sortButton.setTextColor(ContextCompat.getColor(this, tLib.getResId(ThemeLib.EBgMode.BtnTextColor)));

		TextView queryRange = (TextView)findViewById(R.id.item_queryRange);
		queryRange.setTextColor(ContextCompat.getColor(this, tLib.getResId(ThemeLib.EBgMode.TextColor)));

	}

	/**
	 * Accounts loaded in onCreate; sumAmount finds rates here, and a confirmed delete recalculates
	 * each of them.
	 */
	private List<Account2> items = null;
}
