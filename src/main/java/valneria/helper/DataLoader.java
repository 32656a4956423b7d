package valneria.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.valneria.R;

import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;
import valneria.model.Account2;
import valneria.model.CategoryRecord;
import valneria.model.Kind;
import valneria.utils.AppUtils;
import valneria.utils.DialogUtilis;

import java.util.List;

/**
 * The "add new" dialogs of the pickers: each one inserts the row and hands back the list read
 * again from the database, with the new row last. Also the kind dialog of the budget screen and
 * the lookups of a row by its id.
 */
public class DataLoader {

	/** Any callback that the dialogs of this class and AccountDialog accept. */
	public interface DataCallback {
	}

	/** The add dialogs' answer: the reloaded list, or cancel, or refused input. */
	public interface LoadCallback extends DataCallback {
		void onAdded(List<? extends CategoryRecord> list);

		void onCancelled();

		void onFailed();
	}

	/** AccountDialog's answer to the accounts screen: the account saved. */
	public interface AccountSaveListener extends DataCallback {
		void onSaved(boolean isNew, Account2 account);
	}

	/** The kind dialog's answer: the kind was added or changed. */
	public interface Callback {
		void onDone();
	}

	/** Icon tiles of the expense kind picker (layout kindicon) and the icon each one sets. */
	private static final int[] EXPENSE_ICON_IDS = {
		R.id.preIcon_kind1, R.id.preIcon_kind2, R.id.preIcon_kind3, R.id.preIcon_kind4, R.id.preIcon_kind5,
		R.id.preIcon_kind6, R.id.preIcon_kind7, R.id.preIcon_kind8, R.id.preIcon_kind9, R.id.preIcon_kind10,
		R.id.preIcon_kind11, R.id.preIcon_kind12, R.id.preIcon_kind13, R.id.preIcon_kind14, R.id.preIcon_kind15,
		R.id.preIcon_kind16, R.id.preIcon_kind17, R.id.preIcon_kind18, R.id.preIcon_kind19, R.id.preIcon_kind99,
		R.id.preIcon_kind101, R.id.preIcon_kind102, R.id.preIcon_kind103, R.id.preIcon_kind104,
		R.id.preIcon_kind105, R.id.preIcon_kind106, R.id.preIcon_kind107, R.id.preIcon_kind108,
		R.id.preIcon_kind109, R.id.preIcon_kind110, R.id.preIcon_kind111, R.id.preIcon_kind112,
		R.id.preIcon_kind113, R.id.preIcon_kind114, R.id.preIcon_kind115, R.id.preIcon_kind116,
		R.id.preIcon_kind117, R.id.preIcon_kind118, R.id.preIcon_kind119, R.id.preIcon_kind120
	};
	private static final String[] EXPENSE_ICONS = {
		"k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9", "k10",
		"k11", "k12", "k13", "k14", "k15", "k99", "k17", "k18", "k19", "k99",
		"k101", "k102", "k103", "k104", "k105", "k106", "k107", "k108", "k109", "k110",
		"k111", "k112", "k113", "k114", "k115", "k116", "k117", "k118", "k119", "k120"
	};

	/** Icon tiles of the income kind picker (layout kindicon_in). */
	private static final int[] INCOME_ICON_IDS = {
		R.id.preIcon_in_kind1, R.id.preIcon_in_kind2, R.id.preIcon_in_kind3, R.id.preIcon_in_kind4,
		R.id.preIcon_in_kind5, R.id.preIcon_in_kind6, R.id.preIcon_in_kind7, R.id.preIcon_in_kind8,
		R.id.preIcon_in_kind9, R.id.preIcon_in_kind99
	};
	private static final String[] INCOME_ICONS = {
		"i1", "i2", "i3", "i4", "i5", "i6", "i7", "i8", "i9", "i99"
	};

	/**
	 * Asks for the name and icon of a new main kind and adds it.
	 */
	public void addKind(final Context context, final LoadCallback callback, final DBMethod.EKindMode kindMode) {
		final boolean expense = kindMode == DBMethod.EKindMode.expense;
		showKindInput(context, context.getString(expense ? R.string.out_new_kind : R.string.in_new_kind), "",
				expense ? "k99" : "i99", kindMode, new AddListener(callback) {
					@Override
					public void onInput(String name, String icon) {
						DatabaseHelper dbHelper = new DatabaseHelper(context);
						if (expense) {
							dbHelper.addKind(name, icon);
						} else {
							dbHelper.addIncomeKind(name, icon);
						}
						dbHelper.close();
						callback.onAdded(new DBMethod().getKinds(context, kindMode));
					}
				});
	}

	/**
	 * Asks for the name of a new sub-kind of the given kind and adds it.
	 */
	public void addSubKind(final Context context, final LoadCallback callback, final DBMethod.EKindMode kindMode,
			final Kind kind) {
		final boolean expense = kindMode == DBMethod.EKindMode.expense;
		showNameInput(context, context.getString(expense ? R.string.out_new_skind : R.string.in_new_skind),
				new AddListener(callback) {
					@Override
					public void onInput(String name, String icon) {
						DatabaseHelper dbHelper = new DatabaseHelper(context);
						if (expense) {
							dbHelper.addSubKind(kind.id, name);
						} else {
							dbHelper.insertIncomeSubKind(kind.id, name);
						}
						dbHelper.close();
						callback.onAdded(new DBMethod().getSubKinds(context, kindMode, kind));
					}
				});
	}

