package valneria.model;

/**
 * A row that a picker lists: its id, its name and its icon name (kind "k1", income kind "i1",
 * account "m1", item "item"). Kinds, sub-kinds, items and accounts extend it.
 */
public class CategoryRecord {
	public int id;
	public String name;
	public String icon;
}
