/*
 * Does the same binding for NewsViews.ViewHolder, whose only field is newslist. bind finds the
 * required ListView with id newslist in source and assigns it. The returned unbinder sets that
 * field back to null and then forgets the target, so calling unbind a second time throws
 * IllegalStateException.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class NewsViews$ViewHolder$$ViewBinder<T extends NewsViews.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    NewsViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.newslist = ((ListView) (finder.castView((View) finder.findRequiredView(source, R.id.newslist, "field 'newslist'"), R.id.newslist, "field 'newslist'")));
    return unbinder;
  }

  protected NewsViewHolderUnbinder<T> createUnbinder(T target) {
    return new NewsViewHolderUnbinder<T>(target);
  }

  protected static class NewsViewHolderUnbinder<T extends NewsViews.ViewHolder> implements Unbinder {
    private T target;

    protected NewsViewHolderUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearFields(target);
      target = null;
    }

    protected void clearFields(T target) {
      target.newslist = null;
    }
  }
}
