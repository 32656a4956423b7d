package valneria.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Resources of the theme chosen in the settings (pref keyBG, "0" = the default theme).
 *
 * Each mode names a resource; theme 0 uses the name as listed below, theme n the name with n
 * appended (header_bg2, text_color2, ...; bottom_btn_bg&lt;n&gt;). A theme without its own resource
 * falls back to theme 0's.
 */
public class ThemeLib {

	public enum EBgMode {
		HeaderBG, BG, BottomBtnBG, BtnBackColor, BtnTextColor, TextColor, DlgTopBG, BtnExpense
	}

	private final Context context;
	private final int themeIndex;

	public ThemeLib(Context context) {
		this.context = context;
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("keyBG", "0");
		int index;
		try {
			index = Integer.parseInt(value);
		} catch (Exception e) {
			index = 0;
		}
		this.themeIndex = index;
	}

	/** The chosen theme's number (0 = default). */
	public int getThemeIndex() {
		return themeIndex;
	}

	/**
	 * The resource for mode under the chosen theme: a drawable for the backgrounds (HeaderBG, BG,
	 * BottomBtnBG, DlgTopBG, BtnExpense), a color or color state list for BtnBackColor,
	 * BtnTextColor and TextColor.
	 */
	public int getResId(EBgMode mode) {
		String base;
		String theme0;
		String type = "drawable";
		switch (mode) {
			case HeaderBG:
				base = "header_bg";
				theme0 = base;
				break;
			case BG:
				base = "bg_main";
				theme0 = base;
				break;
			case BottomBtnBG:
				base = "bottom_btn_bg";
				theme0 = "bottom_btn_bg0";
				break;
			case DlgTopBG:
				base = "dlg_top_bg";
				theme0 = base;
				break;
			case BtnExpense:
				base = "btn_expense";
				theme0 = base;
				break;
			case BtnBackColor:
				base = "btn_back_color";
				theme0 = base;
				type = "color";
				break;
			case BtnTextColor:
				base = "btn_text_color";
				theme0 = base;
				type = "color";
				break;
			default:
				base = "text_color";
				theme0 = base;
				type = "color";
				break;
		}
		int id = 0;
		if (themeIndex != 0) {
			id = lookup(base + themeIndex, type);
		}
		if (id == 0) {
			id = lookup(theme0, type);
		}
		if (id == 0 && type.equals("color")) {
			id = android.R.color.black;
		}
		return id;
	}

	private int lookup(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
