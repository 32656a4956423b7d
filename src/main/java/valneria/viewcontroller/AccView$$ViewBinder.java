/*
 * Connects the seven buttons of the account screen to the screen's single click handler, as a
 * Butter Knife view binder. bind looks up each button by id in the source, records it in a
 * ViewHolder and attaches a listener that forwards the click to target.onViewClicked. The returned
 * ViewHolder is the Unbinder: its unbind detaches those listeners and drops the target, and it can
 * run only once.
 */
package valneria.viewcontroller;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

/**
 * butterknife
 */

public class AccView$$ViewBinder<T extends AccView> implements ViewBinder<T> {

    /**
     * Each button gets the same three steps: required lookup, store in the holder, attach a
     * listener. Storing the view in the holder is what lets clearListeners reach it later. All
     * seven forward to the same onViewClicked, which tells them apart by view id.
     */
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        ViewHolder unbinder = this.createHolder(target);

        // findRequiredView fails with an exception when the id is absent from the source, and the
        // quoted description names the binding in that error.
        View view = finder.findRequiredView(source, R.id.mBtnBack_acc, "method \'onViewClicked\'");
        unbinder.backButton = view;

        // Butter Knife's DebouncingOnClickListener suppresses a second click that arrives in rapid
        // succession, so a double tap does not run onViewClicked twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });

        view = finder.findRequiredView(source, R.id.mBtnEdit, "method \'onViewClicked\'");
        unbinder.editButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnAccount_acc, "method \'onViewClicked\'");
        unbinder.accountButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnSort, "method \'onViewClicked\'");
        unbinder.sortButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnRecalc_acc, "method \'onViewClicked\'");
        unbinder.recalcButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnTrans_acc, "method \'onViewClicked\'");
        unbinder.transButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnTransDetail_acc, "method \'onViewClicked\'");
        unbinder.transDetailButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });


        return unbinder;
    }

    /**
     * A subclass can override this to supply its own ViewHolder, since bind always builds the
     * holder through this method.
     */
    protected AccView$$ViewBinder.ViewHolder<T> createHolder(T target) {
        return new AccView$$ViewBinder.ViewHolder(target);
    }

    protected static class ViewHolder<T extends AccView> implements Unbinder {

        /**
         * A null target marks the bindings as already cleared.
         */
        private T target;
        View backButton;
        View editButton;
        View accountButton;
        View sortButton;
        View recalcButton;
        View transButton;
        View transDetailButton;

        protected ViewHolder(T target) {
            this.target = target;
        }

        /**
         * unbind is single-use: the first call clears the listeners and nulls the target, and any
         * later call throws IllegalStateException.
         */
        @Override
        public final void unbind() {
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            } else {
                this.clearListeners(target);
                this.target = null;
            }
        }

        /**
         * Detaches the click listener from every stored button; the view references themselves
         * stay in the holder.
         */
        protected void clearListeners(T target) {
            backButton.setOnClickListener(null);
            editButton.setOnClickListener(null);
            accountButton.setOnClickListener(null);
            sortButton.setOnClickListener(null);
            recalcButton.setOnClickListener(null);
            transButton.setOnClickListener(null);
            transDetailButton.setOnClickListener(null);

        }
    }

}
