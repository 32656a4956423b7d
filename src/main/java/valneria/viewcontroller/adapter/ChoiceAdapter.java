/*
 * Feeds rows of a choice list, each an icon and a name, from two parallel lists of names and
 * drawable ids. The lists are built from records, using an account's display name, or passed in
 * ready-made. getName and getIconRes fall back to an add-item prompt and the k99 drawable when the
 * lists are empty, and getView takes its icon through getIconRes.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.valneria.R;

import valneria.model.Account2;
import valneria.model.CategoryRecord;
import valneria.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	
	List<String> names = null;
	List<Integer> iconResIds = null;
	private Context context = null;

    public ChoiceAdapter(Context context, List<? extends CategoryRecord> records) {
    	this.names = new ArrayList<String>();
    	this.iconResIds = new ArrayList<Integer>();
    	this.inflater = LayoutInflater.from(context);
    	this.context = context;

    	// The first record decides the branch. If it is an Account2, every record is cast to
    	// Account2, so a mixed list would throw. An empty list takes the other branch and leaves
    	// both lists empty.
    	if (records.size() > 0 && records.get(0) instanceof Account2) {
    		for (int i = 0; i < records.size(); i++) {
        		Account2 acc = (Account2)records.get(i);

        		this.names.add(acc.displayName);
        		this.iconResIds.add(AppUtils.getDrawableId(context, acc.icon));
        	}
    	} else {
    		for (CategoryRecord record:records) {
        		this.names.add(record.name);
        		this.iconResIds.add(AppUtils.getDrawableId(context, record.icon));
        	}
    	}
    }

    /**
     * Keeps the given lists themselves, so getIconRes can replace 0 entries in the caller's list.
     */
    public ChoiceAdapter(Context context, List<String> names, List<Integer> iconResIds) {
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.iconResIds = iconResIds;
		this.context = context;
	}

	/**
	 * With no names, any position returns the add-item prompt.
	 */
	public String getName(int position) {
        return (this.names.size() == 0) ?
                this.context.getResources().getString(R.string.plz_add_new_item) :
    			this.names.get(position);
    }

    public int getIconRes(int position) {
		int iconResId = 0;

		if (this.iconResIds.size() == 0) {
			iconResId = R.drawable.k99;
		} else {
			// A drawable id of 0 is replaced by k99 and stored back, so later calls skip this
			// check.
			if (this.iconResIds.get(position) == 0) {
				iconResId = R.drawable.k99;
				this.iconResIds.set(position, R.drawable.k99);
			} else {
				iconResId = this.iconResIds.get(position);
			}
		}

        return iconResId;
    }

	@Override
	public int getCount() {
		return this.names.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;

		if(convertView == null) {
			convertView = this.inflater.inflate(R.layout.list_item_choice, null);
			holder = new ItemHolder();

			holder.icon = (ImageView)convertView.findViewById(R.id.image);
			holder.label = (TextView)convertView.findViewById(R.id.text);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder)convertView.getTag();
		}

		// An exception from either lookup is logged, and the row keeps whatever it already showed.
		try {
			holder.icon.setImageResource(getIconRes(position));
			holder.label.setText(this.names.get(position));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ItemHolder {
		ImageView icon;
		TextView label;
	}
}
