/*
 * Wires an ExpenseManagerController to its layout for Butter Knife. bind looks up each required
 * view by id in source and casts it into the matching field on the target. It also hooks five
 * clickable views to the target's onViewClicked through debouncing listeners. The returned
 * Bindings object remembers those five views, so unbind can later detach their listeners and null
 * the target's fields; unbind must come after bind and may run only once.
 */
package valneria.viewcontroller;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.astuetz.PagerSlidingTabStrip;
import com.lib.valneria.R;

import valneria.view.CWCalcuaotrView;

public class ExpenseManagerController$$ViewBinder<T extends ExpenseManagerController> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The bindings object is created first so each clickable view can be recorded in it as it is
    // wired. createBindings is the hook where a subclass can supply its own Bindings.
    Bindings<T> unbinder = createBindings(target);
    View view;
    // findRequiredView fails when the id is absent from the layout, so a missing view stops
    // binding; the description string names the field and method in that failure's message.
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'mBtnCancel' and method 'onViewClicked'");
    target.mBtnCancel = finder.castView(view, R.id.btnCancel, "field 'mBtnCancel'");
    unbinder.cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mBarTitle = finder.castView(finder.findRequiredView(source, R.id.bar_title, "field 'mBarTitle'"), R.id.bar_title, "field 'mBarTitle'");
    target.mListHeader = finder.castView(finder.findRequiredView(source, R.id.listHeader, "field 'mListHeader'"), R.id.listHeader, "field 'mListHeader'");
    target.mViewPagers = finder.castView(finder.findRequiredView(source, R.id.viewpager, "field 'mViewPagers'"), R.id.viewpager, "field 'mViewPagers'");
    target.mBgMain = finder.castView(finder.findRequiredView(source, R.id.body, "field 'mBgMain'"), R.id.body, "field 'mBgMain'");
    target.mCalculatorView = finder.castView(finder.findRequiredView(source, R.id.calculator_view, "field 'mCalculatorView'"), R.id.calculator_view, "field 'mCalculatorView'");
    target.mBottomTool = finder.castView(finder.findRequiredView(source, R.id.bottom_tool, "field 'mBottomTool'"), R.id.bottom_tool, "field 'mBottomTool'");
    view = finder.findRequiredView(source, R.id.qrcode_scan, "field 'mQrcodeScan' and method 'onViewClicked'");
    target.mQrcodeScan = finder.castView(view, R.id.qrcode_scan, "field 'mQrcodeScan'");
    unbinder.qrcodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mTabstrip = finder.castView(finder.findRequiredView(source, R.id.tabstrip, "field 'mTabstrip'"), R.id.tabstrip, "field 'mTabstrip'");
    view = finder.findRequiredView(source, R.id.btn_close_calc, "field 'mBtnCloseCalc' and method 'onViewClicked'");
    target.mBtnCloseCalc = finder.castView(view, R.id.btn_close_calc, "field 'mBtnCloseCalc'");
    unbinder.closeCalcView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // This view and the delete view get only a click listener and no field, so unbindViews clears
    // their listeners but has no field to null.
    view = finder.findRequiredView(source, R.id.btn_close_calc_group, "method 'onViewClicked'");
    unbinder.closeCalcGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_delete, "method 'onViewClicked'");
    unbinder.deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    return unbinder;
  }

  protected Bindings<T> createBindings(T target) {
    return new Bindings<>(target);
  }

  /**
   * Holds the target until unbind, plus the clickable views whose listeners must be removed at
   * that point.
   */
  protected static class Bindings<T extends ExpenseManagerController> implements Unbinder {
    private T target;

    View cancelView;

    View qrcodeView;

    View closeCalcView;

    View closeCalcGroupView;

    View deleteView;

    protected Bindings(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks a finished unbind, so a second call throws instead of touching the
      // views again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbindViews(target);

      // Dropping the target last means the Bindings object no longer holds the controller after
      // unbinding.
      target = null;
    }

    /**
     * Undoes bind in the same order: each recorded clickable view loses its listener and each
     * bound field on the target is set to null.
     */
    protected void unbindViews(T target) {
      cancelView.setOnClickListener(null);
      target.mBtnCancel = null;
      target.mBarTitle = null;
      target.mListHeader = null;
      target.mViewPagers = null;
      target.mBgMain = null;
      target.mCalculatorView = null;
      target.mBottomTool = null;
      qrcodeView.setOnClickListener(null);
      target.mQrcodeScan = null;
      target.mTabstrip = null;
      closeCalcView.setOnClickListener(null);
      target.mBtnCloseCalc = null;
      closeCalcGroupView.setOnClickListener(null);
      deleteView.setOnClickListener(null);
    }
  }
}
