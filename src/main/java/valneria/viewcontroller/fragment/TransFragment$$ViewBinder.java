/*
 * Connects TransFragment's view fields to views in source by layout id, and sends clicks on seven
 * of those views to target.onViewClicked. bind fills the target and returns a holder that keeps
 * the seven clickable views. Calling unbind on that holder later sets every bound field back to
 * null and detaches those click listeners. unbind works only once.
 */
package valneria.viewcontroller.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class TransFragment$$ViewBinder<T extends TransFragment> implements ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so each listed id must exist in source's layout. The
   * quoted text names the field, and the click method where there is one, for the library's error
   * message.
   */
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The holder is created before any view is bound, so each clickable view can be recorded in it
    // as soon as it is found.
    ViewBinderHolder<T> viewBinderHolder = createHolder(target);
    target.mTitleMoney = finder.castView((View) finder.findRequiredView(source, R.id.title_money, "field 'mTitleMoney'"), R.id.title_money, "field 'mTitleMoney'");
    View moneyView;
    // A clickable view is looked up once and used for three things: the field cast, the holder
    // entry and the listener. The holder keeps it so clearFields can remove the listener without
    // reading the target's fields.
    moneyView = (View) finder.findRequiredView(source, R.id.tMoney, "field 'mEdMoney' and method 'onViewClicked'");
    target.mEdMoney = finder.castView(moneyView, R.id.tMoney, "field 'mEdMoney'");
    viewBinderHolder.moneyView = moneyView;
    // DebouncingOnClickListener drops rapid repeated clicks before calling doClick. The anonymous
    // class captures target, so the listener holds a reference to the fragment until clearFields
    // removes it.
    moneyView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All seven clickable views call the same handler, and onViewClicked tells them apart by
        // view id.
        target.onViewClicked(v);
      }
    });
    target.mTitleFeemon = finder.castView((View) finder.findRequiredView(source, R.id.title_feemon, "field 'mTitleFeemon'"), R.id.title_feemon, "field 'mTitleFeemon'");
    View feeView;
    feeView = (View) finder.findRequiredView(source, R.id.tMoneyFee, "field 'mEdMoneyFee' and method 'onViewClicked'");
    target.mEdMoneyFee = finder.castView(feeView, R.id.tMoneyFee, "field 'mEdMoneyFee'");
    viewBinderHolder.feeView = feeView;
    feeView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleDate = finder.castView((View) finder.findRequiredView(source, R.id.title_date, "field 'mTitleDate'"), R.id.title_date, "field 'mTitleDate'");
    View dateView;
    dateView = (View) finder.findRequiredView(source, R.id.tDate, "field 'mEdDate' and method 'onViewClicked'");
    target.mEdDate = finder.castView(dateView, R.id.tDate, "field 'mEdDate'");
    viewBinderHolder.dateView = dateView;
    dateView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTitleTranSrc = finder.castView((View) finder.findRequiredView(source, R.id.title_tran_src, "field 'mTitleTranSrc'"), R.id.title_tran_src, "field 'mTitleTranSrc'");
    // The three spinner fields get no click listener here. Their selection listeners are set by
    // the fragment itself.
    target.mSpSrcAcc = finder.castView((View) finder.findRequiredView(source, R.id.tSource, "field 'mSpSrcAcc'"), R.id.tSource, "field 'mSpSrcAcc'");
    target.mTitleTranDest = finder.castView((View) finder.findRequiredView(source, R.id.title_tran_dest, "field 'mTitleTranDest'"), R.id.title_tran_dest, "field 'mTitleTranDest'");
    target.mSpDestAcc = finder.castView((View) finder.findRequiredView(source, R.id.tDest, "field 'mSpDestAcc'"), R.id.tDest, "field 'mSpDestAcc'");
    target.mTitleItem = finder.castView((View) finder.findRequiredView(source, R.id.title_item, "field 'mTitleItem'"), R.id.title_item, "field 'mTitleItem'");
    target.mSpItem = finder.castView((View) finder.findRequiredView(source, R.id.tItem, "field 'mSpItem'"), R.id.tItem, "field 'mSpItem'");
    target.mTitleRemark = finder.castView((View) finder.findRequiredView(source, R.id.title_remark, "field 'mTitleRemark'"), R.id.title_remark, "field 'mTitleRemark'");
    View remarkView;
    remarkView = (View) finder.findRequiredView(source, R.id.tRemark, "field 'mEdRemark' and method 'onViewClicked'");
    target.mEdRemark = finder.castView(remarkView, R.id.tRemark, "field 'mEdRemark'");
    viewBinderHolder.remarkView = remarkView;
    remarkView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mOutHeader = finder.castView((View) finder.findRequiredView(source, R.id.outHeader, "field 'mOutHeader'"), R.id.outHeader, "field 'mOutHeader'");
    View feeButtonView;
    feeButtonView = (View) finder.findRequiredView(source, R.id.btnFee_trans, "field 'mBtnFeeTrans' and method 'onViewClicked'");
    target.mBtnFeeTrans = finder.castView(feeButtonView, R.id.btnFee_trans, "field 'mBtnFeeTrans'");
    viewBinderHolder.feeButtonView = feeButtonView;
    feeButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    View saveButtonView;
    saveButtonView = (View) finder.findRequiredView(source, R.id.btnSave_trans, "field 'mBtnSaveTrans' and method 'onViewClicked'");
    target.mBtnSaveTrans = finder.castView(saveButtonView, R.id.btnSave_trans, "field 'mBtnSaveTrans'");
    viewBinderHolder.saveButtonView = saveButtonView;
    saveButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBottom = finder.castView((View) finder.findRequiredView(source, R.id.bottom, "field 'mBottom'"), R.id.bottom, "field 'mBottom'");
    target.mBgTransview = finder.castView((View) finder.findRequiredView(source, R.id.bg_transview, "field 'mBgTransview'"), R.id.bg_transview, "field 'mBgTransview'");
    target.mScrollview = finder.castView((View) finder.findRequiredView(source, R.id.scrollview, "field 'mScrollview'"), R.id.scrollview, "field 'mScrollview'");
    View templetButtonView;
    templetButtonView = (View) finder.findRequiredView(source, R.id.btn_templet, "field 'mBtnTemplet' and method 'onViewClicked'");
    target.mBtnTemplet = finder.castView(templetButtonView, R.id.btn_templet, "field 'mBtnTemplet'");
    viewBinderHolder.templetButtonView = templetButtonView;
    templetButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBottomLine = finder.castView((View) finder.findRequiredView(source, R.id.bottom_line, "field 'mBottomLine'"), R.id.bottom_line, "field 'mBottomLine'");
    // The holder is the Unbinder the fragment stores. The fragment calls unbind on it from
    // onDestroyView.
    return viewBinderHolder;
  }

  /**
   * Subclasses can override this to supply another holder. bind stores every clickable view into
   * whatever holder comes back.
   */
  protected ViewBinderHolder<T> createHolder(T target) {
    return new ViewBinderHolder<>(target);
  }

  /**
   * Holds the bound target and the seven clickable views. A null target means the bindings were
   * already cleared.
   */
  protected static class ViewBinderHolder<T extends TransFragment> implements Unbinder {
    private T target;

    /**
     * Each of these view fields is assigned by bind before it returns, and clearFields uses them
     * only to detach listeners.
     */
    View moneyView;

    View feeView;

    View dateView;

    View remarkView;

    View feeButtonView;

    View saveButtonView;

    View templetButtonView;

    protected ViewBinderHolder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (this.target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      clearFields(target);
      this.target = null;
    }

    protected void clearFields(T target) {
      target.mTitleMoney = null;
      // The listener is removed through the held view, not the target's field, so removal works
      // whether or not that field has already been nulled. It also drops the listener's captured
      // reference to the target.
      moneyView.setOnClickListener(null);
      target.mEdMoney = null;
      target.mTitleFeemon = null;
      feeView.setOnClickListener(null);
      target.mEdMoneyFee = null;
      target.mTitleDate = null;
      dateView.setOnClickListener(null);
      target.mEdDate = null;
      target.mTitleTranSrc = null;
      target.mSpSrcAcc = null;
      target.mTitleTranDest = null;
      target.mSpDestAcc = null;
      target.mTitleItem = null;
      target.mSpItem = null;
      target.mTitleRemark = null;
      remarkView.setOnClickListener(null);
      target.mEdRemark = null;
      target.mOutHeader = null;
      feeButtonView.setOnClickListener(null);
      target.mBtnFeeTrans = null;
      saveButtonView.setOnClickListener(null);
      target.mBtnSaveTrans = null;
      target.mBottom = null;
      target.mBgTransview = null;
      target.mScrollview = null;
      templetButtonView.setOnClickListener(null);
      target.mBtnTemplet = null;
      target.mBottomLine = null;
    }
  }
}
