package valneria.view;

/**
 * Told by DragNDropListView when a row has been dragged from one position to another.
 */
public interface ItemMoveListener {
    void onItemMoved(int from, int to);
}
