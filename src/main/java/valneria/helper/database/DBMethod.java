/*
 * Exports bookkeeping records to spreadsheet files, copies the seven bookkeeping tables between
 * the live database and backup files, and reads categories, accounts, projects and record counts
 * into model objects. Each export starts from a date range dialog. It loads the lookup tables into
 * parallel id/value lists held in fields, then joins each rec_table row against those lists by id
 * while writing a SpreadsheetML workbook or a Big5 CSV. Backup and restore run on worker threads
 * and report back through runOnUiThread. The exports, backup and restore share the dbHelper field,
 * while each read method opens its own DatabaseHelper.
 */
package valneria.helper.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import valneria.model.Account2;
import valneria.model.Item;
import valneria.model.Kind;
import valneria.model.Record;
import valneria.model.SubKind;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.utils.MoneyUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Use the DatabaseHelper constructor before calling showBackupDialog, showRestoreDialog or
 * restoreDatabase, because those paths use dbHelper without creating one. The exports create their
 * own helper, and backupAllDatabases checks for null, so both work with the no-argument
 * constructor.
 */
public class DBMethod {

	/**
	 * The three lists run in parallel: entry i of kindIds, kindNames and kindIcons comes from the
	 * same kind_table row, in cursor order. The exports pass an id list together with the matching
	 * value list to AppConfig.valueById to turn a record's kind id into a name.
	 */
	private List<String> kindNames = new ArrayList<String>();
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> kindIcons = new ArrayList<String>();

	/**
	 * Filled from kinds_table, with the name taken from column 2 and the id from column 0. The
	 * exports join record column 4 against these lists for expense rows.
	 */
	private List<String> subKindNames = new ArrayList<String>();
	private List<Integer> subKindIds = new ArrayList<Integer>();

	private List<String> itemNames = new ArrayList<String>();
	private List<Integer> itemIds = new ArrayList<Integer>();

	/**
	 * These are the income counterparts of the kind lists, loaded from in_kind_table and used only
	 * for rows whose type is "2".
	 */
	private List<String> inKindNames = new ArrayList<String>();
	private List<Integer> inKindIds = new ArrayList<Integer>();
	private List<String> inKindIcons = new ArrayList<String>();

	/**
	 * Income sub-kinds come from in_kinds_table, name column 2, and are joined against record
	 * column 4 on income rows.
	 */
	private List<String> inSubKindNames = new ArrayList<String>();
	private List<Integer> inSubKindIds = new ArrayList<Integer>();

	/**
	 * accountRates holds column 2 of acc_table. The exports multiply each amount by the rate of
	 * the record's account, so this list must stay aligned index by index with accountIds.
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountRates = new ArrayList<String>();

	/**
	 * Each export reassigns these public cursors and closes them right after its loader loop, so a
	 * closed or stale cursor may be left in them afterwards.
	 */
	public Cursor kindCursor;
	public Cursor kindsCursor;
	public Cursor inKindCursor;
	public Cursor inKindsCursor;
	public Cursor itemCursor;
	public Cursor accountCursor;

	/**
	 * Holds the filtered rec_table query of the running export. It is closed on both the success
	 * path and the failure path.
	 */
	public Cursor exportCursor;

	/**
	 * The helper shared by the exports, backup and restore paths. Each export replaces it with a
	 * new helper and releases it at the end.
	 */
	public DatabaseHelper dbHelper;
	public DatabaseFile dbCopier;

	/**
	 * Leaves dbHelper null until an export assigns it.
	 */
	public DBMethod(){}
	public DBMethod(final DatabaseHelper tdbHelper) {
		dbHelper = tdbHelper;
	}

