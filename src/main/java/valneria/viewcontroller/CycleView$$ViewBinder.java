/*
 * Binds CycleView's annotated fields to views found in the given source by id, and sends clicks on
 * the back and add buttons to onViewClicked. It returns an unbinder that keeps those two button
 * views, so unbind can detach their listeners and null every bound field. A bound target can be
 * unbound only once.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class CycleView$$ViewBinder<T extends CycleView> implements ViewBinder<T> {

	@Override
	public Unbinder bind(Finder finder, T target, Object source) {
		CycleViewUnbinder<T> unbinder = createUnbinder(target);
		// findRequiredView fails with the quoted description if the id is missing, and castView
		// checks the view's type before the field is assigned.
		View view1 = (View) finder.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
		target.mBtnBack = (Button) finder.castView(view1, R.id.btn_back, "field 'mBtnBack'");
		unbinder.backView = view1;
		// The debouncing listener collapses rapid repeated clicks, so a double tap does not start
		// two screens.
		view1.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View finderView) {
				target.onViewClicked(finderView);
			}
		});
		target.mTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title, "field 'mTitle'");
		target.mHeader = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.header, "field 'mHeader'"), R.id.header, "field 'mHeader'");
		target.mListview = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.listview, "field 'mListview'"), R.id.listview, "field 'mListview'");
		target.mBg = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.bg, "field 'mBg'"), R.id.bg, "field 'mBg'");
		View view2 = (View) finder.findRequiredView(source, R.id.btn_add, "field 'mBtnAdd' and method 'onViewClicked'");
		target.mBtnAdd = (Button) finder.castView(view2, R.id.btn_add, "field 'mBtnAdd'");
		unbinder.addView = view2;
		view2.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View finderView) {
				target.onViewClicked(finderView);
			}
		});
		target.mTitleRemind = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title_remind, "field 'mTitleRemind'"), R.id.title_remind, "field 'mTitleRemind'");
		return unbinder;
	}
	/**
	 * Protected so a subclass binder can supply its own unbinder subclass.
	 */
	protected CycleViewUnbinder<T> createUnbinder(T target) {
		return new CycleViewUnbinder<T>(target);
	}
	protected static class CycleViewUnbinder<T extends CycleView> implements Unbinder {
		private T target;
		View backView;
		View addView;

		protected CycleViewUnbinder(T target) {
			this.target = target;
		}
		@Override
		public final void unbind() {
			// The target is nulled after the first unbind, so a second call throws instead of
			// touching cleared fields.
			if (this.target == null) {
				throw new IllegalStateException("Bindings already cleared.");
			}
			unbindViews(target);
			this.target = null;
		}
		protected void unbindViews(T target) {
			// Listeners are detached from the kept views so the buttons no longer call back into
			// the released activity.
			this.backView.setOnClickListener(null);
			target.mBtnBack = null;
			target.mTitle = null;
			target.mHeader = null;
			target.mListview = null;
			target.mBg = null;
			this.addView.setOnClickListener(null);
			target.mBtnAdd = null;
			target.mTitleRemind = null;
		}
	}
}
