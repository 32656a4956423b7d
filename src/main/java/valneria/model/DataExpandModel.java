package valneria.model;

/**
 * One row of the side drawer's menu. Level 1 rows may expand to show their level 2 rows, whose
 * parentId is the level 1 row's id.
 */
public class DataExpandModel {
	public enum EAction {
		Pay, CyclePay, DatabaseMneu, CWCloud, BackupDB, RestoreDB, ExportExcel, ExportCSV, MAGAZINE, COUPON
	}

	public int id;
	public String title;
	public int icon;
	public boolean expanded;
	public boolean expandable;
	public int level;
	public int parentId;
	public EAction action;
}
