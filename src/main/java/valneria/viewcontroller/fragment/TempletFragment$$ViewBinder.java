/*
 * Butter Knife binder for TempletFragment. bind finds each required view in source, casts it into
 * the target's field and wires the edit and add buttons to onViewClicked through debouncing
 * listeners. The returned Binding keeps both button views so that unbind can remove their
 * listeners and null every field. A second unbind throws.
 */
package valneria.viewcontroller.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class TempletFragment$$ViewBinder<T extends TempletFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    Binding<T> binding = createBinding(target);
    // findRequiredView throws when the id is missing, so the layout must contain every bound id.
    target.mListView = finder.castView(finder.findRequiredView(source, R.id.listview, "field 'mListView'"), R.id.listview, "field 'mListView'");
    View view;
    view = finder.findRequiredView(source, R.id.btn_edit, "field 'mBtnEdit' and method 'onViewClicked'");
    target.mBtnEdit = finder.castView(view, R.id.btn_edit, "field 'mBtnEdit'");
    // Kept so that unbindFields can detach this listener later.
    binding.editButtonView = view;
    // The debouncing listener filters rapid repeat clicks before calling onViewClicked with the
    // clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mBottom = finder.castView(finder.findRequiredView(source, R.id.bottom, "field 'mBottom'"), R.id.bottom, "field 'mBottom'");
    target.mBgTransview = finder.castView(finder.findRequiredView(source, R.id.bg_transview, "field 'mBgTransview'"), R.id.bg_transview, "field 'mBgTransview'");
    view = finder.findRequiredView(source, R.id.btn_add, "field 'mBtnAdd' and method 'onViewClicked'");
    target.mBtnAdd = finder.castView(view, R.id.btn_add, "field 'mBtnAdd'");
    binding.addButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mTextHint = finder.castView(finder.findRequiredView(source, R.id.text_hint, "field 'mTextHint'"), R.id.text_hint, "field 'mTextHint'");
    return binding;
  }

  /**
   * Protected so that a subclass binder can supply its own Binding type.
   */
  protected Binding<T> createBinding(T target) {
    return new Binding<T>(target);
  }

  protected static class Binding<T extends TempletFragment> implements Unbinder {
    private T target;

    View editButtonView;

    View addButtonView;

    protected Binding(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target doubles as the bound flag: null means the bindings were already cleared.
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
      unbindFields(target);
      this.target = null;
    }

    /**
     * Listeners are removed from the saved views as well as the fields being nulled, so the
     * buttons no longer reference the fragment.
     */
    protected void unbindFields(T target) {
      target.mListView = null;
      editButtonView.setOnClickListener(null);
      target.mBtnEdit = null;
      target.mBottom = null;
      target.mBgTransview = null;
      addButtonView.setOnClickListener(null);
      target.mBtnAdd = null;
      target.mTextHint = null;
    }
  }
}
