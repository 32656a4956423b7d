package valneria.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lib.valneria.AppConfig;

import valneria.view.CalculatorPopup;

/**
 * The calculator as an Activity. Extras: "input", the expression to start from ("kind" is "1",
 * the number pad, from every caller). OK returns RESULT_OK with the result as the String extra
 * "Number" (whole results without ".0"); Cancel returns RESULT_CANCELED. The calculator itself is
 * CalculatorPopup.
 */
public class CalcView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String input = extras != null ? extras.getString("input") : null;

        CalculatorPopup.showCalculator(this, input != null ? input : "",
                new CalculatorPopup.ResultCallback() {
                    @Override
                    public void onResult(double ret) {
                        String number;
                        if (Math.abs(ret) % 1 > 0) {
                            number = AppConfig.formatNumber("", ret);
                        } else {
                            number = ((long) ret) + "";
                        }
                        Intent data = new Intent();
                        data.putExtra("Number", number);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
    }

    /**
     * The calculator dialog covers this window; it gets the focus back only once the dialog has
     * gone. Gone without a result means Cancel.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
