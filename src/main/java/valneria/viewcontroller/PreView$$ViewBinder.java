/*
 * Connects the PreView activity's layout to its fields and click handler. bind looks up each
 * required view by id in the source, casts it into the matching field of the target, and gives the
 * budget input and six buttons a debouncing click listener that forwards to target.onViewClicked.
 * The returned BindingHolder keeps every view that got a listener, so unbind can detach those
 * listeners and null the target's view fields. unbind may run only once per bind.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class PreView$$ViewBinder<T extends valneria.viewcontroller.PreView> implements ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a view missing from the source fails the whole bind
   * instead of leaving a null field. The quoted description names the field or method that needed
   * the view, for that failure's message.
   */
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The holder is made before any listener is set because each clickable view is stored in it as
    // soon as it is wired, and unbindViews dereferences all seven stored views.
    BindingHolder<T> holder = createHolder(target);
    target.mTotalBudget = (TextView) finder.castView(finder.findRequiredView(source, R.id.total_budget, "field 'mTotalBudget'"), R.id.total_budget, "field 'mTotalBudget'");
    // The budget input is looked up once and used twice, as the mInputBudget field and as a click
    // source, which is why its description names both uses.
    View view = finder.findRequiredView(source, R.id.input_budget, "field 'mInputBudget' and method 'onViewClicked'");
    target.mInputBudget = (EditText) finder.castView(view, R.id.input_budget, "field 'mInputBudget'");
    holder.budgetInputView = view;
    // The debouncing wrapper drops a click that arrives before the previous one has been handled,
    // then calls doClick. Every listener here goes to the same onViewClicked, which tells the
    // views apart by id.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    target.mBudgetExpense = (TextView) finder.castView(finder.findRequiredView(source, R.id.budget_expense, "field 'mBudgetExpense'"), R.id.budget_expense, "field 'mBudgetExpense'");
    target.mBudgetLast = (TextView) finder.castView(finder.findRequiredView(source, R.id.budget_last, "field 'mBudgetLast'"), R.id.budget_last, "field 'mBudgetLast'");
    target.mTitleExpense = (TextView) finder.castView(finder.findRequiredView(source, R.id.title_expense, "field 'mTitleExpense'"), R.id.title_expense, "field 'mTitleExpense'");
    target.mTitleBudget = (TextView) finder.castView(finder.findRequiredView(source, R.id.title_budget, "field 'mTitleBudget'"), R.id.title_budget, "field 'mTitleBudget'");
    target.mWaveLoadingViewGroup = (LinearLayout) finder.castView(finder.findRequiredView(source, R.id.waveLoadingViewGroup, "field 'mWaveLoadingViewGroup'"), R.id.waveLoadingViewGroup, "field 'mWaveLoadingViewGroup'");
    target.mTitleTotalPreIn = (TextView) finder.castView(finder.findRequiredView(source, R.id.acc_queryTotal, "field 'mTitleTotalPreIn'"), R.id.acc_queryTotal, "field 'mTitleTotalPreIn'");
    target.mTitleTotalIn = (TextView) finder.castView(finder.findRequiredView(source, R.id.acc_queryTotal2, "field 'mTitleTotalIn'"), R.id.acc_queryTotal2, "field 'mTitleTotalIn'");
    target.mBudgetGroup = (LinearLayout) finder.castView(finder.findRequiredView(source, R.id.budget_group, "field 'mBudgetGroup'"), R.id.budget_group, "field 'mBudgetGroup'");
    // From here on the views are bound only for clicks, not to fields, so the shared view variable
    // is reused and only the holder keeps a reference to each.
    view = finder.findRequiredView(source, R.id.mBtnBack_pre, "method 'onViewClicked'");
    holder.backView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    view = finder.findRequiredView(source, R.id.mBtnEdit, "method 'onViewClicked'");
    holder.editView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    view = finder.findRequiredView(source, R.id.mBtnKind_pre, "method 'onViewClicked'");
    holder.kindView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    view = finder.findRequiredView(source, R.id.mBtnSort, "method 'onViewClicked'");
    holder.sortView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    view = finder.findRequiredView(source, R.id.mBtnItem_pre, "method 'onViewClicked'");
    holder.itemView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    view = finder.findRequiredView(source, R.id.img_pen, "method 'onViewClicked'");
    holder.penView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
    // The holder is the Unbinder the caller keeps so it can release these bindings later.
    return holder;
  }

  /**
   * Overridable factory, so a subclass can supply its own BindingHolder subtype with extra
   * unbinding.
   */
  protected BindingHolder<T> createHolder(T target) {
    return new BindingHolder<>(target);
  }

  /**
   * Holds the target from bind until unbind; a null target marks the bindings as already cleared.
   */
  protected static class BindingHolder<T extends valneria.viewcontroller.PreView> implements Unbinder {
    private T target;

    View budgetInputView;

    View backView;

    View editView;

    View kindView;

    View sortView;

    View itemView;

    View penView;

    protected BindingHolder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws because the first call set target to null.
      if (target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      unbindViews(target);
      target = null;
    }

    /**
     * Nulls every bound field on the target and removes the click listeners from the held views,
     * so those views no longer hold listeners that capture the target.
     */
    protected void unbindViews(T target) {
      target.mTotalBudget = null;
      budgetInputView.setOnClickListener(null);
      target.mInputBudget = null;
      target.mBudgetExpense = null;
      target.mBudgetLast = null;
      target.mTitleExpense = null;
      target.mTitleBudget = null;
      target.mWaveLoadingViewGroup = null;
      target.mTitleTotalPreIn = null;
      target.mTitleTotalIn = null;
      target.mBudgetGroup = null;
      backView.setOnClickListener(null);
      editView.setOnClickListener(null);
      kindView.setOnClickListener(null);
      sortView.setOnClickListener(null);
      itemView.setOnClickListener(null);
      penView.setOnClickListener(null);
    }
  }
}