	/**
	 * The current range text, in the form year/MM/dd, shared by both export dialogs. The picker
	 * listeners overwrite it, and the OK button reads whichever value was set last.
	 */
	private StringBuilder startDateText;
	private StringBuilder endDateText;
	/**
	 * Show XML Export Dialog
	 */
	public void showXmlExportDialog(final Activity activity, final String filename, String startDate, String endDate) {
		// The XML export dialog is built from the searchexp layout, with one picker for the start
		// of the range and one for the end. Pressing OK runs exportXml on the UI thread.
		LayoutInflater factory = LayoutInflater.from(activity);
		final View FormView = factory.inflate(R.layout.searchexp, null);
		DatePicker tDatePicker_Start = (DatePicker)FormView.findViewById(R.id.s_startDate);
		DatePicker tDatePicker_End = (DatePicker)FormView.findViewById(R.id.s_endDate);
		EditText oRemark = (EditText)FormView.findViewById(R.id.oRemark);

		// Every TextView inside both pickers is disabled, so the typed date fields cannot be
		// edited.
		disableTextViews(tDatePicker_Start);
		disableTextViews(tDatePicker_End);

		//Start DateDialog
		Calendar tCalendar;
		tCalendar = Calendar.getInstance();
		// With startDay 0 the range starts on day 1 of the current month. Otherwise it starts on
		// that day number, so startDay 25 gives the 25th of this month.
		if(AppConfig.startDay==0){
			tCalendar.set(Calendar.DATE, 1);
		} else {
			tCalendar.set(Calendar.DATE, AppConfig.startDay);
		}
		// The month is zero-based in Calendar and twoDigits pads it, so month index 2 with day 5
		// ends in "/03/05". Zero padding lets plain string comparison in SQL order these dates
		// correctly.
		startDateText = new StringBuilder()
			.append(tCalendar.get(Calendar.YEAR)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.MONTH) + 1)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.DAY_OF_MONTH)));
		// DatePicker takes the zero-based month, and the listener adds 1 back before formatting.
		tDatePicker_Start.init(
			tCalendar.get(Calendar.YEAR),
			tCalendar.get(Calendar.MONTH),
			tCalendar.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					startDateText = new StringBuilder()
					.append(year).append("/")
					.append(AppConfig.twoDigits(monthOfYear + 1)).append("/")
					.append(AppConfig.twoDigits(dayOfMonth));
						
				}
			});
			
		//End DateDialog
		if(AppConfig.endDay==0){
			// The same calendar is reused here, so with endDay 0 the range ends on the last day of
			// the start month. For example, a 30-day month ends on day 30.
			tCalendar.set(Calendar.DATE, tCalendar.getActualMaximum(Calendar.DATE));
		} else {
			// The day is set to 1 before the month is moved forward. Otherwise a start on the 31st
			// would roll past a shorter next month, for example 31 February would turn into a
			// March date.
			tCalendar.set(Calendar.DATE, 1);
			tCalendar.set(Calendar.MONTH, tCalendar.get(Calendar.MONTH)+1);
			// The day is clamped to the length of the next month. With endDay 31 and a 30-day next
			// month, the range ends on day 30. Setting MONTH to 12 in December rolls the year
			// forward, because Calendar is lenient by default.
			tCalendar.set(Calendar.DATE, Math.min(AppConfig.endDay, tCalendar.getActualMaximum(Calendar.DATE)));
		}
		endDateText = new StringBuilder()
			.append(tCalendar.get(Calendar.YEAR)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.MONTH) + 1)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.DAY_OF_MONTH)));
		// The end picker starts on the computed end date, and its listener keeps endDateText in
		// step with it.
		tDatePicker_End.init(
			tCalendar.get(Calendar.YEAR),
			tCalendar.get(Calendar.MONTH),
			tCalendar.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					endDateText = new StringBuilder()
					.append(year).append("/")
					.append(AppConfig.twoDigits(monthOfYear + 1)).append("/")
					.append(AppConfig.twoDigits(dayOfMonth));
				}
			});

		// Cancel does nothing, so the dialog simply closes without exporting.
		new AlertDialog.Builder(activity)
			.setTitle(activity.getResources().getString(R.string.rec_search))
			.setView(FormView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Bundle bundle = new Bundle();
					bundle.putString("startDate", startDateText.toString());
					bundle.putString("endDate", endDateText.toString());

					// The file name is the one the caller passes. The
					// dates are the last values picked, or the defaults set above if the pickers
					// were not touched.
					exportXml(activity, filename, startDateText.toString(), endDateText.toString());
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}
			
	/**
	 * Writes the rec_table rows inside the range, newest first, as one Detail worksheet. The file
	 * goes to /valneria/xml/filename and is then offered through a share chooser. Success or
	 * failure is only shown as a message, and the method returns true whenever it returns.
	 */
	public boolean exportXml(Activity activity, String filename, String startDate, String endDate) {
		String subKindName_Str;
		String kindName_Str;		
		String tAccountName;
		String FirstLineStr;
		// accMoney is the account rate used as a multiplier, and money is the converted subtotal.
		// Both are reset for each row.
		float accMoney=1;
		float money=0;
		// Files go under /valneria/xml on external storage. mkdirs creates the folder first and
		// does nothing when it already exists.
		final String path=Environment.getExternalStorageDirectory()+"/valneria/xml/"+filename;

		File tFile=new File(Environment.getExternalStorageDirectory()+"/valneria/xml/");
		tFile.mkdirs();
		// The fixed workbook prolog with its namespaces and one default style, up to the opening
		// Table tag. The Created value comes from DateUtils.getDateString(0).
		String xmlFirstLine_Str = "<?xml version=\"1.0\"?>\r\n" +
				"<?mso-application progid=\"Excel.Sheet\"?>\r\n" +
				"<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"\r\n" +
				"xmlns:o=\"urn:schemas-microsoft-com:office:office\"\r\n" +
				"xmlns:x=\"urn:schemas-microsoft-com:office:excel\"\r\n" +
				"xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"\r\n" +
				"xmlns:html=\"http://www.w3.org/TR/REC-html40\">\r\n" +
				"<DocumentProperties xmlns=\"urn:schemas-microsoft-com:office:office\">\r\n" +
				"<Author>CWMoney</Author>\r\n" +
				"<LastAuthor>ValneRia</LastAuthor>\r\n" +
				"<Created>"+DateUtils.getDateString(0)+"</Created>\r\n" +
				"<Version>12.00</Version>\r\n" +
				"</DocumentProperties>\r\n" +
				"<Styles>\r\n" +
				"<Style ss:ID=\"Default\" ss:Name=\"Normal\">\r\n" +
				"<Alignment ss:Vertical=\"Center\"/>\r\n" +
				"<Borders/>\r\n" +
				"<Font ss:FontName=\"\" x:CharSet=\"136\" x:Family=\"Roman\" ss:Size=\"12\"\r\n" +
				"ss:Color=\"#000000\"/>\r\n" +
				"<Interior/>\r\n" +
				"<NumberFormat/>\r\n" +
				"<Protection/>\r\n" +
				"</Style>\r\n" +
				"</Styles>\r\n" +
				"<Worksheet ss:Name=\"Detail\">\r\n" +
				"<Table>\r\n";
		String xmlSecondLine_Str;
		
		// Only a language of "zh" picks the Chinese header labels. Every other language gets the
		// English labels, and both header rows carry the same 13 columns in the same order.
		if(AppConfig.language.equalsIgnoreCase("zh")){ 
			xmlSecondLine_Str = xmlFirstLine_Str + "<Row ss:Height=\"16.5\">\r\n" +
					"<Cell><Data ss:Type=\"String\">\u65e5\u671f</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u985e\u5225</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u4e3b\u5206\u985e</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u5b50\u5206\u985e</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u5e33\u6236</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u5c08\u6848</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u91d1\u984d</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u532f\u7387</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u5c0f\u8a08</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u5efa\u6a94\u65e5\u671f</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">GPS</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u8f49\u5e33</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">\u5099\u8a3b</Data></Cell>\r\n" +
					"</Row>\r\n";
		} else {
			xmlSecondLine_Str = xmlFirstLine_Str + "<Row ss:Height=\"16.5\">\r\n" +
					"<Cell><Data ss:Type=\"String\">Date</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Type</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Category</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">SubCategory</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Account</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Project</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Amount</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Rate</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Money</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Create Date</Data></Cell>\r\n" +	
					"<Cell><Data ss:Type=\"String\">GPS</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Transfer</Data></Cell>\r\n" +
					"<Cell><Data ss:Type=\"String\">Remark</Data></Cell>\r\n" +
					"</Row>\r\n";
		}

		// Each export opens its own DatabaseHelper, replacing the field, and releases it when the
		// export ends.
		dbHelper = new DatabaseHelper(activity);
		// Each lookup table is read fully into the parallel lists before the record query, so each
		// row's name lookups work from the lists rather than from more queries.
		kindCursor = dbHelper.queryTable("kind_table");
		if (kindCursor.moveToFirst()) {
			do {
				kindNames.add(kindCursor.getString(1));
				kindIds.add(kindCursor.getInt(0));
				kindIcons.add(kindCursor.getString(4));
			} while (kindCursor.moveToNext());
		}
		kindCursor.close();
		
		kindsCursor = dbHelper.queryTable("kinds_table");
		if (kindsCursor.moveToFirst()) {
			do {				
				subKindNames.add(kindsCursor.getString(2));
				subKindIds.add(kindsCursor.getInt(0));
			} while (kindsCursor.moveToNext());
		}
		kindsCursor.close();
		
		inKindCursor = dbHelper.queryTable("in_kind_table");
		if (inKindCursor.moveToFirst()) {
			do {
				inKindNames.add(inKindCursor.getString(1));
				inKindIds.add(inKindCursor.getInt(0));
				inKindIcons.add(inKindCursor.getString(4));
			} while (inKindCursor.moveToNext());
		}
		inKindCursor.close();
		
		inKindsCursor = dbHelper.queryTable("in_kinds_table");
		if (inKindsCursor.moveToFirst()) {
			do {
				inSubKindNames.add(inKindsCursor.getString(2));
				inSubKindIds.add(inKindsCursor.getInt(0));
			} while (inKindsCursor.moveToNext());
		}
		inKindsCursor.close();
		
		// Account names and rates are loaded together, so one record's account id resolves both
		// the Account cell and the rate multiplier.
		accountCursor = dbHelper.queryTable("acc_table");
		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountRates.add(accountCursor.getString(2));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		itemCursor = dbHelper.queryTable("item_table");
		if (itemCursor.moveToFirst()) {
			do {
				itemNames.add(itemCursor.getString(1));
				itemIds.add(itemCursor.getInt(0));
			} while (itemCursor.moveToNext());
		}
		itemCursor.close();

		// The always-true _id >= 0 gives the query a WHERE clause, so each optional date filter
		// can simply be appended with "and".
		String sql = "select *,CAST(i_money AS FLOAT) as fMoney FROM rec_table WHERE  _id >=0";
		List<String> sqlArgs = new ArrayList<String>();

		// A null bound leaves that side of the range open. The comparison is on text, so stored
		// i_date values must use the same zero-padded year/MM/dd form for the range to work.
		if (startDate != null) {
			sql = sql + " and i_date>=?";
			sqlArgs.add(startDate);
		}

		if (endDate != null) {
			sql = sql + " and i_date<=?";
			sqlArgs.add(endDate);
		}
		// Newest date first, and within one date the higher _id first.
		sql = sql + " Order by i_date desc,_id desc";

		SQLiteDatabase db = dbHelper.getDatabase();
		// The argument array holds only the bounds that were added, so its length always matches
		// the number of ? placeholders.
		exportCursor = db.rawQuery(sql, sqlArgs.toArray(new String[sqlArgs.size()]));
		
		FileWriter fw = null;
		try {
			// FileWriter uses the platform default charset, which is UTF-8 on Android. That
			// matches an XML declaration with no encoding attribute.
			fw = new FileWriter(path);
			fw.write(xmlSecondLine_Str);
			
			if (exportCursor.moveToFirst()) {
				do {
					money = 0;
					// Despite its name, tAccountName receives the account's rate string, looked up
					// by the record's account id in column 5.
					tAccountName = AppConfig.valueById(accountIds, accountRates, exportCursor.getInt(5));
					accMoney = AppConfig.toFloat(tAccountName);
					// A rate that toFloat turns into 0 counts as 1. For example, an amount of
					// "100" with rate "30" gives a Money cell of 3000, while rate "0" gives 100.
					if (accMoney == 0) {
						accMoney = 1;
					}
					// Each row opens with the record date from column 2. That value is written
					// without escapeXml, as are the amount, create date and GPS values further
					// down.
					FirstLineStr = "<Row>" + "<Cell><Data ss:Type=\"String\">"+exportCursor.getString(2)+"</Data></Cell>\r\n";
					// Type "1" is an expense, so its category and sub-category names come from the
					// expense lists.
					if (exportCursor.getString(9).equalsIgnoreCase("1")) {
						FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+activity.getResources().getString(R.string.kind_expense)+"</Data></Cell>\r\n";
						kindName_Str = escapeXml(AppConfig.valueById(kindIds, kindNames, exportCursor.getInt(3)));
						FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+kindName_Str+"</Data></Cell>\r\n";
						subKindName_Str = escapeXml(AppConfig.valueById(subKindIds, subKindNames, exportCursor.getInt(4)));
						FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+subKindName_Str+"</Data></Cell>\r\n";
						money = AppConfig.toFloat(exportCursor.getString(1));
						money = money * accMoney;
					}						
					// Type "2" is an income and uses the income lists. With any other type neither
					// branch runs: no Type, Category or SubCategory cells are added and money
					// stays 0.
					if (exportCursor.getString(9).equalsIgnoreCase("2")) {
						FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+activity.getResources().getString(R.string.kind_income)+"</Data></Cell>\r\n";
						kindName_Str = escapeXml(AppConfig.valueById(inKindIds, inKindNames, exportCursor.getInt(3)));
						FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+kindName_Str+"</Data></Cell>\r\n";
						subKindName_Str = escapeXml(AppConfig.valueById(inSubKindIds, inSubKindNames, exportCursor.getInt(4)));
						FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+subKindName_Str+"</Data></Cell>\r\n";
						money = AppConfig.toFloat(exportCursor.getString(1));
						money = money * accMoney;
					}
					// Account and project names are looked up by record columns 5 and 7 and
					// escaped, because they are user text placed inside element content.
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+escapeXml(AppConfig.valueById(accountIds, accountNames, exportCursor.getInt(5)))+"</Data></Cell>\r\n";
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+escapeXml(AppConfig.valueById(itemIds, itemNames, exportCursor.getInt(7)))+"</Data></Cell>\r\n";
					// The Amount cell is the stored text of column 1, unconverted. The Rate and
					// Money cells are formatted through AppConfig.formatNumber.
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"Number\">"+ exportCursor.getString(1)+"</Data></Cell>\r\n";
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"Number\">"+ AppConfig.formatNumber("", accMoney) +"</Data></Cell>\r\n";
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"Number\">"+ AppConfig.formatNumber("", money) +"</Data></Cell>\r\n";
					// Column 8 goes to Create Date, column 13 to GPS, column 12 to Transfer, and
					// the escaped column 6 to Remark.
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+ exportCursor.getString(8) +"</Data></Cell>\r\n";
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+ exportCursor.getString(13) +"</Data></Cell>\r\n";
					// A null transfer value is written as a single space rather than being left
					// out.
					if (exportCursor.getString(12)== null) FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\"> </Data></Cell>\r\n";
					else FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+ exportCursor.getString(12) +"</Data></Cell>\r\n"; 
					FirstLineStr = FirstLineStr + "<Cell><Data ss:Type=\"String\">"+ escapeXml(exportCursor.getString(6)) +"</Data></Cell>\r\n";

					FirstLineStr = FirstLineStr + "</Row>\r\n";	
					fw.write(FirstLineStr);	
				} while (exportCursor.moveToNext());
			}
			
			// The closing part ends the table, marks the sheet as selected, and closes the
			// workbook. It is written only after every record row.
			String ThirdLineStr = "</Table>\r\n" +
				"<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">\r\n" +
				"<Selected/>\r\n" +
				"<ProtectObjects>False</ProtectObjects>\r\n" +
				"<ProtectScenarios>False</ProtectScenarios>\r\n" +
				"</WorksheetOptions>\r\n" +
				"</Worksheet>\r\n" +
				"</Workbook>\r\n";	
			fw.write(ThirdLineStr);
			// The writer is closed before the file is shared, so the whole workbook is on disk
			// when another app opens it.
			fw.close();
			
			AppConfig.showMessage(activity, activity.getResources().getString(R.string.export_xmlok), false);
			exportCursor.close();
			dbHelper.release();
			dbHelper.close();
			
			Intent mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("text/plain");
			mIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
			activity.startActivity(Intent.createChooser(mIntent, activity.getResources().getString(R.string.app_name)));
		} catch (Exception e) {
			// Any exception during writing or sharing lands here. The cursor, writer and helper
			// are released and an error message is shown in place of the share.
			AppConfig.showMessage(activity, activity.getResources().getString(R.string.export_xmlerr), false);
			exportCursor.close();
			closeQuietly(fw);
			dbHelper.release();
			dbHelper.close();
		}
		return true;
	}
	
	/**
	 * Show CSV Export Dialog
	 */
	public void showCsvExportDialog(final Activity activity, final String filename, String startDate, String endDate) {
		// This dialog works the same way as the XML export dialog, with the same defaults and the
		// same shared range fields. The difference is that OK runs exportCsv.
		LayoutInflater factory = LayoutInflater.from(activity);
		final View FormView = factory.inflate(R.layout.searchexp, null);
		DatePicker tDatePicker_Start = (DatePicker)FormView.findViewById(R.id.s_startDate);
		DatePicker tDatePicker_End = (DatePicker)FormView.findViewById(R.id.s_endDate);

		disableTextViews(tDatePicker_Start);
		disableTextViews(tDatePicker_End);

		//Start DateDialog
		Calendar tCalendar;
		tCalendar = Calendar.getInstance();
		if(AppConfig.startDay==0){
			tCalendar.set(Calendar.DATE, 1);
		} else {
			tCalendar.set(Calendar.DATE, AppConfig.startDay);
		}
		startDateText = new StringBuilder()
			.append(tCalendar.get(Calendar.YEAR)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.MONTH) + 1)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.DAY_OF_MONTH)));
		tDatePicker_Start.init(
			tCalendar.get(Calendar.YEAR),
			tCalendar.get(Calendar.MONTH),
			tCalendar.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					startDateText = new StringBuilder()
					.append(year).append("/")
					.append(AppConfig.twoDigits(monthOfYear + 1)).append("/")
					.append(AppConfig.twoDigits(dayOfMonth));
						
				}
			});
			
		//End DateDialog
		if(AppConfig.endDay==0){
			tCalendar.set(Calendar.DATE, tCalendar.getActualMaximum(Calendar.DATE));
		} else {
			tCalendar.set(Calendar.DATE, 1);
			tCalendar.set(Calendar.MONTH, tCalendar.get(Calendar.MONTH)+1);
			tCalendar.set(Calendar.DATE, Math.min(AppConfig.endDay, tCalendar.getActualMaximum(Calendar.DATE)));
		}
		endDateText = new StringBuilder()
			.append(tCalendar.get(Calendar.YEAR)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.MONTH) + 1)).append("/")
			.append(AppConfig.twoDigits(tCalendar.get(Calendar.DAY_OF_MONTH)));
		tDatePicker_End.init(
			tCalendar.get(Calendar.YEAR),
			tCalendar.get(Calendar.MONTH),
			tCalendar.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					endDateText = new StringBuilder()
					.append(year).append("/")
					.append(AppConfig.twoDigits(monthOfYear + 1)).append("/")
					.append(AppConfig.twoDigits(dayOfMonth));
				}
			});
		
		new AlertDialog.Builder(activity)
			.setTitle(activity.getResources().getString(R.string.rec_search))
			.setView(FormView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {										
					Bundle bundle = new Bundle();
					bundle.putString("startDate", startDateText.toString());
					bundle.putString("endDate", endDateText.toString());
					
					exportCsv(activity, filename, startDateText.toString(), endDateText.toString());
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}
	
	/**
	 * Export CSV File
	 */
	private boolean exportCsv(Activity activity, String tFileName, String startDate, String endDate) {
				
		// Writes the same 13 columns as the XML export, as quoted CSV in Big5, to /valneria/csv
		// under the given name, and then shares it. Failures are only shown as a message, and the
		// method returns true.
		String SecondLineStr="";
		float accMoney=1;
		float money=0;
		final String tPathName=Environment.getExternalStorageDirectory()+"/valneria/csv/"+tFileName;

		File tFile_Export=new File(Environment.getExternalStorageDirectory()+"/valneria/csv/");
		tFile_Export.mkdirs();

		// The CSV export loads its lookups exactly as the XML export does, into the same field
		// lists, and replaces dbHelper with a new helper.
		dbHelper = new DatabaseHelper(activity);
		kindCursor = dbHelper.queryTable("kind_table");
		if (kindCursor.moveToFirst()) {
			do {
				kindNames.add(kindCursor.getString(1));
				kindIds.add(kindCursor.getInt(0));
				kindIcons.add(kindCursor.getString(4));
			} while (kindCursor.moveToNext());
		}
		kindCursor.close();
		
		kindsCursor = dbHelper.queryTable("kinds_table");
		if (kindsCursor.moveToFirst()) {
			do {
				subKindNames.add(kindsCursor.getString(2));
				subKindIds.add(kindsCursor.getInt(0));
			} while (kindsCursor.moveToNext());
		}
		kindsCursor.close();
		
		inKindCursor = dbHelper.queryTable("in_kind_table");
		if (inKindCursor.moveToFirst()) {
			do {
				inKindNames.add(inKindCursor.getString(1));
				inKindIds.add(inKindCursor.getInt(0));
				inKindIcons.add(inKindCursor.getString(4));
			} while (inKindCursor.moveToNext());
		}
		inKindCursor.close();
		
		inKindsCursor = dbHelper.queryTable("in_kinds_table");
		if (inKindsCursor.moveToFirst()) {
			do {
				inSubKindNames.add(inKindsCursor.getString(2));
				inSubKindIds.add(inKindsCursor.getInt(0));
			} while (inKindsCursor.moveToNext());
		}
		inKindsCursor.close();
		
		accountCursor = dbHelper.queryTable("acc_table");
		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountRates.add(accountCursor.getString(2));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();
		itemCursor = dbHelper.queryTable("item_table");
		if (itemCursor.moveToFirst()) {
			do {
				itemNames.add(itemCursor.getString(1));
				itemIds.add(itemCursor.getInt(0));
			} while (itemCursor.moveToNext());
		}
		itemCursor.close();

		// The trailing space before the date filters matters, because the ORDER BY text is
		// appended later without a leading space.
		String sql = "select *,CAST(i_money AS FLOAT) as fMoney FROM rec_table WHERE  _id >=0 ";
		List<String> sqlArgs = new ArrayList<String>();

		if (startDate != null) {
			sql = sql + " and i_date>=?";
			sqlArgs.add(startDate);
		}

		if (endDate != null) {
			sql = sql + " and i_date<=?";
			sqlArgs.add(endDate);
		}
		
		sql = sql + "Order by i_date desc,_id desc";
		
		SQLiteDatabase db = dbHelper.getDatabase();
		exportCursor = db.rawQuery(sql, sqlArgs.toArray(new String[sqlArgs.size()]));
		
		OutputStreamWriter osw = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tPathName);
			// The OutputStreamWriter encodes in Big5. Any character Big5 cannot encode is written
			// as the encoder's replacement character instead of raising an error.
			osw = new OutputStreamWriter(fos, "big5");
			final BufferedWriter bw = new BufferedWriter(osw);
			
			if(AppConfig.language.equalsIgnoreCase("zh")){ 
				SecondLineStr = "\"\u65e5\u671f\",\"\u985e\u5225\",\"\u4e3b\u5206\u985e\",\"\u5b50\u5206\u985e\",\"\u5e33\u6236\",\"\u5c08\u6848\",\"\u91d1\u984d\",\"\u532f\u7387\",\"\u5c0f\u8a08\",\"\u5efa\u6a94\u6642\u9593\",\"GPS\",\"\u8f49\u5e33\",\"\u5099\u8a3b\"\r\n";
			} else {
				SecondLineStr = "\"Date\",\"Type\",\"Category\",\"SubCategory\",\"Account\",\"Project\",\"Amount\",\"Rate\",\"Money\",\"Create Date\",\"GPS\",\"Transfer\",\"Remark\"\r\n";
			}  
			// Write the header line to the file
			bw.write(SecondLineStr);

			String tAmount_Str;
			String kindName_Str;
			
			if (exportCursor.moveToFirst()) {
				do {
					money = 0;
					// The record's account rate is looked up by column 5. A rate that parses to 0
					// is treated as 1, the same as in the XML export.
					tAmount_Str = AppConfig.valueById(accountIds, accountRates, exportCursor.getInt(5));
					accMoney = AppConfig.toFloat(tAmount_Str);
					if (accMoney == 0) {
						accMoney = 1;
					}
					// Every field is wrapped in double quotes and followed by a comma, except the
					// last one. Name and text fields pass through csvField so that quotes inside
					// them are doubled.
					SecondLineStr = "\"" +exportCursor.getString(2) + "\",";
					
					// Type "1" fills Type, Category and SubCategory from the expense lists and
					// sets money to amount × rate. For example, 250 at rate 4 gives 1000.
					if (exportCursor.getString(9).equalsIgnoreCase("1")) {
						SecondLineStr = SecondLineStr + "\"" + activity.getResources().getString(R.string.kind_expense) + "\",";
						kindName_Str = csvField(AppConfig.valueById(kindIds, kindNames, exportCursor.getInt(3)));
						SecondLineStr = SecondLineStr + "\"" +kindName_Str+"\",";
						kindName_Str = csvField(AppConfig.valueById(subKindIds, subKindNames, exportCursor.getInt(4)));
						SecondLineStr = SecondLineStr + "\"" + kindName_Str+"\",";
						money = AppConfig.toFloat(exportCursor.getString(1));
						money = money * accMoney;
					}
					// Type "2" uses the income lists. For any other type both branches are
					// skipped, so those three fields are absent and money stays 0.
					if (exportCursor.getString(9).equalsIgnoreCase("2")) {
						SecondLineStr = SecondLineStr + "\"" + activity.getResources().getString(R.string.kind_income) + "\",";
						kindName_Str = csvField(AppConfig.valueById(inKindIds, inKindNames, exportCursor.getInt(3)));
						SecondLineStr = SecondLineStr + "\"" + kindName_Str+"\",";
						kindName_Str = csvField(AppConfig.valueById(inSubKindIds, inSubKindNames, exportCursor.getInt(4)));
						SecondLineStr = SecondLineStr + "\"" + kindName_Str+"\",";
						money = AppConfig.toFloat(exportCursor.getString(1));
						money = money * accMoney;
					}
					SecondLineStr = SecondLineStr + "\"" + csvField(AppConfig.valueById(accountIds, accountNames, exportCursor.getInt(5))) + "\",";
					SecondLineStr = SecondLineStr + "\"" + csvField(AppConfig.valueById(itemIds, itemNames, exportCursor.getInt(7)))+"\",";
					// The raw amount text goes in as it is, followed by the formatted rate and the
					// converted money.
					SecondLineStr = SecondLineStr + "\"" + exportCursor.getString(1) + "\",";
					SecondLineStr = SecondLineStr + "\"" + AppConfig.formatNumber("", accMoney) + "\",";
					SecondLineStr = SecondLineStr + "\"" + AppConfig.formatNumber("", money) + "\",";
					SecondLineStr = SecondLineStr + "\"" + exportCursor.getString(8) + "\",";
					// Commas in the GPS value become colons, so the value itself carries no
					// commas. A null GPS is written as an empty field.
					SecondLineStr = SecondLineStr + "\"" + (exportCursor.getString(13) == null ? "" : csvField(exportCursor.getString(13).replace(",", ":"))) + "\",";
					// A null transfer becomes a quoted single space, matching the XML export.
					if (exportCursor.getString(12)== null) 
						SecondLineStr = SecondLineStr + "\" \",";
					else SecondLineStr = SecondLineStr + "\"" + csvField(exportCursor.getString(12)) + "\",";
					SecondLineStr = SecondLineStr + "\"" + csvField(exportCursor.getString(6)) + "\"";

					// Each record line ends in CRLF, the same as the header line.
					bw.write(SecondLineStr);
					bw.write("\r\n");
				} while (exportCursor.moveToNext());
			}

			AppConfig.showMessage(activity, activity.getResources().getString(R.string.export_csvok), false);
			exportCursor.close();
			dbHelper.release();
			dbHelper.close();
			
			// Closing the BufferedWriter first flushes the buffered rows through the encoder into
			// the file stream before the file is shared.
			bw.close();
			osw.close();
			fos.close();
			Intent mIntent = new Intent(Intent.ACTION_SEND);
			mIntent.setType("text/plain");
			mIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+tPathName));
			activity.startActivity(Intent.createChooser(mIntent, activity.getResources().getString(R.string.app_name)));
			
		} catch (Exception e) {
			// The writers are closed quietly here, so an error while closing cannot hide the
			// original failure. The helper is released just as on success.
			AppConfig.showMessage(activity, activity.getResources().getString(R.string.export_csverr), false);
			exportCursor.close();
			closeQuietly(osw);
			closeQuietly(fos);
			dbHelper.release();
			dbHelper.close();
		}
		return true;
	}
	
	
	/**
	 * 備份所有資料庫
	 */
	public void backupAllDatabases(final Activity activity) {
		// Backs up each listed database file on a worker thread, then shows one report dialog on
		// the UI thread. A progress dialog covers the work in between.
		final DialogUtilis progressDialog = new DialogUtilis();
		progressDialog.show(activity, activity.getString(R.string.msg_backup_wait_dealing));
		// The shared helper is released and closed first when one exists.
		if(dbHelper!=null) {
			dbHelper.release();
			dbHelper.close();
		}
		try {
			// The copies run off the UI thread. Anything that touches views afterwards goes
			// through runOnUiThread.
			Thread waitRun = new Thread() {
				public void run() {
					ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
					// Each name is backed up to a file named with the sys_bk_auto_name string in
					// place of "valneria". For example, "valneria_2_db" keeps its "_2_db" suffix.
					String[] dbNames = {"valneria_ex2_db", "valneria_2_db", "valneria_ex_db", "valneria_db", 
							"valneria_ex_db_en", "valneria_ex2_db_en", "valneria_2_db_en", "valneria_db_en"};
					for (int i=0; i<dbNames.length; i++) {
						// Each backup name is the database name with "valneria" replaced by the
						// sys_bk_auto_name string. backupDatabase then adds the app version, a
						// date string and the .iDB extension.
						Bundle dbResult = backupDatabase(activity, dbNames[i], dbNames[i].replace("valneria", activity.getString(R.string.sys_bk_auto_name)));
						dbResult.putString("DBName", dbNames[i]);
						// Successful results are always kept for the report.
						if (dbResult.getBoolean("isSuccess")) {
							Log.v("ValneRia BackupDB", String.format("%s success", dbNames[i]));
							bundleList.add(dbResult);
						} else {	
							// A failed result is kept only when it carries an errorMsg, which
							// happens only when a table copy threw. A database that is missing, or
							// storage that cannot be written, is left out of the report silently.
							if (!AppUtils.isEmpty(dbResult.getString("errorMsg"))) {
								bundleList.add(dbResult);
							}
							Log.v("ValneRia BackupDB", "fail");
						}
					}
					
					if (progressDialog != null) progressDialog.dismiss();
					
					// When nothing succeeded and nothing threw, no dialog appears at all.
					if (bundleList.size() > 0) {
						final StringBuffer backupReport = new StringBuffer();
						// The count in the first line is bundleList.size(), so failed entries that
						// carry an error are counted as well.
						backupReport.append(String.format(activity.getString(R.string.sys_bk_msg1), bundleList.size())).append("\n\n");
						// A success entry lists the database name, the backup file name and the
						// SourceCount and DestCount figures. A failure entry lists the name and
						// the exception message.
						for (Bundle b : bundleList) {
							if (b.getBoolean("isSuccess")) {
								backupReport.append(activity.getString(R.string.sys_bk_title_name)).append(b.getString("DBName")).append("\n");
								backupReport.append(activity.getString(R.string.sys_bk_title_bkname)).append(b.getString("SaveDBName")).append("\n");
								backupReport.append(activity.getString(R.string.sys_bk_original_total)).append(b.getInt("SourceCount")).append("\n");
								backupReport.append(activity.getString(R.string.sys_bk_backup_total)).append(b.getInt("DestCount")).append("\n");
								backupReport.append("\n\n");
							} else {
								backupReport.append(activity.getString(R.string.sys_bk_title_name)).append(b.getString("DBName")).append("\n");
								backupReport.append("備份失敗原因：").append(b.getString("errorMsg")).append("\n");
								backupReport.append("失敗的情況請將畫面截圖並寄送 support@mail.example").append("\n\n");
							}
						}
						backupReport.append(activity.getString(R.string.sys_bk_hint)).append("\n");
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								boolean showPrompt = false;
								
								// The prompt only comes into play when at least two results were
								// kept. It fires when the entry whose DBName matches
								// R.string.database2 has SourceCount 0. A failed entry has no
								// SourceCount, and Bundle.getInt then returns 0, so that also
								// triggers it.
								if (bundleList.size() > 1) {
									for (Bundle b : bundleList) {		
										String dbName = b.getString("DBName");
										if (!AppUtils.isEmpty(dbName) && dbName.equalsIgnoreCase(activity.getString(R.string.database2))) {
											if (b.getInt("SourceCount") == 0) showPrompt = true;
										}
									}
								}
								
								if (showPrompt) {
									// Pressing OK on the report then shows a second alert with the
									// err_msg_lead_restore text.
									new AlertDialog.Builder(activity)
									.setTitle(activity.getString(R.string.dlg_auto_backup_msg))
									.setMessage(backupReport.toString())
									.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											DialogUtilis.showAlert(activity, activity.getString(R.string.alert_title), activity.getString(R.string.err_msg_lead_restore));
											dialog.dismiss();	
										}
									}).create().show();
								} else {
									DialogUtilis.showAlert(activity, activity.getString(R.string.dlg_auto_backup_msg), backupReport.toString());
								}
							}
						});
					}
				}
			};
			
			waitRun.start();
		} catch (Exception e) {
			AppConfig.showMessage(activity, activity.getResources().getString(R.string.main_writeerr), false);
			if (progressDialog != null) progressDialog.dismiss();
		}
	}
	
	/**
	 * 備份資料庫
	 */
	public Bundle backupDatabase(Activity activity, String originalDatabaseName, String saveDatabaseName) {
		String Destination;
		
		// Builds the backup file name. For a save name X, version name V and date string D, the
		// result is "X_V_D.iDB", stored under /valneria/backup.
		String filename = DateUtils.getDateString(2);
		String saveAsFilename = saveDatabaseName+"_"+AppUtils.getAppVersionName(activity)+"_"+filename+".iDB";
		Bundle result = new Bundle();
		// The result starts out as a failure that already carries SaveDBName. Any early exit
		// therefore reports isSuccess false with the intended name.
		result.putBoolean("isSuccess", false);
		result.putString("SaveDBName", saveAsFilename);
		
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();
		// When the external storage is not writable or the source database file does not exist,
		// nothing is copied and the result comes back without an errorMsg.
		if (sd.canWrite() && activity.getDatabasePath(originalDatabaseName).exists()) {
			new File(Environment.getExternalStorageDirectory()+"/valneria/backup").mkdirs();				
			Destination = Environment.getExternalStorageDirectory()+"/valneria/backup/"+saveAsFilename;
			
			// The source is opened by its database name, while the destination is opened by its
			// full external path. Both use DatabaseHelper.DATABASE_VERSION.
			DatabaseFile src = new DatabaseFile(activity, originalDatabaseName, DatabaseHelper.DATABASE_VERSION);
			DatabaseFile dst = new DatabaseFile(activity, Destination, DatabaseHelper.DATABASE_VERSION);
			
			dst.setDatabase(dst.getDatabase());
			try {
				// The seven tables are copied in a fixed order, lookups first and rec_table last.
				// The first exception stops the sequence.
				dst.copyTable(src, dst, "kind_table");
				dst.copyTable(src, dst, "kinds_table");
				dst.copyTable(src, dst, "in_kind_table");
				dst.copyTable(src, dst, "in_kinds_table");
				dst.copyTable(src, dst, "acc_table");
				dst.copyTable(src, dst, "item_table");
				dst.copyTable(src, dst, "rec_table");
			} catch (Exception e) {
				// The exception message goes into errorMsg, and both files are closed before
				// returning the failed result.
				result.putString("errorMsg", e.getMessage());
				src.close();
				src.release();
				dst.close();
				dst.release();
				return result;
			}
			// The record counts are read before the files are closed.
			result.putInt("SourceCount", src.getRecordCount());
			result.putInt("DestCount", dst.getRecordCount());
			result.putBoolean("isSuccess", true);
			src.close();
			src.release();
			
			dst.close();
			dst.release();
		} 
		return result;
	}


	/**
	 * Show Backup Dialog
	 */
	public boolean showBackupDialog(final Activity activity, final String filename) {
		// Asks for confirmation and then, on a worker thread, copies the live tables into the
		// backup file /valneria/backup/filename. When that works, it offers to share the file.
		new AlertDialog.Builder(activity)
			.setTitle("Message")
			.setMessage("DB File: "+Environment.getExternalStorageDirectory()+"/valneria/backup/"+filename+"\n\n"+activity.getResources().getString(R.string.main_backup1))
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final DialogUtilis progressDialog = new DialogUtilis();
					progressDialog.show(activity, activity.getString(R.string.msg_wait_dealing));
					// These calls need dbHelper to be set, from the constructor or an earlier
					// export.
					dbHelper.release();
					dbHelper.close();
					try {
						Thread waitRun = new Thread() {
							public void run() {
								File sd = Environment.getExternalStorageDirectory();
								File data = Environment.getDataDirectory();
								// When storage is not writable, only a fixed message is shown and
								// no file is touched.
								if (sd.canWrite()) {
									String currentDBPath = "", Destination = "";
									currentDBPath = activity.getDatabasePath(DatabaseHelper.databaseName).toString();
									currentDBPath = "\\data\\"+activity.getPackageName().toString()+"\\databases\\"+DatabaseHelper.databaseName;					
									new File(Environment.getExternalStorageDirectory()+"/valneria/backup").mkdirs();
									
									StringBuffer restoreErrorMsg = new StringBuffer();
									// Here filename is a name inside /valneria/backup, not a full
									// path.
									Destination = Environment.getExternalStorageDirectory()+"/valneria/backup/"+filename;
										
									// Opening the destination to read its version creates the file
									// if needed and stamps it with the default version. That
									// happens before DatabaseFile opens it.
									int version = getDatabaseVersion(activity, Destination);
										
									// The destination is opened with the version read from it, or
									// with DATABASE_VERSION when it is new. Then prepareDatabase
									// runs on it.
									dbCopier = new DatabaseFile(activity, Destination, version);
									dbCopier.prepareDatabase(dbCopier.getDatabase());
									
									try {
										// The copy runs from the live helper into the backup file,
										// the opposite direction to a restore.
										dbCopier.copyTable(dbHelper, dbCopier, "kind_table");
										dbCopier.copyTable(dbHelper, dbCopier, "kinds_table");
										dbCopier.copyTable(dbHelper, dbCopier, "in_kind_table");
										dbCopier.copyTable(dbHelper, dbCopier, "in_kinds_table");
										dbCopier.copyTable(dbHelper, dbCopier, "acc_table");
										dbCopier.copyTable(dbHelper, dbCopier, "item_table");
										dbCopier.copyTable(dbHelper, dbCopier, "rec_table");
									}catch (Exception e) {
										// A failed copy fills restoreErrorMsg. When the message is
										// empty, the success branch is chosen on the UI thread.
										restoreErrorMsg.append("資料庫寫入失敗\n失敗原因："+e.getMessage());
									}
									
									dbCopier.close();
									dbCopier.release();
									
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if( AppUtils.isEmpty(restoreErrorMsg.toString()) ) {
												AppConfig.showMessage(activity, activity.getResources().getString(R.string.main_backupok), false);
												
												new AlertDialog.Builder(activity)
												.setTitle(filename)
												.setMessage(activity.getResources().getString(R.string.senddb))
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														try {
															Intent mIntent = new Intent(Intent.ACTION_SEND);													
															mIntent.setType("*/*");
															mIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+Environment.getExternalStorageDirectory()+"/valneria/backup/"+filename));
															activity.startActivity(Intent.createChooser(mIntent, activity.getResources().getString(R.string.app_name)));
														} catch (Exception ex) {
														}
													}
												})
												.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												})
												.show();
											} else {
												AppConfig.showMessage(activity, restoreErrorMsg.toString(), false);
											}
											
										}
									});
								} else {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AppConfig.showMessage(activity, "無法寫入到外部記憶體" , false);
										}
									});
								}
								
								// The dismissal is posted after the result runnable, so it runs
								// once the result dialog or message has been queued.
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
									}
								});
							}
						};
						
						waitRun.start();				
					} catch (Exception e) {
						progressDialog.dismiss();
						AppConfig.showMessage(activity, activity.getResources().getString(R.string.main_writeerr), false);	
					}
				}
			}).show();
	
		return true;
	}

	/**
	 * Show Restore Dialog
	 */
	public boolean showRestoreDialog(final Activity activity, final String filename) {
		// After confirmation, copies every table from /valneria/backup/filename into the live
		// database on a worker thread. The screens are refreshed afterwards.
		new AlertDialog.Builder(activity)
			.setTitle("Message")
			.setMessage(activity.getResources().getString(R.string.main_restore1)+filename+activity.getResources().getString(R.string.main_restore2))
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final DialogUtilis progressDialog = new DialogUtilis();
					progressDialog.show(activity, activity.getString(R.string.msg_wait_dealing));
					
					try {
						Thread waitRun = new Thread() {
							public void run() {
								// The live helper is released and closed on the worker thread
								// before the copy begins.
								dbHelper.release();
								dbHelper.close();
								String ErrorMsg = "";
								File sd = Environment.getExternalStorageDirectory();
								File data = Environment.getDataDirectory();
								if (sd.canWrite()) {
									String currentDBPath = "";
									String saveDBPath = "";
									currentDBPath = activity.getDatabasePath(DatabaseHelper.databaseName).toString();
									currentDBPath = "\\data\\"+activity.getPackageName().toString()+"\\databases\\"+DatabaseHelper.databaseName;					

									new File(Environment.getExternalStorageDirectory()+"/valneria/backup").mkdirs();
									saveDBPath = Environment.getExternalStorageDirectory()+"/valneria/backup/"+filename;
									
									int version = getDatabaseVersion(activity, saveDBPath);
									// The backup is opened with its own version, read by
									// getDatabaseVersion. An unversioned file is stamped with
									// DATABASE_VERSION first.
									dbCopier = new DatabaseFile(activity, saveDBPath, version);
									dbHelper.setDatabase(dbHelper.getDatabase());
									try {
										// Every table is copied; a file not ending in .iDB is
										// then finished with completeDbRestore.
										dbCopier.copyTable(dbCopier, dbHelper, "kind_table");
										dbCopier.copyTable(dbCopier, dbHelper, "kinds_table");
										dbCopier.copyTable(dbCopier, dbHelper, "in_kind_table");
										dbCopier.copyTable(dbCopier, dbHelper, "in_kinds_table");
										dbCopier.copyTable(dbCopier, dbHelper, "acc_table");
										dbCopier.copyTable(dbCopier, dbHelper, "item_table");
										dbCopier.copyTable(dbCopier, dbHelper, "rec_table");
										if (!AppUtils.getFileExtension(filename).equalsIgnoreCase(".iDB")) {
											dbCopier.completeDbRestore(dbHelper);
										}
									}catch (Exception e) {
										// The failure text is kept and shown in place of the
										// success message. The copy stops at the first table that
										// fails.
										ErrorMsg = "資料庫還原失敗\n失敗原因："+e.getMessage();
									}
									
									dbCopier.close();
									dbCopier.release();
									
									// A final copy is needed so that the UI runnable can read the
									// message.
									final String errorMsg_TF = ErrorMsg;
									activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												// The activity must be a MainMenu, because
												// refreshFragments is reached through a cast. Any
												// other Activity throws ClassCastException on the UI
												// thread.
												progressDialog.dismiss();
												((MainMenu)activity).refreshFragments();
												if ( AppUtils.isEmpty(errorMsg_TF) ) {
													AppConfig.showMessage(activity, activity.getResources().getString(R.string.main_restoreok), false);
												} else {
													AppConfig.showMessage(activity, errorMsg_TF, false);
												}
											}
									});
								} else {
									// Unwritable storage only dismisses the progress dialog and
									// shows the write error.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.dismiss();
											AppConfig.showMessage(activity, activity.getResources().getString(R.string.main_writeerr), false);
										}
									});
								}
							}
						};
						waitRun.start();
						
					} catch (Exception e) {
						progressDialog.dismiss();
						AppConfig.showMessage(activity, activity.getResources().getString(R.string.main_restoreerr), false);
					}
				}
			}).show();
		return true;
	}

	/**
	 * Performs the same table copy as showRestoreDialog, but synchronously on the calling thread,
	 * with no dialogs, and it reports through its return value.
	 */
	public boolean restoreDatabase(Context context, String filename) {
		boolean result = true;
		try {
			// Errors while releasing the old helper are printed and ignored, so the restore still
			// goes ahead.
			dbHelper.release();
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		File sd = Environment.getExternalStorageDirectory();
		Environment.getDataDirectory();
		if (sd.canWrite()) {
			String currentDBPath = "";
			String saveDBPath = "";
			
			currentDBPath = context.getDatabasePath(DatabaseHelper.databaseName).toString();
			currentDBPath = "\\data\\"+context.getPackageName().toString()+"\\databases\\"+DatabaseHelper.databaseName;					
			new File(Environment.getExternalStorageDirectory()+"/valneria/backup").mkdirs();
			// Here filename is the full path to the backup. showRestoreDialog instead takes a name
			// inside /valneria/backup.
			saveDBPath = filename;
			
			int version = getDatabaseVersion(context, saveDBPath);
			dbCopier = new DatabaseFile(context, saveDBPath, version);
			dbHelper.setDatabase(dbHelper.getDatabase());
			
			try {
				dbCopier.copyTable(dbCopier, dbHelper, "kind_table");
				dbCopier.copyTable(dbCopier, dbHelper, "kinds_table");
				dbCopier.copyTable(dbCopier, dbHelper, "in_kind_table");
				dbCopier.copyTable(dbCopier, dbHelper, "in_kinds_table");
				dbCopier.copyTable(dbCopier, dbHelper, "acc_table");
				dbCopier.copyTable(dbCopier, dbHelper, "item_table");
				dbCopier.copyTable(dbCopier, dbHelper, "rec_table");
				// The same rule as the dialog restore: completeDbRestore runs only when the
				// extension, compared ignoring case, is not ".iDB".
				if (!AppUtils.getFileExtension(filename).equalsIgnoreCase(".iDB")) {
					dbCopier.completeDbRestore(dbHelper);
				}
			} catch (Exception e) {
				// An exception during the table copy returns false, and so does storage that is
				// not writable.
				result = false;
				e.printStackTrace();
			}
			
			dbCopier.close();
			dbCopier.release();
		} else {
			result = false;
		}
		return result;
	}	
			
	/**
	 * Get Database Version; a file without a version is stamped with the default one
	 */
	private int getDatabaseVersion(Context activity, String filePath) {
		// DATABASE_VERSION (10023) is both the fallback and the stamp. A file that cannot be opened,
		// or that reports a version below 1, yields it. A file below 1 is also written back with it.
		// openOrCreateDatabase creates an empty file when the path does not exist.
		int version = DatabaseHelper.DATABASE_VERSION;
		// openDatabase returns null when SQLite cannot open the path. The method then falls back
		// to DATABASE_VERSION without stamping anything.
		SQLiteDatabase db = openDatabase(activity, filePath);
		
		if (db != null) {
			int dbVersion = db.getVersion();
			if (dbVersion < 1) {
				db.setVersion(DatabaseHelper.DATABASE_VERSION);
			} else {
				version = dbVersion;
			}
			db.close();
		}
		return version;
	}

	/**
	 * Open Database
	 */
	private SQLiteDatabase openDatabase(Context activity, String filePath) {
		// SQLException is swallowed, so the caller sees null in place of an exception.
		SQLiteDatabase db = null;
		try {
			File file = new File(filePath);
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
		} catch (SQLException e) {
		}
		return db;
	} 
	
	/**	
	 * Disable the text views inside a date picker
	 */
	private static void disableTextViews(ViewGroup v) {
		// Walks the whole view tree depth first. TextView subclasses such as EditText and Button
		// are disabled as well, and child groups are searched recursively.
		for (int i = 0, childc = v.getChildCount(); i < childc; i++) {
			View child = v.getChildAt(i);
			if (child instanceof TextView) {
				child.setEnabled(false);
			} else if (child instanceof ViewGroup) {
				disableTextViews((ViewGroup) child);
			}
		}
	}

	/**
	 * Used only on failure paths. A null is ignored, and an exception from close is dropped.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The ampersand must be replaced first, or the & in "&lt;" would be escaped again. For
	 * example, "A<B & C" becomes "A&lt;B &amp; C". Quotes are left as they are because values only
	 * go in element content, and null stays null.
	 */
	private static String escapeXml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Doubles each quote for a field that the caller wraps in quotes. For example, He said "hi"
	 * becomes He said ""hi"".
	 */
	private static String csvField(String s) {
		if (s == null) return null;
		return s.replace("\"", "\"\"");
	}

	/**
	 * Get Record
	 */
	public Record getRecord(Context context, int id) {
		// Reads one rec_table row by _id into a Record, using a fresh helper whose database is
		// closed before returning. With no matching id, an empty default Record is returned.
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		
		// The id is bound as a parameter, not concatenated into the SQL.
		String sql = "select * FROM rec_table WHERE  _id =? ";
		
		final String[] mArgs = new String[] { Integer
				.toString(id) };

		SQLiteDatabase myDb = myDbHelper.getDatabase();
		
		final Cursor mCursor = myDb.rawQuery(sql, mArgs);
		Record rec = new Record();
		if (mCursor.moveToFirst()) {
			// Fields are read by column position, so the rec_table column order must match.
			// Columns 12, 14, 17 and 18 are not read, and reading column 19 needs at least 20
			// columns.
			rec.id = mCursor.getInt(0);
			rec.money = mCursor.getString(1);
			rec.date = mCursor.getString(2);
			rec.kindId = mCursor.getInt(3);
			rec.subKindId = mCursor.getInt(4);
			rec.accountId = mCursor.getInt(5);
			rec.remark = mCursor.getString(6);
			rec.itemId = mCursor.getInt(7);
			rec.createDate = mCursor.getString(8);
			rec.type = mCursor.getInt(9);
			rec.photo = mCursor.getString(10);
			rec.invoice = mCursor.getString(11);
			rec.gps = mCursor.getString(13);

			rec.location = mCursor.getString(15);
			rec.einvoice = mCursor.getString(16);
			rec.column19 = mCursor.getString(19);
		} 
		mCursor.close();
		myDb.close();
		return rec;
	}
	
	/**
	 * Chooses between the expense tables and the income tables in the lookup methods below.
	 */
	public enum EKindMode {
		expense, income
	}

	/**
	 * 取得(支出/收入)主分類
	 */
	public List<Kind> getKinds(Context context, EKindMode kindMode) {
		// Returns every main kind of the chosen mode. The highest sort comes first and ties break
		// by ascending _id. Column 2 is not read.
		List<Kind> lists = new ArrayList<Kind>();
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();
		
		String tableName = null;
		
		// A null kindMode throws NullPointerException at this switch, as any switch on a null enum
		// does.
		switch (kindMode) {
		case expense:
			tableName = "kind_table";
			break;
		case income:
			tableName = "in_kind_table";
			break;
		}


		Cursor mCursor = myDb.rawQuery("select * from " + tableName + " order by sort desc,_id", null);
		
		if (mCursor.moveToFirst()) {
			do {
				Kind m = new Kind();
				m.id = mCursor.getInt(0);
				m.name = mCursor.getString(1);
				// Column 3 is read as a float into preMoney.
				m.preMoney = mCursor.getFloat(3);
				m.icon = mCursor.getString(4);
				m.sort = mCursor.getInt(5);
				lists.add(m);	
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		myDb.close();
		return lists;
	}
	
	/**
	 * 取得(支出/收入)次分類
	 */
	public List<SubKind> getSubKinds(Context context, EKindMode kindMode, Kind kindData) {
		List<SubKind> lists = new ArrayList<SubKind>();
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();
		
		String tableName = null;
		switch (kindMode) {
		case expense:
			tableName = "kinds_table";
			break;
		case income:
			tableName = "in_kinds_table";
			break;
		}
		// The kind id is an int, so concatenating it adds no quoting issue. The query returns only
		// the rows of that kind.
		Cursor mkindsCursor = myDb.rawQuery("select * from " + tableName + " where kindid="
				+ kindData.id + " order by sort desc,_id", null);
		
		if (mkindsCursor.moveToFirst()) {
			do {
				SubKind ms = new SubKind();
				// Column 1 is checked again against kindData.id, and only matching rows are added.
				if (kindData.id == mkindsCursor.getInt(1)) {
					ms.id = mkindsCursor.getInt(0);			
					ms.name = mkindsCursor.getString(2);
					// Sub-kinds carry no icon of their own, so they take the parent kind's icon.
					ms.icon = kindData.icon;
					lists.add(ms);		
				}
			} while (mkindsCursor.moveToNext());
		}
		mkindsCursor.close();
		myDb.close();
		
		return lists;
	}
	
	/**
	 * 取得所有(支出/收入)次分類
	 */
	public List<SubKind> getAllSubKinds(Context context, EKindMode kindMode) {
		List<SubKind> lists = new ArrayList<SubKind>();
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();
		
		String tableName = null;
		switch (kindMode) {
		case expense:
			tableName = "kinds_table";
			break;
		case income:
			tableName = "in_kinds_table";
			break;
		}
		// Returns every sub-kind of the mode regardless of parent. The icon is left empty because
		// there is no parent to inherit from.
		Cursor mkindsCursor = myDb.rawQuery("select * from " + tableName + 
				" order by sort desc,_id", null);
		
		if (mkindsCursor.moveToFirst()) {
			do {
				SubKind ms = new SubKind();
				ms.id = mkindsCursor.getInt(0);			
				ms.name = mkindsCursor.getString(2);
				ms.icon = "";
				lists.add(ms);		
			} while (mkindsCursor.moveToNext());
		}
		mkindsCursor.close();
		myDb.close();
		
		return lists;
	}

	/**
	 * 取得所有帳簿
	 */
	public List<Account2> getAccounts(Context context) { 
		List<Account2> lists = new ArrayList<Account2>(); 
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();

		// Accounts come back with the highest accsort first.
		Cursor accountCursor = myDb.rawQuery("select * from acc_table order by accsort desc", null);
		
		if (accountCursor.moveToFirst()) {
			do {
				Account2 ma = new Account2();
				
				String strA = "", strB = "";
				// Builds displayName as name + strA + two spaces + strB. For example, "Cash" with
				// rate "1", showRate on and balance shown as "$100" gives "Cash(1:1),    $100".
				// With both flags off it gives "Cash" followed by two spaces.
				if (AppConfig.showRate) strA = "("+accountCursor.getString(2)+":1)" + ",";
				if (!AppConfig.hideBalance) strB = "  " + AppConfig.currencySymbol + AppConfig.formatMoney(accountCursor.getString(4));
				
				ma.id = accountCursor.getInt(0);
				ma.name = accountCursor.getString(1);
				ma.displayName = ma.name + strA + "  " + strB;
				ma.rate = accountCursor.getString(2);
				ma.memo = accountCursor.getString(3);
				ma.balance = accountCursor.getString(4);
				ma.sort = accountCursor.getInt(5);
				ma.icon = accountCursor.getString(6);			
				ma.initMoney = accountCursor.getFloat(7);		
				
				// Carrier columns are read only when the table reports at least 9 columns, which
				// is a later schema.
				if (accountCursor.getColumnCount() >=9) {
					ma.carrierNo = accountCursor.getString(8);
					ma.carrierCode = accountCursor.getString(9);
					
					// stored as "card,type"; the type may be missing
					if (!AppUtils.isEmpty(ma.carrierNo)) {
						// A carrier value such as "ABC,X" splits into carrierNo "ABC" and cardType
						// "X". Without a type part, icon "m5" gets a fixed card label and other
						// icons leave cardType unset.
						String[] ar = ma.carrierNo.split(",");
						ma.carrierNo = ar[0];
						if (ar.length == 2) {
							ma.cardType = ar[1];
						} else if (!AppUtils.isEmpty(ma.icon) && ma.icon.equalsIgnoreCase("m5")) {
							ma.cardType = "[EasyCard]";
						}
					}
				}
				
				// An empty or "0" rate becomes "1", so using the rate as a multiplier keeps
				// amounts unchanged.
				if (AppUtils.isEmpty(ma.rate) || "0".equals(ma.rate)) {
					ma.rate = "1";
				}
				// An account with no icon falls back to "m1".
				if (AppUtils.isEmpty(ma.icon)) {
					ma.icon = "m1";
				}
				lists.add(ma);	
			} while (accountCursor.moveToNext());
		}
		
		accountCursor.close();
		myDb.close();
		return lists;
	}

	/**
	 * 取得所有專案
	 */
	public List<Item> getItems(Context context) { 
		List<Item> lists = new ArrayList<Item>();
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();
		// Projects come back with the highest rev1 first, and each one gets the fixed icon "item".
		Cursor mCursor = myDb.rawQuery("select * from item_table order by rev1 desc", null);
		if (mCursor.moveToFirst()) {
			do {
				Item m = new Item();
				m.id = mCursor.getInt(0);
				m.name = mCursor.getString(1);
				m.icon = "item";
				lists.add(m);

			} while (mCursor.moveToNext());
		}
		mCursor.close();
		myDb.close();
		
		return lists;
	}

	/**
	 * 計算使用(支出/收入)主分類的記帳記錄筆數
	 * @param recordType - 1: 支出, 2: 收入
	 */
	public int countRecordsByKind(Context context, int kindId, int recordType) {
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();
		int mRecords = 0;
		
		// count(*) always returns a single row, so the moveToFirst check only guards the read.
		// Zero matches give 0.
		String sql = "SELECT count(*) FROM rec_table WHERE i_kind=? AND i_type=?";
		String[] mArgs = { String.valueOf(kindId), String.valueOf(recordType) };
		Cursor mCursor = myDb.rawQuery(sql, mArgs);
		
		if (mCursor.moveToFirst()) {
			mRecords = mCursor.getInt(0);
		}
		mCursor.close();
		myDb.close();
		return mRecords;
	}
	
	/**
	 * 計算使用(支出/收入)次分類的記帳記錄筆數
	 */
	public int countRecordsBySubKind(Context context, int kindsId, int recordType) {
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();
		int mRecords = 0;
		
		// Filters on the sub-kind column i_kinds, together with the record type.
		String sql = "SELECT count(*) FROM rec_table WHERE i_kinds=? AND i_type=?";
		String[] mArgs = { String.valueOf(kindsId), String.valueOf(recordType)};
		Cursor mCursor = myDb.rawQuery(sql, mArgs);
		
		if (mCursor.moveToFirst()) {
			mRecords = mCursor.getInt(0);
		}
		mCursor.close();
		myDb.close();
		return mRecords;
	}
	
	/**
	 * 計算使用專案的記帳記錄筆數
	 */
	public int countRecordsByItem(Context context, int itemId) {
		DatabaseHelper myDbHelper = new DatabaseHelper(context);
		SQLiteDatabase myDb = myDbHelper.getDatabase();
		int mRecords = 0;
		
		// Projects have no type, so only i_item is matched.
		String sql = "SELECT count(*) FROM rec_table WHERE i_item=?";
		String[] mArgs = { String.valueOf(itemId)};
		Cursor mCursor = myDb.rawQuery(sql, mArgs);
		
		if (mCursor.moveToFirst()) {
			mRecords = mCursor.getInt(0);
		}
		mCursor.close();
		myDb.close();
		return mRecords;
	}	

	/**
	 * 重新計算帳簿總餘額
	 */
	public boolean recalculateAccountMoney(Context context, Account2 account) {
		boolean isSuccess = true;
		// A null account returns false and nothing is written. In every other case the method
		// returns true.
		if (account == null) {
			isSuccess = false;
		}
		else {
			String expenseTotal = "0";
			String incomeTotal = "0";
			DatabaseHelper myDbHelper = new DatabaseHelper(context);
			SQLiteDatabase myDb = myDbHelper.getDatabase();
			
			// expenseTotal sums the rows with i_type "1" for this account, and incomeTotal sums
			// the rows with i_type "2". Amounts are added as strings through MoneyUtils rather
			// than as floats.
			Cursor cursor = myDb.rawQuery("select i_money FROM rec_table WHERE  i_type=?  and  i_account=? ", 
					new String[] { "1", Integer.toString(account.id) });
			
			if (cursor.moveToFirst()) {
				do {
					expenseTotal = MoneyUtils.add(expenseTotal, cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			cursor = myDb.rawQuery("select i_money FROM rec_table WHERE  i_type=?  and  i_account=? ", 
					new String[] { "2", Integer.toString(account.id) });
			
			if (cursor.moveToFirst()) {
				do {
					incomeTotal = MoneyUtils.add(incomeTotal, cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			// The starting balance is the text of the float initMoney, so 100 becomes "100.0"
			// before the MoneyUtils arithmetic.
			String balance = String.valueOf(account.initMoney);
			if (AppUtils.isEmpty(incomeTotal)) incomeTotal = "0";
			if (AppUtils.isEmpty(balance)) balance = "0";
			if (AppUtils.isEmpty(expenseTotal)) expenseTotal = "0";
			// balance = initMoney + income − expense. For example, 100.0 + 50 − 30 gives 120, in
			// whatever text form MoneyUtils produces.
			balance = MoneyUtils.add(balance, incomeTotal);
			balance = MoneyUtils.subtract(balance, expenseTotal);

			// The result is written into the accMoney field of the account's acc_table row,
			// replacing the stored balance.
			myDbHelper.updateField("acc_table", account.id, "accMoney", balance);
		}
		return isSuccess;
	}
}
