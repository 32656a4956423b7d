/*
 * Finds each annotated view of a MainMenu in the given source, casts it to the field's type and
 * assigns it to the activity. It also attaches debounced click listeners to the top bar and the
 * main member icon, and both forward to onViewClicked. bind returns an unbinder that holds the
 * target and those two clickable views. A later unbind nulls every field and detaches both
 * listeners, and a second unbind throws.
 */
package com.lib.valneria;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class MainMenu$$ViewBinder<T extends MainMenu> implements ViewBinder<T> {

    @Override
    public Unbinder bind(final Finder finder, final T target, final Object source) {
        // The unbinder is created first so that the two clickable views can be stored on it as
        // they are found, because unbind needs them to detach the listeners.
        MainMenuUnbinder<T> mainMenuUnbinder = createUnbinder(target);
        // findRequiredView fails with the quoted description when the id is absent from the
        // layout, and castView fails the same way when the view is not of the field's type.
        target.mDrawerLayout = (DrawerLayout) finder.castView(
                (View) finder.findRequiredView(source, R.id.drawer_layout,
                        "field 'mDrawerLayout'"),
                R.id.drawer_layout, "field 'mDrawerLayout'");
        target.mSlidingMenu = (LinearLayout) finder.castView(
                (View) finder.findRequiredView(source, R.id.sliding_menu,
                        "field 'mSlidingMenu'"),
                R.id.sliding_menu, "field 'mSlidingMenu'");
        target.mListviewMenu = (ListView) finder.castView(
                (View) finder.findRequiredView(source, R.id.listview_menu,
                        "field 'mListviewMenu'"),
                R.id.listview_menu, "field 'mListviewMenu'");
        // The raw view is kept before casting because the same view gets both the field and a
        // click listener, which is why the description names the field and the method.
        mainMenuUnbinder.menuTopbarView = (View) finder.findRequiredView(source, R.id.menu_topbar,
                "field 'mMenuTopbar' and method 'onViewClicked'");
        target.mMenuTopbar = (RelativeLayout) finder.castView(mainMenuUnbinder.menuTopbarView, R.id.menu_topbar,
                "field 'mMenuTopbar'");
        // The debouncing listener drops rapid repeat clicks, so a double tap on the top bar cannot
        // open the login screen twice.
        mainMenuUnbinder.menuTopbarView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked(view);
            }
        });
        target.mIconMember = (ImageView) finder.castView(
                (View) finder.findRequiredView(source, R.id.icon_member,
                        "field 'mIconMember'"),
                R.id.icon_member, "field 'mIconMember'");
        target.mIconMemberVip = (ImageView) finder.castView(
                (View) finder.findRequiredView(source, R.id.icon_menu_vip,
                        "field 'mIconMemberVip'"),
                R.id.icon_menu_vip, "field 'mIconMemberVip'");
        target.mTextMember = (TextView) finder.castView(
                (View) finder.findRequiredView(source, R.id.text_member,
                        "field 'mTextMember'"),
                R.id.text_member, "field 'mTextMember'");
        mainMenuUnbinder.mainMemberIconView = (View) finder.findRequiredView(source,
                R.id.icon_main_member, "field 'mIconMainMember' and method 'onViewClicked'");
        target.mIconMainMember = (ImageView) finder.castView(mainMenuUnbinder.mainMemberIconView, R.id.icon_main_member,
                "field 'mIconMainMember'");
        // This is the same forwarding as the top bar, and onViewClicked tells the two apart by the
        // view id.
        mainMenuUnbinder.mainMemberIconView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked(view);
            }
        });
        target.mIconMainVip = (ImageView) finder.castView(
                (View) finder.findRequiredView(source, R.id.icon_main_vip,
                        "field 'mIconMainVip'"),
                R.id.icon_main_vip, "field 'mIconMainVip'");
        target.mTextVipDate = (TextView) finder.castView(
                (View) finder.findRequiredView(source, R.id.text_date_vip,
                        "field 'mTextVipDate'"),
                R.id.text_date_vip, "field 'mTextVipDate'");

        // The caller must keep this unbinder in order to release the views later.
        return mainMenuUnbinder;
    }

    protected MainMenuUnbinder<T> createUnbinder(T target) {
        return new MainMenuUnbinder<T>(target);
    }

    /**
     * The target reference is set to null after the first unbind, which is how a repeated unbind
     * is detected.
     */
    protected static class MainMenuUnbinder<T extends MainMenu> implements Unbinder {

        private T target;

        View menuTopbarView;
        View mainMemberIconView;

        protected MainMenuUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second call finds target null and throws, rather than touching views that were
            // already cleared.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            unbindViews(target);

            target = null;
        }

        /**
         * Setting the listeners to null drops the anonymous listeners, and with them the
         * references they capture to the target activity.
         */
        protected void unbindViews(T target) {
            target.mDrawerLayout = null;
            target.mSlidingMenu = null;
            target.mListviewMenu = null;
            menuTopbarView.setOnClickListener(null);
            target.mMenuTopbar = null;
            target.mIconMember = null;
            target.mIconMemberVip = null;
            target.mTextMember = null;
            mainMemberIconView.setOnClickListener(null);
            target.mIconMainMember = null;
            target.mIconMainVip = null;
            target.mTextVipDate = null;
        }
    }
}
