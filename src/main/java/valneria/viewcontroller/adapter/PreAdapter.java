/*
 * Fills a list of Kind rows with a budget line, a spent or earned line and a progress bar, and
 * writes a new sort value to the database when a row is dragged. The caller supplies the list and
 * says whether it holds expense or income kinds. kindMode then picks the text prefix, color, icon
 * set and table for every row. Edit and sort modes only show or hide the info and sort button
 * areas in each row. After a move is written, a PreView host reloads itself.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Kind;
import valneria.utils.MoneyUtils;
import valneria.view.ItemMoveListener;
import valneria.view.RemoveListener;
import valneria.viewcontroller.PreView;

import java.util.List;

public class PreAdapter extends BaseAdapter implements ItemMoveListener,
		RemoveListener {
	private LayoutInflater inflater;
	private Context context = null;
	private List<Kind> items = null;
	/**
	 * Chooses expense or income for the row text, colors and icons, and for the table that
	 * onItemMoved writes to.
	 */
	private DBMethod.EKindMode kindMode;
	private Keys.EEditMode editMode = Keys.EEditMode.Normal;
	private Keys.ESortMode sortMode = Keys.ESortMode.Normal;

	public PreAdapter(Context context, List<Kind> items, DBMethod.EKindMode mode) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = items;
		this.kindMode = mode;
	}

	/**
	 * Only swaps the data: rows are redrawn only when the caller calls notifyDataSetChanged
	 * afterwards.
	 */
	public void updateItems(List<Kind> items, DBMethod.EKindMode mode) {
		this.items = items;
		this.kindMode = mode;
	}
	
	public void setEditMode(Keys.EEditMode editmode){
		this.editMode = editmode;
	}

	public void setSortMode(Keys.ESortMode sortmode) {
		this.sortMode = sortmode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The row position doubles as the id, so an id does not follow its Kind when the list is
	 * reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		PreViewHolder viewHolder;
		// A row is inflated and its child views cached in a holder only when there is no recycled
		// view; recycled rows reuse the holder stored in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pre_rowlayout, null);
			viewHolder = new PreViewHolder();
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.preTitle);
			viewHolder.moneyView = (TextView) convertView
					.findViewById(R.id.preMoney);
			viewHolder.outView = (TextView) convertView
					.findViewById(R.id.preOut);
			viewHolder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.preProgress);
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.preIcon);
			viewHolder.infoButton = (ImageView) convertView
					.findViewById(R.id.btnInfo);
			viewHolder.sortButton = (ImageView) convertView
					.findViewById(R.id.btnSort);
			viewHolder.infoLayout = (RelativeLayout) convertView
					.findViewById(R.id.layoutBtnInfo);
			viewHolder.sortLayout = (RelativeLayout) convertView
					.findViewById(R.id.layoutBtnSort);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PreViewHolder) convertView.getTag();
		}

		final Kind kind = items.get(position);
		viewHolder.titleView.setText(kind.name);
		viewHolder.moneyView.setText(context.getResources().getString(
				R.string.pre_value1)
				+ " "
				+ AppConfig.currencySymbol
				+ " "
				+ AppConfig.formatMoney(MoneyUtils.formatFloat(kind.preMoney)));
		if (kindMode == DBMethod.EKindMode.expense) {
			viewHolder.outView.setText(AppConfig.expensePrefix + " " + AppConfig.currencySymbol
					+ " " + AppConfig.formatMoney(MoneyUtils.formatFloat(kind.amount)));
			viewHolder.outView.setTextColor(context.getResources().getColor(R.color.red));
		}
		else {
			viewHolder.outView.setText(AppConfig.incomePrefix + " " + AppConfig.currencySymbol
					+ " " + AppConfig.formatMoney(MoneyUtils.formatFloat(kind.amount)));
			viewHolder.outView.setTextColor(context.getResources().getColor(R.color.blue));
		}
		// The progress is the percent of the preset that was spent, rounded and capped at 100. A
		// preset of 200 with an amount of 50 gives 25, and an amount of 300 gives 150, which is
		// cut to 100. A preset of zero or less leaves 0.
		float presetPrice = kind.preMoney;
		float outPrice = kind.amount;
		float percent = 0;
		if(presetPrice > 0){
			percent = Math.round((outPrice * 100) / presetPrice);
			percent = (percent > 100.0) ? 100 : percent;
		}
		viewHolder.progressBar.setProgress((int) percent);

		if (kindMode == DBMethod.EKindMode.expense) {
			viewHolder.iconView.setImageResource(R.drawable.k99);
			// This call replaces the image set on the line above.
			viewHolder.iconView.setImageResource(AppConfig.getExpenseIconResId(context,
					kind.icon));
		} else {
			viewHolder.iconView.setImageResource(R.drawable.i99);
			viewHolder.iconView.setImageResource(AppConfig.getIncomeIconResId(context,
					kind.icon));
		}

		// The default branch leaves whatever visibility a recycled row already had.
		switch (sortMode) {
		case Normal:
			viewHolder.sortLayout.setVisibility(View.GONE);
			break;
		case Edit:
			viewHolder.sortLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		switch (editMode) {
		case Normal:
			viewHolder.infoLayout.setVisibility(View.GONE);
			break;
		case Edit:
			viewHolder.infoLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		return convertView;
	}

	@Override
	public void onItemMoved(int from, int to) {
		// The move is written only when to - from - 1 is not zero, so moving from 2 to 3 gives 0
		// and changes nothing.
		int gapValue = to - from - 1;
		if (gapValue != 0) {
			AppConfig.clickFeedback(context);
			Kind fromKind = items.get(from);
			Kind toKind = items.get(to);
			// The moved kind gets the target's sort value plus 5, stored as a string in kind_table
			// for expenses or in in_kind_table for income.
			DatabaseHelper helper = new DatabaseHelper(context);
			if (kindMode == DBMethod.EKindMode.expense)
				helper.updateField("kind_table",
						fromKind.id,
						"sort",
						Integer.toString(toKind.sort + 5));
			else
				helper.updateField("in_kind_table",
						fromKind.id,
						"sort",
						Integer.toString(toKind.sort + 5));

			// Only a PreView context is reloaded; the list held here is not reordered in place.
			if (context instanceof PreView) {
				PreView activity = (PreView) context;
				activity.reload(true);
			}
		}

	}

	/**
	 * Holds a row's child views so getView does not look them up again when the row is reused.
	 */
	private class PreViewHolder {
		TextView titleView;
		TextView moneyView;
		TextView outView;
		ProgressBar progressBar;
		ImageView iconView;
		ImageView infoButton;
		ImageView sortButton;
		RelativeLayout infoLayout;
		RelativeLayout sortLayout;
	}
}
