/*
 * Shows a title-less, swipeable run of tutorial image pages with a circle indicator under them. A
 * nonzero "firstuse_mode" intent extra also reveals a close image that finishes the activity. The
 * inner adapter builds one page fragment per position from a parallel label array and image array.
 */
package valneria.viewcontroller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lib.valneria.R;
import com.viewpagerindicator.CirclePageIndicator;

public class FirstUsePager extends FragmentActivity{

	TeachPagerAdapter pagerAdapter;
	ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Comes after requestWindowFeature because window features can no longer be requested once
		// the content view has been set.
		this.setContentView(R.layout.first_use);
		
		// A missing extra reads as the default 0, so the close image is only made visible and
		// wired when the caller passes a nonzero mode.
		if(this.getIntent().getIntExtra("firstuse_mode", 0) != 0){
			((ImageView)this.findViewById(R.id.image_close)).setVisibility(View.VISIBLE);
 
			((ImageView)this.findViewById(R.id.image_close)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FirstUsePager.this.finish();
				}
			});
		}
	
		
    	this.pagerAdapter = new TeachPagerAdapter(this.getSupportFragmentManager());
    	this.pager = (ViewPager) this.findViewById(R.id.pager);
    	// The pager gets its adapter before the indicator is attached, because the indicator reads
    	// pages through the pager's adapter.
    	this.pager.setAdapter(this.pagerAdapter);
    	CirclePageIndicator indicator=(CirclePageIndicator)this.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        
		
	}
	
	class TeachPagerAdapter extends FragmentPagerAdapter {
		
		final int[] pageImages = { R.drawable.teach_1, 
				R.drawable.teach_2, R.drawable.teach_3, R.drawable.teach_4, R.drawable.teach_5, 
				R.drawable.teach_6, R.drawable.teach_7, R.drawable.teach_8, R.drawable.teach_9, 
				R.drawable.teach_11
				};

		
		final String[] pageLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
		
		/**
		 * Both arrays hold 10 entries, so positions run 0 to 9 and the modulo leaves them
		 * unchanged; for example, position 9 gives label "10" and image teach_11.
		 */
		private int pageCount = pageLabels.length;

		public TeachPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return TeachPageFragment.newInstance(position, pageLabels[position
					% pageLabels.length], 
					pageImages[position%pageImages.length]);
		}

		@Override
		public int getCount() {
			return pageCount;
		}
	}
}
