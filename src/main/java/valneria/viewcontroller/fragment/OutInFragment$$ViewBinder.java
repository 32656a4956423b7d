/*
 * Connects OutInFragment's annotated fields and click handlers to the views of its layout. bind
 * looks up each required view by id in source and casts it into the matching fragment field. For
 * each clickable view it also attaches listeners: clicks go to onViewClicked, and a long press on
 * the photo goes to showPhotoDetailMenu. The Bindings object that bind returns keeps those
 * clickable views so that unbind can detach their listeners and null every field the bind step
 * filled. Call bind once per inflated view and unbind once afterwards, because a second unbind
 * throws.
 */
package valneria.viewcontroller.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

/**
 * The type bound lets the binder write the fragment's package-private view fields directly, since
 * both classes sit in the same package.
 */
public class OutInFragment$$ViewBinder<T extends OutInFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // Creating the unbinder through an overridable method lets a subclass return its own Bindings
    // with an extended unbindViews.
    Bindings<T> unbinder = createBindings(target);

    View view;
    // findRequiredView does not return null for a missing id; ButterKnife fails instead and uses
    // the description string to name the field and methods that needed the view.
    view = finder.findRequiredView(source, R.id.iPhoto, "field 'mImgPhoto', method 'onViewClicked', and method 'showPhotoDetailMenu'");
    target.mImgPhoto = finder.castView(view, R.id.iPhoto, "field 'mImgPhoto'");
    // The raw view is kept in Bindings so unbind can still clear its listeners after the fragment
    // field has been nulled.
    unbinder.photoView = view;
    // ButterKnife's DebouncingOnClickListener drops a second click that arrives before the first
    // one has been dispatched, so a double tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The long-click result is whatever showPhotoDetailMenu returns. That method returns false, so
    // the event is not reported as consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View p0) {
        return target.showPhotoDetailMenu();
      }
    });
    // Views with no handler are found and cast in one step. No reference is kept in Bindings,
    // because there is no listener to remove later.
    target.mTextPhoto = finder.castView(finder.findRequiredView(source, R.id.iPhotoTitle, "field 'mTextPhoto'"), R.id.iPhotoTitle, "field 'mTextPhoto'");
    view = finder.findRequiredView(source, R.id.iMoney, "field 'mEdMoney' and method 'onViewClicked'");
    target.mEdMoney = finder.castView(view, R.id.iMoney, "field 'mEdMoney'");
    unbinder.moneyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.iDate, "field 'mEdDate' and method 'onViewClicked'");
    target.mEdDate = finder.castView(view, R.id.iDate, "field 'mEdDate'");
    unbinder.dateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Titles, spinners and layout groups from here on only receive field assignments. They are
    // released in unbindViews by nulling the field alone.
    target.mTitleKind = finder.castView(finder.findRequiredView(source, R.id.title_kind, "field 'mTitleKind'"), R.id.title_kind, "field 'mTitleKind'");
    target.mSpKind = finder.castView(finder.findRequiredView(source, R.id.iKind, "field 'mSpKind'"), R.id.iKind, "field 'mSpKind'");
    target.mTitleKinds = finder.castView(finder.findRequiredView(source, R.id.title_skind, "field 'mTitleKinds'"), R.id.title_skind, "field 'mTitleKinds'");
    target.mSpKinds = finder.castView(finder.findRequiredView(source, R.id.iKind_small, "field 'mSpKinds'"), R.id.iKind_small, "field 'mSpKinds'");
    target.mTitleAccount = finder.castView(finder.findRequiredView(source, R.id.title_account, "field 'mTitleAccount'"), R.id.title_account, "field 'mTitleAccount'");
    target.mSpAcc = finder.castView(finder.findRequiredView(source, R.id.iAccount, "field 'mSpAcc'"), R.id.iAccount, "field 'mSpAcc'");
    target.mTitleItem = finder.castView(finder.findRequiredView(source, R.id.title_item, "field 'mTitleItem'"), R.id.title_item, "field 'mTitleItem'");
    target.mSpItem = finder.castView(finder.findRequiredView(source, R.id.iItem, "field 'mSpItem'"), R.id.iItem, "field 'mSpItem'");
    target.mTitleInvoice = finder.castView(finder.findRequiredView(source, R.id.title_invoice, "field 'mTitleInvoice'"), R.id.title_invoice, "field 'mTitleInvoice'");
    view = finder.findRequiredView(source, R.id.iInvoice, "field 'mEdInvoice' and method 'onViewClicked'");
    target.mEdInvoice = finder.castView(view, R.id.iInvoice, "field 'mEdInvoice'");
    unbinder.invoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mTitleRemark = finder.castView(finder.findRequiredView(source, R.id.title_remark, "field 'mTitleRemark'"), R.id.title_remark, "field 'mTitleRemark'");
    view = finder.findRequiredView(source, R.id.iRemark, "field 'mEdRemark' and method 'onViewClicked'");
    target.mEdRemark = finder.castView(view, R.id.iRemark, "field 'mEdRemark'");
    unbinder.remarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mTitleVoice = finder.castView(finder.findRequiredView(source, R.id.title_voice, "field 'mTitleVoice'"), R.id.title_voice, "field 'mTitleVoice'");
    view = finder.findRequiredView(source, R.id.btnVoice, "field 'mBtnVoice' and method 'onViewClicked'");
    target.mBtnVoice = finder.castView(view, R.id.btnVoice, "field 'mBtnVoice'");
    unbinder.voiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mEditLocation = finder.castView(finder.findRequiredView(source, R.id.iLocation, "field 'mEditLocation'"), R.id.iLocation, "field 'mEditLocation'");
    view = finder.findRequiredView(source, R.id.btnLocation, "field 'mBtnLocation' and method 'onViewClicked'");
    target.mBtnLocation = finder.castView(view, R.id.btnLocation, "field 'mBtnLocation'");
    unbinder.locationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mOutHeader = finder.castView(finder.findRequiredView(source, R.id.outHeader, "field 'mOutHeader'"), R.id.outHeader, "field 'mOutHeader'");
    target.mScrollview = finder.castView(finder.findRequiredView(source, R.id.scrollview, "field 'mScrollview'"), R.id.scrollview, "field 'mScrollview'");
    // Both save buttons send clicks to the same onViewClicked. The fragment tells them apart by
    // view id and later compares the view against mBtnSave and mBtnSaveNew.
    view = finder.findRequiredView(source, R.id.btnSaveNew_in, "field 'mBtnSaveNew' and method 'onViewClicked'");
    target.mBtnSaveNew = finder.castView(view, R.id.btnSaveNew_in, "field 'mBtnSaveNew'");
    unbinder.saveNewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnSave_in, "field 'mBtnSave' and method 'onViewClicked'");
    target.mBtnSave = finder.castView(view, R.id.btnSave_in, "field 'mBtnSave'");
    unbinder.saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mBottomLine = finder.castView(finder.findRequiredView(source, R.id.bottom_line, "field 'mBottomLine'"), R.id.bottom_line, "field 'mBottomLine'");
    target.mBottom = finder.castView(finder.findRequiredView(source, R.id.bottom, "field 'mBottom'"), R.id.bottom, "field 'mBottom'");
    target.mBg = finder.castView(finder.findRequiredView(source, R.id.bg_inview, "field 'mBg'"), R.id.bg_inview, "field 'mBg'");
    view = finder.findRequiredView(source, R.id.btnInvoice, "field 'mBtnInvoice' and method 'onViewClicked'");
    target.mBtnInvoice = finder.castView(view, R.id.btnInvoice, "field 'mBtnInvoice'");
    unbinder.invoiceButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mPhotoGroup = finder.castView(finder.findRequiredView(source, R.id.photoGroup, "field 'mPhotoGroup'"), R.id.photoGroup, "field 'mPhotoGroup'");
    target.mTitleMoney = finder.castView(finder.findRequiredView(source, R.id.title_money, "field 'mTitleMoney'"), R.id.title_money, "field 'mTitleMoney'");
    target.mTitleStartDate = finder.castView(finder.findRequiredView(source, R.id.title_sdate, "field 'mTitleStartDate'"), R.id.title_sdate, "field 'mTitleStartDate'");
    target.mTopTitleGroup = finder.castView(finder.findRequiredView(source, R.id.topTitleGroup, "field 'mTopTitleGroup'"), R.id.topTitleGroup, "field 'mTopTitleGroup'");
    target.mTitleEdate = finder.castView(finder.findRequiredView(source, R.id.title_edate, "field 'mTitleEdate'"), R.id.title_edate, "field 'mTitleEdate'");
    view = finder.findRequiredView(source, R.id.iEndDate, "field 'mEdEndDate' and method 'onViewClicked'");
    target.mEdEndDate = finder.castView(view, R.id.iEndDate, "field 'mEdEndDate'");
    unbinder.endDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.mEndDateGroup = finder.castView(finder.findRequiredView(source, R.id.edateGroup, "field 'mEndDateGroup'"), R.id.edateGroup, "field 'mEndDateGroup'");
    target.mTitleFreq = finder.castView(finder.findRequiredView(source, R.id.title_freq, "field 'mTitleFreq'"), R.id.title_freq, "field 'mTitleFreq'");
    target.mSpFrequency = finder.castView(finder.findRequiredView(source, R.id.iFrequency, "field 'mSpFrequency'"), R.id.iFrequency, "field 'mSpFrequency'");
    target.mFreqGroup = finder.castView(finder.findRequiredView(source, R.id.freqGroup, "field 'mFreqGroup'"), R.id.freqGroup, "field 'mFreqGroup'");
    target.mInvoiceGroup = finder.castView(finder.findRequiredView(source, R.id.invoiceGroup, "field 'mInvoiceGroup'"), R.id.invoiceGroup, "field 'mInvoiceGroup'");
    target.mTitleLocation = finder.castView(finder.findRequiredView(source, R.id.title_location, "field 'mTitleLocation'"), R.id.title_location, "field 'mTitleLocation'");
    target.mLocationGroup = finder.castView(finder.findRequiredView(source, R.id.locationGroup, "field 'mLocationGroup'"), R.id.locationGroup, "field 'mLocationGroup'");
    view = finder.findRequiredView(source, R.id.btnQRCodeScan, "field 'mBtnQRCodeScan' and method 'onViewClicked'");
    target.mBtnQRCodeScan = finder.castView(view, R.id.btnQRCodeScan, "field 'mBtnQRCodeScan'");
    unbinder.qrScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The fragment stores this object and calls unbind on it from onDestroyView.
    return unbinder;
  }

  /**
   * Default factory for the unbinder. It returns a plain Bindings tied to target.
   */
  protected Bindings<T> createBindings(T target) {
    return new Bindings<T>(target);
  }

  /** Simple unbinder that holds references to views in the view hierarchy. */
  protected static class Bindings<T extends OutInFragment> implements Unbinder {
    /**
     * target doubles as the "still bound" flag: unbind sets it to null, and a second unbind then
     * finds null and throws.
     */
    private T target;

    /**
     * There is one field for each view that bind gave a listener, twelve in all. The rest of the
     * views need no cleanup beyond nulling the fragment's fields.
     */
    View photoView;
    View moneyView;
    View dateView;
    View invoiceView;
    View remarkView;
    View voiceView;
    View locationView;
    View saveNewView;
    View saveView;
    View invoiceButtonView;
    View endDateView;
    View qrScanView;

    protected Bindings(T target) {
      this.target = target;
    }

    /**
     * The method is final so the already-cleared guard and the clearing of target cannot be
     * skipped. unbindViews runs before target is nulled because it needs the fragment to null its
     * fields.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbindViews(target);
      target = null;
    }

    /**
     * Removing the listeners stops the views from keeping the fragment alive through the anonymous
     * listener classes. Nulling the fields stops the fragment from holding the destroyed view
     * hierarchy. The photo view has both a click listener and a long-click listener to clear.
     */
    protected void unbindViews(T target) {
      photoView.setOnClickListener(null);
      photoView.setOnLongClickListener(null);
      target.mImgPhoto = null;
      target.mTextPhoto = null;
      moneyView.setOnClickListener(null);
      target.mEdMoney = null;
      dateView.setOnClickListener(null);
      target.mEdDate = null;
      target.mTitleKind = null;
      target.mSpKind = null;
      target.mTitleKinds = null;
      target.mSpKinds = null;
      target.mTitleAccount = null;
      target.mSpAcc = null;
      target.mTitleItem = null;
      target.mSpItem = null;
      target.mTitleInvoice = null;
      invoiceView.setOnClickListener(null);
      target.mEdInvoice = null;
      target.mTitleRemark = null;
      remarkView.setOnClickListener(null);
      target.mEdRemark = null;
      target.mTitleVoice = null;
      voiceView.setOnClickListener(null);
      target.mBtnVoice = null;
      target.mEditLocation = null;
      locationView.setOnClickListener(null);
      target.mBtnLocation = null;
      target.mOutHeader = null;
      target.mScrollview = null;
      saveNewView.setOnClickListener(null);
      target.mBtnSaveNew = null;
      saveView.setOnClickListener(null);
      target.mBtnSave = null;
      target.mBottomLine = null;
      target.mBottom = null;
      target.mBg = null;
      invoiceButtonView.setOnClickListener(null);
      target.mBtnInvoice = null;
      target.mPhotoGroup = null;
      target.mTitleMoney = null;
      target.mTitleStartDate = null;
      target.mTopTitleGroup = null;
      target.mTitleEdate = null;
      endDateView.setOnClickListener(null);
      target.mEdEndDate = null;
      target.mEndDateGroup = null;
      target.mTitleFreq = null;
      target.mSpFrequency = null;
      target.mFreqGroup = null;
      target.mInvoiceGroup = null;
      target.mTitleLocation = null;
      target.mLocationGroup = null;
      qrScanView.setOnClickListener(null);
      target.mBtnQRCodeScan = null;
    }
  }
}
