package valneria.view;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a drag in a DragNDropListView: the dragged row on start and stop, the touch point in
 * between.
 */
public interface DragListener {
    void onDrag(int x, int y, ListView listView);

    void onStartDrag(View itemView);

    void onStopDrag(View itemView);
}
