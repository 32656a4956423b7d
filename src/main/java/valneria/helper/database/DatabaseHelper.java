package valneria.helper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lib.valneria.R;

/**
 * The app's database. Most screens read its tables with "select *" by column position, so the
 * column order below is part of the contract:
 * <ul>
 * <li>rec_table: _id, i_money, i_date, i_kind, i_kinds, i_account, i_remark, i_item, i_create,
 * i_type (1 expense, 2 income), i_photo, i_invoice, i_rev1 (transfer flag), i_gps, i_rate,
 * i_rev3 (place), i_rev4 (e-invoice JSON), i_rev2, i_rev5, i_rev6</li>
 * <li>kind_table, in_kind_table: _id, kindtext, rate, preMoney (budget), pic, sort</li>
 * <li>kinds_table, in_kinds_table: _id, kindid, kindstext, rate, preMoney, pic, sort</li>
 * <li>acc_table: _id, accName, accRate (exchange rate), accMemo, accMoney (balance), accsort,
 * accIcon, accInit (initial amount), accCard ("cardNo,[EasyCard]"), accVerify</li>
 * <li>item_table: _id, itemtext, rev1 (sort)</li>
 * </ul>
 * Values are kept as text the way the screens write them; ids and sort columns are integers so
 * that "order by ... desc" sorts by number.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/** Version of the schema. Backup files without a version are stamped with it too. */
	static final int DATABASE_VERSION = 10023;

	/** File name of the app's database in its databases directory (R.string.database2). */
	public static String databaseName = "valneria_2_db";

	/** First part of the local backup file names, "<prefix>_<time stamp>.iDB". */
	public static String backupFilePrefix = "valneria";

	private static final String[] TABLE_SQL = {
		"CREATE TABLE IF NOT EXISTS rec_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, i_money TEXT, "
				+ "i_date TEXT, i_kind INTEGER, i_kinds INTEGER, i_account INTEGER, i_remark TEXT DEFAULT '', "
				+ "i_item INTEGER, i_create TEXT DEFAULT '', i_type INTEGER, i_photo TEXT DEFAULT '', "
				+ "i_invoice TEXT DEFAULT '', i_rev1 TEXT DEFAULT '0', i_gps TEXT DEFAULT '', i_rate TEXT DEFAULT '1', "
				+ "i_rev3 TEXT DEFAULT '', i_rev4 TEXT DEFAULT '', i_rev2 TEXT DEFAULT '', i_rev5 TEXT DEFAULT '', "
				+ "i_rev6 TEXT DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS kind_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindtext TEXT, "
				+ "rate TEXT DEFAULT '1', preMoney TEXT DEFAULT '0', pic TEXT DEFAULT '', sort INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS in_kind_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindtext TEXT, "
				+ "rate TEXT DEFAULT '1', preMoney TEXT DEFAULT '0', pic TEXT DEFAULT '', sort INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS kinds_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindid INTEGER, "
				+ "kindstext TEXT, rate TEXT DEFAULT '1', preMoney TEXT DEFAULT '0', pic TEXT DEFAULT '', "
				+ "sort INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS in_kinds_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindid INTEGER, "
				+ "kindstext TEXT, rate TEXT DEFAULT '1', preMoney TEXT DEFAULT '0', pic TEXT DEFAULT '', "
				+ "sort INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS acc_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, accName TEXT, "
				+ "accRate TEXT DEFAULT '1', accMemo TEXT DEFAULT '', accMoney TEXT DEFAULT '0', "
				+ "accsort INTEGER DEFAULT 0, accIcon TEXT DEFAULT '', accInit TEXT DEFAULT '0', "
				+ "accCard TEXT DEFAULT '', accVerify TEXT DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS item_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemtext TEXT, "
				+ "rev1 INTEGER DEFAULT 0)"
	};

	/** Expense kinds of a new database, each with its icon and sub-kinds. */
	private static final String[][] EXPENSE_KINDS = {
		{"餐飲", "k1", "早餐", "午餐", "晚餐", "飲料點心"},
		{"交通", "k2", "大眾運輸", "計程車", "加油", "停車費"},
		{"購物", "k3", "日用品", "服飾", "3C 家電"},
		{"娛樂", "k4", "電影", "旅遊", "運動"},
		{"居家", "k5", "房租", "水電瓦斯", "電話網路"},
		{"醫療", "k6", "看診", "藥品"},
		{"其他", "k99", "手續費", "其他"}
	};

	/** Income kinds of a new database. */
	private static final String[][] INCOME_KINDS = {
		{"薪資", "i1", "月薪", "獎金"},
		{"投資", "i2", "利息", "股利"},
		{"其他收入", "i99", "其他"}
	};

	private final boolean appDatabase;
	private SQLiteDatabase database;

	public DatabaseHelper(Context context) {
		super(context, currentName(context), null, DATABASE_VERSION);
		appDatabase = true;
		// Plain rollback journal, so the database file itself always holds the data (the cloud
		// backup uploads the file as it is).
		setWriteAheadLoggingEnabled(false);
	}

	/**
	 * Another database file with the same tables: a name in the databases directory or an
	 * absolute path. It gets no default rows.
	 */
	protected DatabaseHelper(Context context, String nameOrPath, int version) {
		super(context, nameOrPath, null, version);
		appDatabase = false;
		setWriteAheadLoggingEnabled(false);
	}

	private static String currentName(Context context) {
		databaseName = context.getString(R.string.database2);
		return databaseName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		prepareDatabase(db);
		if (appDatabase) {
			insertDefaultRows(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Older files keep their rows; only missing tables are added.
		prepareDatabase(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A file of a newer version is used as it is.
	}

	/**
	 * Creates the tables that the database does not have yet.
	 */
	public void prepareDatabase(SQLiteDatabase db) {
		for (String sql : TABLE_SQL) {
			db.execSQL(sql);
		}
	}

	/**
	 * A new database gets one account, one item and a set of expense and income kinds, so that
	 * the record editor has something to pick.
	 */
	private void insertDefaultRows(SQLiteDatabase db) {
		insertKinds(db, "kind_table", "kinds_table", EXPENSE_KINDS);
		insertKinds(db, "in_kind_table", "in_kinds_table", INCOME_KINDS);
		db.insert("acc_table", null, accountValues("現金", "1", "", "m1", "0", "", ""));
		ContentValues item = new ContentValues();
		item.put("itemtext", "一般");
		db.insert("item_table", null, item);
	}

	private void insertKinds(SQLiteDatabase db, String kindTable, String subKindTable, String[][] kinds) {
		for (String[] kind : kinds) {
			long kindId = db.insert(kindTable, null, kindValues(kind[0], kind[1]));
			for (int i = 2; i < kind.length; i++) {
				db.insert(subKindTable, null, subKindValues((int) kindId, kind[i]));
			}
		}
	}

	/**
	 * The open database. A caller may close it; the next call opens it again.
	 */
	public SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = getWritableDatabase();
		}
		return database;
	}

	public void setDatabase(SQLiteDatabase db) {
		database = db;
	}

	/**
	 * Forgets the database handed out; the next getDatabase takes the helper's one again.
	 */
	public void release() {
		database = null;
	}

	/**
	 * Every row of a table, in table order.
	 */
	public Cursor queryTable(String table) {
		return getDatabase().rawQuery("select * from " + table, null);
	}

	/**
	 * Sets one column of the row with this _id.
	 */
	public void updateField(String table, int id, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		getDatabase().update(table, values, "_id=?", new String[] {Integer.toString(id)});
	}

	public void deleteById(String table, int id) {
		getDatabase().delete(table, "_id=?", new String[] {Integer.toString(id)});
	}

	/**
	 * Deletes a main kind with its sub-kinds and its records. type 1 is an expense kind, any
	 * other an income kind.
	 */
	public void deleteKind(int kindId, int type) {
		SQLiteDatabase db = getDatabase();
		String id = Integer.toString(kindId);
		db.delete(type == 1 ? "kind_table" : "in_kind_table", "_id=?", new String[] {id});
		db.delete(type == 1 ? "kinds_table" : "in_kinds_table", "kindid=?", new String[] {id});
		db.delete("rec_table", "i_kind=? and i_type=?", new String[] {id, type == 1 ? "1" : "2"});
	}

	/**
	 * Deletes a sub-kind with its records. type 1 is an expense sub-kind, any other an income one.
	 */
	public void deleteSubKind(int subKindId, int type) {
		SQLiteDatabase db = getDatabase();
		String id = Integer.toString(subKindId);
		db.delete(type == 1 ? "kinds_table" : "in_kinds_table", "_id=?", new String[] {id});
		db.delete("rec_table", "i_kinds=? and i_type=?", new String[] {id, type == 1 ? "1" : "2"});
	}

	/**
	 * Deletes an item with its records.
	 */
	public void deleteItem(int itemId) {
		SQLiteDatabase db = getDatabase();
		String id = Integer.toString(itemId);
		db.delete("item_table", "_id=?", new String[] {id});
		db.delete("rec_table", "i_item=?", new String[] {id});
	}

	/**
	 * Deletes an account with its records.
	 */
	public void deleteAccount(int accountId) {
		SQLiteDatabase db = getDatabase();
		String id = Integer.toString(accountId);
		db.delete("acc_table", "_id=?", new String[] {id});
		db.delete("rec_table", "i_account=?", new String[] {id});
	}

	/**
	 * Adds an expense record (i_type 1). transferFlag is i_rev1: "0" a normal record, "1" a leg
	 * of a transfer, "2" a transfer fee.
	 */
	public void insertRecord(String money, String date, String kindId, String subKindId, String accountId,
			String remark, String itemId, String createTime, String photo, String invoice, String gps,
			String location, String transferFlag, String rate, String einvoiceJson) {
		ContentValues values = recordValues(money, date, kindId, subKindId, accountId, remark, itemId,
				createTime, photo, invoice, gps, location, rate);
		values.put("i_type", 1);
		values.put("i_rev1", transferFlag);
		values.put("i_rev4", einvoiceJson);
		getDatabase().insert("rec_table", null, values);
	}

	/**
	 * Adds an income record (i_type 2).
	 */
	public void insertRecord(String money, String date, String kindId, String subKindId, String accountId,
			String remark, String itemId, String createTime, String photo, String invoice, String gps,
			String location, String transferFlag, String rate) {
		ContentValues values = recordValues(money, date, kindId, subKindId, accountId, remark, itemId,
				createTime, photo, invoice, gps, location, rate);
		values.put("i_type", 2);
		values.put("i_rev1", transferFlag);
		getDatabase().insert("rec_table", null, values);
	}

	/**
	 * Rewrites an expense record, its e-invoice JSON included.
	 */
	public void updateRecord(String id, String money, String date, String kindId, String subKindId,
			String accountId, String remark, String itemId, String createTime, String photo, String invoice,
			String gps, String location, String rate, String einvoiceJson) {
		ContentValues values = recordValues(money, date, kindId, subKindId, accountId, remark, itemId,
				createTime, photo, invoice, gps, location, rate);
		values.put("i_rev4", einvoiceJson);
		getDatabase().update("rec_table", values, "_id=?", new String[] {id});
	}

	/**
	 * Rewrites an income record.
	 */
	public void updateRecord(String id, String money, String date, String kindId, String subKindId,
			String accountId, String remark, String itemId, String createTime, String photo, String invoice,
			String gps, String location, String rate) {
		ContentValues values = recordValues(money, date, kindId, subKindId, accountId, remark, itemId,
				createTime, photo, invoice, gps, location, rate);
		getDatabase().update("rec_table", values, "_id=?", new String[] {id});
	}

	private ContentValues recordValues(String money, String date, String kindId, String subKindId,
			String accountId, String remark, String itemId, String createTime, String photo, String invoice,
			String gps, String location, String rate) {
		ContentValues values = new ContentValues();
		values.put("i_money", money);
		values.put("i_date", date);
		values.put("i_kind", kindId);
		values.put("i_kinds", subKindId);
		values.put("i_account", accountId);
		values.put("i_remark", remark);
		values.put("i_item", itemId);
		values.put("i_create", createTime);
		values.put("i_photo", photo);
		values.put("i_invoice", invoice);
		values.put("i_gps", gps);
		values.put("i_rev3", location);
		values.put("i_rate", rate);
		return values;
	}

	/** Adds an expense kind with its icon name ("k1"). */
	public void addKind(String name, String pic) {
		getDatabase().insert("kind_table", null, kindValues(name, pic));
	}

	/** Adds an income kind with its icon name ("i1"). */
	public void addIncomeKind(String name, String pic) {
		getDatabase().insert("in_kind_table", null, kindValues(name, pic));
	}

	/** Adds an expense sub-kind under the kind with this id. */
	public void addSubKind(int kindId, String name) {
		getDatabase().insert("kinds_table", null, subKindValues(kindId, name));
	}

	/** Adds an income sub-kind under the income kind with this id. */
	public void insertIncomeSubKind(int kindId, String name) {
		getDatabase().insert("in_kinds_table", null, subKindValues(kindId, name));
	}

	private ContentValues kindValues(String name, String pic) {
		ContentValues values = new ContentValues();
		values.put("kindtext", name);
		values.put("rate", "1");
		values.put("pic", pic);
		values.put("sort", 0);
		return values;
	}

	private ContentValues subKindValues(int kindId, String name) {
		ContentValues values = new ContentValues();
		values.put("kindid", kindId);
		values.put("kindstext", name);
		values.put("rate", "1");
		values.put("sort", 0);
		return values;
	}

	public void addItem(String name) {
		ContentValues values = new ContentValues();
		values.put("itemtext", name);
		values.put("rev1", 0);
		getDatabase().insert("item_table", null, values);
	}

	/**
	 * Adds an account; its balance starts at the initial amount. Returns the new account's id.
	 */
	public long addAccount(String name, String rate, String memo, String icon, String initMoney) {
		return addAccount(name, rate, memo, icon, initMoney, "", "");
	}

	/**
	 * Adds an account with its card ("cardNo,[EasyCard]") and verify code.
	 */
	public long addAccount(String name, String rate, String memo, String icon, String initMoney, String card,
			String verify) {
		return getDatabase().insert("acc_table", null, accountValues(name, rate, memo, icon, initMoney, card, verify));
	}

	private ContentValues accountValues(String name, String rate, String memo, String icon, String initMoney,
			String card, String verify) {
		ContentValues values = new ContentValues();
		values.put("accName", name);
		values.put("accRate", rate);
		values.put("accMemo", memo);
		values.put("accMoney", initMoney);
		values.put("accsort", 0);
		values.put("accIcon", icon);
		values.put("accInit", initMoney);
		values.put("accCard", card);
		values.put("accVerify", verify);
		return values;
	}

	/**
	 * Rewrites an account without a card. The balance is left as it is.
	 */
	public void updateAccount(String id, String name, String rate, String memo, String icon, String initMoney) {
		updateAccount(id, name, rate, memo, icon, initMoney, "", "");
	}

	/**
	 * Rewrites an account with its card and verify code. The balance is left as it is.
	 */
	public void updateAccount(String id, String name, String rate, String memo, String icon, String initMoney,
			String card, String verify) {
		ContentValues values = new ContentValues();
		values.put("accName", name);
		values.put("accRate", rate);
		values.put("accMemo", memo);
		values.put("accIcon", icon);
		values.put("accInit", initMoney);
		values.put("accCard", card);
		values.put("accVerify", verify);
		getDatabase().update("acc_table", values, "_id=?", new String[] {id});
	}
}
