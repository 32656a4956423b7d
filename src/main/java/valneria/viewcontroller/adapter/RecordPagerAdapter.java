/*
 * Builds the pages of the record entry screen from the launching extras and forwards events to
 * them. When extras carry mode "1" with a modeid, presetMode is set and a single page edits that
 * record: modeType 1 for expense, 2 for income, 3 for transfer. Otherwise the page set depends on
 * recordMode: Normal gives template, expense, income and transfer pages, Templet drops the
 * template page, and Cycle keeps only expense and income. titles holds one title per page, in page
 * order.
 */
package valneria.viewcontroller.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.lib.valneria.R;

import valneria.config.Keys;
import valneria.helper.database.DBMethod;
import valneria.model.CycleRecord;
import valneria.utils.AppUtils;
import valneria.viewcontroller.fragment.BaseFragment;
import valneria.viewcontroller.fragment.OutInFragment;
import valneria.viewcontroller.fragment.TempletFragment;
import valneria.viewcontroller.fragment.TransFragment;

import java.util.ArrayList;

public class RecordPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<BaseFragment> fragments;
	private String[] titles = null;	
	private boolean presetMode = false;
	private Keys.ERecordMode recordMode = Keys.ERecordMode.Normal;
	
	public RecordPagerAdapter(Context context, FragmentManager fm, Bundle extras) {
		super(fm);	
		String mode = null, modeid = null, exDate = null;
		int modeType = 0;
		if (extras != null) {
			mode = extras.getString("mode");
			modeid = extras.getString("modeid");
			modeType = extras.getInt("modeType");
			extras.getString("kind");
			exDate = extras.getString("exdate");
			recordMode = Keys.ERecordMode.fromInt(extras.getInt("Mode_Recording", 0));
		}
		// A null mode from fromInt is treated as Normal.
		if (recordMode == null) {
			recordMode = Keys.ERecordMode.Normal;
		}		
		if (fragments != null) {
			fragments.clear();
		}
		fragments = new ArrayList<BaseFragment>();
		// Editing an existing record needs mode "1" and a non-empty modeid, which is parsed with
		// Integer.valueOf and passed to the page.
		if (extras != null && !AppUtils.isEmpty(mode) && !AppUtils.isEmpty(modeid) && mode.equalsIgnoreCase("1")) {
			presetMode = true;
			
			if (modeType == 1) {
				titles = new String[] { context.getString(R.string.add_record_title1) };
				fragments.add(OutInFragment.newInstance(DBMethod.EKindMode.expense, Integer.valueOf(modeid), recordMode));
			} else if (modeType == 2) {
				titles = new String[] { context.getString(R.string.add_record_title2) };
				fragments.add(OutInFragment.newInstance(DBMethod.EKindMode.income, Integer.valueOf(modeid), recordMode));
			} else if (modeType == 3) {
				titles = new String[] { context.getString(R.string.add_record_title3) };
				fragments.add(TransFragment.newInstanceWithModeId(exDate, recordMode, Integer.valueOf(modeid)));
			}
		}
		
		// Titles are chosen here only when no single edit page was set up.
		if (titles == null) {							
			switch (recordMode) {
			case Cycle:{
				titles = new String[] { context.getString(R.string.add_record_title1), context.getString(R.string.add_record_title2) };
				break;
			}
			case Normal:{				
				titles = new String[] { context.getString(R.string.add_record_title0), 
						context.getString(R.string.add_record_title1), context.getString(R.string.add_record_title2) ,
						context.getString(R.string.add_record_title3) };
				break;
			}
			case Templet:{
				titles = new String[] {context.getString(R.string.add_record_title1), context.getString(R.string.add_record_title2), 
						context.getString(R.string.add_record_title3) };
				break;
			}			
			default:
				break;
			}	
		}
		// The page list is rebuilt for the mode-based layout so that its order matches titles.
		if (!presetMode) {	
			fragments = new ArrayList<BaseFragment>();
			if (recordMode == Keys.ERecordMode.Normal) {
				fragments.add(TempletFragment.newInstance());
			}
			fragments.add(OutInFragment.newInstance(DBMethod.EKindMode.expense, exDate, recordMode));
			fragments.add(OutInFragment.newInstance(DBMethod.EKindMode.income, exDate, recordMode));
			if (recordMode != Keys.ERecordMode.Cycle)
				fragments.add(TransFragment.newInstance(exDate, recordMode));
		}
	}	

	public RecordPagerAdapter(Context context, FragmentManager fm) {
		this(context, fm, null);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}	
	
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are indexed in step with fragments, so both must keep the same order and length.
		return titles[position];
	}
			
	public void refreshAll() {
		for (Fragment f : fragments) {
			((BaseFragment)f).refreshData();  //update each fragment's view
		}
	}
	
	public void dispatchEvent(CycleRecord p) {
		if (fragments != null) {
			// Record types 1, 2 and 3 are page indexes in the Normal layout and one less in Cycle
			// or Templet mode. The instanceof checks skip pages of another type.
			int pos = (presetMode || recordMode == Keys.ERecordMode.Normal) ? p.type : p.type - 1;
			if (pos < 0 || pos >= fragments.size()) {
				return;
			}
			BaseFragment f = fragments.get(pos);
			if (p.type == 1 || p.type == 2) {
				if (f instanceof OutInFragment) {
					((OutInFragment)f).fillRecord(p);
				}
			} else if (p.type == 3) {
				if (f instanceof TransFragment) {
					((TransFragment)f).fillForm(p);
				}
			}
		}
	}
		
	public void refreshTemplets() {
		for (Fragment f : fragments) {
			if (f instanceof TempletFragment) {
				((BaseFragment)f).refreshData();
			}
		}
	}
	
	/**
	 * Every page receives the picked place name and coordinates.
	 */
	public void updateLocation(String location, LatLng latLon) {
		for (Fragment f : fragments) {
			((BaseFragment)f).onLocationPicked(location, latLon);
		}
	}
	
	/**
	 * Index 1 is the expense page in the Normal layout; the instanceof check ignores it when that
	 * page is of another type.
	 */
	public void setPendingBarcodeScan(boolean val) {
		if (fragments != null && fragments.size() > 1) {
			BaseFragment f = fragments.get(1);
			if (f != null && f instanceof OutInFragment) {
				((OutInFragment)f).setPendingBarcodeScan(val);
			}
		}
	}
	
	/**
	 * Passes a number string to the page at pos, which must be a valid index into fragments.
	 */
	public void updateFragmentAt(String num, int pos) {
    	BaseFragment f = fragments.get(pos);
    	if (f != null)
    		f.onNumberReceived(num);
    }
	
	public void startBarcodeScan() {
		if (fragments != null && fragments.size() > 0) {
			// In presetMode the only page is at index 0; otherwise index 1 is the expense page of
			// the Normal layout.
			int pos = presetMode ? 0 : 1;
			BaseFragment f = fragments.get(pos);
			if (f != null && f instanceof OutInFragment) {
				f.startBarcodeScan();
			}
		}
	}
			
}
