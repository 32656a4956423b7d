/*
 * Wires the Login screen's views into its fields and click handling, and later undoes that wiring.
 * bind looks up each required view by id in the source and casts it into the matching field of the
 * target. For the seven clickable views it also keeps the view in a LoginUnbinder and attaches a
 * debouncing listener that forwards to target.onViewClicked. The returned unbinder holds the only
 * references to those views. Its unbind detaches the listeners and nulls every bound field, and it
 * can be used once.
 */
package valneria.viewcontroller;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.ViewBinder;

import com.lib.valneria.R;

/**
 * It writes Login's package-private fields directly, which compiles only from inside this package;
 * the T bound lets the same binder serve subclasses of Login.
 */
public class Login$$ViewBinder<T extends Login> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The holder is created before any lookup so that each clickable view can be recorded in it as
    // soon as it is found.
    LoginUnbinder<T> unbinder = createHolder(target);
    View view;
    // findRequiredView raises an error carrying this description when the id is absent from the
    // source. A layout missing any of these views therefore fails at bind time rather than leaving
    // a null field to be found later.
    view = finder.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onViewClicked'");
    target.mBtnBack = finder.castView(view, R.id.btn_back, "field 'mBtnBack'");
    unbinder.backView = view;
    // The debouncing listener drops clicks that come in quick succession, so a double tap on a
    // button does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Views without a click handler are looked up and cast in one step. They need no entry in the
    // unbinder, because unbinding only nulls their fields.
    target.mTextTitlePage = finder.castView(finder.findRequiredView(source, R.id.text_title_page, "field 'mTextTitlePage'"), R.id.text_title_page, "field 'mTextTitlePage'");
    target.mEditAccount = finder.castView(finder.findRequiredView(source, R.id.edit_account, "field 'mEditAccount'"), R.id.edit_account, "field 'mEditAccount'");
    target.mEditPassword = finder.castView(finder.findRequiredView(source, R.id.edit_password, "field 'mEditPassword'"), R.id.edit_password, "field 'mEditPassword'");
    target.mEditPasswordAgain = finder.castView(finder.findRequiredView(source, R.id.edit_password_again, "field 'mEditPasswordAgain'"), R.id.edit_password_again, "field 'mEditPasswordAgain'");
    view = finder.findRequiredView(source, R.id.text_forgive, "field 'mTextForgive' and method 'onViewClicked'");
    target.mTextForgive = finder.castView(view, R.id.text_forgive, "field 'mTextForgive'");
    unbinder.forgiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_normal, "field 'mBtnNormal' and method 'onViewClicked'");
    target.mBtnNormal = finder.castView(view, R.id.btn_normal, "field 'mBtnNormal'");
    unbinder.normalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_googleplus, "field 'mBtnGoogleplus' and method 'onViewClicked'");
    target.mBtnGoogleplus = finder.castView(view, R.id.btn_googleplus, "field 'mBtnGoogleplus'");
    unbinder.googlePlusView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_facebook, "field 'mBtnFacebook' and method 'onViewClicked'");
    target.mBtnFacebook = finder.castView(view, R.id.btn_facebook, "field 'mBtnFacebook'");
    unbinder.facebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = finder.findRequiredView(source, R.id.text_bottom_func, "field 'mTextBottomFunc' and method 'onViewClicked'");
    target.mTextBottomFunc = finder.castView(view, R.id.text_bottom_func, "field 'mTextBottomFunc'");
    unbinder.bottomFuncView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mRoot = finder.castView(finder.findRequiredView(source, R.id.root, "field 'mRoot'"), R.id.root, "field 'mRoot'");
    target.mCheckTerms = finder.castView(finder.findRequiredView(source, R.id.check_terms, "field 'mCheckTerms'"), R.id.check_terms, "field 'mCheckTerms'");
    target.mGroupPasswordAgain = finder.castView(finder.findRequiredView(source, R.id.group_password_again, "field 'mGroupPasswordAgain'"), R.id.group_password_again, "field 'mGroupPasswordAgain'");
    view = finder.findRequiredView(source, R.id.text_terms2, "field 'mTextTerms2' and method 'onViewClicked'");
    target.mTextTerms2 = finder.castView(view, R.id.text_terms2, "field 'mTextTerms2'");
    unbinder.terms2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    return unbinder;
  }

  /**
   * Hook that builds the holder for bind; a subclass can override it to return a LoginUnbinder
   * subclass with its own clearViews.
   */
  protected LoginUnbinder<T> createHolder(T target) {
    return new LoginUnbinder<>(target);
  }

  /**
   * Keeps the target and the seven clickable views, because each listener must be removed from the
   * same View object it was set on.
   */
  protected static class LoginUnbinder<T extends Login> implements Unbinder {
    private T target;

    View backView;

    View forgiveView;

    View normalView;

    View googlePlusView;

    View facebookView;

    View bottomFuncView;

    View terms2View;

    protected LoginUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks an unbinder that was already used, so a second unbind fails instead of
      // clearing twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearViews(target);
      // The target is dropped only after clearViews has run, because clearViews needs it to null
      // the fields.
      target = null;
    }

    protected void clearViews(T target) {
      // Removing each listener drops the anonymous listener that captured the target, so the views
      // no longer reference it.
      backView.setOnClickListener(null);
      target.mBtnBack = null;
      target.mTextTitlePage = null;
      target.mEditAccount = null;
      target.mEditPassword = null;
      target.mEditPasswordAgain = null;
      forgiveView.setOnClickListener(null);
      target.mTextForgive = null;
      normalView.setOnClickListener(null);
      target.mBtnNormal = null;
      googlePlusView.setOnClickListener(null);
      target.mBtnGoogleplus = null;
      facebookView.setOnClickListener(null);
      target.mBtnFacebook = null;
      bottomFuncView.setOnClickListener(null);
      target.mTextBottomFunc = null;
      target.mRoot = null;
      target.mCheckTerms = null;
      target.mGroupPasswordAgain = null;
      terms2View.setOnClickListener(null);
      target.mTextTerms2 = null;
    }
  }
}
