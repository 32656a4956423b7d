package valneria.model;

/**
 * A record template or a recurring ("cycle") record, stored as Gson JSON (see CycleList).
 * type: 1 expense, 2 income, 3 transfer. For a recurring record, date is the start date,
 * endDate the last day, frequency the period (0 every day, 1 every week, 2 every month) and
 * reference the date of the last occurrence already posted. A transfer moves money from
 * accountId to destAccountId; rate and destAccountCode are the two accounts' exchange rates.
 * The transient fields are looked up for display and are not stored.
 */
public class CycleRecord {
	public int id;
	public int type;
	public String name;
	public String money;
	public String fee;
	public String date;
	public String endDate;
	public int frequency;
	public int kindId;
	public int subKindId;
	public int accountId;
	public int destAccountId;
	public int itemId;
	public String remark;
	public String photo;
	public String gps;
	public String location;
	public String invoice;
	public String rate;
	public String destAccountCode;
	public String reference;
	public int sort;
	public int status;
	public int flag;
	public String extra;

	public transient String icon;
	public transient String subKindName;
	public transient String accountName;
	public transient String destAccountName;
}
