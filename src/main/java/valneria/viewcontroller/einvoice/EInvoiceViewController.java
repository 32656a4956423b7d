/*
 * Lets the user bind a mobile barcode carrier. The barcode and verification code are typed in, or
 * filled in from the registration screen. They are checked through EInvoiceHelper.verifyCarrier,
 * saved to preferences, and then linked to an account chosen through EinvoiceLinker. Register taps
 * open EInvoiceRegViewController under request code 20002. On RESULT_OK, the codes it saved are
 * read back into the fields and shown in an alert. On the first visit, a user not bound to the
 * cloud is offered the Login screen. This screen finishes itself only through close, which adds a
 * custom exit transition.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.cloud.CloudSession;
import valneria.helper.einvoice.EInvoiceHelper;
import valneria.helper.einvoice.EinvoiceLinker;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.Login;

public class EInvoiceViewController extends Activity {

    @BindView(R.id.text_title)
    TextView mTextTitle;
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.btn_faq)
    Button mBtnFaq;
    @BindView(R.id.header)
    RelativeLayout mHeader;
    @BindView(R.id.icon_finger)
    ImageView mIconFinger;
    @BindView(R.id.text_faq_title)
    TextView mTextFaqTitle;
    @BindView(R.id.text_title1)
    TextView mTextTitle1;
    @BindView(R.id.text_title2)
    TextView mTextTitle2;
    @BindView(R.id.text_barcode)
    TextView mTextBarcode;
    @BindView(R.id.edit_barcode)
    EditText mEditBarcode;
    @BindView(R.id.text_verify)
    TextView mTextVerify;
    @BindView(R.id.edit_verify)
    EditText mEditVerify;
    @BindView(R.id.btn_binder)
    Button mBtnBinder;
    @BindView(R.id.btn_reg)
    Button mBtnReg;
    @BindView(R.id.container)
    LinearLayout mContainer;
    @BindView(R.id.root)
    LinearLayout mRoot;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful return under request code 20002 is handled here. The Login result
        // (9002) and any other result go straight to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 20002) {
                // 從申請載具回來
                String mobile = AppUtils.getStringPref(this, "keyMobileCode", "");
                // The value named mobile is the barcode that the registration screen stored under
                // keyMobileCode, not its keyMobileNumber value.
                String verify = AppUtils.getStringPref(this, "keyVerifyCode", "");
                // The alert is shown only when both codes are present. The fields are filled
                // either way, with empty strings when nothing was saved.
                if (!AppUtils.isEmpty(mobile) && !AppUtils.isEmpty(verify)) {
                    DialogUtilis.showAlert(this, "手機條碼申請",
                            String.format("\n恭喜！您已完成申請！\n\n手機條碼 : %s\n驗證碼　 : %s\n(請牢記驗證碼，此為綁定密碼)\n\n綁定後即可同步電子發票！", mobile, verify));
                }
                mEditBarcode.setText(mobile);
                mEditVerify.setText(verify);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.einvoice_layout);
        ButterKnife.bind(this);
        applyTheme();
        AnalyticsHelper.trackScreen(this, "EInvoiceView");

        // 第一次進電子載具
        int count = AppUtils.getIntPref(this, "Pref_FirstMobileBarcodeUse", 0);
        // The flag is set to 1 before the dialog is built, so the prompt is offered at most once
        // while the preference keeps its value, whether the user logs in or skips.
        if (count == 0) {
            AppUtils.setIntPref(this, "Pref_FirstMobileBarcodeUse", 1);
            if (!CloudSession.isBoundToCloud(this)) {
                // The dialog is not cancelable, so the user must choose either login or skip.
                AlertDialog alertDialog = new AlertDialog.Builder(EInvoiceViewController.this).setTitle(R.string.alert_title)
                        .setMessage(R.string.msg_first_mobile_barcode)
                        .setPositiveButton(R.string.btn_go_login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent goingIntent = new Intent();
                                goingIntent.setClass(EInvoiceViewController.this, Login.class);
                                // Login is started for a result under 9002, which onActivityResult
                                // passes to super without acting on it.
                                startActivityForResult(goingIntent, 9002);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.btn_pass, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).create();
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Hides the keyboard, then requires both fields to be non-empty before verification. The
     * barcode is upper-cased for both verification and storage, while the verify code is used as
     * typed. For example, 'abc123' is checked and saved as 'ABC123'.
     */
    private void submitBarcode() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRoot.getWindowToken(), 0);
        final String barcode = mEditBarcode.getText().toString();
        final String verify = mEditVerify.getText().toString();

        if (AppUtils.isEmpty(barcode)) {
            AppUtils.showToast(this, getString(R.string.einv_plz_barcode));
            return;
        }

        if (AppUtils.isEmpty(verify)) {
            AppUtils.showToast(this, getString(R.string.einv_plz_verify));
            return;
        }

        // Only a true result goes on to saveAndBind; a false result does nothing here. saveAndBind
        // moves its work onto the UI thread, so this callback's thread does not matter.
        new EInvoiceHelper().verifyCarrier(this, barcode.toUpperCase(), verify, new EInvoiceHelper.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    saveAndBind(barcode.toUpperCase(), verify);
                }
            }
        });


    }

    private void saveAndBind(final String barcode, final String verify) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // The codes are stored before account selection, so they stay saved even if the
                // user declines the selection.
                AppUtils.setStringPref(EInvoiceViewController.this, "keyMobileCode", barcode);
                AppUtils.setStringPref(EInvoiceViewController.this, "keyVerifyCode", verify);


                EinvoiceLinker linker = new EinvoiceLinker(EInvoiceViewController.this);
                linker.selectAccount(new DialogUtilis.ConfirmCallback() {
                    @Override
                    public void onConfirm(boolean isSelected) {
                        // Only a confirmed selection ends the screen with RESULT_OK. Otherwise the
                        // screen stays open with the fields still filled.
                        if (isSelected) {
                            AnalyticsHelper.trackScreen(EInvoiceViewController.this, "EInvoiceView.bindBarcode");
                            EInvoiceViewController.this.setResult(RESULT_OK);
                            EInvoiceViewController.this.close();
                        }
                    }
                });



            }
        });
    }

    @OnClick({R.id.btn_back, R.id.btn_faq, R.id.btn_binder, R.id.btn_reg, R.id.group_top})
    public void onViewClicked(View view) {
        AppConfig.clickFeedback(this);
        switch (view.getId()) {
            case R.id.btn_back:
                close();
                break;
            case R.id.btn_faq: {
                Intent intent = new Intent();
                intent.setClass(this, EInvoiceDescViewController.class);
                startActivity(intent);
                break;
            }
            // The top group and the register button both open the registration screen for a result
            // under 20002.
            case R.id.group_top:
            case R.id.btn_reg: {
                Intent intent = new Intent();
                intent.setClass(this, EInvoiceRegViewController.class);
                startActivityForResult(intent, 20002);
                break;
            }
            case R.id.btn_binder:
                submitBarcode();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isResult = false;
        // A first back press (repeat count 0) closes with the custom transition and returns false.
        // Repeats from a held key, and all other keys, get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            close();
        } else {
            isResult = super.onKeyDown(keyCode, event);
        }
        return isResult;
    }

    private void close() {
        finish();
        // Calling overridePendingTransition right after finish sets the exit animation for this
        // screen.
        overridePendingTransition(R.anim.pop_break, R.anim.alpha_down);
    }

    /**
     * The header background and the back and FAQ button text colors come from ThemeLib. The FAQ
     * button reuses the back-button color.
     */
    private void applyTheme() {
        ThemeLib themeLib = new ThemeLib(this);
        mHeader.setBackgroundResource(themeLib.getResId(ThemeLib.EBgMode.HeaderBG));
        mBtnBack.setTextColor(ContextCompat.getColorStateList(this, themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
        mBtnFaq.setTextColor(ContextCompat.getColorStateList(this, themeLib.getResId(ThemeLib.EBgMode.BtnBackColor)));
    }
}
