/*
 * Shows recurring records (CycleRecord) as list rows with account, period, date range, group name,
 * amount and icon. reload loads the records from CycleStore and the accounts, kinds and groups
 * from the database, then fills in each record's icon, group name and account name by id. getCount
 * reports 0 until reload has run, and removeCycle needs it to have run. removeCycle deletes one
 * entry and saves the remaining list as JSON under the CycleDatas preference.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.CycleStore;
import valneria.helper.DataLoader;
import valneria.helper.database.DBMethod;
import valneria.model.Account2;
import valneria.model.CycleList;
import valneria.model.CycleRecord;
import valneria.model.Item;
import valneria.model.Kind;
import valneria.model.SubKind;
import valneria.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CycleAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	
	/**
	 * Null until reload runs. getCycles returns this same list, so changes a caller makes to it
	 * show in the adapter.
	 */
	private ArrayList<CycleRecord> cycles = null;
	private List<Account2> accounts = null;
	private List<Kind> expenseItems = null;
	private List<Kind> incomeItems = null;
	private List<SubKind> expenseGroups = null;
	private List<SubKind> incomeGroups = null;
	private List<Item> payMethods = null;

	private Context context = null;
	private Keys.EEditMode editMode = Keys.EEditMode.Normal;
	private Keys.ESortMode sortMode = Keys.ESortMode.Normal;
	
	/**
	 * Period labels, indexed by a record's frequency value.
	 */
	private List<String> periodNames = null;

	public CycleAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		periodNames = CycleStore.getPeriodNames(context);
	}
	
	public List<CycleRecord> getCycles() {
		return this.cycles;
	}

	public void reload() {
		DBMethod dbMethod = new DBMethod();

		CycleStore cycleStore = new CycleStore();
		cycles = cycleStore.loadCycles(context);
		accounts = dbMethod.getAccounts(context);
		expenseItems = dbMethod.getKinds(
				context,
				DBMethod.EKindMode.expense);
		incomeItems = dbMethod.getKinds(
				context,
				DBMethod.EKindMode.income);
		expenseGroups = dbMethod.getAllSubKinds(
				context,
				DBMethod.EKindMode.expense);
		incomeGroups = dbMethod.getAllSubKinds(
				context,
				DBMethod.EKindMode.income);
		payMethods = dbMethod.getItems(context);

		for (int i = 0; i < cycles.size(); i++) {
			CycleRecord record = cycles.get(i);
			// Null entries are removed in place instead of being resolved; the index steps back so
			// the entry moved into this place is resolved too.
			if (record == null) {
				cycles.remove(i);
				i--;
			} else {
				// Type 1 resolves against the expense kinds and groups and type 2 against the
				// income ones; both also look up the account. Other types keep their stored
				// fields. The index from indexOfId is used without a check.
				if (record.type == 1) {
					record.icon = expenseItems.get(DataLoader.indexOfId(expenseItems, record.kindId)).icon;
					record.subKindName = expenseGroups.get(DataLoader.indexOfId(expenseGroups, record.subKindId)).name;
					record.accountName = accounts.get(DataLoader.indexOfId(accounts, record.accountId)).name;
				} else if (record.type == 2) {
					record.icon = incomeItems.get(DataLoader.indexOfId(incomeItems, record.kindId)).icon;
					record.subKindName = incomeGroups.get(DataLoader.indexOfId(incomeGroups, record.subKindId)).name;
					record.accountName = accounts.get(DataLoader.indexOfId(accounts, record.accountId)).name;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return (cycles == null) ? 0 : cycles.size();
	}

	@Override
	public Object getItem(int position) {
		return cycles.get(position) == null ? null : cycles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CycleHolder holder;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.cycleview_layout, null);
			holder = new CycleHolder();

			holder.nameText = (TextView)convertView.findViewById(R.id.fName);
			holder.moneyText = (TextView)convertView.findViewById(R.id.fMoney);
			holder.dateText = (TextView)convertView.findViewById(R.id.fDate);
			holder.kindText = (TextView)convertView.findViewById(R.id.fKind);
			holder.iconImage = (ImageView)convertView.findViewById(R.id.fIcon);
			convertView.setTag(holder);
		} else {
			holder = (CycleHolder)convertView.getTag();
		}

		CycleRecord cycle = cycles.get(position);

		// frequency indexes periodNames, so it must fall within that list.
		holder.nameText.setText(String.format("%s,%s", cycle.accountName, periodNames.get(cycle.frequency)));
		holder.dateText.setText(String.format("(%s ~ %s)", cycle.date, cycle.endDate));

		holder.kindText.setText(cycle.subKindName);

		// Income (type 2) is blue with the income prefix, and expense (type 1) is red with the
		// expense prefix. Other types set neither amount nor icon, so a recycled row keeps its old
		// values.
		if (cycle.type == 2) {
			holder.moneyText.setTextColor(
					ContextCompat.getColor(context,
					R.color.blue));
			holder.moneyText.setText(AppConfig.incomePrefix + " " +
					AppConfig.currencySymbol + " " +
					AppConfig.formatMoney(cycle.money));
			holder.iconImage.setImageResource(AppConfig.getIncomeIconResId(context, cycle.icon));
		}
		if (cycle.type == 1) {
			holder.moneyText.setTextColor(
					ContextCompat.getColor(context,
					R.color.red));
			holder.moneyText.setText(AppConfig.expensePrefix + " " +
					AppConfig.currencySymbol + " " +
					AppConfig.formatMoney(cycle.money));
			holder.iconImage.setImageResource(AppConfig.getExpenseIconResId(context, cycle.icon));
		}

		return convertView;
	}
	
	public void removeCycle(int id) {
		// Out-of-range indexes are ignored. The remaining list is wrapped in a CycleList, saved as
		// JSON under CycleDatas, and the list is then redrawn.
		if (id >= 0 && id < this.cycles.size()) {
			Gson gson = new Gson();
			cycles.remove(id);

			CycleList cycleList = new CycleList();
			cycleList.cycles = cycles;
			AppUtils.setStringPref(context, "CycleDatas", gson.toJson(cycleList));
			notifyDataSetChanged();
		}
	}

	private class CycleHolder {
		TextView nameText;
		TextView moneyText;
		TextView dateText;
		TextView kindText;
		ImageView iconImage;
	}
}
