/*
 * Butter Knife binding for WebViewController: bind looks up each required view, casts it into the
 * target's field, and gives the back and refresh buttons debounced listeners that both call
 * onViewClicked. The returned holder keeps those two button views, so unbind can detach their
 * listeners and null every bound field. unbind works once; a second call throws because the
 * controller reference is already cleared.
 */
package valneria.viewcontroller;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class WebViewController$$ViewBinder<T extends WebViewController> implements ViewBinder<T> {
	@Override public Unbinder bind(final Finder finder, final T target, Object source) {
		// Created first so each button view can be recorded on it as soon as it is found.
		ViewBindingHolder<T> unbinder = createUnbinder(target);

		View view;
		view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
		target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
		view = finder.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
		target.mBtnBack = finder.castView(view, R.id.btn_back, "field 'mBtnBack'");
		// Kept so unbindViews can remove this view's listener after binding.
		unbinder.backButtonView = view;
		// Debounced so a rapid second tap is ignored rather than finishing or reloading twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onViewClicked(p0);
			}
		});
		view = finder.findRequiredView(source, R.id.btn_refresh, "field 'mBtnRefresh' and method 'onViewClicked'");
		target.mBtnRefresh = finder.castView(view, R.id.btn_refresh, "field 'mBtnRefresh'");
		unbinder.refreshButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onViewClicked(p0);
			}
		});
		view = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
		target.mHeader = finder.castView(view, R.id.header, "field 'mHeader'");
		view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
		target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
		view = finder.findRequiredView(source, R.id.root, "field 'mRoot'");
		target.mRoot = finder.castView(view, R.id.root, "field 'mRoot'");
		return unbinder;
	}

	protected ViewBindingHolder<T> createUnbinder(T target) {
		return new ViewBindingHolder<>(target);
	}

	protected static class ViewBindingHolder<T extends WebViewController> implements Unbinder {
		private T controller;

		View backButtonView;
		View refreshButtonView;

		protected ViewBindingHolder(T target) {
			this.controller = target;
		}

		@Override public final void unbind() {
			// controller doubles as the bound flag: null means unbind already ran.
			if (controller == null) throw new IllegalStateException("Bindings already cleared.");
			unbindViews(controller);
			this.controller = null;
		}

		protected void unbindViews(T target) {
			target.mTitle = null;
			backButtonView.setOnClickListener(null);
			target.mBtnBack = null;
			refreshButtonView.setOnClickListener(null);
			target.mBtnRefresh = null;
			target.mHeader = null;
			target.mWebView = null;
			target.mRoot = null;
		}
	}
}
