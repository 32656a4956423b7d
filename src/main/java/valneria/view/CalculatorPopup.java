package valneria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Because every field is static, each call to showCalculator rebinds them, so the listeners act
 * only on the most recently shown dialog.
 */
public class CalculatorPopup {
	
	/**
	 * Assigned on each showCalculator call and used by every listener to reach system services,
	 * resources and default preferences.
	 */
	public static Context context;
	/**
	 * Holds both the expression being typed and the result shown after equals.
	 */
	private static EditText display;

	private static Button oneButton;
	private static Button twoButton;
	private static Button threeButton;
	private static Button fourButton;
	private static Button fiveButton;
	private static Button sixButton;
	private static Button sevenButton;
	private static Button eightButton;
	private static Button nineButton;
	private static Button zeroButton;
	private static Button doubleZeroButton;
	private static Button plusButton;
	private static Button minusButton;
	private static Button multiplyButton;
	private static Button divideButton;
	private static Button equalsButton;

	private static Button historyButton;
	private static Button backspaceButton;
	private static Button clearButton;
	private static Button saveButton;
	private static Button spareButton;
	private static Button dotButton;


	/**
	 * Acts as a 0/1 flag that allows only one "." per number. Operators, clear, equals and history
	 * reset it, and so does backspace when it deletes a ".".
	 */
	private static Integer dotEntered = 0;

	private static Float pendingResult = 0.0f;

	/**
	 * Holds the row picked in the history dialog, or -1 before a pick.
	 */
	private static int selectedHistoryIndex = -1;

	public static Intent resultIntent = null;

