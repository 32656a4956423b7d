/*
 * Runs the sign-in screen, which switches between email login and registration and also signs in
 * through Google or Facebook. Clicks arrive in onViewClicked, which dispatches by view id, and
 * every action that signs in or registers first requires the terms checkbox. Email login and
 * registration store the email and an encrypted password in preferences and then run a cloud task.
 * Social sign-in gathers the provider's account into a SocialAccount and sends its token to the
 * auth server. A successful social login refreshes the member, restores data and then finishes
 * with RESULT_OK, while email login finishes directly.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.CryptoUtil;
import valneria.helper.SyncHelper;
import valneria.helper.cloud.CWCloudLoginAsync;
import valneria.helper.cloud.CloudBackupListener;
import valneria.helper.cloud.CloudRegisterAsync;
import valneria.helper.cloud.CloudSession;
import valneria.helper.oauth.FacebookHelper;
import valneria.helper.oauth.GoogleSignInHelper;
import valneria.utils.AppUtils;

/**
 * ButterKnife.bind in onCreate must run before any view field is touched. The fields are
 * package-private so that the binder in this package can assign them.
 */
public class Login extends android.support.v7.app.AppCompatActivity {

    // 0: login, 1: register
    private int mode = 0;

    /**
     * Both helpers are created in initSocialLogins, called from onCreate. onActivityResult and
     * onDestroy dereference them directly, so both must be set before either method runs.
     */
    private FacebookHelper facebookHelper = null;
    private GoogleSignInHelper googleHelper = null;
    private final String facebookAppId = "YOUR_FACEBOOK_APP_ID";


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both helpers, so each one also receives results from the other
        // provider's sign-in flow.
        facebookHelper.handleActivityResult(requestCode, resultCode, data);
        googleHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.text_title_page)
    TextView mTextTitlePage;
    @BindView(R.id.edit_account)
    EditText mEditAccount;
    @BindView(R.id.edit_password)
    EditText mEditPassword;
    @BindView(R.id.edit_password_again)
    EditText mEditPasswordAgain;
    @BindView(R.id.text_forgive)
    TextView mTextForgive;
    @BindView(R.id.btn_normal)
    Button mBtnNormal;
    @BindView(R.id.btn_googleplus)
    Button mBtnGoogleplus;
    @BindView(R.id.btn_facebook)
    Button mBtnFacebook;
    @BindView(R.id.text_bottom_func)
    TextView mTextBottomFunc;
    @BindView(R.id.root)
    LinearLayout mRoot;
    @BindView(R.id.check_terms)
    CheckBox mCheckTerms;
    @BindView(R.id.group_password_again)
    RelativeLayout mGroupPasswordAgain;
    @BindView(R.id.text_terms2)
    TextView mTextTerms2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        ButterKnife.bind(this);
        // updateModeViews writes the bound fields, so it can only run after ButterKnife.bind.
        updateModeViews();

        // The social helpers are set up after binding because their callbacks write button texts.
        initSocialLogins();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both provider sessions are closed when the screen is destroyed, whatever the outcome of
        // sign-in was.
        facebookHelper.logout();
        googleHelper.signOut();
    }


    /**
     * Applies the current mode to shared widgets: the title, the main button, both social buttons
     * and the bottom link are reused with different texts. Login hides the repeat-password group
     * and shows the forgot-password link. Entering registration clears the repeat field and shows
     * its group.
     */
    private void updateModeViews() {

        if (mode == 0) {
            mTextTitlePage.setText(R.string.str_fast_login);
            mTextForgive.setVisibility(View.VISIBLE);
            mGroupPasswordAgain.setVisibility(View.GONE);

            mBtnNormal.setText(R.string.str_login);
            mBtnGoogleplus.setText(R.string.str_google_login);
            mBtnFacebook.setText(R.string.str_fb_login);

            mTextBottomFunc.setText(R.string.str_change_reg);

        } else {
            mTextTitlePage.setText(R.string.str_fast_reg);
            mTextForgive.setVisibility(View.GONE);
            mEditPasswordAgain.setText("");
            mGroupPasswordAgain.setVisibility(View.VISIBLE);

            mBtnNormal.setText(R.string.str_register);
            mBtnGoogleplus.setText(R.string.str_google_reg);
            mBtnFacebook.setText(R.string.str_fb_reg);

            mTextBottomFunc.setText(R.string.str_change_login);
        }

        // The underline flag is OR-ed into the existing flags, so other flags are kept and
        // repeating this on each mode switch changes nothing.
        mTextTerms2.setPaintFlags(mTextTerms2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initSocialLogins() {
        // onStateChanged makes the Facebook button read logout while a session is open, which
        // matches loginWithFacebook logging out in that state.
        facebookHelper = new FacebookHelper(this, new FacebookHelper.FacebookCallback() {
            @Override
            public void onStateChanged(FacebookHelper.FBState state) {
                if (state == FacebookHelper.FBState.Login) {
                    mBtnFacebook.setText(R.string.str_fb_btn_logout);
                } else {
                    mBtnFacebook.setText(R.string.str_fb_btn_login);
                }
            }

            @Override
            public void onUserInfo(Bundle bundle) {

                // Without a bundle or an email nothing happens and no message is shown, so the
                // email checks in loginWithSocialAccount are never reached.
                if (bundle != null && !AppUtils.isEmpty(bundle.getString("email"))) {
                    SocialAccount account = new SocialAccount();
                    // Last name and first name are joined with no separator: last_name "B" and
                    // first_name "A" give "BA".
                    account.userName = String.format("%s%s", bundle.getString("last_name"), bundle.getString("first_name"));
                    account.email = bundle.getString("email");
                    account.userId = bundle.getString("idFacebook");
                    account.token = bundle.getString("token");
                    // The app id comes from a string resource and is sent to the auth endpoint
                    // together with the token.
                    account.appId = getString(R.string.facebook_app_id);
                    account.loginType = "Facebook";
                    account.avatarUrl = bundle.getString("profile_pic");

                    loginWithSocialAccount(account);
                }
            }
        });

        googleHelper = new GoogleSignInHelper(this);

        // On success the button switches to logout text before the account is sent to the server.
        // On failure it goes back to login text.
        googleHelper.setCallback(new GoogleSignInHelper.SignInCallback() {
            @Override
            public void onResult(boolean succ, GoogleSignInAccount acct) {
                if (succ) {
                    SocialAccount account = new SocialAccount();
                    account.userName = acct.getDisplayName();
                    account.email = acct.getEmail();
                    account.userId = acct.getId();
                    account.token = acct.getIdToken();
                    account.appId = getString(R.string.server_client_id);
                    account.loginType = "GooglePlus";
                    // getPhotoUrl may return null, and in that case the avatar stays null instead
                    // of failing on toString.
                    account.avatarUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : null;

                    mBtnGoogleplus.setText(R.string.str_google_btn_logout);
                    loginWithSocialAccount(account);
                } else {
                    mBtnGoogleplus.setText(R.string.str_google_btn_login);
                }
            }
        });

    }

    @OnClick({R.id.btn_back, R.id.text_forgive, R.id.btn_normal, R.id.btn_googleplus, R.id.btn_facebook, R.id.text_terms2, R.id.text_bottom_func})
    public void onViewClicked(View view) {
        // The keyboard is hidden before any branch runs, including back.
        AppConfig.hideKeyboard(this);
        switch (view.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.text_forgive:
                openPasswordReset();
                break;
            case R.id.btn_normal:
                // btn_normal serves both modes: mode 0 logs in, and any other value registers.
                if (mode == 0)
                    loginWithEmail();
                else
                    registerWithEmail();
                break;
            case R.id.btn_googleplus:
                loginWithGoogle();
                break;
            case R.id.btn_facebook:
                loginWithFacebook();
                break;
            case R.id.text_bottom_func:
                toggleMode();
                break;
            case R.id.text_terms2:
                // The page opens in whichever app handles ACTION_VIEW for this URL.
                String url = "http://www.site.example/PrivacyCHT.aspx";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;

        }
    }

    /**
     * Switching into registration fills the account field with the device's Google email when one
     * is found, overwriting whatever was typed. Switching back leaves all fields untouched.
     */
    private void toggleMode() {
        if (mode == 0) {
            mode = 1;

            String email = AppUtils.getGoogleEmail(this);
            if (!AppUtils.isEmpty(email))
                mEditAccount.setText(email);

        } else
            mode = 0;

        updateModeViews();
    }

    private void openPasswordReset() {
        String url = "https://cloud.site.example/reset_form";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The checks run in order and stop at the first failure, showing its message: empty email, bad
     * format, empty password, mismatched repeat, then unchecked terms. Only after all pass are the
     * email and the password, encrypted with AppUtils.getUniqueId, written to preferences.
     */
    private void registerWithEmail() {
        String email = mEditAccount.getText().toString();
        String pass = mEditPassword.getText().toString();
        String pass2 = mEditPasswordAgain.getText().toString();

        if (AppUtils.isEmpty(email)) {
            AppConfig.showMessage(this, getString(R.string.cwc_email_check));
        } else if (!AppUtils.isValidEmail(email)) {
            AppConfig.showMessage(this, getString(R.string.cwc_email_format_invalid));
        } else if (AppUtils.isEmpty(pass)) {
            AppConfig.showMessage(this, getString(R.string.cwc_pass_check));
        } else if (!pass.equals(pass2)) {
            AppConfig.showMessage(this, getString(R.string.cwc_pass_double_check));
        } else if (isTermsChecked()) {
            AppUtils.setStringPref(this, "keyCWC_email", email);
            AppUtils.setStringPref(this, "keyCWC_pass", CryptoUtil.encrypt(pass, AppUtils.getUniqueId(this)));

            // The mobile and verify codes default to empty strings, so registration goes ahead
            // even if they were never stored.
            String mobileCode = AppUtils.getStringPref(this, "keyMobileCode", "");
            String verifyCode = AppUtils.getStringPref(this, "keyVerifyCode", "");

            // The four empty strings fill the task's argument positions between the password and
            // the mobile code.
            new CloudRegisterAsync(this, new CloudBackupListener() {
                @Override
                public void onSuccess(String result) {
                    AppConfig.showMessage(Login.this, result);

                    // The toggle writes to views, so it is posted to the UI thread. Toggling moves
                    // mode from 1 back to 0 and leaves the email and password fields filled, so
                    // loginWithEmail signs in with the credentials just registered.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleMode();
                            loginWithEmail();
                        }
                    });
                }

                @Override
                public void onFailure(String message) {
                    AppConfig.showMessage(Login.this, message);
                }
            }).execute(AppConfig.cloudApiUrl, email, pass, "", "", "", "", mobileCode, verifyCode, getString(R.string.app_ver));
        }

    }

    /**
     * Uses the same checks as registration without the repeat-password one. On success the screen
     * closes with RESULT_OK and skips the member refresh and data restore that social login runs.
     */
    private void loginWithEmail() {
        String email = mEditAccount.getText().toString();
        String pass = mEditPassword.getText().toString();

        if (AppUtils.isEmpty(email)) {
            AppConfig.showMessage(this, getString(R.string.cwc_email_check));
        } else if (!AppUtils.isValidEmail(email)) {
            AppConfig.showMessage(this, getString(R.string.cwc_email_format_invalid));
        } else if (AppUtils.isEmpty(pass)) {
            AppConfig.showMessage(this, getString(R.string.cwc_pass_check));
        } else if (isTermsChecked()) {
            AppUtils.setStringPref(this, "keyCWC_email", email);
            AppUtils.setStringPref(this, "keyCWC_pass", CryptoUtil.encrypt(pass, AppUtils.getUniqueId(this)));

            CloudBackupListener backupListener = new CloudBackupListener() {
                @Override
                public void onSuccess(String result) {
                    AppConfig.showMessage(Login.this, getString(R.string.cwc_login_ok));

                    setResult(Activity.RESULT_OK, new Intent());
                    Login.this.finish();

                }

                @Override
                public void onFailure(String message) {
                }
            };

            new CWCloudLoginAsync(this, backupListener, CWCloudLoginAsync.EMode.NORMAL).execute(AppConfig.cloudApiUrl, email, pass);
        }


    }

    /**
     * Validates the provider's email and token before contacting the server. When every check
     * passes, the stored password is cleared, the login type, name and avatar are saved, and the
     * method returns after starting the request. Any failed check, including unchecked terms,
     * falls through to the sign-out at the end.
     */
    private void loginWithSocialAccount(SocialAccount account) {
        if (AppUtils.isEmpty(account.email)) {
            AppConfig.showMessage(this, getString(R.string.cwc_email_check));
        } else if (!AppUtils.isValidEmail(account.email)) {
            AppConfig.showMessage(this, getString(R.string.cwc_email_format_invalid));
        } else if (AppUtils.isEmpty(account.token)) {
            AppConfig.showMessage(this, getString(R.string.cwc_err_token));
        } else if (isTermsChecked()) {
            AppUtils.setStringPref(this, "keyCWC_email", account.email);
            AppUtils.setStringPref(this, "keyCWC_pass", "");
            AppUtils.setStringPref(this, "key_user_login_type", account.loginType);
            AppUtils.setStringPref(this, "key_user_name", account.userName);
            AppUtils.setStringPref(this, "key_user_avatar", account.avatarUrl);

            CloudBackupListener backupListener = new CloudBackupListener() {
                @Override
                public void onSuccess(String result) {
                    AppConfig.showMessage(Login.this, getString(R.string.cwc_login_ok));

                    // The provider session is closed once the server has answered, both here and
                    // in onFailure.
                    if (account.loginType == "GooglePlus")
                        googleHelper.signOut();
                    else if (account.loginType == "Facebook")
                        facebookHelper.logout();

                    // refreshMember's outcome is ignored, and syncAndFinish runs whether or not
                    // the refresh succeeded.
                    SyncHelper.refreshMember(Login.this, CloudSession.getSavedToken(Login.this), new SyncHelper.SyncCallback() {
                        @Override
                        public void onResult(boolean succ, String err) {
                            syncAndFinish();
                        }
                    });
                }

                @Override
                public void onFailure(String message) {
                    if (account.loginType == "GooglePlus")
                        googleHelper.signOut();
                    else if (account.loginType == "Facebook")
                        facebookHelper.logout();
                }
            };

            // FACEBOOK is the default mode; only the GooglePlus type switches it.
            CWCloudLoginAsync.EMode loginMode = CWCloudLoginAsync.EMode.FACEBOOK;
            if (account.loginType == "GooglePlus")
                loginMode = CWCloudLoginAsync.EMode.GOOGLE_PLUS;

            // Social logins go to the auth endpoint with the token and app id, not to the cloud
            // API used for email login.
            new CWCloudLoginAsync(this, backupListener, loginMode).execute(AppConfig.authUrl + "/a/auth", account.token, account.appId);
            return;
        }

        // Reached only when a check above failed. The Google button is reset to login text here
        // because its callback had set it to logout.
        if (account.loginType == "GooglePlus") {
            googleHelper.signOut();
            mBtnGoogleplus.setText(R.string.str_google_btn_login);
        } else if (account.loginType == "Facebook")
            facebookHelper.logout();
    }

    /**
     * Restores data using the saved session token and then closes with RESULT_OK. The callback
     * ignores succ, so a failed restore still finishes the screen.
     */
    private void syncAndFinish() {

        SyncHelper.restoreData(this, CloudSession.getSavedToken(this), new SyncHelper.SyncCallback() {
            @Override
            public void onResult(boolean succ, String err) {
                setResult(Activity.RESULT_OK, new Intent());
                Login.this.finish();
            }
        });
    }

    /**
     * Works as a toggle: with an open Facebook session it logs out, otherwise it starts a login
     * whose user data arrives through onUserInfo.
     */
    private void loginWithFacebook() {
        if (isTermsChecked()) {
            if (facebookHelper.getState() == FacebookHelper.FBState.Login)
                facebookHelper.logout();
            else
                facebookHelper.login(this);
        }
    }

    private void loginWithGoogle() {
        if (isTermsChecked()) {
            // The result comes back through the SignInCallback set in initSocialLogins.
            googleHelper.signIn();
        }
    }


    /**
     * When the box is unchecked the terms message is shown here, so callers only have to test the
     * returned value.
     */
    private boolean isTermsChecked() {
        boolean checked = true;
        if (!mCheckTerms.isChecked()) {
            AppConfig.showMessage(this, getString(R.string.login_terms_check));
            checked = false;
        }
        return checked;
    }


    /**
     * Plain holder filled by either provider's callback. loginType holds the literal "Facebook" or
     * "GooglePlus", and loginWithSocialAccount branches on it.
     */
    class SocialAccount {
        String userName;
        String email;
        String token;
        String userId;
        String loginType;
        String appId;
        String avatarUrl;
    }
}
