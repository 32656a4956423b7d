/*
 * Binds the seven view fields of NewsViews to the views with matching ids and returns an Unbinder
 * that clears them again. bind looks up each id through the Finder with findRequiredView, casts
 * the view to the field's widget type and assigns it to the target. The quoted field name passed
 * with each id is used in the error raised when that view is missing. createUnbinder is protected
 * so a subclass binder can return its own unbinder subclass.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class NewsViews$$ViewBinder<T extends NewsViews> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup and keeps a reference to the target until unbind
    // is called.
    NewsViewsUnbinder<T> unbinder = createUnbinder(target);
    target.fLogoBack = ((ImageView) (finder.castView((View) finder.findRequiredView(source, R.id.fLogoBack, "field 'fLogoBack'"), R.id.fLogoBack, "field 'fLogoBack'")));
    target.oCaption = ((TextView) (finder.castView((View) finder.findRequiredView(source, R.id.oCaption, "field 'oCaption'"), R.id.oCaption, "field 'oCaption'")));
    target.mBtnBackNews = ((Button) (finder.castView((View) finder.findRequiredView(source, R.id.mBtnBack_news, "field 'mBtnBackNews'"), R.id.mBtnBack_news, "field 'mBtnBackNews'")));
    target.listHeader = ((RelativeLayout) (finder.castView((View) finder.findRequiredView(source, R.id.listHeader, "field 'listHeader'"), R.id.listHeader, "field 'listHeader'")));
    target.newslist = ((ListView) (finder.castView((View) finder.findRequiredView(source, R.id.newslist, "field 'newslist'"), R.id.newslist, "field 'newslist'")));
    target.listFooterRec = ((LinearLayout) (finder.castView((View) finder.findRequiredView(source, R.id.listFooter_rec, "field 'listFooterRec'"), R.id.listFooter_rec, "field 'listFooterRec'")));
    target.bgNewsview = ((LinearLayout) (finder.castView((View) finder.findRequiredView(source, R.id.bg_newsview, "field 'bgNewsview'"), R.id.bg_newsview, "field 'bgNewsview'")));
    return unbinder;
  }

  protected NewsViewsUnbinder<T> createUnbinder(T target) {
    return new NewsViewsUnbinder<T>(target);
  }

  protected static class NewsViewsUnbinder<T extends NewsViews> implements Unbinder {
    private T target;

    protected NewsViewsUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // unbind works only once: it nulls every bound field and drops the target, so a second call
      // throws IllegalStateException.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearFields(target);
      target = null;
    }

    protected void clearFields(T target) {
      target.fLogoBack = null;
      target.oCaption = null;
      target.mBtnBackNews = null;
      target.listHeader = null;
      target.newslist = null;
      target.listFooterRec = null;
      target.bgNewsview = null;
    }
  }
}
