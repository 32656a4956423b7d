/*
 * Builds a flat list of side-menu entries, made of top-level items plus the sub items of one
 * opened item, and draws each entry as a row. rebuildMenu refills the models list from scratch
 * each time it runs. The constructor, setShowMagazine and the expand click all go through it, and
 * the first two always leave every item closed. Rows use one layout with two groups: level 1 shows
 * group1 and level 2 shows group2. Only item 3 can open, which adds its five sub items right after
 * it.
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
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.model.DataExpandModel;

import java.util.ArrayList;

public class SlidingMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<DataExpandModel> models = new ArrayList<DataExpandModel>();
	private Context context = null;
	/**
	 * Applied once when a row is inflated, so recycled rows keep this alpha.
	 */
	private final float alphaDim = 0.7f;
	private boolean showMagazine=false;

	public SlidingMenuAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context=context;
		rebuildMenu(0);
	}
	
	// openID is the id of the item whose sub items are shown, 0 for none
	private void rebuildMenu(final int openID){
		// Starting from an empty list means only the sub items of the given id appear, and any
		// item opened earlier closes.
		models.clear();
		addItem(1, context.getString(R.string.menu_pay_center),R.drawable.icon_menu_pay,false,DataExpandModel.EAction.Pay);
		addItem(2, context.getString(R.string.menu_cyclepay_remind),R.drawable.icon_menu_cyclepay,false,DataExpandModel.EAction.CyclePay);
		addItem(3, context.getString(R.string.menu_database),R.drawable.icon_menu_data,true,DataExpandModel.EAction.DatabaseMneu);
		
		// Only id 3 has sub items; any other openID, including 0, builds the closed menu.
		if(openID==3){
			// Item 3 is the last one added at this point, so the end of the list is its model.
			DataExpandModel parentModel=models.get(models.size()-1);
			parentModel.expanded=true;
			addSubItem(31, context.getString(R.string.main_menu4_7),R.drawable.icon_cloud,parentModel.id,DataExpandModel.EAction.CWCloud);
			addSubItem(32, context.getString(R.string.main_menu4_5),R.drawable.icon_menu_data,parentModel.id,DataExpandModel.EAction.BackupDB);
			addSubItem(33, context.getString(R.string.main_menu4_6),R.drawable.icon_menu_data,parentModel.id,DataExpandModel.EAction.RestoreDB);
			addSubItem(34, context.getString(R.string.main_menu4_3),R.drawable.icon_file,parentModel.id,DataExpandModel.EAction.ExportExcel);
			addSubItem(35, context.getString(R.string.main_menu4_4),R.drawable.icon_file,parentModel.id,DataExpandModel.EAction.ExportCSV);
		}
		// The entry with id 4 is included only when enabled. Closed, the menu has 4 or 5 rows;
		// opened, it has 9 or 10.
		if(showMagazine){
			addItem(4, context.getString(R.string.main_menu_magzine),R.drawable.icon_menu_magazine,false,DataExpandModel.EAction.MAGAZINE);
		}
		addItem(5, context.getString(R.string.main_menu_coupon),R.drawable.icon_menu_coupon,false,DataExpandModel.EAction.COUPON);
	}
	
	/**
	 * Rebuilds the menu closed but does not redraw it; the list updates on the next
	 * notifyDataSetChanged.
	 */
	public void setShowMagazine(boolean showMagazine){
		this.showMagazine=showMagazine;
		rebuildMenu(0);
	}

	@Override
	public int getCount() {
		return models.size();
	}


	@Override
	public Object getItem(int position) {
		return models.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when sub items are inserted.
		return position;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SlidingMenuViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.main_slidingmenu_listview,null);
			viewHolder = new SlidingMenuViewHolder();
			viewHolder.group1 = (LinearLayout) convertView.findViewById(R.id.group1);
			viewHolder.group2 = (LinearLayout) convertView.findViewById(R.id.group2);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.subTitleView = (TextView) convertView.findViewById(R.id.subTitle);
			viewHolder.subIconView = (ImageView) convertView.findViewById(R.id.subIcon);
			viewHolder.expandIcon=(ImageView) convertView.findViewById(R.id.icon_expand);
			viewHolder.titleView.setAlpha(alphaDim);
			viewHolder.iconView.setAlpha(alphaDim);
			viewHolder.subTitleView.setAlpha(alphaDim);
			viewHolder.subIconView.setAlpha(alphaDim);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SlidingMenuViewHolder)convertView.getTag();
		}
		DataExpandModel model=models.get(position);
		if(model.level ==1){
			viewHolder.group1.setVisibility(View.VISIBLE);
			viewHolder.group2.setVisibility(View.GONE);
			viewHolder.titleView.setText(models.get(position).title);
			viewHolder.iconView.setImageResource(models.get(position).icon);
			if(model.expandable){//expand
				viewHolder.expandIcon.setVisibility(View.VISIBLE);
				if(!model.expanded)				
					viewHolder.expandIcon.setImageResource(R.drawable.icon_down);
				else
					viewHolder.expandIcon.setImageResource(R.drawable.icon_up);
				// The position travels in the tag so the click reads the row the view is bound to
				// now, not the one it was first created for.
				viewHolder.group1.setTag(position);
				viewHolder.group1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						AppConfig.clickFeedback(context);
						int position = (Integer)v.getTag();
						DataExpandModel model=models.get(position);
						// Clicking an open item closes the menu and clicking a closed one opens it
						// by its id; either way the whole list then redraws.
						if(model.expanded){
							rebuildMenu(0);
						}else{
							rebuildMenu(model.id);
						}
						notifyDataSetChanged();
					}});
			}else{
				viewHolder.expandIcon.setVisibility(View.GONE);
				// In Android, clearing the listener leaves the view clickable, so clickable is
				// reset as well. Otherwise a recycled row that once held the expand listener would
				// still take clicks.
				viewHolder.group1.setOnClickListener(null);
				viewHolder.group1.setClickable(false);
			}
			// The first row is shaded gray and shows the new icon in the expand slot, over
			// whatever the expandable branch set.
			if(position==0){
				viewHolder.group1.setBackgroundColor(Color.parseColor("#CCCCCC"));
				viewHolder.expandIcon.setVisibility(View.VISIBLE);
				viewHolder.expandIcon.setImageResource(R.drawable.icon_new);
			}else{
				// This reads as (showMagazine and magazine) or coupon, so the coupon row always
				// gets the vip icon.
				if(showMagazine && model.action == DataExpandModel.EAction.MAGAZINE ||
					model.action == DataExpandModel.EAction.COUPON
				){
					viewHolder.expandIcon.setVisibility(View.VISIBLE);
					viewHolder.expandIcon.setImageResource(R.drawable.icon_menu_vip);
					
				}
				viewHolder.group1.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if (model.level ==2){
			viewHolder.group1.setVisibility(View.GONE);
			viewHolder.group2.setVisibility(View.VISIBLE);
			viewHolder.subTitleView.setText(models.get(position).title);
			viewHolder.subIconView.setImageResource(models.get(position).icon);
		}
		return convertView;
	}
	
	/**
	 * Adds a closed top-level item. expandable is only set when shouldHide is true and is
	 * otherwise left at the model's default.
	 */
	private DataExpandModel addItem(int id,String title, int icon,boolean shouldHide,DataExpandModel.EAction action){
		DataExpandModel data = new DataExpandModel();
		data.id  = id;
		data.title  = title;
		data.icon  = icon;
		data.expanded = false;
		data.level = 1;
		if(shouldHide)
			data.expandable = true;
		data.action = action;
		models.add(data);
		return data;
	};

	/**
	 * Adds a level 2 entry tied to its parent by parentID; it is never expandable.
	 */
	private DataExpandModel addSubItem(int id,String title, int icon,int parentID,DataExpandModel.EAction action){
		DataExpandModel data = new DataExpandModel();
		data.id  = id;
		data.title  = title;
		data.icon  = icon;
		data.parentId = parentID;
		data.level = 2;
		data.expandable = false;
		models.add(data);
		data.action = action;
		return data;
	}
	

	private class SlidingMenuViewHolder {
		LinearLayout group1, group2;
		TextView titleView;
		ImageView iconView;
		TextView subTitleView;
		ImageView subIconView;
		ImageView expandIcon;
	}
}
