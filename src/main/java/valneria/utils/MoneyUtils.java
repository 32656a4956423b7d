package valneria.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic on amount strings, so sums of many records do not pick up float error.
 * Text that is not a number counts as 0. Results are plain decimal text ("12.5", "-3").
 */
public class MoneyUtils {

	private static BigDecimal toDecimal(String value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	private static String plain(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	public static String add(String a, String b) {
		return plain(toDecimal(a).add(toDecimal(b)));
	}

	public static String subtract(String a, String b) {
		return plain(toDecimal(a).subtract(toDecimal(b)));
	}

	public static String multiply(String a, String b) {
		return plain(toDecimal(a).multiply(toDecimal(b)));
	}

	/** Rounded half up to scale decimals, keeping them: round("32.5", 2) gives "32.50". */
	public static String round(String value, int scale) {
		return toDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String abs(String value) {
		return plain(toDecimal(value).abs());
	}

	/**
	 * The factor that turns an amount of the source account into the destination's: the source
	 * rate over the destination rate (rates as the accounts keep them, "30" meaning 30:1; empty
	 * or 0 counts as 1), at scale decimals.
	 */
	public static String exchangeRate(String srcRate, String dstRate, int scale) {
		BigDecimal src = toDecimal(srcRate);
		BigDecimal dst = toDecimal(dstRate);
		if (src.signum() == 0) {
			src = BigDecimal.ONE;
		}
		if (dst.signum() == 0) {
			dst = BigDecimal.ONE;
		}
		return src.divide(dst, scale, RoundingMode.HALF_UP).toPlainString();
	}

	/** True when the text is a plain decimal number ("12", "-3.5"). */
	public static boolean isNumber(String value) {
		if (value == null || value.trim().length() == 0) {
			return false;
		}
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A float amount as plain text rounded to two decimals, without grouping: 12.5f gives "12.5". */
	public static String formatFloat(float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return "0";
		}
		return plain(new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP));
	}
}
