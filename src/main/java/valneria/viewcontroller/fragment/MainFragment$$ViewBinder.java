/*
 * Wires MainFragment's five bottom-bar group views to its fields and its single click handler, and
 * returns an object that undoes that wiring. bind finds each view by id in source through the
 * Finder, casts it into the matching field of target, records the raw view in a Bindings instance
 * and attaches a debouncing listener that forwards to target.onViewClicked. createBindings
 * supplies that Bindings instance, so a subclass can return its own. Bindings.unbind is meant to
 * run once after a successful bind and clears every listener and field it recorded.
 */
package valneria.viewcontroller.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class MainFragment$$ViewBinder<T extends MainFragment> implements ViewBinder<T> {

    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // Created before any lookup so each view can be recorded as soon as it is found;
        // clearViews later relies on all five view fields being set, which holds only when bind
        // returns normally.
        Bindings<T> unbinder = createBindings(target);
        // Required views
        View view;
        // findRequiredView fails when the id is absent from source; the description names both the
        // field and the method so the error says what needed the view.
        view = finder.findRequiredView(source, R.id.mBtnInvoiceGroup, "field 'mMBtnInvoiceGroup' and method 'onViewClicked'");
        target.mMBtnInvoiceGroup = finder.castView(view, R.id.mBtnInvoiceGroup, "field 'mMBtnInvoiceGroup'");
        // Kept here as well as in target so unbind can still reach the view to remove its
        // listener, whatever the target field holds by then.
        unbinder.invoiceView = view;
        // Rapid repeated clicks are collapsed by this listener type, so a double tap on a group
        // reaches onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The same four steps repeat for each remaining group; all five forward to the one
        // onViewClicked, which tells them apart by view id.
        view = finder.findRequiredView(source, R.id.mBtnMobileBarcodeGroup, "field 'mMBtnMobileBarcodeGroup' and method 'onViewClicked'");
        target.mMBtnMobileBarcodeGroup = finder.castView(view, R.id.mBtnMobileBarcodeGroup, "field 'mMBtnMobileBarcodeGroup'");
        unbinder.mobileBarcodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnNewsGroup, "field 'mMBtnNewsGroup' and method 'onViewClicked'");
        target.mMBtnNewsGroup = finder.castView(view, R.id.mBtnNewsGroup, "field 'mMBtnNewsGroup'");
        unbinder.newsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnSettingGroup, "field 'mMBtnSettingGroup' and method 'onViewClicked'");
        target.mMBtnSettingGroup = finder.castView(view, R.id.mBtnSettingGroup, "field 'mMBtnSettingGroup'");
        unbinder.settingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.mBtnBackupGroup, "field 'mMBtnBackupGroup' and method 'onViewClicked'");
        target.mMBtnBackupGroup = finder.castView(view, R.id.mBtnBackupGroup, "field 'mMBtnBackupGroup'");
        unbinder.backupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        return unbinder;
    }

    /**
     * Protected factory so a subclass of this binder can return a Bindings subclass that overrides
     * clearViews.
     */
    protected Bindings<T> createBindings(T target) {
        return new Bindings<T>(target);
    }

    /** Simple implementation of {@link Unbinder}. */
    protected static class Bindings<T extends MainFragment> implements Unbinder {
        View invoiceView;
        View mobileBarcodeView;
        View newsView;
        View settingView;
        View backupView;

        private T fragment;

        protected Bindings(T fragment) {
            this.fragment = fragment;
        }

        @Override public final void unbind() {
            // The fragment reference doubles as the bound flag: it is nulled after clearing, so a
            // second unbind throws instead of touching released views.
            if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
            clearViews(fragment);
            fragment = null;
        }

        /**
         * Uses the views stored in this object, not the target's fields, and removes each listener
         * before nulling the field that bind set for that view.
         */
        protected void clearViews(T fragment) {
            invoiceView.setOnClickListener(null);
            fragment.mMBtnInvoiceGroup = null;
            mobileBarcodeView.setOnClickListener(null);
            fragment.mMBtnMobileBarcodeGroup = null;
            newsView.setOnClickListener(null);
            fragment.mMBtnNewsGroup = null;
            settingView.setOnClickListener(null);
            fragment.mMBtnSettingGroup = null;
            backupView.setOnClickListener(null);
            fragment.mMBtnBackupGroup = null;
        }
    }
}
