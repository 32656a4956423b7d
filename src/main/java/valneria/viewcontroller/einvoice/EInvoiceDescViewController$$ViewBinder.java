/*
 * Connects an EInvoiceDescViewController to its layout: bind looks up each required view in
 * source, casts it to the field's type and stores it on the target. The back button and the four
 * index buttons also get a debounced click listener that forwards to onViewClicked. Those five
 * views are kept on the returned ViewUnbinder. Calling unbind once nulls every bound field and
 * removes those listeners; a second call throws.
 */
package valneria.viewcontroller.einvoice;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

public class EInvoiceDescViewController$$ViewBinder<T extends EInvoiceDescViewController>
		implements ViewBinder<T> {
	@Override
	public Unbinder bind(Finder finder, final T target, Object source) {
		// Created first so that each clickable view can be recorded on it as it is bound.
		EInvoiceDescViewController$$ViewBinder.ViewUnbinder<T> viewBinding = createUnbinder(target);

		View view;
		// findRequiredView fails with the quoted field description if the id is missing from
		// source, so every id listed here must exist in the bound layout.
		target.mTextTitle = finder.castView(finder.findRequiredView(source, R.id.text_title, "field 'mTextTitle'"), R.id.text_title, "field 'mTextTitle'");
		view = finder.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
		target.mBtnBack = finder.castView(view, R.id.btn_back, "field 'mBtnBack'");
		// Kept so that unbindFields can clear this view's listener later.
		viewBinding.backButtonView = view;
		// The debouncing listener ignores further clicks until the current one has been handled,
		// so a double tap can't, for example, run finish or a scroll twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onViewClicked(clickedView);
			}
		});
		target.mHeader = finder.castView(finder.findRequiredView(source, R.id.header, "field 'mHeader'"), R.id.header, "field 'mHeader'");
		view = finder.findRequiredView(source, R.id.btn_index1, "field 'mBtnIndex1' and method 'onViewClicked'");
		target.mBtnIndex1 = finder.castView(view, R.id.btn_index1, "field 'mBtnIndex1'");
		viewBinding.index1View = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onViewClicked(clickedView);
			}
		});
		view = finder.findRequiredView(source, R.id.btn_index2, "field 'mBtnIndex2' and method 'onViewClicked'");
		target.mBtnIndex2 = finder.castView(view, R.id.btn_index2, "field 'mBtnIndex2'");
		viewBinding.index2View = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onViewClicked(clickedView);
			}
		});
		view = finder.findRequiredView(source, R.id.btn_index3, "field 'mBtnIndex3' and method 'onViewClicked'");
		target.mBtnIndex3 = finder.castView(view, R.id.btn_index3, "field 'mBtnIndex3'");
		viewBinding.index3View = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onViewClicked(clickedView);
			}
		});
		view = finder.findRequiredView(source, R.id.btn_index4, "field 'mBtnIndex4' and method 'onViewClicked'");
		target.mBtnIndex4 = finder.castView(view, R.id.btn_index4, "field 'mBtnIndex4'");
		viewBinding.index4View = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onViewClicked(clickedView);
			}
		});
		// The remaining views have no click handling and are only assigned.
		target.mGroup1 = finder.castView(finder.findRequiredView(source, R.id.group1, "field 'mGroup1'"), R.id.group1, "field 'mGroup1'");
		target.mGroup2 = finder.castView(finder.findRequiredView(source, R.id.group2, "field 'mGroup2'"), R.id.group2, "field 'mGroup2'");
		target.mGroup3 = finder.castView(finder.findRequiredView(source, R.id.group3, "field 'mGroup3'"), R.id.group3, "field 'mGroup3'");
		target.mTextQa = finder.castView(finder.findRequiredView(source, R.id.text_qa, "field 'mTextQa'"), R.id.text_qa, "field 'mTextQa'");
		target.mGroup4 = finder.castView(finder.findRequiredView(source, R.id.group4, "field 'mGroup4'"), R.id.group4, "field 'mGroup4'");
		target.mGroup5 = finder.castView(finder.findRequiredView(source, R.id.group5, "field 'mGroup5'"), R.id.group5, "field 'mGroup5'");
		target.mGroup6 = finder.castView(finder.findRequiredView(source, R.id.group6, "field 'mGroup6'"), R.id.group6, "field 'mGroup6'");
		target.mGroup7 = finder.castView(finder.findRequiredView(source, R.id.group7, "field 'mGroup7'"), R.id.group7, "field 'mGroup7'");
		target.mContainer = finder.castView(finder.findRequiredView(source, R.id.container, "field 'mContainer'"), R.id.container, "field 'mContainer'");
		target.mRoot = finder.castView(finder.findRequiredView(source, R.id.root, "field 'mRoot'"), R.id.root, "field 'mRoot'");
		target.mScrollview = finder.castView(finder.findRequiredView(source, R.id.scrollview, "field 'mScrollview'"), R.id.scrollview, "field 'mScrollview'");
		target.mGroupQA = finder.castView(finder.findRequiredView(source, R.id.groupQA, "field 'mGroupQA'"), R.id.groupQA, "field 'mGroupQA'");
		target.mTextQA1 = finder.castView(finder.findRequiredView(source, R.id.text_qa1, "field 'mTextQA1'"), R.id.text_qa1, "field 'mTextQA1'");
		target.mTextPay1 = finder.castView(finder.findRequiredView(source, R.id.text_pay, "field 'mTextPay1'"), R.id.text_pay, "field 'mTextPay1'");

		return viewBinding;
	}

	/**
	 * A hook that lets a subclass of this binder return its own unbinder.
	 */
	protected EInvoiceDescViewController$$ViewBinder.ViewUnbinder<T> createUnbinder(T target) {
		return new EInvoiceDescViewController$$ViewBinder.ViewUnbinder<>(target);
	}

	/**
	 * Holds the target until unbind, plus the five clickable views whose listeners must be
	 * detached.
	 */
	protected static class ViewUnbinder<T extends EInvoiceDescViewController> implements Unbinder {
		private T controller;

		View backButtonView;
		View index1View;
		View index2View;
		View index3View;
		View index4View;

		protected ViewUnbinder(T target) {
			this.controller = target;
		}

		@Override
		public final void unbind() {
			// A null controller marks the already-unbound state, so a second unbind is an error
			// rather than a silent no-op.
			if (this.controller == null) {
				throw new IllegalStateException("Bindings already cleared.");
			} else {
				this.unbindFields(this.controller);
				this.controller = null;
			}
		}

		/**
		 * Listeners are detached through the views kept here rather than through the target
		 * fields, because those fields are nulled alongside. Fields are cleared in the same order
		 * that bind set them.
		 */
		protected void unbindFields(T target) {
			target.mTextTitle = null;
			this.backButtonView.setOnClickListener(null);
			target.mBtnBack = null;
			target.mHeader = null;
			this.index1View.setOnClickListener(null);
			target.mBtnIndex1 = null;
			this.index2View.setOnClickListener(null);
			target.mBtnIndex2 = null;
			this.index3View.setOnClickListener(null);
			target.mBtnIndex3 = null;
			this.index4View.setOnClickListener(null);
			target.mBtnIndex4 = null;
			target.mGroup1 = null;
			target.mGroup2 = null;
			target.mGroup3 = null;
			target.mTextQa = null;
			target.mGroup4 = null;
			target.mGroup5 = null;
			target.mGroup6 = null;
			target.mGroup7 = null;
			target.mContainer = null;
			target.mRoot = null;
			target.mScrollview = null;
			target.mGroupQA = null;
			target.mTextQA1 = null;
			target.mTextPay1 = null;
		}
	}
}