	/**
	 * Listener for all the operator buttons
	 */
	private static View.OnClickListener operatorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(AppConfig.vibrateEnabled)
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
			String text;
			// Appends a decimal point only when the current number has none yet.
			if (v == dotButton) {
				if (dotEntered == 0) {
					display.append(".");
					dotEntered = 1;
				}
			}
			if (v == backspaceButton) {
				if (display.getText().length() > 0) {
					// Takes the last character, so that deleting a "." lets a new one be typed.
					text = display.getText().subSequence(display.getText().length() - 1, display.getText().length()).toString();
					if(text.equalsIgnoreCase(".")) 
						dotEntered = 0;
					display.setText(display.getText().subSequence(0, display.getText().length() - 1));
				}
			}
			if (v == equalsButton){
				// The display shows the glyphs × and ÷, but evaluate accepts only * and /, so the
				// text is rewritten before evaluation.
				display.setText(display.getText().toString().replace("÷", "/"));
				display.setText(display.getText().toString().replace("×", "*"));
				// Stays 0.0 when evaluate returns empty text, so an empty display is formatted as
				// zero.
				double result = 0.0;
				// If the expression can't be reduced to a number, it is left on the display.
				try{
					// Text that cannot be reduced leaves the display unchanged. For example, "5+"
					// reaches parseDouble as "5+", throws, and returns early.
					String evaluated = evaluate(display.getText().toString()).trim();
					if (evaluated.length() > 0) result = Double.parseDouble(evaluated);
				}catch (Exception e) {
					return;
				}
				display.setText(AppConfig.formatNumber("", result));
				// Falls back to "0" if formatting produced empty text.
				if(display.getText().toString().equalsIgnoreCase("")) display.setText("0");
				pendingResult = 0.0f;
				dotEntered = 0;
			} else if (v == historyButton) {
				dotEntered = 0;
				List<String> dialogContent= new ArrayList<String>();
				// The stored string begins with a comma, so the split yields empty pieces that are
				// skipped. For example, ",12.0,3" gives "", "12.0" and "3".
				String[] attrList = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("keyCALC", "")).split(",");
				for (int i = 0; i < attrList.length; i++) {
					if(!attrList[i].equalsIgnoreCase(""))
					{
						dialogContent.add(attrList[i]);									
					}
				}
				final CharSequence[] items = dialogContent.toArray(new String[dialogContent.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				// Passing -1 means no row starts checked.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						selectedHistoryIndex = item;
						if (selectedHistoryIndex != -1){
							// A picked entry replaces a lone "0" or "00" instead of being appended
							// after it.
							if (display.getText().toString().equalsIgnoreCase("0")) display.setText("");
							if (display.getText().toString().equalsIgnoreCase("00")) display.setText("");
							display.append(items[selectedHistoryIndex]);
						}
						dialog.cancel();
					}
				});

				builder.setTitle(context.getResources().getString(R.string.calc_history));
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {					
						dialog.cancel();
					}
				});
				builder.create().show();

			} else if (v == clearButton) {
				dotEntered = 0;
				display.setText("0");
			} else {
				if (v == spareButton) {
				}
				// Runs equals first so the stored entry is the result. The new entry goes in front
				// and the list is cut to its first 8 split pieces by position.
				if (v == saveButton) {
					String parseHistory="";
					equalsButton.performClick();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					String historyPrefStr = String.valueOf(prefs.getString("keyCALC", ""));
					String newHistoryPrefstr = display.getText().toString() + "," + historyPrefStr;
					//limiting history items to 8 at a time
					String[] attrList = newHistoryPrefstr.split(",");
					for (int i = 0; i < attrList.length; i++) {
						if(i<8){
							parseHistory += ","+attrList[i];
						}
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("keyCALC", parseHistory);
					editor.commit();				
					resultIntent.putExtra("Number", display.getText().toString());				
				}



				// Removes a lone "0" before any operator is appended.
				if (display.getText().toString().equalsIgnoreCase("0")) display.setText("");
				// Each operator resets dotEntered so the next number can take its own decimal
				// point.
				if (v == plusButton){
					display.append("+");
					dotEntered = 0;
				}
				if (v == minusButton){
					display.append("-");
					dotEntered = 0;
				}

				if (v == multiplyButton){
					display.append("×");
					dotEntered = 0;
				}

				if (v == divideButton){
					display.append("÷");
					dotEntered = 0;
				}
			}
		}
	};



	/**
	 * Listener for all the buttons requesting
	 * digits to be placed in the expression
	 */
	private static View.OnClickListener digitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A lone "0" or "00" is replaced by the next digit. For example, "0" followed by 5
			// gives "5", not "05".
			if (display.getText().toString().equalsIgnoreCase("0")) display.setText("");
			if (display.getText().toString().equalsIgnoreCase("00")) display.setText("");
			// Input is capped at 24 characters. Beyond that, no digit is added and a message is
			// shown instead.
			if (display.getText().length() < 24){
				// "00" is refused on an empty display, so a number cannot start with it.
				if (v == doubleZeroButton && !display.getText().toString().equalsIgnoreCase("")) display.append("00");
				if (v == zeroButton) display.append("0");
				if (v == oneButton) display.append("1");
				if (v == twoButton) display.append("2");
				if (v == threeButton) display.append("3");
				if (v == fourButton) display.append("4");
				if (v == fiveButton) display.append("5");
				if (v == sixButton) display.append("6");
				if (v == sevenButton) display.append("7");
				if (v == eightButton) display.append("8");
				if (v == nineButton) display.append("9");
			} else {
				AppConfig.showMessage(context, context.getResources().getString(R.string.calc_maxsize), false);
			}
			if(AppConfig.vibrateEnabled)
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
		}
	};


	/**
	 * A callback to return a double back to what ever it
	 * required the arithmetic for.
	 */
	public interface ResultCallback {
		/**
		 * Receives the number parsed from the display after OK.
		 */
		public void onResult(double ret);
	}


	/**
	 * Show the calculator with a prefilled expression. When
	 * the calculator is dismissed the ResultCallback is call
	 * and the result passed back to the client.
	 */
	static public void showCalculator(Context c, String sum, final ResultCallback r) {
		// Stored first because the listeners attached below depend on it.
		context = c;
		LayoutInflater factory = LayoutInflater.from(context);
		final View calculatorView = factory
				.inflate(R.layout.calcview_popup, null);
		zeroButton = (Button) calculatorView.findViewById(R.id.calc0);
		oneButton = (Button) calculatorView.findViewById(R.id.calc1);
		twoButton = (Button) calculatorView.findViewById(R.id.calc2);
		threeButton = (Button) calculatorView.findViewById(R.id.calc3);
		fourButton = (Button) calculatorView.findViewById(R.id.calc4);
		fiveButton = (Button) calculatorView.findViewById(R.id.calc5);
		sixButton = (Button) calculatorView.findViewById(R.id.calc6);
		sevenButton = (Button) calculatorView.findViewById(R.id.calc7);
		eightButton = (Button) calculatorView.findViewById(R.id.calc8);
		nineButton = (Button) calculatorView.findViewById(R.id.calc9);
		doubleZeroButton = (Button) calculatorView.findViewById(R.id.calc00);
		// All digit buttons share one listener, which identifies the pressed button by reference.
		doubleZeroButton.setOnClickListener(digitClickListener);
		zeroButton.setOnClickListener(digitClickListener);
		oneButton.setOnClickListener(digitClickListener);
		twoButton.setOnClickListener(digitClickListener);
		threeButton.setOnClickListener(digitClickListener);
		fourButton.setOnClickListener(digitClickListener);
		fiveButton.setOnClickListener(digitClickListener);
		sixButton.setOnClickListener(digitClickListener);
		sevenButton.setOnClickListener(digitClickListener);
		eightButton.setOnClickListener(digitClickListener);
		nineButton.setOnClickListener(digitClickListener);
		dotButton = (Button) calculatorView.findViewById(R.id.calcDot);
		plusButton = (Button) calculatorView.findViewById(R.id.calcPlus);
		minusButton = (Button) calculatorView.findViewById(R.id.calcMin);
		multiplyButton = (Button) calculatorView.findViewById(R.id.calcX);
		divideButton = (Button) calculatorView.findViewById(R.id.calcDiv);
		equalsButton = (Button) calculatorView.findViewById(R.id.calcAns);
		historyButton = (Button) calculatorView.findViewById(R.id.calcDel);
		backspaceButton = (Button) calculatorView.findViewById(R.id.calcBK);
		clearButton = (Button) calculatorView.findViewById(R.id.calcClr);

		plusButton.setOnClickListener(operatorClickListener);
		minusButton.setOnClickListener(operatorClickListener);
		multiplyButton.setOnClickListener(operatorClickListener);
		divideButton.setOnClickListener(operatorClickListener);
		equalsButton.setOnClickListener(operatorClickListener);
		historyButton.setOnClickListener(operatorClickListener);
		backspaceButton.setOnClickListener(operatorClickListener);
		clearButton.setOnClickListener(operatorClickListener);
		dotButton.setOnClickListener(operatorClickListener);

		display = (EditText) calculatorView.findViewById(R.id.panel);
		// Prefills the display with the caller's expression and resets the decimal flag.
		display.setText(sum);
		dotEntered = 0;

		new AlertDialog.Builder(context)
		.setView(calculatorView)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reduces the display to a plain number. If it cannot be parsed, the
						// method returns without saving history or calling the callback.
						equalsButton.performClick();
						final double value;
						try {
							value = Double.valueOf(display.getText().toString());
						} catch (NumberFormatException e) {
							return;
						}
						String parseHistory="";
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						String historyPrefStr = String.valueOf(prefs.getString("keyCALC", ""));
						String newHistoryPrefstr = display.getText().toString() + "," + historyPrefStr;
						//limiting history items to 8 at a time
						String[] attrList = newHistoryPrefstr.split(",");
						// Counts only non-empty entries, so at most 8 are kept, newest first. For
						// example, display "7" with stored ",5,3" becomes "7,,5,3", which is saved
						// as ",7,5,3".
						int kept = 0;
						for (int i = 0; i < attrList.length; i++) {
							if(kept<8 && !attrList[i].equals("")){
								parseHistory += ","+attrList[i];
								kept++;
							}
						}
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("keyCALC", parseHistory);
						editor.commit();		

						// The callback runs only after the history has been committed.
						r.onResult(value);
					}
				}
				)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
					// Cancel only vibrates; the callback is never called.
					public void onClick(DialogInterface dialog, int which) {
						if(AppConfig.vibrateEnabled)
							((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(AppConfig.vibrateDuration);
					}
				}
				)
				.show();	
	}



	/**
	 * Show the calculator dialogue for a particular EditText widget
	 */

	static public void showCalculatorFor(Context context, final EditText widget) {
		// The widget's current text becomes the starting expression.
		showCalculator(context, widget.getText().toString(),
				new ResultCallback() {
			public void onResult(double ret) {

				String result;
				// Fractional values such as 2.5 or -2.5 are formatted. Whole values such as 4.0
				// are written as "4" through a long cast.
				if (Math.abs(ret) % 1 > 0) {
					result = AppConfig.formatNumber("", ret);
				} else {
					result = ((long) ret) + "";
				}
				widget.setText(result);
			}
		});
	}

	/**
	 * Text containing only digits, parentheses, ".", +, -, * and / is reduced to a number string.
	 * Any other text is returned as given.
	 */
	public static String evaluate(String e) {
		if(Pattern.matches("[\\(\\)\\d\\+\\-\\*/\\.]*", e))  //Some errors can be reduced with this condition
		{
			try {
				e = e.replaceAll("\\s", "");

				// Matches innermost parenthesised groups that contain no nested parentheses. For
				// example, "(2+(3*4))" becomes "(2+12.0)" and then "14.0".
				Pattern regex = Pattern.compile("\\([\\d\\.\\+\\-\\*/]+\\)");

				while (regex.matcher(e).find()) 
				{
					Matcher m = regex.matcher(e);
					while (m.find()) 
					{
						String subExp = m.group(); //(...)

						// indexOf finds the first copy of the group. Identical copies reduce to
						// the same value, so replacing the first copy is enough.
						int i = e.indexOf(subExp);
						e = e.substring(0, i) + evaluateTerms(subExp) + e.substring(i + subExp.length());
					}
				}
				e = evaluateTerms(e);
			} catch (NumberFormatException ex) 
			{
				// On a parse failure, the exception message is returned instead of a number
				// string.
				e = ex.getMessage();
			}
		}
		return e;
	}

	/**
	 * Reduces a flat expression: all products and quotients first, then sums, each step taking the
	 * leftmost match.
	 */
	private static String evaluateTerms(String subExp) {
		//Multiplications and divisions must first be solved before getting into the remaining additions and subtractions:
		String ret = subExp;
		// Strips one leading "(" and one trailing ")".
		ret = ret.replaceAll("(^\\()|(\\)$)", "");//eliminate parenthesis, if any

		// Matches two unsigned numbers joined by * or /. For example, "8/4*2" becomes "2.0*2" and
		// then "4.0".
		Pattern regex = Pattern.compile("[\\d\\.]+(\\*|\\/)[\\d\\.]+");//Only examines the multiplication and the division (firstly).

		while (regex.matcher(ret).find()) 
		{
			Matcher m = regex.matcher(ret);
			if (m.find()) 
			{
				String innerMostProd = m.group();
				int i = ret.indexOf(innerMostProd);  //The position of the first product/quotient in subexpression "ret".
				ret = ret.substring(0, i) + multiplyOrDivide(innerMostProd) + ret.substring(i + innerMostProd.length());
			}
		}

		// A leading minus is included in the match, so "-3+5" goes to negateSum rather than being
		// split at the first "-".
		regex = Pattern.compile("(^\\-)?[\\d\\.]+(\\+|\\-)[\\d\\.]+");//Only examines the addition and the subtraction (but starting with minus implies that the first 2 numbers are summed).
		while (regex.matcher(ret).find()) 
		{
			Matcher m = regex.matcher(ret);
			if (m.find()) 
			{
				String innerMostSum = m.group();
				int i = ret.indexOf(innerMostSum);
				if (innerMostSum.startsWith("-"))
					ret = ret.substring(0, i) + negateSum(innerMostSum) + ret.substring(i + innerMostSum.length());
				else
					ret = ret.substring(0, i) + addOrSubtract(innerMostSum) + ret.substring(i + innerMostSum.length());
			}
		}
		return ret;
	}

	/**
	 * Returns the input unchanged when the split yields fewer than two pieces. Malformed numbers
	 * such as "1.2.3" throw NumberFormatException, which evaluate catches.
	 */
	private static String multiplyOrDivide(String prod)
	{
		String operator = "/";
		String[] opr = null;
		if (prod.contains("*"))
		{
			operator = "*";
			opr = prod.split("\\*");
		}
		else 
			opr = prod.split("/");

		if (opr.length >= 2)
		{
			double res = 0;
			double op1 = Double.valueOf(opr[0]);
			double op2 = Double.valueOf(opr[1]);

			if (operator == "*") 
				res = op1 * op2;
			else 
				res = op1 / op2;

			prod = String.valueOf(res);
		}
		return prod;
	}

	/**
	 * Splits on + if present, otherwise on -. For example, "12.0-5" gives "7.0".
	 */
	private static String addOrSubtract(String sum)
	{
		String operator = "-";
		String[] opr = null;
		if (sum.contains("+"))
		{
			operator = "+";
			opr = sum.split("\\+");
		}
		else 
			opr = sum.split("\\-");

		if (opr.length >= 2)
		{
			double res = 0;
			double op1 = Double.valueOf(opr[0]);
			double op2 = Double.valueOf(opr[1]);

			if (operator == "+") 
				res = op1 + op2;
			else 
				res = op1 - op2;

			sum = String.valueOf(res);
		}
		return sum;
	}

	/**
	 * If the sum beggins with minus, the result must be negated.
	 * */
	private static String negateSum(String sum)
	{
		// Uses -a+b = -(a-b). For example, "-1.0+4" becomes "1.0-4", which gives "-3.0", and the
		// sign flip below gives "3.0".
		sum = sum.substring(1);
		if (sum.contains("+")) sum = sum.replace("+", "-");
		else sum = sum.replace("-", "+");
		sum = addOrSubtract(sum);
		// Flips the sign of the partial result to restore the dropped leading minus.
		if (sum.startsWith("-")) sum = sum.substring(1);
		else sum = "-" + sum;
		return sum;
	}


}
