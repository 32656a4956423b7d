package valneria.model;

/**
 * A main kind (kind_table or in_kind_table). preMoney is the budget (column preMoney), amount the
 * total of its records over the shown period, which the budget screen computes.
 */
public class Kind extends CategoryRecord {
	public float preMoney;
	public float amount;
	public int sort;
}
