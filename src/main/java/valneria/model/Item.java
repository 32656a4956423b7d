package valneria.model;

/**
 * An item or project (item_table).
 */
public class Item extends CategoryRecord {
}
