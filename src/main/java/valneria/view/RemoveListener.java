package valneria.view;

/**
 * Marks a list or adapter whose rows may be removed from a DragNDropListView. It asks nothing of
 * its implementers.
 */
public interface RemoveListener {
}
