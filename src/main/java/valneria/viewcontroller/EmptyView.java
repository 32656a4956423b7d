/*
 * Gates entry behind a password. OK accepts either AppConfig.password or the last six characters
 * of the device ID, both compared ignoring case. A device-ID match also clears the stored password
 * in default preferences under "keyPWD". MainMenu.alive is cleared on create and set true only on
 * a successful unlock; cancel and the back key finish without setting it. Half a second after each
 * resume, a timer toggles the soft keyboard.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import valneria.utils.ThemeLib;

import java.util.Timer;
import java.util.TimerTask;

public class EmptyView extends Activity
{
    private TextView passwordField;

    private Button okButton, cancelButton;

    Intent callerIntent;

    private TelephonyManager telephonyManager;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            /* 取消標題 */
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // full screen, as set
        AppConfig.initActivity(this, AppConfig.fullScreen);

        setContentView(R.layout.emptyview);

        callerIntent = getIntent();

        // Cleared on entry, so the flag is true only if an OK press below succeeds.
        MainMenu.alive = false;

        okButton = (Button) findViewById(R.id.mPassOK);
        cancelButton = (Button) findViewById(R.id.mPassCancel);

        okButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        // The field is declared as TextView but holds the layout's EditText.
        passwordField = (EditText) findViewById(R.id.iPass);

        applyTheme();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume starts a new Timer, and the task runs on the timer's thread after 500 ms.
        // toggleSoftInput flips the keyboard state, showing it if hidden.
        Timer timer = new Timer();
        TimerTask task = new TimerTask()
        {
            public void run()
            {
                try
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // Start 0.5 sec.
        timer.schedule(task, 500);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // The repeat count is never negative, so every BACK key event closes the screen without
        // setting a result, and returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() >= 0)
        {
            MainMenu.alive = false;
            this.finish();
            result = false;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private OnClickListener buttonListener = new OnClickListener()
    {

        public void onClick(View v)
        {
            if (AppConfig.vibrateEnabled)
            {
                // Get instance of Vibrator from current Context
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vib.vibrate(AppConfig.vibrateDuration);
            }

            if (v == okButton)
            {

                // 取得手機imei
                String imei = "";
                try
                {
                    // The device ID may be unavailable; a thrown exception, including a null ID,
                    // lands in the catch and leaves imei empty.
                    telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String IMEI = telephonyManager.getDeviceId();
                    if (IMEI.length() >= 6)
                    {
                        // Keeps the last six characters, e.g. "123456789012345" gives "012345";
                        // IDs shorter than six give an empty value.
                        imei = IMEI.substring(IMEI.length() - 6, IMEI.length());
                    }
                    else
                    {
                        imei = "";
                    }
                }
                catch (Exception e)
                {
                    imei = "";
                }

                if (!passwordField.getText().toString().equalsIgnoreCase(AppConfig.password))
                {
                    // Imei
                    if (!(imei.length() == 6 && passwordField.getText().toString().equalsIgnoreCase(imei)))
                    {
                        // On a wrong entry the field is cleared and a message shown; the screen
                        // stays open for another try.
                        passwordField.setText("");
                        AppConfig.showMessage(EmptyView.this, getResources().getString(R.string.empty_pwd), false);
                    }
                    else
                    {
                        // 重設密碼 設為空字串
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EmptyView.this);
                        // Resets the password in memory and in preferences; commit writes
                        // synchronously before the screen closes.
                        AppConfig.password = "";
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("keyPWD", AppConfig.password);
                        editor.commit();

                        MainMenu.alive = true;
                        AppConfig.showMessage(EmptyView.this, getResources().getString(R.string.empty_pwdreset), false);
                        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                        // Success returns RESULT_OK with the caller's intent, after hiding the
                        // keyboard from this window.
                        setResult(RESULT_OK, callerIntent);
                        finish();
                    }
                }
                else
                {
                    MainMenu.alive = true;
                    ((InputMethodManager) EmptyView.this.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    setResult(RESULT_OK, callerIntent);
                    finish();
                }

            }
            else if (v == cancelButton)
            {
                // Cancel returns RESULT_CANCELED and leaves MainMenu.alive false.
                setResult(RESULT_CANCELED, callerIntent);
                finish();
            }

        }
    };

    /**
     * Colors the background, the password text and the title label from the current ThemeLib
     * resources.
     */
    private void applyTheme()
    {
        ThemeLib lib = new ThemeLib(this);
        View bg = (View) this.findViewById(R.id.bg_emptyview);
        bg.setBackgroundResource(lib.getResId(ThemeLib.EBgMode.BG));

        passwordField.setTextColor(ContextCompat.getColor(this, lib.getResId(ThemeLib.EBgMode.TextColor)));
        ((TextView) this.findViewById(R.id.title_pw)).setTextColor(ContextCompat.getColor(this, lib.getResId(ThemeLib.EBgMode.TextColor)));

    }

}
