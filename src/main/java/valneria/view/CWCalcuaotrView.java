/*
 * Keeps the typed calculation as a string of digits, dots and the ASCII operators + - * /, which
 * press edits key by key and showExpression renders with × and ÷. The fresh flag, set by setValue,
 * reset and "=", makes the next digit key replace the whole line rather than extend it, while an
 * operator key continues from it. result trims a trailing operator or dot before evaluating and
 * rounds to six decimals, so a half-typed line such as "12+" still gives the listener a value.
 */
package valneria.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import valneria.utils.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The calculator bar of the record editor. The top line shows the expression being typed; every
 * key reports the value the expression gives so far: digits, dot, backspace and clear through
 * onInput, an operator or "=" through onUpdate, "OK" through onDone. The arithmetic is
 * CalculatorPopup.evaluate.
 */
public class CWCalcuaotrView extends LinearLayout {

    public interface CalcClickListener {
        void onInput(String value);

        void onDone(String value);

        void onUpdate(String value);
    }

    /**
     * Rows of the key grid, top to bottom, five keys each; every label is also the string press
     * switches on, so a relabelled key must be renamed in its case there too.
     */
    private static final String[][] KEYS = {
            {"7", "8", "9", "÷", "←"},
            {"4", "5", "6", "×", "C"},
            {"1", "2", "3", "−", "="},
            {"0", "00", ".", "+", "OK"},
    };

    private final TextView display;
    /**
     * Holds only ASCII operators, never the × and ÷ shown on the keys; isOperator and
     * currentOperand rely on that.
     */
    private final StringBuilder expression = new StringBuilder();
    // After setValue the first digit starts a new number instead of extending the given one.
    private boolean fresh = true;
    private CalcClickListener listener = null;

    public CWCalcuaotrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        display = new TextView(context);
        display.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        display.setSingleLine(true);
        // Eight dp at the sides and half that above and below.
        int pad = AppUtils.dpToPx(context, 8);
        display.setPadding(pad, pad / 2, pad, pad / 2);
        display.setTextColor(Color.BLACK);
        display.setBackgroundColor(Color.WHITE);
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (final String key : row) {
                Button button = new Button(context);
                button.setText(key);
                button.setAllCaps(false);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        press(key);
                    }
                });
                // Zero width with weight 1 gives each key an equal share of its row.
                line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // An empty line is shown as "0".
        showExpression();
    }

    public void setOnCalcClickListener(CalcClickListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the field's current amount. "0" and text that is not a number start empty.
     */
    public void setValue(String value) {
        expression.setLength(0);
        // The pattern allows an optional minus, digits and an optional fraction, so "-12.5" and
        // "3." load, while "+5", "1e3" or " 7" do not; a zero such as "0.00" is also left out, so
        // the line starts empty and shows "0".
        if (value != null && value.matches("-?\\d+(\\.\\d*)?") && !isZero(value)) {
            expression.append(value);
        }
        fresh = true;
        showExpression();
    }

    public void reset() {
        expression.setLength(0);
        fresh = true;
        showExpression();
    }

    private void press(String key) {
        switch (key) {
            case "C":
                expression.setLength(0);
                fresh = false;
                showExpression();
                if (listener != null) listener.onInput(result());
                break;
            case "←":
                if (expression.length() > 0) {
                    // Backspace removes one character, which may be an operator: "12+" becomes
                    // "12".
                    expression.setLength(expression.length() - 1);
                }
                fresh = false;
                showExpression();
                if (listener != null) listener.onInput(result());
                break;
            case "=":
                // The value is taken before the line is cleared; an empty or zero result leaves
                // the line empty, and fresh makes the next digit start over while an operator goes
                // on from the result.
                String value = result();
                expression.setLength(0);
                if (!isZero(value)) expression.append(value);
                fresh = true;
                showExpression();
                if (listener != null) listener.onUpdate(value);
                break;
            case "OK":
                // OK leaves the line as it is; the caller gets the current value, "" for an empty
                // line.
                if (listener != null) listener.onDone(result());
                break;
            case "+":
            case "−":
            case "×":
            case "÷":
                // Maps the key's sign to the ASCII operator kept in expression.
                appendOperator(key.equals("+") ? '+' : key.equals("−") ? '-' : key.equals("×") ? '*' : '/');
                fresh = false;
                showExpression();
                if (listener != null) listener.onUpdate(result());
                break;
            default:
                appendDigits(key);
                showExpression();
                if (listener != null) listener.onInput(result());
                break;
        }
    }

    private void appendDigits(String key) {
        // After setValue or "=", a digit replaces the loaded number: with "12" loaded, pressing 5
        // gives "5".
        if (fresh) {
            expression.setLength(0);
            fresh = false;
        }
        // Only the number after the last operator is checked, so "1.5+2" can still take a dot for
        // the "2".
        String operand = currentOperand();
        if (key.equals(".")) {
            if (operand.contains(".")) return;
            // A dot on an empty operand gets a zero first: "5+" then "." gives "5+0.".
            if (operand.isEmpty()) expression.append('0');
        } else if (operand.equals("0")) {
            // No leading zeros: "0" followed by a digit becomes that digit.
            expression.setLength(expression.length() - 1);
            // The lone zero was just removed, so "0" then "00" gives "0", not "000".
            if (key.equals("00")) key = "0";
        } else if (operand.isEmpty() && key.equals("00")) {
            // "00" on an empty operand adds a single zero: "5+" then "00" gives "5+0".
            key = "0";
        }
        expression.append(key);
    }

    private void appendOperator(char op) {
        if (expression.length() == 0) {
            // An operator on an empty line works on 0, except a leading minus.
            if (op == '-') expression.append('-');
            return;
        }
        char last = expression.charAt(expression.length() - 1);
        // A second operator replaces the first: "5+" then "×" gives "5*".
        if (isOperator(last)) {
            expression.setCharAt(expression.length() - 1, op);
        } else {
            expression.append(op);
        }
    }

    private String currentOperand() {
        // Walks back to the last operator: "12+3.4" gives "3.4", "12+" gives "". A leading minus
        // counts as an operator, so "-5" gives "5".
        int i = expression.length();
        while (i > 0 && !isOperator(expression.charAt(i - 1))) i--;
        return expression.substring(i);
    }

    /**
     * The value of the expression typed so far ("" for an empty line). A trailing operator is
     * left out.
     */
    private String result() {
        String e = expression.toString();
        // Trims one character at a time until the end is a digit: "12+3." becomes "12+3", and a
        // lone "-" becomes "".
        while (!e.isEmpty() && (isOperator(e.charAt(e.length() - 1)) || e.endsWith("."))) {
            e = e.substring(0, e.length() - 1);
        }
        if (e.isEmpty() || e.equals("-")) return "";
        String value = CalculatorPopup.evaluate(e);
        try {
            // Six decimals, half up, trailing zeros dropped: "3.33333333" becomes "3.333333" and
            // "2.500000" becomes "2.5"; the signum check returns any zero as plain "0".
            BigDecimal number = new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
            return number.signum() == 0 ? "0" : number.toPlainString();
        } catch (NumberFormatException ex) {
            // Division by zero and the like leave no number.
            return "";
        }
    }

    private void showExpression() {
        // Only the display shows × and ÷; the expression itself keeps the ASCII signs.
        String text = expression.toString().replace('*', '×').replace('/', '÷');
        display.setText(text.isEmpty() ? "0" : text);
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/';
    }

    /**
     * Text that is not a number, such as the "" of an empty result, counts as not zero; appending
     * "" then adds nothing.
     */
    private static boolean isZero(String value) {
        try {
            return new BigDecimal(value).signum() == 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
