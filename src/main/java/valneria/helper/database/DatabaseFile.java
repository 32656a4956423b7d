package valneria.helper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import valneria.model.Account2;

import java.util.ArrayList;
import java.util.List;

/**
 * A database file other than the app's own: a backup (.iDB, .sdb) in the backup folder, given by
 * its path, or an older database of the app, given by its name. Tables are copied between it and
 * the app's database (DatabaseHelper) column by column in table order, the order in which the app
 * reads them; a table with fewer columns fills the first ones.
 */
public class DatabaseFile extends DatabaseHelper {

	private final Context context;

	public DatabaseFile(Context context, String nameOrPath, int version) {
		super(context, nameOrPath, version);
		this.context = context;
	}

	/**
	 * Replaces every row of the table in dst with the rows of the same table in src. A table that
	 * src does not have leaves dst as it is.
	 */
	public void copyTable(DatabaseHelper src, DatabaseHelper dst, String table) {
		SQLiteDatabase from = src.getDatabase();
		SQLiteDatabase to = dst.getDatabase();
		if (!hasTable(from, table)) {
			return;
		}
		if (!hasTable(to, table)) {
			dst.prepareDatabase(to);
		}
		List<String> names = columnsOf(to, table);
		Cursor cursor = from.rawQuery("select * from " + table, null);
		try {
			int count = Math.min(names.size(), cursor.getColumnCount());
			to.beginTransaction();
			try {
				to.delete(table, null, null);
				while (cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					for (int index = 0; index < count; index++) {
						String name = names.get(index);
						switch (cursor.getType(index)) {
							case Cursor.FIELD_TYPE_NULL:
								values.putNull(name);
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								values.put(name, cursor.getLong(index));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								values.put(name, cursor.getDouble(index));
								break;
							case Cursor.FIELD_TYPE_BLOB:
								values.put(name, cursor.getBlob(index));
								break;
							default:
								values.put(name, cursor.getString(index));
						}
					}
					to.insertOrThrow(table, null, values);
				}
				to.setTransactionSuccessful();
			} finally {
				to.endTransaction();
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The number of records (rec_table rows) in this file.
	 */
	public int getRecordCount() {
		SQLiteDatabase db = getDatabase();
		if (!hasTable(db, "rec_table")) {
			return 0;
		}
		Cursor cursor = db.rawQuery("select count(*) from rec_table", null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * After the tables of a file of another kind were restored into the app's database, every
	 * account balance is computed again from its initial amount and its records.
	 */
	public void completeDbRestore(DatabaseHelper helper) {
		DBMethod dbMethod = new DBMethod();
		for (Account2 account : dbMethod.getAccounts(context)) {
			dbMethod.recalculateAccountMoney(context, account);
		}
	}

	private static boolean hasTable(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name=?",
				new String[] {table});
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}

	private static List<String> columnsOf(SQLiteDatabase db, String table) {
		List<String> columns = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select * from " + table + " limit 0", null);
		for (String name : cursor.getColumnNames()) {
			columns.add(name);
		}
		cursor.close();
		return columns;
	}
}