	/**
	 * Opens the account dialog for a new account; it answers through the same callback.
	 */
	public void addAccount(Context context, LoadCallback callback) {
		new AccountDialog().show2(context, true, new Account2(), callback);
	}

	/**
	 * Asks for the name of a new item and adds it.
	 */
	public void addItem(final Context context, final LoadCallback callback) {
		showNameInput(context, context.getString(R.string.out_new_item), new AddListener(callback) {
			@Override
			public void onInput(String name, String icon) {
				DatabaseHelper dbHelper = new DatabaseHelper(context);
				dbHelper.addItem(name);
				dbHelper.close();
				callback.onAdded(new DBMethod().getItems(context));
			}
		});
	}

	/**
	 * The budget screen's kind dialog: adds a new kind, or renames an existing one and changes
	 * its icon (the Kind given is changed too). An empty name changes nothing.
	 */
	public void showKindDialog(final Activity activity, final boolean isNew, final Kind kind, final Callback callback,
			final DBMethod.EKindMode kindMode) {
		final boolean expense = kindMode == DBMethod.EKindMode.expense;
		String title = isNew ? activity.getString(expense ? R.string.out_new_kind : R.string.in_new_kind)
				: activity.getString(R.string.pre_menu1);
		String icon = AppUtils.isEmpty(kind.icon) ? (expense ? "k99" : "i99") : kind.icon;
		showKindInput(activity, title, isNew ? "" : kind.name, icon, kindMode, new InputListener() {
			@Override
			public void onInput(String name, String icon) {
				DatabaseHelper dbHelper = new DatabaseHelper(activity);
				String table = expense ? "kind_table" : "in_kind_table";
				if (isNew) {
					if (expense) {
						dbHelper.addKind(name, icon);
					} else {
						dbHelper.addIncomeKind(name, icon);
					}
				} else {
					dbHelper.updateField(table, kind.id, "kindtext", name);
					dbHelper.updateField(table, kind.id, "pic", icon);
				}
				dbHelper.close();
				kind.name = name;
				kind.icon = icon;
				callback.onDone();
			}

			@Override
			public void onEmpty() {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * The list index of the row with this id, or -1.
	 */
	public static int indexOfId(List<? extends CategoryRecord> list, int id) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether an account icon number ("m11" gives 11) stands for an asset; 11 is a liability.
	 */
	public static boolean isAssetIcon(int iconNo) {
		return iconNo != 11;
	}

	/** The answer of an input dialog; icon is null where the dialog has no icon. */
	private interface InputListener {
		void onInput(String name, String icon);

		void onEmpty();

		void onCancel();
	}

	/** The add dialogs answer an empty name and a cancel through the LoadCallback. */
	private abstract static class AddListener implements InputListener {
		private final LoadCallback callback;

		AddListener(LoadCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onEmpty() {
			callback.onFailed();
		}

		@Override
		public void onCancel() {
			callback.onCancelled();
		}
	}

	private void showKindInput(final Context context, String title, String name, String icon,
			DBMethod.EKindMode kindMode, final InputListener listener) {
		View view = LayoutInflater.from(context).inflate(R.layout.kindinput, null);
		final EditText nameInput = (EditText) view.findViewById(R.id.input_kind);
		TextView nameTitle = (TextView) view.findViewById(R.id.inputtitle_kind);
		final ImageView iconView = (ImageView) view.findViewById(R.id.preIcon_kind);
		nameTitle.setVisibility(View.GONE);
		nameInput.setText(name);
		final String[] chosenIcon = {icon};
		iconView.setImageResource(AppUtils.getDrawableId(context, icon));
		final boolean expense = kindMode == DBMethod.EKindMode.expense;
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIconPicker(context, expense, new IconListener() {
					@Override
					public void onIcon(String code) {
						chosenIcon[0] = code;
						iconView.setImageResource(AppUtils.getDrawableId(context, code));
					}
				});
			}
		});
		showInput(context, title, view, nameInput, chosenIcon, listener);
	}

	private interface IconListener {
		void onIcon(String code);
	}

	private void showIconPicker(Context context, boolean expense, final IconListener listener) {
		View view = LayoutInflater.from(context).inflate(expense ? R.layout.kindicon : R.layout.kindicon_in, null);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
		int[] ids = expense ? EXPENSE_ICON_IDS : INCOME_ICON_IDS;
		final String[] codes = expense ? EXPENSE_ICONS : INCOME_ICONS;
		for (int i = 0; i < ids.length; i++) {
			final String code = codes[i];
			View tile = view.findViewById(ids[i]);
			if (tile != null) {
				tile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onIcon(code);
						dialog.dismiss();
					}
				});
			}
		}
		dialog.show();
	}

	private void showNameInput(Context context, String title, InputListener listener) {
		View view = LayoutInflater.from(context).inflate(R.layout.datainput, null);
		showInput(context, title, view, (EditText) view.findViewById(R.id.input), new String[1], listener);
	}

	/** The OK/Cancel dialog around an input view; icon[0] is the icon chosen, if any. */
	private void showInput(final Context context, String title, View view, final EditText nameInput,
			final String[] icon, final InputListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = nameInput.getText().toString();
						if (AppUtils.isEmpty(text)) {
							DialogUtilis.showAlert(context, context.getString(R.string.alert_title),
									context.getString(R.string.msg_addnull));
							listener.onEmpty();
						} else {
							listener.onInput(text, icon[0]);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}
}
