/*
 * Wires an OutFragment to its layout: bind looks up each view by id in the source, casts it into
 * the matching fragment field, and attaches click handlers to the interactive views. Every handler
 * forwards to the fragment's onViewClicked, and the photo also forwards long presses to
 * showPhotoDetailMenu. The views that carry listeners are kept in the returned unbinder. Its
 * unbind detaches those listeners and nulls every bound field, and it can run only once per bind.
 */
package valneria.viewcontroller.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

import valneria.view.CWSpinner;

public class OutFragment$$ViewBinder<T extends OutFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    ViewUnbinder<T> unbinder = createUnbinder(target);
    // One local is reused for every lookup; only views that get a listener are copied into the
    // unbinder, because those are the ones that need detaching later.
    View view;
    // findRequiredView fails when the id is absent, and the description string names the field and
    // methods involved in that error; castView likewise reports a view of the wrong type.
    view = finder.findRequiredView(source, R.id.outPhoto, "field 'mImgPhoto', method 'onViewClicked', and method 'showPhotoDetailMenu'");
    target.mImgPhoto = finder.castView(view, R.id.outPhoto, "field 'mImgPhoto'");
    unbinder.photoView = view;
    // The debouncing wrapper collapses rapid repeated taps, so onViewClicked is not fired twice
    // for one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The boolean from showPhotoDetailMenu is returned unchanged; true consumes the long press so
    // that no click follows it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        return target.showPhotoDetailMenu();
      }
    });
    // All clickable views share onViewClicked, so that method must tell them apart by the View it
    // receives.
    view = finder.findRequiredView(source, R.id.oMoney, "field 'mEdMoney' and method 'onViewClicked'");
    target.mEdMoney = finder.castView(view, R.id.oMoney, "field 'mEdMoney'");
    unbinder.moneyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.oDate, "field 'mEdDate' and method 'onViewClicked'");
    target.mEdDate = finder.castView(view, R.id.oDate, "field 'mEdDate'");
    unbinder.dateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Title labels and spinners get no listener, so they are only assigned to fields and are not
    // recorded in the unbinder.
    view = finder.findRequiredView(source, R.id.title_kind, "field 'mTitleKind'");
    target.mTitleKind = finder.castView(view, R.id.title_kind, "field 'mTitleKind'");
    view = finder.findRequiredView(source, R.id.oKind, "field 'mSpKind'");
    target.mSpKind = finder.castView(view, R.id.oKind, "field 'mSpKind'");
    view = finder.findRequiredView(source, R.id.title_skind, "field 'mTitlekinds'");
    target.mTitlekinds = finder.castView(view, R.id.title_skind, "field 'mTitlekinds'");
    view = finder.findRequiredView(source, R.id.oKind_small, "field 'mSpKinds'");
    target.mSpKinds = finder.castView(view, R.id.oKind_small, "field 'mSpKinds'");
    view = finder.findRequiredView(source, R.id.title_account, "field 'mTitleAccount'");
    target.mTitleAccount = finder.castView(view, R.id.title_account, "field 'mTitleAccount'");
    view = finder.findRequiredView(source, R.id.oAccount, "field 'mSpAcc'");
    target.mSpAcc = finder.castView(view, R.id.oAccount, "field 'mSpAcc'");
    view = finder.findRequiredView(source, R.id.title_item, "field 'mTitleItem'");
    target.mTitleItem = finder.castView(view, R.id.title_item, "field 'mTitleItem'");
    view = finder.findRequiredView(source, R.id.oItem, "field 'mSpItem'");
    target.mSpItem = finder.castView(view, R.id.oItem, "field 'mSpItem'");
    view = finder.findRequiredView(source, R.id.title_invoice, "field 'mTitleInvoice'");
    target.mTitleInvoice = finder.castView(view, R.id.title_invoice, "field 'mTitleInvoice'");
    view = finder.findRequiredView(source, R.id.oInvoice, "field 'mEdInvoice' and method 'onViewClicked'");
    target.mEdInvoice = finder.castView(view, R.id.oInvoice, "field 'mEdInvoice'");
    unbinder.invoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.title_remark, "field 'mTitleRemark'");
    target.mTitleRemark = finder.castView(view, R.id.title_remark, "field 'mTitleRemark'");
    view = finder.findRequiredView(source, R.id.oRemark, "field 'mEdRemark' and method 'onViewClicked'");
    target.mEdRemark = finder.castView(view, R.id.oRemark, "field 'mEdRemark'");
    unbinder.remarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.title_voice, "field 'mTitleVoice'");
    target.mTitleVoice = finder.castView(view, R.id.title_voice, "field 'mTitleVoice'");
    view = finder.findRequiredView(source, R.id.btnVoice, "field 'mBtnVoice' and method 'onViewClicked'");
    target.mBtnVoice = finder.castView(view, R.id.btnVoice, "field 'mBtnVoice'");
    unbinder.voiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.btnMap, "field 'mBtnMap' and method 'onViewClicked'");
    target.mBtnMap = finder.castView(view, R.id.btnMap, "field 'mBtnMap'");
    unbinder.mapView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.txtLocation, "field 'mTxtLocation'");
    target.mTxtLocation = finder.castView(view, R.id.txtLocation, "field 'mTxtLocation'");
    view = finder.findRequiredView(source, R.id.scrollview, "field 'mScrollview'");
    target.mScrollview = finder.castView(view, R.id.scrollview, "field 'mScrollview'");
    view = finder.findRequiredView(source, R.id.btnPhoto, "field 'mBtnPhoto' and method 'onViewClicked'");
    target.mBtnPhoto = finder.castView(view, R.id.btnPhoto, "field 'mBtnPhoto'");
    unbinder.photoButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.btnSaveNew, "field 'mBtnSaveNew' and method 'onViewClicked'");
    target.mBtnSaveNew = finder.castView(view, R.id.btnSaveNew, "field 'mBtnSaveNew'");
    unbinder.saveNewButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.btnInvoice, "field 'mBtnInvoice' and method 'onViewClicked'");
    target.mBtnInvoice = finder.castView(view, R.id.btnInvoice, "field 'mBtnInvoice'");
    unbinder.invoiceButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.btnSave, "field 'mBtnSave' and method 'onViewClicked'");
    target.mBtnSave = finder.castView(view, R.id.btnSave, "field 'mBtnSave'");
    unbinder.saveButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.bottom_line, "field 'mBottomLine'");
    target.mBottomLine = finder.castView(view, R.id.bottom_line, "field 'mBottomLine'");
    view = finder.findRequiredView(source, R.id.bottom, "field 'mBottom'");
    target.mBottom = finder.castView(view, R.id.bottom, "field 'mBottom'");
    view = finder.findRequiredView(source, R.id.bg_outview, "field 'mBgOutview'");
    target.mBgOutview = finder.castView(view, R.id.bg_outview, "field 'mBgOutview'");
    // The caller must keep this unbinder and call unbind when the views go away; otherwise the
    // fragment keeps holding them.
    return unbinder;
  }

  /**
   * A protected factory, so a subclass binder can supply an unbinder subclass that overrides
   * clearFields to clear extra fields.
   */
  protected ViewUnbinder<T> createUnbinder(T target) {
    return new ViewUnbinder<>(target);
  }

  /**
   * Holds the bound fragment plus every view that received a listener in bind, so unbind can
   * detach those listeners without looking the views up again.
   */
  protected static class ViewUnbinder<T extends OutFragment> implements Unbinder {
    /**
     * Doubles as the bound flag: non-null between bind and unbind, null afterward.
     */
    private T fragment;
    View photoView;
    View moneyView;
    View dateView;
    View invoiceView;
    View remarkView;
    View voiceView;
    View mapView;
    View photoButton;
    View saveNewButton;
    View invoiceButton;
    View saveButton;

    protected ViewUnbinder(T fragment) {
      this.fragment = fragment;
    }

    /**
     * Final, so subclasses can change what gets cleared but not the once-only guard.
     */
    @Override public final void unbind() {
      if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
      clearFields(fragment);
      // Nulling the fragment makes a second unbind throw and drops this object's reference to it.
      fragment = null;
    }

    /**
     * Listeners are removed from the saved views so they can no longer call back into the
     * fragment, and each fragment field is nulled so the fragment stops referencing the views; the
     * photo view loses both its click and long-click listeners.
     */
    protected void clearFields(T fragment) {
      photoView.setOnClickListener(null);
      photoView.setOnLongClickListener(null);
      fragment.mImgPhoto = null;
      moneyView.setOnClickListener(null);
      fragment.mEdMoney = null;
      dateView.setOnClickListener(null);
      fragment.mEdDate = null;
      fragment.mTitleKind = null;
      fragment.mSpKind = null;
      fragment.mTitlekinds = null;
      fragment.mSpKinds = null;
      fragment.mTitleAccount = null;
      fragment.mSpAcc = null;
      fragment.mTitleItem = null;
      fragment.mSpItem = null;
      fragment.mTitleInvoice = null;
      invoiceView.setOnClickListener(null);
      fragment.mEdInvoice = null;
      fragment.mTitleRemark = null;
      remarkView.setOnClickListener(null);
      fragment.mEdRemark = null;
      fragment.mTitleVoice = null;
      voiceView.setOnClickListener(null);
      fragment.mBtnVoice = null;
      mapView.setOnClickListener(null);
      fragment.mBtnMap = null;
      fragment.mTxtLocation = null;
      fragment.mScrollview = null;
      photoButton.setOnClickListener(null);
      fragment.mBtnPhoto = null;
      saveNewButton.setOnClickListener(null);
      fragment.mBtnSaveNew = null;
      invoiceButton.setOnClickListener(null);
      fragment.mBtnInvoice = null;
      saveButton.setOnClickListener(null);
      fragment.mBtnSave = null;
      fragment.mBottomLine = null;
      fragment.mBottom = null;
      fragment.mBgOutview = null;
    }
  }
}
