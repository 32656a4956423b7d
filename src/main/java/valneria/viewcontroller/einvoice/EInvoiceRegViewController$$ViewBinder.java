/*
 * Looks up the four views of EInvoiceRegViewController by id in source, stores them in the
 * activity's fields, and routes clicks on the back and refresh buttons to onViewClicked through
 * debouncing listeners. bind returns a holder that keeps the two clickable views, so unbind can
 * later detach their listeners and null the activity's fields. Call unbind once per bind; a second
 * call throws.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class EInvoiceRegViewController$$ViewBinder<T extends EInvoiceRegViewController> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The holder is created first so each clickable view can be recorded in it as soon as it is
    // found. A subclass can override createHolder to supply its own holder.
    RegBindingHolder holder = createHolder(target);
    View view;
    // The description string names the field and handler this id serves, for the error
    // findRequiredView reports when the layout lacks the id.
    view = finder.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = finder.castView(view, R.id.btn_back, "field 'mBtnBack'");
    holder.backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.mHeader = finder.castView(view, R.id.header, "field 'mHeader'");
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.btn_refresh, "field 'mBtnRefresh' and method 'onViewClicked'");
    target.mBtnRefresh = finder.castView(view, R.id.btn_refresh, "field 'mBtnRefresh'");
    holder.refreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    return holder;
  }

  protected RegBindingHolder<T> createHolder(T target) {
    return new RegBindingHolder<T>(target);
  }

  protected static class RegBindingHolder<T extends EInvoiceRegViewController> implements Unbinder {
    private T target;

    View backView;

    View refreshView;

    protected RegBindingHolder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled at the end of unbind, so it marks whether the bindings are still live and
      // rejects a second unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      releaseViews(target);

      this.target = null;
    }

    protected void releaseViews(T target) {
      // Listeners are detached through the holder's own view references, because the activity's
      // fields are nulled in this same pass.
      backView.setOnClickListener(null);
      target.mBtnBack = null;
      target.mHeader = null;
      target.mWebView = null;
      refreshView.setOnClickListener(null);
      target.mBtnRefresh = null;
    }
  }
}
