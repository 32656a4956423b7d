/*
 * Supplies four fixed menu buttons, each a label string and a drawable icon kept in two lists at
 * matching indices. The constructor fills both lists and reads the theme and the screen size class
 * once. getView then binds each position's label and icon to a recycled row. It also sets the icon
 * height by screen class and the label color by theme index.
 */
package valneria.viewcontroller.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.valneria.R;

import valneria.utils.AppUtils;
import valneria.utils.DisplayUtils;
import valneria.utils.ThemeLib;

import java.util.ArrayList;

public class MainButtonAdapter extends BaseAdapter{
	/**
	 * labels and icons are parallel: index i of each describes the same button. getCount reads
	 * only labels, so both lists must grow together.
	 */
	private ArrayList<String> labels=new ArrayList<String>();
	private ArrayList<Integer> icons=new ArrayList<Integer>();
	private Context context=null;
	private ThemeLib theme=null;
	private boolean isSmallScreen=false;
	private LayoutInflater inflater;
	public MainButtonAdapter(Activity context) {
		this.context=context;
		inflater=LayoutInflater.from(this.context);
		
		labels.add(context.getString(R.string.main_but1));
		labels.add(context.getString(R.string.main_but2));
		labels.add(context.getString(R.string.main_but3));
		labels.add(context.getString(R.string.main_but4));
		
		icons.add(R.drawable.index_icon_pig);
		icons.add(R.drawable.index_icon_account);
		icons.add(R.drawable.index_icon_budget);
		icons.add(R.drawable.index_icon_analyse);
		// The theme and the screen class are captured once here, so rows built later by getView
		// don't follow changes made after construction.
		theme=new ThemeLib(this.context);
		
		isSmallScreen=DisplayUtils.isSmallScreen(context);
	}
	@Override
	public int getCount() {
		return labels.size();
	}
	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ButtonHolder holder = null;
		// Only a new view is inflated and searched with findViewById; a recycled view reuses the
		// ButtonHolder stored in its tag.
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.mainbutton,null);
			holder=new ButtonHolder();
			holder.label=(TextView)convertView.findViewById(R.id.myText);
			holder.icon=(ImageView)convertView.findViewById(R.id.myImage);
			convertView.setTag(holder);
		}else{
			holder=(ButtonHolder)convertView.getTag();
		}
		
		holder.label.setText(labels.get(position));
		holder.icon.setImageResource(icons.get(position));
		
		// The icon is 80 dp high on small screens and 100 dp otherwise, converted to pixels for
		// the device's density.
		if(isSmallScreen==true)
		{
			ViewGroup.LayoutParams layoutParams=holder.icon.getLayoutParams();
			layoutParams.height=AppUtils.dpToPx(context, 80);
			
			holder.icon.setLayoutParams(layoutParams);
		}else{
			ViewGroup.LayoutParams layoutParams=holder.icon.getLayoutParams();
			layoutParams.height=AppUtils.dpToPx(context, 100);
			
			holder.icon.setLayoutParams(layoutParams);
		}
		
		// light themes use dark text, the others white text
		switch(theme.getThemeIndex())
		{
		case 0:
		case 1:
		case 2:
			holder.label.setTextColor(0xff000000);
			break;
		default:
			holder.label.setTextColor(0xffffffff);
		}
		return convertView;
	}
	
	private class ButtonHolder{
		private TextView label;
		private ImageView icon;
	}

}
