/*
 * Finds the views of EInvoiceViewController by id in source, casts them and stores sixteen of them
 * in the activity's fields. Clicks on five views (back, FAQ, bind, register and the top group) are
 * routed to onViewClicked through debouncing listeners. The returned holder records those five
 * clickable views, so unbind can clear their listeners and null every field. The top group has no
 * field, so the holder is the only place its reference is kept. Unbind works once per bind; a
 * second call throws IllegalStateException.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class EInvoiceViewController$$ViewBinder<T extends EInvoiceViewController> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The holder is created first so each clickable view can be recorded as soon as it is found.
    // createHolder is the point where a subclass can supply its own holder.
    EInvoiceBindingHolder holder = createHolder(target);
    View view;
    // Each description string names the field, and the handler for clickable views, that the id
    // serves. It is used in the error findRequiredView reports when the layout lacks that id.
    view = finder.findRequiredView(source, R.id.text_title, "field 'mTextTitle'");
    target.mTextTitle = finder.castView(view, R.id.text_title, "field 'mTextTitle'");
    view = finder.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = finder.castView(view, R.id.btn_back, "field 'mBtnBack'");
    holder.backView = view;
    // The debouncing listener ignores a rapid repeat click. A quick double tap therefore does not
    // open two screens or send two verifications.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_faq, "field 'mBtnFaq' and method 'onViewClicked'");
    target.mBtnFaq = finder.castView(view, R.id.btn_faq, "field 'mBtnFaq'");
    holder.faqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = finder.castView(view, R.id.header, "field 'mHeader'");
    view = finder.findRequiredView(source, R.id.icon_finger, "field 'mIconFinger'");
    target.mIconFinger = finder.castView(view, R.id.icon_finger, "field 'mIconFinger'");
    view = finder.findRequiredView(source, R.id.text_faq_title, "field 'mTextFaqTitle'");
    target.mTextFaqTitle = finder.castView(view, R.id.text_faq_title, "field 'mTextFaqTitle'");
    view = finder.findRequiredView(source, R.id.text_title1, "field 'mTextTitle1'");
    target.mTextTitle1 = finder.castView(view, R.id.text_title1, "field 'mTextTitle1'");
    view = finder.findRequiredView(source, R.id.text_title2, "field 'mTextTitle2'");
    target.mTextTitle2 = finder.castView(view, R.id.text_title2, "field 'mTextTitle2'");
    view = finder.findRequiredView(source, R.id.text_barcode, "field 'mTextBarcode'");
    target.mTextBarcode = finder.castView(view, R.id.text_barcode, "field 'mTextBarcode'");
    view = finder.findRequiredView(source, R.id.edit_barcode, "field 'mEditBarcode'");
    target.mEditBarcode = finder.castView(view, R.id.edit_barcode, "field 'mEditBarcode'");
    view = finder.findRequiredView(source, R.id.text_verify, "field 'mTextVerify'");
    target.mTextVerify = finder.castView(view, R.id.text_verify, "field 'mTextVerify'");
    view = finder.findRequiredView(source, R.id.edit_verify, "field 'mEditVerify'");
    target.mEditVerify = finder.castView(view, R.id.edit_verify, "field 'mEditVerify'");
    view = finder.findRequiredView(source, R.id.btn_binder, "field 'mBtnBinder' and method 'onViewClicked'");
    target.mBtnBinder = finder.castView(view, R.id.btn_binder, "field 'mBtnBinder'");
    // bindView is the holder's reference to the bind button, kept so its listener can be removed
    // on unbind.
    holder.bindView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_reg, "field 'mBtnReg' and method 'onViewClicked'");
    target.mBtnReg = finder.castView(view, R.id.btn_reg, "field 'mBtnReg'");
    holder.regView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = finder.castView(view, R.id.container, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mRoot = finder.castView(view, R.id.root, "field 'mRoot'");
    // group_top is looked up only for its click handler. It is never cast or stored in the
    // activity.
    view = finder.findRequiredView(source, R.id.group_top, "method 'onViewClicked'");
    holder.groupTopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    return holder;
  }

  protected EInvoiceBindingHolder<T> createHolder(T target) {
    return new EInvoiceBindingHolder<T>(target);
  }

  protected static class EInvoiceBindingHolder<T extends EInvoiceViewController> implements Unbinder {
    private T target;

    View backView;

    View faqView;

    View bindView;

    View regView;

    View groupTopView;

    protected EInvoiceBindingHolder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after release, so it marks whether the bindings are still live and
      // rejects a second unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      releaseViews(target);

      this.target = null;
    }

    /**
     * Listeners are removed through the holder's references, because the matching activity fields
     * are nulled in the same pass.
     */
    protected void releaseViews(T target) {
      target.mTextTitle = null;
      backView.setOnClickListener(null);
      target.mBtnBack = null;
      faqView.setOnClickListener(null);
      target.mBtnFaq = null;
      target.mHeader = null;
      target.mIconFinger = null;
      target.mTextFaqTitle = null;
      target.mTextTitle1 = null;
      target.mTextTitle2 = null;
      target.mTextBarcode = null;
      target.mEditBarcode = null;
      target.mTextVerify = null;
      target.mEditVerify = null;
      bindView.setOnClickListener(null);
      target.mBtnBinder = null;
      regView.setOnClickListener(null);
      target.mBtnReg = null;
      target.mContainer = null;
      target.mRoot = null;
      // groupTopView has no activity field, so clearing its listener is the only release step it
      // needs.
      groupTopView.setOnClickListener(null);
    }
  }
}
