package valneria.model;

/**
 * An account (acc_table). Column by column: id (0), name (1), rate (2, the exchange rate "30"
 * meaning 30:1), memo (3), balance (4, accMoney), sort (5, accsort), icon (6, "m1".."m11"),
 * initMoney (7, accInit), carrierNo and cardType (8, stored "cardNo,[EasyCard]") and
 * carrierCode (9, the EasyCard verify code). displayName is the name as the pickers show it.
 */
public class Account2 extends CategoryRecord {
	public String displayName;
	public String rate;
	public String memo;
	public String balance;
	public int sort;
	public float initMoney;
	public String carrierNo;
	public String carrierCode;
	public String cardType;
}
