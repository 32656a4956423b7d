package valneria.model;

/**
 * One rec_table row. type is 1 for an expense and 2 for an income; photo, invoice, location and
 * einvoice are columns 10, 11, 15 and 16.
 */
public class Record {
	public int id;
	public String money;
	public String date;
	public int kindId;
	public int subKindId;
	public int accountId;
	public String remark;
	public int itemId;
	public String createDate;
	public int type;
	public String photo;
	public String invoice;
	public String gps;
	public String location;
	public String einvoice;
	public String column19;
}
