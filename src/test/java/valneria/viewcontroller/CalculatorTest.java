/*
 * Covers the record editor's two calculators: the bar shown under the amount field when iMoney is
 * tapped, and CalculatorPopup, which works on any EditText. It checks operator precedence and that
 * the result is written back. It also checks the history kept in the keyCALC preference and its
 * history list, and three edge cases: an expression that cannot be reduced, a result past the int
 * range, and a fractional amount.
 */
package valneria.viewcontroller;

import static com.lib.valneria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valneria.view.CalculatorPopup;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    @Test
    public void barExpressionGoesIntoAmountAndBarCloses() {
        ExpenseManagerController activity = startEditor(gridButton0());
        Fragment expense = page(activity, 1);
        EditText money = (EditText) expense.getView().findViewById(R.id.iMoney);
        click(expense, R.id.iMoney);
        // 1200 + 3 × 2 gives 1200 + 6 = 1206, since the product is taken first.
        press(activity, "1", "2", "0", "0", "+", "3", "×", "2");
        // Each key pushes the value so far: products first.
        assertEquals("1206", money.getText().toString());
        // ÷ 4 continues the pending product: 1200 + 3 × 2 ÷ 4 = 1200 + 1.5 = 1201.5. OK also hides
        // the bar, which the next line checks.
        press(activity, "÷", "4", "OK");
        assertEquals("1201.5", money.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_tool).getVisibility());
    }

    @Test
    public void popupWritesResultIntoFieldAndKeepsHistory() {
        ExpenseManagerController activity = startEditor(gridButton0());
        EditText field = new EditText(activity);
        CalculatorPopup.showCalculatorFor(activity, field);
        AlertDialog popup = dialog();
        // The keys spell 1500 + 2 × 5, which gives 1500 + 10 = 1510.
        for (int id : new int[] {R.id.calc1, R.id.calc5, R.id.calc0, R.id.calc0, R.id.calcPlus, R.id.calc2, R.id.calcX, R.id.calc5}) {
            popup.findViewById(id).performClick();
        }
        ok(popup);
        assertEquals("1510", field.getText().toString());
        // The single saved result is stored after a leading comma in keyCALC.
        assertEquals(",1510", PreferenceManager.getDefaultSharedPreferences(activity).getString("keyCALC", ""));

        // The history button offers earlier results.
        CalculatorPopup.showCalculatorFor(activity, field);
        // On a fresh popup, calcDel opens a second dialog listing earlier results, newest first.
        dialog().findViewById(R.id.calcDel).performClick();
        AlertDialog history = dialog();
        assertEquals("1510", shadowOf(history).getItems()[0].toString());
    }

    @Test
    public void unreducibleExpressionKeepsTheFieldAndLargeResultsArriveWhole() {
        ExpenseManagerController activity = startEditor(gridButton0());
        EditText field = new EditText(activity);
        field.setText("25");
        CalculatorPopup.showCalculatorFor(activity, field);
        AlertDialog popup = dialog();
        // "25+" has no right operand, so OK must leave the field as it was and save nothing to
        // history.
        popup.findViewById(R.id.calcPlus).performClick();
        ok(popup);
        assertEquals("25", field.getText().toString());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("keyCALC", ""));

        // 3,000,000,000 is past the int range and reaches the field as it is.
        field.setText("3");
        CalculatorPopup.showCalculatorFor(activity, field);
        popup = dialog();
        // Each pass appends "00" and then "0", so three passes put nine zeros after the 3.
        for (int i = 0; i < 3; i++) {
            popup.findViewById(R.id.calc00).performClick();
            popup.findViewById(R.id.calc0).performClick();
        }
        ok(popup);
        assertEquals("3000000000", field.getText().toString());

        // Eight significant digits and a fraction arrive whole too.
        field.setText("12345678.5");
        CalculatorPopup.showCalculatorFor(activity, field);
        // With no keys pressed, OK writes the field's starting value back without rounding or
        // cutting digits.
        ok(dialog());
        assertEquals("12345678.5", field.getText().toString());
    }
}
