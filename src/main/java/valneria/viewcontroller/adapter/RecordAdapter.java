/*
 * Backs a list view of money records read from SQLite, and holds each record's fields in parallel
 * lists that share one index per row. The constructor and loadRecords first call loadLookups,
 * which fills id/value list pairs for expense kinds, income kinds, their sub-kinds, accounts and
 * items. loadRecords then turns each rec_table row into display text by looking up those ids.
 * getView draws a row from the lists. deleteRecord, showMap and openEditor act on the row at a
 * given position, so that position must match the current list contents.
 */
package valneria.viewcontroller.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.viewcontroller.CashMap;
import valneria.viewcontroller.ExpenseManagerController;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter {
	/**
	 * Per-record lists: index i in every one of them describes the same displayed row, so any add
	 * or remove must touch all of them together, as removeRow does.
	 */
	private List<Integer> recordIds = new ArrayList<Integer>();
	private List<String> recordModes = new ArrayList<String>();
	private List<String> summaries = new ArrayList<String>();
	private List<String> amounts = new ArrayList<String>();
	private List<String> dates = new ArrayList<String>();
	private List<String> kindNames = new ArrayList<String>();
	private List<String> subKindNames = new ArrayList<String>();
	private List<String> remarks = new ArrayList<String>();
	private List<String> accountIdsOfRecords = new ArrayList<String>();
	private List<String> iconNames = new ArrayList<String>();
	private List<String> photoPaths = new ArrayList<String>();
	private List<String> locations = new ArrayList<String>();
	private List<String> transferFlags = new ArrayList<String>();
	private List<String> memos = new ArrayList<String>();


	/**
	 * Exchange rate of each record's account, read from the account's rate column; a zero rate is
	 * stored as 1, so multiplying an amount by it leaves the amount unchanged.
	 */
	private List<Float> rates = new ArrayList<Float>();
	
	/**
	 * Lookup lists filled by loadLookups: each value list pairs by index with its id list, so
	 * kindIds.get(i) is the id of kindNameList.get(i).
	 */
	private List<String> kindNameList = new ArrayList<String>();
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> kindIcons = new ArrayList<String>();
	
	private List<String> subKindNameList = new ArrayList<String>();
	private List<Integer> subKindIds = new ArrayList<Integer>();
	
	private List<String> accountBalances = new ArrayList<String>();
	
	// item names
	private List<String> itemNames = new ArrayList<String>();
	private List<Integer> itemIds = new ArrayList<Integer>();
	
	private List<String> inKindNameList = new ArrayList<String>();
	private List<Integer> inKindIds = new ArrayList<Integer>();
	private List<String> inKindIcons = new ArrayList<String>();
	
	private List<String> inSubKindNameList = new ArrayList<String>();
	private List<Integer> inSubKindIds = new ArrayList<Integer>();
	
	private Context context = null;

	/**
	 * Account lookups from acc_table, paired by index: id (column 0), name (column 1), rate
	 * (column 2) and balance (column 4).
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountRates = new ArrayList<String>();
	public Cursor recordCursor;
	private LayoutInflater inflater;
	private String startDate;
	private String endDate;
	
	/**
	 * These cursors are closed as soon as the loop reading them ends, so they hold no open result
	 * once a load returns.
	 */
	public Cursor kindCursor;
	public Cursor kindsCursor;
	public Cursor inKindCursor;
	public Cursor inKindsCursor;
	public Cursor accountCursor;
	public Cursor itemCursor;
	
	public RecordAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		loadLookups(context);
	}
	
	/**
	 * Deletes the record at a list position. The account balance is adjusted first from the cached
	 * account lists, then the row leaves the lists and rec_table. The account lists are then
	 * re-read so that a later deletion sees the new balance.
	 */
	public void deleteRecord(Activity context, int position){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		
		int id = recordIds.get(position);
		// update account as well
		String amount = amounts.get(position);		
		
		// Mode "1" is an expense, so removing it gives the amount back to the account: balance 50
		// and amount 20 stores 70. Mode "2" is income and takes the amount away, so 50 - 20 stores
		// 30.
		if(recordModes.get(position).equalsIgnoreCase("1")){
			// The record keeps its account id as a string, which is parsed here to find the cached
			// balance.
			String balance = AppConfig.valueById(accountIds, accountBalances, Integer.parseInt(accountIdsOfRecords.get(position)));
			
			Float value = AppConfig.toFloat(balance)+AppConfig.toFloat(amount);
			dbHelper.updateField("acc_table", Integer.parseInt(accountIdsOfRecords.get(position)), 
					"accMoney", Float.toString(value));
		}
		if(recordModes.get(position).equalsIgnoreCase("2")){
			String balance = AppConfig.valueById(accountIds, accountBalances, Integer.parseInt(accountIdsOfRecords.get(position)));
			Float value = AppConfig.toFloat(balance)-AppConfig.toFloat(amount);
			dbHelper.updateField("acc_table", Integer.parseInt(accountIdsOfRecords.get(position)), 
					"accMoney", Float.toString(value));
		}
		// The id was read before this call because removeRow shifts every later index in the
		// lists.
		removeRow(position);
		dbHelper.deleteById("rec_table", id);
		Toast.makeText(context, context.getResources().getString(R.string.rec_delete1), Toast.LENGTH_SHORT).show();
		// update account cursor
		accountNames.clear();
		accountIds.clear();
		accountBalances.clear();
		accountRates.clear();
		
		accountCursor = dbHelper.queryTable("acc_table");
		if(accountCursor.moveToFirst()){
			do{
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountBalances.add(accountCursor.getString(4));
				accountRates.add(accountCursor.getString(2));
			} while(accountCursor.moveToNext());
		}
		accountCursor.close();
		dbHelper.close();
	}
	
	/**
	 * Opens the map screen for a record whose location text holds "lat,lon". Spaces are stripped
	 * before splitting, so "12.5, 45.25" gives latitude 12.5 and longitude 45.25. A record without
	 * a location shows a hint instead.
	 */
	public void showMap(Activity context, int position){
		if(!AppUtils.isEmpty(locations.get(position))){
			Intent intent = new Intent();
        	intent.setClass(context, CashMap.class);	
        	Bundle b = new Bundle();
        	String gps = locations.get(position).replaceAll(" ", "");
        	String[] gpsAry = gps.split(",");
        	
        	b.putDouble("Bundle_GPS_Lat", Double.valueOf(gpsAry[0]));
        	b.putDouble("Bundle_GPS_Lon", Double.valueOf(gpsAry[1]));
        	intent.putExtras(b);
        	// The map's own request code (10005), not the editor's 1001.
        	context.startActivityForResult(intent, 10005);
		}else{
			AppUtils.showToast(context, context.getString(R.string.map_hint) );
		}
	}
	
	// Open the ExpenseManagerController activity to edit the record	
	public void openEditor(Activity context, int position){	
		// transfer records only show a hint
		if(transferFlags.get(position) !=  null && transferFlags.get(position).toString().equalsIgnoreCase("1")){
			// Transfer records are not opened in the editor. The alert shows the record's memo
			// (column 6) through the dlg_trans_hint format, and it uses the adapter's own context
			// rather than the activity passed in.
			String strFormat = this.context.getString(R.string.dlg_trans_hint);
			String strMsg = String.format(strFormat, memos.get(position));
			DialogUtilis.showAlert(this.context, this.context.getString(R.string.alert_title), strMsg);
		}else{
			// Expense rows (mode "1") open the editor with modeType 1 and request code 1001, and
			// every other mode opens it with modeType 2 and request code 1002. mode "1" with
			// modeid are the keys RecordPagerAdapter reads to show a single page for that record
			// id.
			if(recordModes.get(position).equalsIgnoreCase("1")){
				Intent intent = new Intent();
				intent.setClass(context, ExpenseManagerController.class);	
				Bundle b = new Bundle();
				b.putString("mode", "1");
				b.putString("modeid", Integer.toString(recordIds.get(position)));
				b.putInt("modeType", 1);
				intent.putExtras(b);
				context.startActivityForResult(intent, 1001);
				context.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
			}else{
				Intent intent = new Intent();
				intent.setClass(context, ExpenseManagerController.class);	
				Bundle b = new Bundle();
				b.putString("mode", "1");
				b.putString("modeid", Integer.toString(recordIds.get(position)));
				b.putInt("modeType", 2);
				intent.putExtras(b);
				context.startActivityForResult(intent, 1002);
				context.overridePendingTransition(R.anim.pop_up, R.anim.pop_break);
			}
		}
	}
	
	/**
	 * Reloads the lookups, then re-reads rec_table newest first (i_date, then i_create, both
	 * descending) into the per-record lists. extras may carry curDate, startDate and endDate; when
	 * extras is null, the previous startDate and endDate fields stay in effect.
	 */
	public void loadRecords(Context context, Bundle extras){
		loadLookups(context);
		
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		try {
		SQLiteDatabase db = dbHelper.getDatabase();
		
		String dateString = null;
		if(extras != null){
			dateString = extras.getString("curDate");
			startDate = extras.getString("startDate");
			endDate = extras.getString("endDate");
		}	
		
		// All per-record lists are cleared together so their indexes stay aligned.
		recordIds.clear();
		recordModes.clear();
		amounts.clear();
		summaries.clear();
		dates.clear();
		rates.clear();
		kindNames.clear();
		subKindNames.clear();
		remarks.clear();
		accountIdsOfRecords.clear();
		iconNames.clear();
		locations.clear();
		transferFlags.clear();
		this.photoPaths.clear();
		memos.clear();
		
		// i_money is cast to float as fMoney so that ordering by fMoney compares numbers rather
		// than text.
		String strMoneyFloat = "CAST("+ "i_money" +" AS FLOAT) as fMoney";
		String strDescd = "i_date" + " desc," + "i_create" + " desc";
		String strAscd = "i_date" + "," + "i_create";
		// The _id >= 0 condition lets each date filter be appended with a plain " and".
		String strCmd = "select *,"+strMoneyFloat+" FROM " + "rec_table" + " WHERE  " 
				+ "_id" + " >=0 ";
		String cmd;
		
		// date filters, passed as bound arguments
		List<String> args = new ArrayList<String>();
		if(startDate != null){
			strCmd += " and "+"i_date"
				+ ">=?" ;
			args.add(String.valueOf(dateString));
		}
		if(endDate != null){
			strCmd += " and "+"i_date"
			+ "<=?" ;
			args.add(String.valueOf(dateString));
		}
		cmd = strCmd;
		
		// Sort choices are date newest first, date oldest first, amount high to low, and amount
		// low to high; only index 0 is applied.
		String[] orderStr = new String[]{strDescd, strAscd," fMoney desc", " fMoney"};
				
		cmd += " order by " + orderStr[0];
		// The args array supplies one value per ? placeholder, in the order the filters were
		// appended.
		recordCursor = db.rawQuery(cmd, args.toArray(new String[args.size()]));
		float dayIn = 0;
		float dayOut = 0;
		
		if (recordCursor.moveToFirst()){
			do{		
				// Column 12 is the transfer flag. Rows left out here take no list position, so
				// positions count only the shown rows.
				int isTransFlag = recordCursor.getInt(12);
				// skip transfer records when they are hidden
				if((AppConfig.hideTransfers && isTransFlag != 1) || !AppConfig.hideTransfers){
					
					recordIds.add(recordCursor.getInt(0));
					
					// The summary is the account name, followed by " ," and the column 6 text when
					// that text is non-empty, for example "Cash ,Lunch".
					String accName = AppConfig.valueById(accountIds, accountNames, recordCursor.getInt(5));
					if(!recordCursor.getString(6).equalsIgnoreCase("")){
						String itemName = recordCursor.getString(6);
						accName = accName +" ,"+ itemName;
					}
					
					amounts.add(recordCursor.getString(1));
					dates.add(recordCursor.getString(2));
					
					summaries.add(accName);
					
					recordModes.add(recordCursor.getString(9));
					accountIdsOfRecords.add(recordCursor.getString(5));
					locations.add(recordCursor.getString(13));
					transferFlags.add(recordCursor.getString(12));
					remarks.add(recordCursor.getString(8));
					this.photoPaths.add(recordCursor.getString(10));
					// transfer memo
					memos.add(recordCursor.getString(6));
					
					// The rate comes from the record's account, and a zero rate counts as 1.
					Float rate = AppConfig.toFloat(AppConfig.valueById(accountIds, accountRates, recordCursor.getInt(5)));
					if(rate == 0) rate = 1f;
					rates.add(rate);
					
					// Mode "1" resolves kind, sub-kind and icon through the expense lookup lists,
					// and mode "2" through the income lists.
					if(recordCursor.getString(9).equalsIgnoreCase("1")){
						kindNames.add(AppConfig.valueById(kindIds, kindNameList, recordCursor.getInt(3)));
						subKindNames.add(AppConfig.valueById(subKindIds, subKindNameList, recordCursor.getInt(4)));
						iconNames.add(AppConfig.valueById(kindIds, kindIcons, recordCursor.getInt(3)));
						// dayOut and dayIn total the amounts converted by rate; amount 10 at rate
						// 1.5 adds 15.
						dayOut += (AppConfig.toFloat(recordCursor.getString(1))*rate);
					}
					if(recordCursor.getString(9).equalsIgnoreCase("2")){
						kindNames.add(AppConfig.valueById(inKindIds, inKindNameList, recordCursor.getInt(3)));
						subKindNames.add(AppConfig.valueById(inSubKindIds, inSubKindNameList, recordCursor.getInt(4)));
						iconNames.add(AppConfig.valueById(inKindIds, inKindIcons, recordCursor.getInt(3)));
						dayIn += (rate*AppConfig.toFloat(recordCursor.getString(1)));
					}				
				}
			}while (recordCursor.moveToNext());
		}
		recordCursor.close();
		db.close();
		} catch (Exception e) {
			AppUtils.showToast(context, context.getString(R.string.err_0x2001));
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds every lookup pair from the database. Kinds and income kinds are ordered by sort
	 * descending (name column 1, icon column 4), sub-kind names come from column 2, accounts are
	 * ordered by accsort descending, and items are read last. Each list is cleared first, so
	 * repeated calls do not duplicate entries.
	 */
	public void loadLookups(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		
		this.kindNameList.clear();
		this.kindIds.clear();
		this.kindIcons.clear();
		this.subKindNameList.clear();
		this.subKindIds.clear();
		
		this.inKindNameList.clear();
		this.inKindIds.clear();
		this.inKindIcons.clear();
		this.inSubKindNameList.clear();
		this.inSubKindIds.clear();
		
		this.accountNames.clear();
		this.accountIds.clear();
		this.accountBalances.clear();
		this.accountRates.clear();
		
		this.itemNames.clear();
		this.itemIds.clear();
		
		String cmd = "select * from " + "kind_table" +  " order by sort desc";
		kindCursor = dbHelper.getDatabase().rawQuery(cmd, null);
		if (kindCursor.moveToFirst()){
			do{
				this.kindNameList.add(kindCursor.getString(1));
				this.kindIds.add(kindCursor.getInt(0));
				this.kindIcons.add(kindCursor.getString(4));
			}while (kindCursor.moveToNext());
		}
		kindCursor.close();
		
		
		kindsCursor = dbHelper.queryTable("kinds_table");
		if(kindsCursor.moveToFirst()){
			do{
				this.subKindNameList.add(kindsCursor.getString(2));
				this.subKindIds.add(kindsCursor.getInt(0));
			}while (kindsCursor.moveToNext());
		}
		kindsCursor.close();
		
		
		String cmdIn = "select * from " + "in_kind_table" +  " order by sort desc";
		inKindCursor = dbHelper.getDatabase().rawQuery(cmdIn, null);
		
		if (inKindCursor.moveToFirst()){
			do{
				this.inKindNameList.add(inKindCursor.getString(1));
				this.inKindIds.add(inKindCursor.getInt(0));
				this.inKindIcons.add(inKindCursor.getString(4));
			}while (inKindCursor.moveToNext());
		}
		inKindCursor.close();
	
		inKindsCursor = dbHelper.queryTable("in_kinds_table");
		if(inKindsCursor.moveToFirst()){
			do{
				this.inSubKindNameList.add(inKindsCursor.getString(2));
				this.inSubKindIds.add(inKindsCursor.getInt(0));
			}while (inKindsCursor.moveToNext());
		}
		inKindsCursor.close();
		
		// accounts ordered by their sort field
		String cmdAcc = "select * from " + "acc_table" +  " order by accsort desc";
		accountCursor = dbHelper.getDatabase().rawQuery(cmdAcc, null);
		
		if(accountCursor.moveToFirst()){
			do{
				this.accountNames.add(accountCursor.getString(1));
				this.accountIds.add(accountCursor.getInt(0));
				this.accountBalances.add(accountCursor.getString(4));
				this.accountRates.add(accountCursor.getString(2));
			} while(accountCursor.moveToNext());
		}
		accountCursor.close();
		
		//item_init
		itemCursor = dbHelper.queryTable("item_table");
		if(itemCursor.moveToFirst()){
			do{
				this.itemNames.add(itemCursor.getString(1));
				this.itemIds.add(itemCursor.getInt(0));
			} while(itemCursor.moveToNext());
		}
		itemCursor.close();
		dbHelper.close();
	}
	
	@Override
	public int getCount() {
		return recordIds.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns the record's database id, while getItemId returns only the list
		// position.
		return recordIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView moneyView;
		TextView dateView;
		TextView kindView;
		ImageView iconView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder attached; otherwise the holder is taken from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.rec_layout, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.fName);
			holder.moneyView = (TextView) convertView.findViewById(R.id.fMoney);
			holder.dateView = (TextView) convertView.findViewById(R.id.fDate);
			holder.kindView = (TextView) convertView.findViewById(R.id.fKind);
			holder.iconView = (ImageView) convertView.findViewById(R.id.fIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText(summaries.get(position).toString());
		holder.dateView.setText(dates.get(position).toString());
		
		// The sub-kind name is shown by default and is replaced by a transfer label on transfer
		// rows.
		holder.kindView.setText(subKindNames.get(position).toString());
		// Income (mode "2") is drawn in blue with the income prefix and income icon, and expense
		// (mode "1") in red with the expense prefix and expense icon.
		if (recordModes.get(position).toString().equalsIgnoreCase("2")){
			holder.moneyView.setTextColor(this.context.getResources().getColor(R.color.blue));
			holder.moneyView.setText(AppConfig.incomePrefix+ " " + AppConfig.currencySymbol +" "+ AppConfig.formatMoney(amounts.get(position).toString()));
			holder.iconView.setImageResource(AppConfig.getIncomeIconResId(this.context, iconNames.get(position).toString()));
			// transfer income
			if(transferFlags.get(position) != null && transferFlags.get(position).equalsIgnoreCase("1")){
				holder.kindView.setText(R.string.text_trans_income);
			}
		}
		
		if(recordModes.get(position).toString().equalsIgnoreCase("1")){
			holder.moneyView.setTextColor(this.context.getResources().getColor(R.color.red));
			holder.moneyView.setText(AppConfig.expensePrefix+ " " + AppConfig.currencySymbol +" "+ AppConfig.formatMoney(amounts.get(position).toString()));
			holder.iconView.setImageResource(AppConfig.getExpenseIconResId(this.context, iconNames.get(position).toString()));
			// transfer expense
			if(transferFlags.get(position) != null && transferFlags.get(position).equalsIgnoreCase("1")){
				holder.kindView.setText(R.string.text_trans_expense);
			}
		}
		
		// With AppConfig.showPhotos on, a record with a photo path shows that photo in place of
		// the kind icon set above.
		if(AppConfig.showPhotos){
			if(!AppUtils.isEmpty(photoPaths.get(position)) ){
				Bitmap bitmap = AppConfig.loadBitmap(photoPaths.get(position));
				holder.iconView.setImageBitmap(bitmap);
			}
		}
	
		return convertView;
	}
	
	/**
	 * Removes one position from every per-record list and asks the list view to redraw; a negative
	 * position is ignored. Every list loses the same index, so all of them keep the same length.
	 */
	public void removeRow(int pos){
		if(pos < 0){
			return;
		}
		recordIds.remove(pos);
		recordModes.remove(pos);
		amounts.remove(pos);
		summaries.remove(pos);
		dates.remove(pos);
		rates.remove(pos);
		kindNames.remove(pos);
		this.subKindNames.remove(pos);
		remarks.remove(pos);
		accountIdsOfRecords.remove(pos);
		iconNames.remove(pos);
		locations.remove(pos);
		transferFlags.remove(pos);
		this.photoPaths.remove(pos);
		memos.remove(pos);
		notifyDataSetChanged();
	}
	
}
