/*
 * Shows saved recurring-record templates in a list grouped by record type 1, 2 and 3, with a
 * header row before each run of one type. reload fetches the records through RecordHelper and
 * renumbers their sort values. It then inserts header entries and fills each record's icon and
 * display names from the accounts, kinds and sub-kinds that DBMethod returns. getView picks a
 * header or row layout from sectionPositions, which reload builds, and editMode, set from outside,
 * decides whether the row buttons show. A delete writes to storage and then reloads, while a drag
 * saves only the moved record's new sort value.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.DataLoader;
import valneria.helper.RecordHelper;
import valneria.helper.database.DBMethod;
import valneria.model.Account2;
import valneria.model.CycleRecord;
import valneria.model.Kind;
import valneria.model.SubKind;
import valneria.utils.AppUtils;
import valneria.view.ItemMoveListener;
import valneria.view.RemoveListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TemplateListAdapter extends BaseAdapter implements ItemMoveListener, RemoveListener {

	private LayoutInflater inflater; //由layoutinflater来为我们生成一个view对象
	private Keys.EEditMode editMode = Keys.EEditMode.Normal;
	private Context context = null;
	/**
	 * Records in display order. Each header entry is the same CycleRecord object as the row after
	 * it, so positions here count headers too.
	 */
	private ArrayList<CycleRecord> items = null;
	/**
	 * Positions in items that are headers. It is rebuilt on every reload and read by
	 * getItemViewType and isSectionPosition.
	 */
	private TreeSet<Integer> sectionPositions = new TreeSet<>();

	public TemplateListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		// reload fetches the records again, so this first load is replaced at once.
		this.items = RecordHelper.getRecords(context);
		this.reload();
	}

	public void reload() {
		DBMethod dbmethod = new DBMethod();
		RecordHelper recordHelper = new RecordHelper();
		// Headers are rebuilt from scratch, so positions from an earlier list never linger.
		sectionPositions.clear();
		items = RecordHelper.getRecords(context);

		// Gives the fresh list sort values 9990, 9980, ... before any headers are inserted, so the
		// saved order matches the list as loaded.
		renumberItems();
		List<Account2> accounts = dbmethod.getAccounts(context);
		List<Kind> expenseKinds = dbmethod.getKinds(context, DBMethod.EKindMode.expense);
		List<Kind> incomeKinds = dbmethod.getKinds(context, DBMethod.EKindMode.income);
		List<SubKind> expenseSubKinds = dbmethod.getAllSubKinds(context, DBMethod.EKindMode.expense);
		List<SubKind> incomeSubKinds = dbmethod.getAllSubKinds(context, DBMethod.EKindMode.income);

		// A section header is inserted (as a duplicate entry) wherever the record type changes
		int lastType = 1;
		int currentType = 1;
		// Inserting at i shifts the record to i+1, so the next pass sees the same object again
		// with an unchanged type and adds nothing. For example, types [1,1,2] become
		// [1h,1,1,2h,2], with headers at 0 and 3.
		for (int i = 0; i < items.size(); i++) {
			CycleRecord item = items.get(i);
			currentType = item.type;
			// The first record always gets a header, whatever its type; otherwise a leading type-1
			// run would be skipped, because lastType starts at 1.
			if (i == 0) {
				currentType = item.type;
				items.add(i, item);
				sectionPositions.add(i);
			} else if (currentType != lastType) {
				items.add(i, item);
				sectionPositions.add(i);
			}

			// Types 1 and 2 look up the icon and sub-kind name in the expense or income lists.
			// Type 3 has no kind and names both source and destination accounts instead. Any other
			// type is left as loaded.
			if (item.type == 1) {

				item.icon = expenseKinds.get(DataLoader.indexOfId(expenseKinds, item.kindId)).icon;
				item.subKindName = expenseSubKinds.get(DataLoader.indexOfId(expenseSubKinds, item.subKindId)).name;
				item.accountName = accounts.get(DataLoader.indexOfId(accounts, item.accountId)).name;
			} else if (item.type == 2) {
				item.icon = incomeKinds.get(DataLoader.indexOfId(incomeKinds, item.kindId)).icon;
				item.subKindName = incomeSubKinds.get(DataLoader.indexOfId(incomeSubKinds, item.subKindId)).name;
				item.accountName = accounts.get(DataLoader.indexOfId(accounts, item.accountId)).name;
			} else if (item.type == 3) {
				item.icon = null;
				item.subKindName = null;
				item.accountName = accounts.get(DataLoader.indexOfId(accounts, item.accountId)).name;
				item.destAccountName = accounts.get(DataLoader.indexOfId(accounts, item.destAccountId)).name;
			}
			lastType = currentType;
		}

		// Runs over the list with headers included. Because a header shares its object with the
		// next row, that object is saved twice and keeps the later, lower value.
		renumberItems();
	}

	public void setEditMode(Keys.EEditMode value) {
		editMode = value;
	}

	/**
	 * A linear scan of sectionPositions; it gives the same answer as the contains call in
	 * getItemViewType.
	 */
	public boolean isSectionPosition(int position) {
		for (Integer p : sectionPositions) {
			if (p != null && p == position) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 marks a header and 0 a record row. getViewTypeCount returns 2 to match, so the list
		// only hands back a recycled view of the same kind.
		return sectionPositions.contains(position) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final int type = getItemViewType(position);
		ViewHolder holder;

		// The visibility of the header and row groups is set once, at inflation. This holds
		// because a recycled convertView always comes from the same view type.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.templet_listview, null);
			holder = new ViewHolder();
			holder.itemGroup = (LinearLayout) convertView.findViewById(R.id.group_item);
			holder.sectionGroup = (LinearLayout) convertView.findViewById(R.id.group_section);
			holder.sectionText = (TextView) convertView.findViewById(R.id.text_section);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.remarkView = (TextView) convertView.findViewById(R.id.remark);
			holder.moneyView = (TextView) convertView.findViewById(R.id.money);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.sortIcon = (ImageView) convertView.findViewById(R.id.btnSort);
			holder.infoButtonLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
			holder.sortButtonLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnSort);
			holder.divider = convertView.findViewById(R.id.line);

			switch (type) {
				case 0:
					holder.itemGroup.setVisibility(View.VISIBLE);
					holder.sectionGroup.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
					break;
				case 1:
					holder.itemGroup.setVisibility(View.GONE);
					holder.sectionGroup.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.VISIBLE);
					break;
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CycleRecord item = items.get(position);

		// A header shows the type name and colour of the record that follows it, which is the same
		// object.
		if (type == 1) {
			switch (item.type) {
				case 1:
					holder.sectionText.setText(R.string.template_expense);
					holder.sectionText.setTextColor(Color.parseColor("#e47100"));
					break;
				case 2:
					holder.sectionText.setText(R.string.template_income);
					holder.sectionText.setTextColor(Color.parseColor("#285CBF"));
					break;
				case 3:
					holder.sectionText.setText(R.string.template_trans);
					holder.sectionText.setTextColor(Color.parseColor("#598821"));
					break;
			}
		} else {

			if (AppUtils.isEmpty(item.name)) {
				holder.titleView.setText(item.remark);
			} else {
				holder.titleView.setText(item.name);
			}


			// Raw money and a default icon are set first. Types 1 and 2 replace both; type 3
			// replaces only the money text and keeps the default icon.
			holder.moneyView.setText(item.money);
			holder.iconView.setImageResource(R.drawable.k99);

			if (item.type == 2) {
				holder.moneyView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.blue));
				holder.moneyView.setText(AppConfig.incomePrefix + " " + AppConfig.currencySymbol + " " + AppConfig.formatMoney(item.money));
				holder.iconView.setImageResource(AppConfig.getIncomeIconResId(context, item.icon));
				holder.remarkView.setText(String.format("%s,%s", item.accountName, item.subKindName));
			} else if (item.type == 1) {
				holder.moneyView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.red));
				holder.moneyView.setText(AppConfig.expensePrefix + " " + AppConfig.currencySymbol + " " + AppConfig.formatMoney(item.money));
				holder.iconView.setImageResource(AppConfig.getExpenseIconResId(context, item.icon));
				holder.remarkView.setText(String.format("%s,%s", item.accountName, item.subKindName));
			} else if (item.type == 3) {
				holder.moneyView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
				holder.moneyView.setText(AppConfig.currencySymbol + " " + AppConfig.formatMoney(item.money));
				holder.remarkView.setText(String.format(context.getString(R.string.template_trans_remark_format), item.accountName, item.destAccountName));
			}


			// Only rows reach this point, so the info and sort buttons never show on headers.
			switch (editMode) {
				case Normal:
					holder.infoButtonLayout.setVisibility(View.GONE);
					holder.sortButtonLayout.setVisibility(View.GONE);

					break;
				case Edit:
					holder.infoButtonLayout.setVisibility(View.VISIBLE);
					holder.sortButtonLayout.setVisibility(View.VISIBLE);

					break;
			}
		}

		return convertView;
	}

	/**
	 * Out-of-range positions are ignored. A header position holds the same record as the row below
	 * it, so deleting there deletes that record. After the delete the whole list is reloaded from
	 * storage, renumbered and redrawn.
	 */
	public void deleteItem(int position) {
		if (items == null || position < 0 || position >= items.size()) {
			return;
		}

		CycleRecord item = items.get(position);
		RecordHelper recordHelper = new RecordHelper();
		recordHelper.deleteRecord(context, item.id);
		reload();
		this.notifyDataSetChanged();
	}

	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
		// Headers can't be dragged and can't be a drop target.
		if (isSectionPosition(fromPosition) || isSectionPosition(toPosition)) {
			return;
		}

		if (fromPosition == toPosition) {
			return;
		}

		// Feedback comes before the type check, so it also fires for a move across types that is
		// then dropped.
		AppConfig.clickFeedback(context);

		CycleRecord fromItem = items.get(fromPosition);
		CycleRecord toItem = items.get(toPosition);

		if (fromItem.type != toItem.type) {
			return;
		}

		// renumberItems spaces sort values 10 apart, and lower values sit later in the list, so 5
		// lands halfway. Moving down onto an entry at 9950 gives 9945, between it and the 9940
		// after it; moving up onto it gives 9955. Only the moved record is saved, and items is
		// neither reordered nor refreshed here.
		if (fromPosition < toPosition) {
			fromItem.sort = items.get(toPosition).sort - 5;
		} else {
			fromItem.sort = items.get(toPosition).sort + 5;
		}

		RecordHelper recordHelper = new RecordHelper();
		recordHelper.saveTemplate(context, fromItem, false);
	}

	/**
	 * Caches the child views of one inflated row so that getView can reuse them when the row is
	 * recycled.
	 */
	private class ViewHolder {
		public LinearLayout itemGroup;
		public LinearLayout sectionGroup;
		public TextView sectionText;
		public TextView titleView;
		public TextView remarkView;
		public TextView moneyView;
		ImageView iconView;
		ImageView sortIcon;
		RelativeLayout infoButtonLayout;
		RelativeLayout sortButtonLayout;
		View divider;
	}


	/**
	 * Rewrites sort in list order as 9990, 9980, ... and saves every entry. The 1000th entry
	 * gets 0, and entries past it go negative.
	 */
	public void renumberItems() {
		RecordHelper recordHelper = new RecordHelper();

		int index = 10000;

		for (int i = 0; i < items.size(); i++) {
			CycleRecord item = items.get(i);
			item.sort = index -= 10;
			items.set(i, item);
			// Each entry is written on its own, so every reload does one save per entry on each of
			// its two renumber passes.
			recordHelper.saveTemplate(context, item, false);
		}
	}
}
