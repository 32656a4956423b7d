package valneria.model;

/**
 * A sub-kind (kinds_table or in_kinds_table). It shows its parent kind's icon.
 */
public class SubKind extends CategoryRecord {
}
