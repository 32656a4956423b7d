/*
 * Binds a list of Account2 entries to rows that show the name, a coloured balance, the rate, the
 * initial amount and an icon. Two mode flags show or hide each row's sort handle and info button.
 * The setters only store values and do not call notifyDataSetChanged, so redrawing is left to the
 * caller. Dragging a row calls onItemMoved, which writes a new sort value for the moved account to
 * acc_table and asks the hosting AccView, when the context is one, to reload.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.DataLoader;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.utils.MoneyUtils;
import valneria.view.ItemMoveListener;
import valneria.view.RemoveListener;
import valneria.viewcontroller.AccView;

import java.util.List;

public class AccountAdapter extends BaseAdapter implements
		ItemMoveListener,
		RemoveListener {
	private LayoutInflater inflater;
	/**
	 * Held by reference and read directly by getCount and getView, so it must be non-null before
	 * the list draws.
	 */
	private List<Account2> accounts = null;
	private Context context = null;
	private Keys.EEditMode editMode = Keys.EEditMode.Normal;
	private Keys.ESortMode sortMode = Keys.ESortMode.Normal;

	public AccountAdapter(Context context, List<Account2> accounts) {
		this.inflater = LayoutInflater.from(context);
		this.accounts = accounts;
		this.context = context;
	}

	public void setAccounts(List<Account2> accounts) {
		this.accounts = accounts;
	}
	
	public void setEditMode(Keys.EEditMode eEditMode) {
		this.editMode = eEditMode;
	}

	public void setSortMode(Keys.ESortMode eSortMode) {
		this.sortMode = eSortMode;
	}
	
	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Rows are recycled: the child views are looked up once per inflated row and kept in a
		// holder stored as the view's tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.acc_rowlayout, null);
			holder = new ViewHolder();

			holder.titleText = (TextView)convertView.findViewById(R.id.accTitle);
			holder.moneyText = (TextView)convertView.findViewById(R.id.accMoney);
			holder.initText = (TextView)convertView.findViewById(R.id.accInit);
			holder.rateText = (TextView)convertView.findViewById(R.id.accRate);
			holder.iconImage = (ImageView)convertView.findViewById(R.id.accIcon);
			holder.infoImage = (ImageView)convertView.findViewById(R.id.btnInfo);
			holder.sortImage = (ImageView)convertView.findViewById(R.id.btnSort);
			holder.infoLayout = (RelativeLayout)convertView.findViewById(R.id.layoutBtnInfo);
			holder.sortLayout = (RelativeLayout)convertView.findViewById(R.id.layoutBtnSort);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		Account2 acc = accounts.get(position);

		holder.titleText.setText(acc.name);
		// Zero and positive balances are shown in blue, negative ones in red.
		if (Float.valueOf(acc.balance) >= 0) {
			holder.moneyText.setTextColor(this.context.getResources().getColor(R.color.blue));
		} else {
			holder.moneyText.setTextColor(this.context.getResources().getColor(R.color.red));
		}
		holder.moneyText.setText(AppConfig.currencySymbol + " " + AppConfig.formatMoney(acc.balance));
		holder.rateText.setText(this.context.getResources().getString(R.string.acc_rate)+": " + acc.rate + ":1");
		// Every "m" is stripped from the icon name and the rest is parsed as a number, so "m12"
		// gives 12 and the rest must be numeric or parsing throws. For asset icons the initial
		// amount shows as stored; otherwise it is negated, so -50 shows as 50.
		if (DataLoader.isAssetIcon(Integer.valueOf(acc.icon.replace("m", "")).intValue())) {
			holder.initText.setText(this.context.getResources().getString(R.string.acc_initmon) + AppConfig.currencySymbol + " " +
					AppConfig.formatMoney(MoneyUtils.formatFloat(acc.initMoney)));
		} else {
			holder.initText.setText(this.context.getResources().getString(R.string.acc_initnmon) + AppConfig.currencySymbol + " " +
					AppConfig.formatMoney(MoneyUtils.formatFloat(-acc.initMoney)));
		}
		holder.iconImage.setImageResource(AppConfig.getIconResId(this.context, acc.icon, R.drawable.m1));

		// Only Normal and Edit change visibility; any other mode leaves whatever the recycled row
		// already had.
		switch (sortMode) {
			case Normal:
				holder.sortLayout.setVisibility(View.GONE);
				break;
			case Edit:
				holder.sortLayout.setVisibility(View.VISIBLE);
				break;
			default :
				break;
		}

		switch (editMode) {
			case Normal:
				holder.infoLayout.setVisibility(View.GONE);
				break;
			case Edit:
				holder.infoLayout.setVisibility(View.VISIBLE);
				break;
			default :
				break;
		}

		return convertView;
	}

	@Override
	public void onItemMoved(int from, int to) {
		// A move onto the slot directly after the source, such as from 3 to 4, leaves the order
		// unchanged and is ignored.
		if (to - from - 1 == 0) return;
		
		AppConfig.markDataChanged(this.context);
		
		Account2 fromAcc = this.accounts.get(from);
		Account2 toAcc = this.accounts.get(to);

		// The moved account's accsort becomes the target's sort plus 5, so a target sort of 20
		// gives 25. The in-memory list is not reordered here; the new order appears only after
		// reload.
		new DatabaseHelper(this.context).updateField("acc_table", fromAcc.id, "accsort", Integer.toString(toAcc.sort + 5));

		if (this.context instanceof AccView) {
			((AccView) this.context).reload();
		}
	}

	private class ViewHolder {
		TextView titleText;
		TextView moneyText;
		TextView rateText;
		ImageView iconImage;
		TextView initText;
		ImageView infoImage;
		ImageView sortImage;
		RelativeLayout infoLayout;
		RelativeLayout sortLayout;
	}
}
